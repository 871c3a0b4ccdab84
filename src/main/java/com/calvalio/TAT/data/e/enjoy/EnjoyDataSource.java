/*
 * Hands out one lazily created EveryrideService built with fixed "enjoy" arguments; the private
 * constructor forces callers through getInstance.
 */
package com.calvalio.TAT.data.e.enjoy;

import android.content.Context;

import com.calvalio.TAT.data.everyride.EveryrideService;

public class EnjoyDataSource extends EveryrideService {
    private static EnjoyDataSource instance;

    public static EnjoyDataSource getInstance(Context context) {
        // Creation is unsynchronized, and the first caller's context is kept for the whole
        // process; contexts passed later are ignored.
        if (instance == null) {
            instance = new EnjoyDataSource(context);
        }
        return instance;
    }

    private EnjoyDataSource(Context context) {
        super(context, "enjoy", "enjoy_password", "210");
    }
}
