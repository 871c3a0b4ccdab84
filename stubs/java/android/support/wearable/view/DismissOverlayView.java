package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Wearable support library's DismissOverlayView (not served): a hidden overlay
 * that show() brings up over the screen; a tap on it ends the activity it is in, as a user leaving
 * the app would.
 */
public class DismissOverlayView extends FrameLayout {

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DismissOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(View.GONE);
        setClickable(true);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    @Override
    public boolean performClick() {
        // Here any tap on the overlay ends the activity, unlike the library, where only its
        // dismiss button does.
        super.performClick();
        setVisibility(View.GONE);
        ((Activity) getContext()).finish();
        return true;
    }
}
