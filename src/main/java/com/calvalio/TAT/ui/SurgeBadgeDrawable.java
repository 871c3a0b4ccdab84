/*
 * Draws a small rounded badge showing an icon bitmap followed by a multiplier text such as "1.5x".
 * The size is computed once in the constructor from the measured text and icon, and the intrinsic
 * size methods round it up. Each draw paints a translucent background, then the icon and text,
 * sharing one Paint whose color and alpha are reset on every draw.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;

import com.calvalio.TAT.R;

import java.util.Locale;

public class SurgeBadgeDrawable extends StateListDrawable {

	private Bitmap icon;
	private Rect textBounds;
	private String surgeText;
	private RectF bounds;
	private boolean pressed;
	private float density;
	private boolean darkTheme;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

	public SurgeBadgeDrawable(Context context, double surge) {
		this(context, surge, false);
	}

	public SurgeBadgeDrawable(Context context, double surge, boolean darkTheme) {
		this.density = context.getResources().getDisplayMetrics().density;
		this.darkTheme = darkTheme;
		icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.uber_surge_icon);
		// The regex trims trailing zeros: 1.5 becomes "1.50x" and then "1.5x", 2.0 becomes "2.00x"
		// and then "2x", and 1.25 stays "1.25x".
		surgeText = String.format(Locale.ENGLISH, "%.2fx", surge).replaceAll("(\\.0)?0x", "x");
		textBounds = new Rect();
		paint.setTextSize(context.getResources().getDimension(R.dimen.small));
		paint.getTextBounds(surgeText, 0, surgeText.length(), textBounds);
		// The width is text plus icon plus 6dp of padding, and the height is 4dp plus the taller
		// of the two. At density 2, a 40px text and a 24px icon give a width of 40+24+12=76.
		bounds = new RectF(0.f, 0.f, textBounds.width() + icon.getWidth() + 6 * density, 4 * density + Math.max(textBounds.height(), icon.getHeight()));
	}

	@Override
	protected boolean onStateChange(int[] states) {
		// Resetting first means that a null state array, or one without state_pressed, clears the
		// flag.
		pressed = false;

		if (states != null)
			for (int state : states)
				if (state == android.R.attr.state_pressed)
					pressed = true;

		super.invalidateSelf();
		return super.onStateChange(states);
	}

	@Override
	public void draw(Canvas canvas) {
		float radius = 2 * density;
		paint.setColor(darkTheme ? 0xff000000 : 0xffffffff);
		paint.setAlpha(darkTheme ? 25 : 153);
		canvas.drawRoundRect(bounds, radius, radius, paint);
		paint.setColor(0xff1f1f2a);

		canvas.drawBitmap(icon, radius, radius, paint);
		// The baseline at -textBounds.top puts the top of the glyphs 3dp below the badge top. The
		// x value leaves a radius-wide gap after the icon, which itself starts one radius in.
		canvas.drawText(surgeText, radius * 2 + icon.getWidth(), -textBounds.top + 3 * density, paint);
	}

	@Override
	public void setAlpha(int i) {
		paint.setAlpha(i);
	}

	@Override
	public void setColorFilter(ColorFilter colorFiler) {
		paint.setColorFilter(colorFiler);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}

	@Override
	public int getIntrinsicWidth() {
		// Rounding up keeps fractional density padding from being cut off.
		return (int) Math.ceil(bounds.width());
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) Math.ceil(bounds.height());
	}

}
