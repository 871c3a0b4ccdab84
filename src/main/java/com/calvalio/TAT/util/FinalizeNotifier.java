/*
 * Forwards native handles to one static listener; notifications made before setListener, or while
 * it is null, are dropped.
 */
package com.calvalio.TAT.util;

public class FinalizeNotifier {

	private static FinalizeListener listener;

	public static void setListener(FinalizeListener listener) {
		FinalizeNotifier.listener = listener;
	}

	public static void notifyFinalize(long ref) {
		if (listener != null) {
			listener.onFinalize(ref);
		}
	}

}
