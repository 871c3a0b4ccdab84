package com.calvalio.TAT.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * A span that renders rounded corners around the given text with an optional border and background
 * color.
 */
public class RoundedTextSpan extends ReplacementSpan {
  private int offset;
  private int textColor;
  private int borderColor;
  private int backgroundColor;
  private float horizontalPadding;
  private int cornerRadius;
  private RectF bounds;

  public RoundedTextSpan(int color, int backgroundColor, float padding, int cornerRadius) {
    // Uses the same color for the text and the border.
    this(color, color, backgroundColor, padding, cornerRadius);
  }

  public RoundedTextSpan(int textColor, int borderColor, int backgroundColor, float padding, int cornerRadius) {
    this.textColor = textColor;
    this.borderColor = borderColor;
    this.backgroundColor = backgroundColor;
    this.horizontalPadding = padding;
    this.cornerRadius = cornerRadius;
    bounds = new RectF();
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    // Width is the text plus padding on both sides, rounded to whole pixels.
    return Math.round(paint.measureText(text, start, end) + horizontalPadding * 2);
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    // The horizontal padding is also used as the top inset of the box.
    bounds.set(x, top + horizontalPadding - offset, x + paint.measureText(text, start, end) + horizontalPadding * 2, bottom - offset);
    paint.setColor(borderColor);
    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    // The background is drawn as a second filled rect inset by 1 px, so the border shows as a 1 px
    // border around it.
    bounds.inset(1, 1);
    paint.setColor(backgroundColor);
    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    paint.setColor(textColor);
    canvas.drawText(text, start, end, x + horizontalPadding, y - offset, paint);
  }
}
