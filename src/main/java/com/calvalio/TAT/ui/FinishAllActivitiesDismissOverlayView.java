package com.calvalio.TAT.ui;

import android.app.Activity;
import android.content.Context;
import android.support.wearable.view.DismissOverlayView;
import android.util.AttributeSet;

/**
 * Dismiss overlay that reports how the host activity ended: canceled from show(), OK on click. The
 * context must be an Activity or the casts fail.
 */
public class FinishAllActivitiesDismissOverlayView extends DismissOverlayView {

    public FinishAllActivitiesDismissOverlayView(Context context) {
        super(context);
    }

    public FinishAllActivitiesDismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FinishAllActivitiesDismissOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void show() {
        super.show();

        ((Activity) getContext()).setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean performClick() {
        super.performClick();

        ((Activity) getContext()).setResult(Activity.RESULT_OK);
        // Always reports the click as handled, whatever the superclass returned.
        return true;
    }
}
