/*
 * Hands out one lazily created EveryrideService built with fixed "twist" arguments; the private
 * constructor forces callers through getInstance.
 */
package com.calvalio.TAT.data.e.twist;

import android.content.Context;

import com.calvalio.TAT.data.everyride.EveryrideService;

public class TwistDataSource extends EveryrideService {
    private static TwistDataSource instance;

    public static TwistDataSource getInstance(Context context) {
        // Creation is unsynchronized, and the first caller's context is kept for the whole
        // process; contexts passed later are ignored.
        if (instance == null) {
            instance = new TwistDataSource(context);
        }
        return instance;
    }

    private TwistDataSource(Context context) {
        super(context, "twist", "twist_password", "400");
    }
}
