/*
 * Draws an icon, tinted by setColors, and when the count is positive adds a small filled circle
 * with the count centered near the icon's upper-right corner. setColors tints the icon and stores
 * the colors that draw reads later, while setCount only stores the number, so callers supply both
 * before the drawable is drawn. Its size always matches the icon's intrinsic size.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.calvalio.TAT.R;

/**
 * Draws the alerts icon with a count badge in its corner.
 */
public class BadgeDrawable extends Drawable {
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
  private Drawable icon;
  private float density;

  private int count;
  private int backgroundColor;
  private int textColor;

  /**
   * Constructs a new badge drawable.
   */
  public BadgeDrawable(Context context) {
    paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.smallest));
    paint.setTextAlign(Paint.Align.CENTER);

    icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.route_action_alerts, null);
    density = context.getResources().getDisplayMetrics().density;
  }

  /**
   * Sets the count for this badge.
   */
  public void setCount(int count) {
    if (this.count != count) {
      this.count = count;
    }
  }

  /**
   * Sets the colors for this badge.
   */
  public void setColors(int backgroundColor, int textColor) {
    if (this.backgroundColor != backgroundColor || this.textColor != textColor) {
      // mutate gives this icon its own state, so the tint does not reach other drawables loaded
      // from the same resource; SRC_IN keeps the icon's shape and replaces its color.
      icon.mutate().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
      this.backgroundColor = backgroundColor;
      this.textColor = textColor;
    }
  }

  @Override
  public void draw(Canvas canvas) {
    icon.setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    icon.draw(canvas);

    // Zero or negative counts draw only the icon. Example with density 2 and a 48 px icon: the
    // circle centers at (34, 18) with radius 10, and the text baseline sits at 24 so the centered
    // digits land inside the circle.
    if (count > 0) {
      float cx = icon.getIntrinsicWidth() - 7 * density;
      float cy = 9 * density;
      paint.setColor(backgroundColor);
      canvas.drawCircle(cx, cy, 5 * density, paint);
      cy += 3 * density;
      paint.setColor(textColor);
      canvas.drawText("" + count, cx, cy, paint);
    }
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    icon.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    // ignored
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public int getIntrinsicWidth() {
    return icon.getIntrinsicWidth();
  }

  @Override
  public int getIntrinsicHeight() {
    return icon.getIntrinsicHeight();
  }

}
