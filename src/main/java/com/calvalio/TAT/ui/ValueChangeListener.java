/*
 * Callback reporting a HorizontalNumberPicker value change with its old and new values.
 */
package com.calvalio.TAT.ui;

public interface ValueChangeListener {
	public void onValueChanged(HorizontalNumberPicker picker, int oldVal, int newVal);
}
