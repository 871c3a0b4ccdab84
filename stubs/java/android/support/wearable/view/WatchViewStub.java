package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Stand-in for the Wearable support library's WatchViewStub (not served): once attached to its
 * window it inflates the layout its {@code rectLayout} or {@code roundLayout} attribute names, the
 * round one on a round screen, and tells the listener.
 */
public class WatchViewStub extends FrameLayout {
    private static final String APP = "http://schemas.android.com/apk/res-auto";

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int rectLayout, roundLayout;
    private OnLayoutInflatedListener listener;
    private boolean inflated;

    /**
     * Only the XML constructor exists here, and a null attrs throws; the library also has a
     * constructor that takes just a Context.
     */
    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        rectLayout = attrs.getAttributeResourceValue(APP, "rectLayout", 0);
        roundLayout = attrs.getAttributeResourceValue(APP, "roundLayout", 0);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflated)
            return;
        inflated = true;
        // after the attach pass, as the library waits for the window's insets
        post(new Runnable() {
            @Override
            public void run() {
                boolean round = getResources().getConfiguration().isScreenRound();
                LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, WatchViewStub.this, true);
                if (listener != null)
                    listener.onLayoutInflated(WatchViewStub.this);
            }
        });
    }
}
