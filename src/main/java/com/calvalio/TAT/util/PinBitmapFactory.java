/*
 * Draws a round map pin: a white disc with a drop shadow, then a smaller disc of the given colour
 * on top, which leaves a white ring as wide as shadowOffset.
 */
package com.calvalio.TAT.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.calvalio.TAT.R;

public class PinBitmapFactory {
    public static Bitmap createPinBitmap(int circleColor, Context context){
        int pinSize = context.getResources().getDimensionPixelSize(R.dimen.me_pin_size),
                pinCenter = pinSize >> 1,
                shadowOffset = context.getResources().getDimensionPixelSize(R.dimen.one_dp);

        // The height gets two extra shadowOffsets so the shadow below the disc has room; pinSize
        // 24 and offset 2 give a 24x28 bitmap, a white radius of 12 and a coloured radius of 10.
        Bitmap bitmap = Bitmap.createBitmap(pinSize, pinSize + (shadowOffset << 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setShadowLayer(0.1f, 0.0f, 4.0f, ContextCompat.getColor(context, R.color.shadow_color));
        paint.setColor(Color.WHITE);
        canvas.drawCircle(pinCenter, pinCenter, pinCenter, paint);
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setColor(circleColor);
        canvas.drawCircle(pinCenter, pinCenter, pinCenter - shadowOffset, paint);

        return bitmap;
    }
}
