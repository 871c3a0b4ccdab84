/*
 * Keeps one process-wide record of the watch screen's shape and top inset, and pads views, lists
 * and scroll views to match it. setFlat marks the shape as known. setInset must come before
 * setTopInset, because the top inset is kept only while inset is true. Every apply method reads
 * the state as it is at call time, so a view laid out before the setters run gets zero padding.
 */
package com.calvalio.TAT.util;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Fits the watch's screens to its shape, once known: on a round screen the content keeps within
 * the square inside the circle, below the flat edge a round screen may have at its top.
 */
public class ScreenLayoutHelper {
    private static ScreenLayoutHelper instance;
    private final Resources resources;
    private boolean round, inset, enabled;
    private int topInset;

    private ScreenLayoutHelper(Resources resources) {
        this.resources = resources;
    }

    public static ScreenLayoutHelper getInstance(Resources resources) {
        if (instance == null) {
            instance = new ScreenLayoutHelper(resources);
        }
        return instance;
    }

    /**
     * A round screen lays its lists flat against the circle; the shape is known from here on.
     */
    public void setFlat(boolean round) {
        this.round = round;
        enabled = true;
    }

    public void setInset(boolean inset) {
        this.inset = inset;
    }

    public void setTopInset(int topInset) {
        // While inset is false the top inset is stored as 0, whatever is passed; a later
        // setInset(true) does not bring it back.
        this.topInset = inset ? topInset : 0;
    }

    public boolean isRound() {
        return round;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasHorizontalPadding() {
        return round;
    }

    /**
     * On a round screen, the room on each side of the square inside the circle: (1 - 1/√2) / 2 of
     * the width.
     */
    public int getHorizontalPadding() {
        // Example: a round screen 320 pixels wide gives 320 × (1 − 0.7071) / 2 ≈ 46.9, truncated
        // to 46 pixels on each side; a square screen gives 0.
        return round ? (int) (resources.getDisplayMetrics().widthPixels * (1 - Math.sqrt(0.5)) / 2) : 0;
    }

    public void applyTo(View view) {
        if (view != null)
            view.setPadding(getHorizontalPadding(), topInset, getHorizontalPadding(), view.getPaddingBottom());
    }

    /**
     * The list scrolls its first and last rows into the square, under the screen's flat edge.
     */
    public void applyListLayout(ListView list, View screen) {
        int padding = getHorizontalPadding();
        // The top inset goes on the outer screen view, while the list takes the square padding on
        // all four sides. With clipping off, rows draw into that padding as they scroll instead of
        // being cut at its edge.
        screen.setPadding(0, topInset, 0, 0);
        list.setPadding(padding, padding, padding, padding);
        list.setClipToPadding(false);
    }

    public void applyListMargin(View view, int margin) {
        // Only a view whose layout params carry margins can take one; any other view is left
        // unchanged.
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = margin;
        view.requestLayout();
    }

    public void applyScrollLayout(View header, ScrollView scrollView, boolean clipToPadding) {
        if (!round)
            return;
        int padding = getHorizontalPadding();
        if (header != null)
            header.setPadding(padding, topInset, padding, header.getPaddingBottom());
        // A given header takes the top inset, so the scroll view starts flush beneath it; without
        // a header the scroll view takes the inset itself.
        scrollView.setPadding(padding, header == null ? topInset : 0, padding, padding);
        scrollView.setClipToPadding(clipToPadding);
    }

    public void applyLegLayout(ScrollView scrollView, LinearLayout container, TextView fromName, TextView fromText, TextView toName, TextView toText) {
        // The top inset sits on the scroll view, and the side and bottom padding on its content.
        // The four texts are centred on both round and square screens.
        scrollView.setPadding(0, topInset, 0, 0);
        container.setPadding(getHorizontalPadding(), 0, getHorizontalPadding(), getHorizontalPadding());
        for (TextView text : new TextView[] {fromName, fromText, toName, toText})
            text.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
