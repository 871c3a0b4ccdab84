/*
 * Picasso transformation that crops a bitmap to its centered square and paints it as a circle,
 * optionally inside a solid colored ring.
 */
package com.calvalio.TAT.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {
	private int borderWidth;
	private int borderColor;
	
	public CircleTransformation() {
		this(0, 0);
	}
	
	public CircleTransformation(int borderWidth, int borderColor) {
		this.borderWidth = borderWidth;
		this.borderColor = borderColor;
	}
	
	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		
		// Center crop: a 300x200 source gives size 200 and a crop that starts at x 50, y 0.
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		if(cropped != source) {
			source.recycle();
		}
		
		Bitmap result = Bitmap.createBitmap(size, size, source.getConfig());
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		float radius = size / 2f;
		// The ring is a full circle in borderColor, and the image circle drawn next is smaller by
		// borderWidth, so the ring shows around it. Both a positive width and a nonzero color are
		// needed.
		if(borderWidth > 0 && borderColor != 0) {
			paint.setColor(borderColor);
			canvas.drawCircle(radius, radius, radius, paint);
		}
		
		// The shader fills the circle with the cropped pixels, and CLAMP repeats the edge pixels
		// beyond them.
		paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setColor(0xffffffff);
		canvas.drawCircle(radius, radius, radius - borderWidth, paint);
		
		cropped.recycle();
		return result;
	}

	@Override
	public String key() {
		return "circle";
	}

}
