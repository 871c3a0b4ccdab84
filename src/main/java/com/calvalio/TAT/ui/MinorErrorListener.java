/*
 * The implementing screen supplies the refresh action, both visibility callbacks and a filter that
 * says which error types it accepts.
 */
package com.calvalio.TAT.ui;

import com.calvalio.TAT.model.WearableError.WearableErrorType;

/**
 * The screen behind a MinorErrorLayout: it says which errors the layout shows, hears when one is
 * shown or hidden, and refreshes when the user taps it.
 */
public interface MinorErrorListener {
    void onRefreshRequested();

    void onErrorShown();

    void onErrorHidden();

    boolean canHandleError(WearableErrorType error);
}
