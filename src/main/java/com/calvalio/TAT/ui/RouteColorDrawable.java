/*
 * Drawable that paints a rounded route badge from a fill color, an optional stroke, an optional
 * one-dip accent line at the top and a one-dip bottom stripe. A translucent dark overlay is added
 * while it is pressed. Colors come from NearbyService values or direct setters, and each setter
 * redraws only when a value changes. onStateChange tracks the pressed state and forwards it to a
 * PressListener.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;

import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.util.DisplayUnits;

public class RouteColorDrawable extends StateListDrawable {
	private RectF bounds = new RectF();
	private int fillColor;
	private int accentColor;
	private int bottomColor;
	private int strokeColor;
	private int strokeWidth;
	private float cornerRadius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean pressed;
	/**
	 * Pixels per dip, used for the thin strips and for the bleed past the canvas edges.
	 */
	private float density;
	private PressListener listener;
	
	public RouteColorDrawable(Context context) {
		density = DisplayUnits.dipToPx(1, context);
	}

	public void setListener(PressListener listener) {
		this.listener = listener;
	}
	
	public void setColorsFromService(NearbyService service) {
		setColorsFromServices(service, null);
	}
	
	public void setColorsFromServices(NearbyService service, NearbyService nextService) {
		int bottomColor = service.getBottomGlossColor();
		if(nextService != null) {
			float hsv_live[] = new float[3];
			float hsv_scheduled[] = new float[3]; 
			Color.colorToHSV(nextService.getColor(), hsv_scheduled);
			Color.colorToHSV(service.getColor(), hsv_live);
			// A higher HSV value is brighter, so the bottom stripe takes the darker service's
			// gloss color. Equal values keep the first service's color.
			if(hsv_live[2] > hsv_scheduled[2]) {
				bottomColor = nextService.getBottomGlossColor();
			}
		}
		// An accent of 0 turns off the top line in draw.
		setColors(service.getColor(), 0, bottomColor);
	}
	
	public void setColors(int fillColor, int accentColor, int bottomColor) {
		if(this.fillColor != fillColor || this.accentColor != accentColor || this.bottomColor != bottomColor){
			this.fillColor = fillColor;
			this.accentColor = accentColor;
			this.bottomColor = bottomColor;
			invalidateSelf();
		}
	}
	
	public void setStrokeStyle(int color, int width) {
		if(strokeColor != color || strokeWidth != width) {
			strokeColor = color;
			strokeWidth = width;
			invalidateSelf();
		}
	}
	
	public void setCornerRadius(float radius) {
		if(cornerRadius != radius) {
			cornerRadius = radius;
			invalidateSelf();
		}
	}
	
	@Override
	protected boolean onStateChange(int[] stateSet) {
		// Recomputed from scratch on each call. The listener hears the result every time, even
		// when it did not change.
		pressed = false;
		if(stateSet != null) {
			for(int state : stateSet) {
				if(state == android.R.attr.state_pressed) {
					pressed = true;
				}
			}
		}
		invalidateSelf();
		if(listener != null) {
			listener.onPressedChanged(pressed);
		}
		return super.onStateChange(stateSet);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// A fill color of 0 means no badge: nothing is drawn, not even the stroke or the press
		// overlay.
		if(fillColor == 0) {
			return;
		}
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		// The bounds extend one dip past every edge.
		bounds.set(-density, -density, w + density, h + density);

		if(strokeWidth != 0) {
			paint.setColor(strokeColor);
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
			// The stroke is a filled shape. Insetting by half its width lets the fill cover the
			// center, so only the outer band stays visible; for example, width 4 insets 2 on each
			// side.
			bounds.inset(strokeWidth / 2f, strokeWidth / 2f);
		}
		
		paint.setColor(fillColor);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

		if(accentColor != 0){
			paint.setColor(accentColor);
			canvas.drawRect(cornerRadius, strokeWidth, w - cornerRadius, strokeWidth + density, paint);
		}
	
		// The bottom stripe appears only on badges without a stroke.
		if(strokeWidth == 0 && bottomColor != 0) {
			paint.setColor(bottomColor);
			canvas.drawRect(cornerRadius, h - density - strokeWidth, w - cornerRadius, h - strokeWidth, paint);
		}
		
		if(pressed) {
			// An alpha of 0x20 out of 0xff darkens the badge by about 12.5 percent.
			paint.setColor(0x20000000);
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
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
		return PixelFormat.OPAQUE;
	}

}
