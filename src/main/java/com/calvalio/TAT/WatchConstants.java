/*
 * Reads the display density once at construction, for example 2.0 on an xhdpi screen; it is sent
 * with every request.
 */
package com.calvalio.TAT;

import android.content.Context;

/**
 * The watch's values that the handheld needs to fit its answers to it.
 */
public final class WatchConstants {
    /** The watch's display density, at which the handheld draws the line images it sends. */
    public final float imageScale;

    public WatchConstants(Context context) {
        imageScale = context.getResources().getDisplayMetrics().density;
    }
}
