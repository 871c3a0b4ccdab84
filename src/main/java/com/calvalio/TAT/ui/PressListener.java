/*
 * Callback told the pressed result each time a drawable's state is re-evaluated.
 */
package com.calvalio.TAT.ui;

public interface PressListener {
	void onPressedChanged(boolean pressed);
}
