/*
 * Draws a time-of-day ruler: tick lines every 15 minutes with clock-time labels above them, at x
 * equal to the minute count times a scale. setMinuteOffset sets the minute at the left edge and
 * setScale sets the spacing; both invalidate the drawable. getPadding reports the space kept clear
 * above and below.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.DisplayUnits;

import java.text.DateFormat;
import java.util.Date;

public class TimeRulerDrawable extends Drawable {

    /**
     * One dp in pixels, cut to an int by the cast.
     */
    private int unit;
    private float scale;
    private long minuteOffset;
    private Paint paint;
    private DateFormat timeFormat;
    private Date date;

    public TimeRulerDrawable(Context context) {
        unit = (int) DisplayUnits.dipToPx(1, context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextSize(context.getResources().getDimension(R.dimen.small));
        paint.setTextAlign(Paint.Align.CENTER);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        date = new Date();
    }


    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }


    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        super.invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setScale(float scale) {
        this.scale = scale;
        super.invalidateSelf();
    }

    public void setMinuteOffset(long ms) {
        // Keeps whole minutes only, for example 90,000 ms becomes 1.
        minuteOffset = ms / (60 * 1000);
        super.invalidateSelf();
    }

    @Override
    public void draw(Canvas c) {

        // Lines start 25 dp down, below the labels drawn at 5 dp.
        int top = 25 * unit;
        int bottom = c.getHeight();
        // First minute after the offset that falls on a 15-minute mark: an offset of 7 gives 8,
        // which is minute 15; an offset of 15 gives 15, so minute 30.
        int firstMark = 15 - (int) (minuteOffset % 15);


        for (int i = firstMark; i <c.getWidth() ; i += 15) {
            // Minutes divisible by 60 get a thicker, lighter line.
            if ((minuteOffset + i) % 60 == 0) {
                paint.setColor(0xfff2f2f2);
                paint.setStrokeWidth(2 * unit);
            } else {
                paint.setColor(0xffe5e5e5);
                paint.setStrokeWidth(0.5f * unit);
            }

            // Above a scale of 10 every quarter hour gets a line and label; below it only minutes
            // divisible by 30 do.
            if (scale > 10 || (scale < 10 && (minuteOffset + i) % 30 == 0)) {
                c.drawLine(i * scale, top, i * scale, bottom, paint);


                paint.setColor(0xff777777);
                // minuteOffset is a long, so the millisecond product is computed in long
                // arithmetic.
                date.setTime((minuteOffset + i) * 60 * 1000);
                c.drawText(timeFormat.format( date), i * scale, unit * 5 - paint.ascent(), paint);
            }
        }
    }


    @Override
    public boolean getPadding(Rect padding) {
        padding.right = 0;
        padding.left = 0;
        padding.bottom = 20 * unit;
        padding.top = 30 * unit;
        return true;
    }
}
