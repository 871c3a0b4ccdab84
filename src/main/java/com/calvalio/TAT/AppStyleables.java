/*
 * Gives the generated IconButton attribute array a fixed name; the indexes listed with it must
 * match the array's order.
 */
package com.calvalio.TAT;

/**
 * Styleable attribute arrays the views read, in the index order they use.
 */
public final class AppStyleables {

    /** ui/IconButton: 0 title, 1 subtitle, 2 left icon, 3 right icon, 4 icon tint, 5 title color,
     *  6 subtitle color, 7 max width. */
    public static final int[] IconButton = R.styleable.IconButton;

    private AppStyleables() {}
}
