package com.calvalio.TAT.util;

public interface FinalizeListener {

	/**
	 * Receives the native handle passed to notifyFinalize.
	 */
	public void onFinalize(long ref);
	
}
