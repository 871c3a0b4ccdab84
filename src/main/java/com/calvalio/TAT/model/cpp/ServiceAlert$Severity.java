/*
 * Severity levels whose ordinals are the numbers sent as severity, each caching its colour.
 */
package com.calvalio.TAT.model.cpp;

import android.content.Context;

import com.calvalio.TAT.loader.ServiceAlertLoader;

public enum ServiceAlert$Severity {
    DOWNTIME,
    WARNING,
    INFO;

    /**
     * Shared by every alert with this severity, because enum constants are single instances; 0
     * means unset.
     */
    private int color;

    public int getColor(Context context) {
        if (color == 0) {
            color = ServiceAlertLoader.getColorForSeverity(this.ordinal());
        }
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
