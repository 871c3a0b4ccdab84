/*
 * ImageView that tints its image with the color a ColorStateList gives for the current drawable
 * state, and applies the tint again each time that state changes, such as on press or focus.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StateChangeImageView extends ImageView {
    private ColorStateList colorStateList;

    public StateChangeImageView(Context context) {
        super(context);
    }

    public StateChangeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateChangeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful keeps the filter set in setColorStateList; states the list
        // does not cover map to color 0.
        if (colorStateList != null && colorStateList.isStateful()) {
            setColorFilter(colorStateList.getColorForState(getDrawableState(), 0));
        }
    }

    public void setColorStateList(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
        // Applied at once so the tint matches the current state without waiting for a state
        // change.
        super.setColorFilter(colorStateList.getColorForState(getDrawableState(), 0));
    }
}
