/*
 * Draws a centered row of dots in one color, with the selected dot opaque and the rest faded.
 * setIndicator stores the count, selection and color and redraws; press state changes are
 * forwarded to an optional listener.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;

import com.calvalio.TAT.util.DisplayUnits;

/**
 * Draws multiple dots indicating the current page selection.
 */
public class PageIndicatorDrawable extends StateListDrawable {
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

  private IndicatorPressListener listener;
  private boolean isPressed;
  private int dotCount;
  private int selectedIndex;
  private float diameter;
  private float radius;

  public PageIndicatorDrawable(Context context) {
    radius = DisplayUnits.dipToPx(2, context);
    diameter = radius * 2;
  }

  public void setIndicator(int dotCount, int selectedIndex, int color) {
    this.dotCount = dotCount;
    // An out-of-range selection falls back to the first dot; a negative index is kept and then
    // matches no dot.
    this.selectedIndex = selectedIndex >= dotCount ? 0 : selectedIndex;
    paint.setColor(color);
    invalidateSelf();
  }

  @Override
  protected boolean onStateChange(int[] states) {
    isPressed = false;
    if (states != null) {
      for (int state : states) {
        if (state == android.R.attr.state_pressed) {
          isPressed = true;
        }
      }
    }
    invalidateSelf();    // render using the currently selected state
    if (listener != null) {
      listener.onPressedChanged(isPressed);
    }
    return super.onStateChange(states);
  }

  @Override
  public void draw(Canvas canvas) {
    // Dots are a diameter wide and 3 radii apart. With radius 4 px and three dots the row is 24 +
    // 24 = 48 px; on a 100 px canvas it starts at 26, so the centers fall at 30, 50 and 70, each
    // step being 5 radii.
    float width = dotCount * diameter + (dotCount - 1) * 3 * radius;
    float x = (canvas.getWidth() - width) / 2;
    float y = (canvas.getHeight() - diameter) / 2 + radius;
    for (int i = 0; i < dotCount; ++i) {
      float cx = x + radius;
      // 76 of 255 is about 30 percent opacity for unselected dots.
      paint.setAlpha(i == selectedIndex ? 255 : 76);
      canvas.drawCircle(cx, y, radius, paint);
      x = diameter + diameter + cx;
    }
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSPARENT;
  }
}
