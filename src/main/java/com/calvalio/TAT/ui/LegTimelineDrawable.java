/*
 * Draws the left-hand timeline strip of one route leg in a list row: a bottom separator or pressed
 * background, short gray dots or stubs toward neighboring rows, and the leg's colored end dots and
 * line. setLeg picks the line color from the leg type and route, and draw branches on the same
 * stored type, so setLeg must be called before the first draw. Press state is read from the
 * drawable's state set and forwarded to an optional listener.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.util.DisplayUnits;

/**
 * A drawable that draws a vertical line with alternating color dots for each leg type.
 */
public class LegTimelineDrawable extends StateListDrawable {
  private int defaultColor = 0xffaaaaaa;
  private int startColor = 0xff00982e;
  private int endColor = 0xffff0017;
  private int pressedColor = 0xffd6d6d6;
  private int pressedBackground = 0xfff5f5f5;
  private int separatorColor;

  private Paint paint = new Paint();

  private LegType legType;
  private boolean isPressed;
  private int lineColor;

  private int whiteDotSize;
  private int colorDotSize;
  private float dotMargin;
  private float lineOffset;

  private LegPressListener listener;

  public LegTimelineDrawable(Context context) {
    paint.setAntiAlias(true);
    paint.setStrokeCap(Paint.Cap.ROUND);

    Resources res = context.getResources();
    whiteDotSize = res.getDimensionPixelSize(R.dimen.white_dot_size);
    colorDotSize = res.getDimensionPixelSize(R.dimen.color_dot_size);
    dotMargin = DisplayUnits.dipToPx(5, context);
    // With a 5 dip margin the line x sits at lineOffset / 2 + margin = 25 dip, and the unpressed
    // separator starts at lineOffset + 2 * margin = 50 dip.
    lineOffset = dotMargin * 8;
    separatorColor = ContextCompat.getColor(context, R.color.separator_color);
  }

  /**
   * Sets the leg for which this drawable renders its timeline.
   */
  public void setLeg(RoutingLeg leg) {
    legType = leg.getLegType();

    switch (legType) {
      case START:
        setLineColor(startColor);
        break;
      case TRANSIT:
        // Transit legs use the route color only when the route is flagged for white text, and
        // black otherwise.
        setLineColor(leg.getRoute().isUseWhiteTextColor() ? leg.getRoute().getColor() : 0xff000000);
        break;
      case DRIVE:
        setLineColor(leg.getTimeBarColor());
        break;
      case END:
        setLineColor(endColor);
        break;
      default:
        setLineColor(defaultColor);
    }
  }

  public void setLineColor(int lineColor) {
    this.lineColor = lineColor;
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
    float height = canvas.getHeight();
    float x = lineOffset / 2f + dotMargin;
    float separatorStart = lineOffset + dotMargin * 2;
    float startY = whiteDotSize;
    float endY = height - startY;

    paint.setStrokeWidth(1);
    if (isPressed) {
      // fill the pressed background and draw a top border
      canvas.drawColor(pressedBackground);
      paint.setColor(pressedColor);
      // Pressed rows draw the bottom border across the full width instead of starting after the
      // timeline column.
      separatorStart = 0;
      canvas.drawLine(0, 0, canvas.getWidth(), 0, paint);
    } else {
      // separator line color
      paint.setColor(separatorColor);
    }
    canvas.drawLine(separatorStart, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), paint);

    if (legType == LegType.START || legType == LegType.END) {
      // Start and end legs draw a single dot centered vertically instead of dots at the top and
      // bottom.
      startY = endY = height / 2;
    }

    paint.setColor(defaultColor);
    // A stroke a third of the color dot wide, with round caps, makes the short segments read as
    // dots.
    paint.setStrokeWidth(colorDotSize / 3f);
    float halfDotSize = colorDotSize / 2f;
    // Gray segments run from -5 to height + 5, past both canvas edges.
    float bottom = height + 5;
    switch (legType) {
      case START:
        canvas.drawLine(x, startY + whiteDotSize / 2f + paint.getStrokeWidth(), x, bottom - 5 - halfDotSize * 2, paint);
        canvas.drawLine(x, bottom - 5 - halfDotSize / 2, x, bottom, paint);
        break;
      case END:
        canvas.drawLine(x, endY - whiteDotSize / 2f - paint.getStrokeWidth(), x, -5 + 5 + halfDotSize * 2, paint);
        canvas.drawLine(x, -5 + 5 + halfDotSize / 2, x, -5, paint);
        break;
      case WALK:
      case PARK: {
        // Walk and park legs spread two short dots evenly over the span: with height 100 and a 6
        // px color dot the gap is (110 - 12) / 3 ≈ 32.7, so the dots start near 30.7 and 66.3. The
        // case then falls through into the default stubs at both edges.
        float spaceBetweenDots = (bottom - halfDotSize - (-5 + halfDotSize) - halfDotSize * 2) / 3;
        float firstY = -5 + halfDotSize + spaceBetweenDots;
        canvas.drawLine(x, firstY, x, firstY + halfDotSize, paint);
        float secondY = firstY + (halfDotSize + spaceBetweenDots);
        canvas.drawLine(x, secondY, x, secondY + halfDotSize, paint);
      }
      default:
        canvas.drawLine(x, -5, x, -5 + halfDotSize, paint);
        canvas.drawLine(x, bottom, x, bottom - halfDotSize, paint);
    }

    // Wait, walk and park legs draw no end dots or colored line.
    if (legType != LegType.WAIT && legType != LegType.WALK && legType != LegType.PARK) {
      if (legType == LegType.TRANSIT || legType == LegType.DRIVE) {
        // draw the line between dots
        paint.setColor(lineColor);
        canvas.drawLine(x, startY, x, endY, paint);
      }

      paint.setStrokeWidth(1);
      // Transit and drive legs get rings in the line color with white centers at both ends; start
      // and end legs get a white disc with a colored center at their single middle point.
      if (legType == LegType.TRANSIT || legType == LegType.DRIVE) {
        paint.setColor(lineColor);
        canvas.drawCircle(x, startY, whiteDotSize / 2f, paint);
        // draw the white middle part of the top dot
        paint.setColor(0xffffffff);
        canvas.drawCircle(x, startY, colorDotSize / 2f, paint);
      } else {
        // draw the white background of the top dot
        paint.setColor(0xffffffff);
        canvas.drawCircle(x, startY, whiteDotSize / 2f, paint);
        // draw the color dot in the middle
        paint.setColor(lineColor);
        canvas.drawCircle(x, startY, colorDotSize / 2f, paint);
      }
      if (legType == LegType.TRANSIT || legType == LegType.DRIVE) {
        paint.setColor(lineColor);
        canvas.drawCircle(x, endY, whiteDotSize / 2f, paint);
        // draw the white middle part of the bottom dot
        paint.setColor(0xffffffff);
        canvas.drawCircle(x, endY, colorDotSize / 2f, paint);
      }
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
