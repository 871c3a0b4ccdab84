package com.calvalio.TAT.util;

public class UiConstants {
    /**
     * Not final, so any code can change this shared zoom level.
     */
    public static float MIN_ZOOM = 8.0f;
}
