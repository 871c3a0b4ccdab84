/*
 * Callback interface that reports a new width and height to its implementer.
 */
package com.calvalio.TAT.ui;

public interface SizeChangeListener {
    void onSizeChanged(int width, int height);
}
