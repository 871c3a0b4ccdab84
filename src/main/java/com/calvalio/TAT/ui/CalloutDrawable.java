/*
 * Strokes a rounded outline of a box whose top edge carries an upward triangular pointer at a
 * chosen horizontal position. setPointerPosition stores the pointer as a fraction of a width,
 * onBoundsChange turns that fraction into a path scaled to the current bounds, and draw only
 * strokes the cached path, so the position must be set before the bounds are applied. Press state
 * changes are tracked and passed to an optional listener.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;

import com.calvalio.TAT.util.DisplayUnits;

/**
 * A drawable displaying an empty callout box with a vertical arrow pointing up.
 */
public class CalloutDrawable extends StateListDrawable {
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

  private CalloutPressListener listener;
  private float pointerPosition;
  private boolean isPressed;
  private float pointerHalfWidth;
  private float pointerHeight;
  private Path path;

  public CalloutDrawable(Context context) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(DisplayUnits.dipToPx(1, context));
    // Rounds every corner of the path, including the pointer tip, with a 4 dip radius.
    paint.setPathEffect(new CornerPathEffect(DisplayUnits.dipToPx(4, context)));

    pointerHalfWidth = DisplayUnits.dipToPx(8, context);
    pointerHeight = DisplayUnits.dipToPx(10, context);
    path = new Path();
  }

  public void setPointerPosition(int position, int width) {
    // Stores the cell center as a fraction: position 49 of width 100 gives 0.495, which in 200 px
    // wide bounds puts the pointer center at 99 px.
    pointerPosition = (position + 0.5f) / width;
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
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    float pointerCenter = pointerPosition * bounds.width();
    float left = pointerCenter - pointerHalfWidth;
    path.reset();
    // The arrow tip sits at the top of the bounds above the pointer center and the box top sits
    // at pointerHeight.
    path.moveTo(pointerCenter, 0);
    // The path runs clockwise from the tip: right base of the pointer, top-right corner,
    // bottom-right, bottom-left, top-left, left base, and back to the tip.
    path.lineTo(left + pointerHalfWidth * 2, pointerHeight);
    path.lineTo(bounds.width(), pointerHeight);
    path.lineTo(bounds.width(), bounds.height());
    path.lineTo(0, bounds.height());
    path.lineTo(0, pointerHeight);
    path.lineTo(left, pointerHeight);
    path.lineTo(pointerCenter, 0);
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawPath(path, paint);
  }

  public void setColor(int color) {
    if (paint.getColor() != color) {
      paint.setColor(color);
      invalidateSelf();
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
