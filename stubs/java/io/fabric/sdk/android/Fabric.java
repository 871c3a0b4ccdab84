package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served): with() makes the one Fabric of the process; the kits passed in
 * (the Crashlytics stand-in) need no start.
 */
public class Fabric {
    private static Fabric singleton;

    /**
     * The context and kits go unused here; Fabric's own with() starts each kit.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
