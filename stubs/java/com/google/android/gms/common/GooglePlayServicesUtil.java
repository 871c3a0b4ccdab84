package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (not served in a version that fits):
 * the stand-in services work from the device's LocationManager, so they are available when the
 * device has one.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    /**
     * 0 (SUCCESS) when the device offers a location service, else 1 (SERVICE_MISSING).
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Play services checks that its own app is installed and new enough; here any device with
        // a location service passes.
        return context.getSystemService(Context.LOCATION_SERVICE) != null ? 0 : 1;
    }

    /**
     * A dialog naming the error, or null for 0 (no error). There is nothing to install, so the
     * request code is not used.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == 0)
            return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
