/*
 * Supplies the images for HTML shown in a TextView. getDrawable hands Html an empty ImageDrawable
 * at once and starts an asynchronous bitmap load through RouteImageUtility. When the load
 * completes, the listener fills that same ImageDrawable, sizes it to the bitmap and sets the text
 * again so the new size takes effect.
 */
package com.calvalio.TAT.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.Loader;
import android.text.Html;
import android.widget.TextView;

import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.RouteImageUtility.RouteImageType;

/**
 * Gives the images of an HTML text shown in a TextView: each image starts empty and is filled when
 * its bitmap has loaded, and the TextView then lays its text out again.
 */
public class TextViewImageGetter implements Html.ImageGetter {
    /**
     * Used for the load's context, for the bitmap's resources and for setting the text again once
     * an image arrives.
     */
    private final TextView textView;

    public TextViewImageGetter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Returned before loading finishes, with a new Drawable's empty bounds, so the text leaves
        // no room for the image until the listener runs.
        final ImageDrawable drawable = new ImageDrawable();
        RouteImageUtility.loadImageBitmap(textView.getContext(), source, RouteImageType.AUTOMATIC, false, 1f,
                new Loader.OnLoadCompleteListener<Bitmap>() {
                    @Override
                    public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                        // A failed load (a null bitmap) leaves the placeholder empty and
                        // zero-sized, and the text is not set again.
                        if (data != null) {
                            drawable.image = new BitmapDrawable(textView.getResources(), data);
                            drawable.image.setBounds(0, 0, data.getWidth(), data.getHeight());
                            // Both need the same bounds: the placeholder's bounds decide the space
                            // the image takes in the text, and the inner drawable's bounds decide
                            // where the bitmap is drawn.
                            drawable.setBounds(0, 0, data.getWidth(), data.getHeight());
                            // Setting the same text again makes the TextView measure the image's new size.
                            textView.setText(textView.getText());
                        }
                    }
                });
        return drawable;
    }

    /**
     * Draws the loaded image, or nothing while it loads.
     */
    static class ImageDrawable extends Drawable {
        /**
         * Null until a load succeeds; only the load listener sets it.
         */
        Drawable image;

        @Override
        public void draw(Canvas canvas) {
            if (image != null) {
                image.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
