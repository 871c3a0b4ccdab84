package com.calvalio.TAT.ui;

/**
 * A listener for receiving notification when the view holding a {@link LegTimelineDrawable} is
 * pressed.
 */
public interface LegPressListener {
  /**
   * Called with the new pressed state after each state change of the drawable.
   */
  public void onPressedChanged(boolean pressed);
}
