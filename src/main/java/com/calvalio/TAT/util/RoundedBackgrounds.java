/*
 * Tints the rounded background drawable with one solid color and sets the result as a view's
 * background.
 */
package com.calvalio.TAT.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.calvalio.TAT.R;

public final class RoundedBackgrounds {

    public static void setRoundedBackgroundColor(View view, int color) {
        Drawable background = android.support.v4.content.res.ResourcesCompat.getDrawable(view.getResources(), R.drawable.rounded_background, null);
        // SRC_IN keeps the drawable's shape and alpha but replaces its colors, so the rounded
        // corners remain.
        background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        view.setBackgroundDrawable(background);
    }
}
