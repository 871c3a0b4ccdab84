/*
 * diff trims the shared prefix and suffix, diffMiddle walks an LCS table over what is left, and
 * add merges neighbouring pieces with the same operation. The table takes time and memory in
 * proportion to the product of the two middle lengths.
 */
package com.calvalio.TAT.util;

import java.util.LinkedList;

/**
 * Character diff of two texts: the common prefix and suffix are kept as they are, and the middle is
 * compared with a longest-common-subsequence table. Within each changed run the deleted text comes
 * before the inserted text.
 */
public class DiffMatchPatch {

	public enum Operation {
		EQUAL, INSERT, DELETE
	}

	public LinkedList<DiffPiece> diff(String text1, String text2) {
		LinkedList<DiffPiece> pieces = new LinkedList<DiffPiece>();

		int prefix = 0;
		int max = Math.min(text1.length(), text2.length());
		while (prefix < max && text1.charAt(prefix) == text2.charAt(prefix)) {
			prefix++;
		}
		int suffix = 0;
		// The suffix may only use characters past the prefix of the shorter text, so "aa" against
		// "aaa" gives prefix 2, suffix 0, and middles "" and "a".
		max -= prefix;
		while (suffix < max && text1.charAt(text1.length() - 1 - suffix) == text2.charAt(text2.length() - 1 - suffix)) {
			suffix++;
		}

		add(pieces, Operation.EQUAL, text1.substring(0, prefix));
		diffMiddle(pieces, text1.substring(prefix, text1.length() - suffix), text2.substring(prefix, text2.length() - suffix));
		add(pieces, Operation.EQUAL, text1.substring(text1.length() - suffix));
		return pieces;
	}

	private void diffMiddle(LinkedList<DiffPiece> pieces, String a, String b) {
		int n = a.length();
		int m = b.length();
		// lcs[i][j] is the length of the longest common subsequence of a[i..] and b[j..].
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				// Filled from the ends backwards, so every cell reads cells already set; row n and
				// column m stay 0.
				lcs[i][j] = a.charAt(i) == b.charAt(j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}

		StringBuilder deleted = new StringBuilder();
		StringBuilder inserted = new StringBuilder();
		int i = 0;
		int j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && a.charAt(i) == b.charAt(j)) {
				// A match ends the changed run, so its deletion and insertion are written before
				// the equal character, deletion first.
				flush(pieces, deleted, inserted);
				add(pieces, Operation.EQUAL, String.valueOf(a.charAt(i)));
				i++;
				j++;
			} else if (j == m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) {
				deleted.append(a.charAt(i++));
			} else {
				inserted.append(b.charAt(j++));
			}
		}
		flush(pieces, deleted, inserted);
	}

	private void flush(LinkedList<DiffPiece> pieces, StringBuilder deleted, StringBuilder inserted) {
		add(pieces, Operation.DELETE, deleted.toString());
		add(pieces, Operation.INSERT, inserted.toString());
		deleted.setLength(0);
		inserted.setLength(0);
	}

	/**
	 * Appends a piece, joining it to the last one when both have the same operation; empty text is
	 * skipped.
	 */
	private void add(LinkedList<DiffPiece> pieces, Operation operation, String text) {
		if (text.length() == 0) {
			return;
		}
		if (!pieces.isEmpty() && pieces.getLast().operation == operation) {
			// Single-character matches join into one EQUAL piece, so "a" and "b" become "ab", and
			// the first match after the prefix joins the prefix piece.
			pieces.getLast().text += text;
		} else {
			pieces.add(new DiffPiece(operation, text));
		}
	}
}
