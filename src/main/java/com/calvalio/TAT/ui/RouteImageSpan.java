/*
 * Shows a route image inline in text, falling back to a text label until the bitmap loads. The
 * constructor starts an asynchronous load; when a bitmap arrives it becomes a drawable sized to
 * the bitmap, and the list adapter or the source view is told to redraw so that getSize and draw
 * pick up the image.
 */
package com.calvalio.TAT.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.Loader;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.BaseAdapter;

import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.RouteImageUtility.RouteImageType;

public class RouteImageSpan extends ReplacementSpan {
  Drawable image;
  private String text;
  private int baselineOffset;

  public RouteImageSpan(final View source, final BaseAdapter adapter, String url, String text, RouteImageType type, int baselineOffset) {
    this.text = text;
    this.baselineOffset = baselineOffset;
    RouteImageUtility.loadImageBitmap(source.getContext(), url, type, type != RouteImageType.AUTOMATIC, 1f, new Loader.OnLoadCompleteListener<Bitmap>() {
      @Override
      public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
        if (bitmap != null) {
          image = new BitmapDrawable(source.getResources(), bitmap);
          image.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
          // Inside an adapter-backed list, refreshing the data rebinds the rows so their text is
          // measured again; otherwise only the view is invalidated.
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          } else {
            source.postInvalidate();
          }
        }
      }
    });
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    if (this.image == null) {
      if (!CharSequenceUtils.isEmpty(this.text)) {
        return Math.round(paint.measureText(this.text));
      } else {
        return 0;
      }
    }

    Rect rect = this.image.getBounds();
    if (fm != null) {
      // Puts the whole image height above the baseline with no descent, so the line grows to fit
      // the image.
      fm.ascent = -rect.bottom;
      fm.descent = 0;

      fm.top = fm.ascent;
      fm.bottom = 0;
    }

    return rect.right;
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    canvas.save();
    if (image == null) {
      if (this.text != null) {
        canvas.drawText(this.text, x, y, paint);
      }
    } else {
      // Translates to the top of the line plus the font's descent, raised by baselineOffset
      // pixels, and draws the image from there.
      int transY = top + (paint.getFontMetricsInt()).descent - baselineOffset;
      canvas.translate(x, transY);
      this.image.draw(canvas);
    }

    canvas.restore();
  }
}
