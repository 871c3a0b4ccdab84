/*
 * Drawable that animates itself through its callback. start sets running and invalidates; draw
 * then schedules run one frame delay later, and run advances the angle and invalidates again, so
 * each frame schedules the next. scheduled keeps repeated draws from posting more than one pending
 * frame, and stop clears both flags and unschedules.
 */
package com.calvalio.TAT.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Loading spinner: an open circle arc of the given colour and stroke width that turns while
 * started.
 */
public class ProgressDrawable extends Drawable implements Animatable, Runnable {

    /**
     * With 6 degrees per frame, a full turn takes 60 frames, about one second.
     */
    private static final long FRAME_DELAY = 16;
    // Degrees turned per frame.
    private static final float STEP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float angle;
    private boolean running;
    private boolean scheduled;

    public ProgressDrawable(int color, float strokeWidth) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // The arc is inset by half the stroke so it stays inside the bounds.
        float inset = paint.getStrokeWidth() / 2;
        arcBounds.set(getBounds());
        arcBounds.inset(inset, inset);
        // A 270-degree sweep leaves a quarter of the circle open; angle is the start of the sweep
        // and turns it.
        canvas.drawArc(arcBounds, angle, 270, false, paint);
        // The next frame is asked for from drawing, so a spinner started before it had a view
        // turns once it is drawn.
        if (running && !scheduled) {
            scheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (running) {
            running = false;
            // Cleared so that a later start can schedule frames again.
            scheduled = false;
            unscheduleSelf(this);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // Cleared first so the draw that invalidateSelf causes can schedule the next frame.
        scheduled = false;
        // Stays in 0..359: for example, 354 + 6 wraps to 0.
        angle = (angle + STEP) % 360;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go straight to the paint and take effect on the next draw.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The arc leaves most of its bounds uncovered, so the drawable is reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
