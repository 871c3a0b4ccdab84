/*
 * Paints one row of a vertical stop list, using the bounds it is given. setRoute supplies the
 * colour and setPosition says where the row sits among its rows. draw then paints the upper and
 * lower halves of the line and the stop dot from those stored values. Both setters invalidate, so
 * the next draw picks up the change.
 */
package com.calvalio.TAT.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.util.DisplayUnits;

/**
 * One stop of a line in a stop list: the line drawn down the middle in the route colour, with no
 * part above the first stop and none below the last, and a dot for the stop, filled for the
 * highlighted one.
 */
public class StopDrawable extends Drawable {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineWidth;
    private final float dotRadius;

    private int color = Color.BLACK;
    private int alpha = 255;
    private int position;
    private int count;
    /**
     * -1 matches no position, so by default no upper half is dimmed and no dot is filled.
     */
    private int pastIndex = -1;
    private int boldIndex = -1;

    public StopDrawable(Context context) {
        // Sizes are given in dp and turned into pixels once, for this context's display.
        lineWidth = DisplayUnits.dipToPx(4, context);
        dotRadius = DisplayUnits.dipToPx(6, context);
    }

    public void setRoute(NearbyRoute route) {
        color = route.getColor();
        invalidateSelf();
    }

    /**
     * position is this row's index among count rows, pastIndex is the row whose upper half is
     * dimmed, and boldIndex is the row with the filled dot.
     */
    public void setPosition(int position, int count, int pastIndex, int boldIndex) {
        this.position = position;
        this.count = count;
        this.pastIndex = pastIndex;
        this.boldIndex = boldIndex;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float half = lineWidth / 2;

        linePaint.setColor(color);
        // The upper half runs from the top edge to the centre and is skipped for position 0, so
        // the line starts at the first stop.
        if (position > 0) {
            // The part leading into the first upcoming stop belongs to the passed part of the
            // line, whose rows are dimmed to half, so it is drawn at half too.
            linePaint.setAlpha(position == pastIndex ? alpha / 2 : alpha);
            canvas.drawRect(cx - half, bounds.top, cx + half, cy, linePaint);
        }
        // The lower half runs from the centre to the bottom edge and is skipped for the last row;
        // with count 1 neither half is drawn, leaving only the dot.
        if (position < count - 1) {
            linePaint.setAlpha(alpha);
            canvas.drawRect(cx - half, cy, cx + half, bounds.bottom, linePaint);
        }

        dotPaint.setColor(color);
        dotPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, dotRadius, dotPaint);
        if (position != boldIndex) {
            // Other stops are hollow: a white centre inside the route-coloured ring.
            dotPaint.setColor(Color.WHITE);
            dotPaint.setAlpha(alpha);
            // The inner radius is dotRadius minus half the line width: 6 dp minus 2 dp leaves a 4
            // dp white centre inside a 2 dp ring.
            canvas.drawCircle(cx, cy, dotRadius - lineWidth / 2, dotPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
        dotPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because most of the bounds stay unpainted and the paints use a
        // settable alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
