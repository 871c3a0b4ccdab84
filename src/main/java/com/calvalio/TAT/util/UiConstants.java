package com.calvalio.TAT.util;

public class UiConstants {
    /**
     * Not final, so any code can change this shared radius.
     */
    public static float CORNER_RADIUS = 8.0f;
}
