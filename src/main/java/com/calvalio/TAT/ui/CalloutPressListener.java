package com.calvalio.TAT.ui;

/**
 * A listener for receiving notification when the view holding a {@link CalloutDrawable} is pressed.
 */
public interface CalloutPressListener {
  /**
   * Called with the new pressed state after each state change of the drawable.
   */
  public void onPressedChanged(boolean pressed);
}
