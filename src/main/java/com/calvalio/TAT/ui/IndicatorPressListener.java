package com.calvalio.TAT.ui;

/**
 * A listener for receiving notification when the view holding a {@link PageIndicatorDrawable} is
 * pressed.
 */
public interface IndicatorPressListener {
  /**
   * Called with the new pressed state after each state change of the drawable.
   */
  public void onPressedChanged(boolean pressed);
}
