package com.calvalio.TAT.util;

public interface FinalizeListener {

	/**
	 * Receives the pane handle passed to notifyFinalize.
	 */
	public void onFinalize(long imagePane);
	
}
