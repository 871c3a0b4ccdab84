/*
 * Pairs a DiffMatchPatch operation with its text as a mutable value whose equality and hash depend
 * on both fields.
 */
package com.calvalio.TAT.util;

import com.calvalio.TAT.util.DiffMatchPatch.Operation;

public class DiffPiece {
	
	public DiffMatchPatch.Operation operation;
	public String text;
	
	public DiffPiece(Operation operation, String text) {
		this.operation = operation;
		this.text = text;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Null fields contribute 0, and the text hash is multiplied by 31 before the operation
		// hash is added.
		return ((operation == null) ? 0 : operation.hashCode())
				+ prime * ((text == null) ? 0 : text.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DiffPiece other = (DiffPiece) obj;
		// Operations are compared by reference, while texts use equals, with null matching only
		// null.
		if (operation != other.operation)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}

}
