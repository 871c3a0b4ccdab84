package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Stand-in for OpenUDID's OpenUDID_manager (not served): an install id, made once at random and
 * kept in the app's preferences.
 */
public class OpenUDID_manager {
    private static String openUDID;

    /**
     * Finishes before it returns; OpenUDID's own sync runs in the background.
     */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        openUDID = prefs.getString("openudid", null);
        if (openUDID == null) {
            openUDID = Long.toHexString(new SecureRandom().nextLong());
            prefs.edit().putString("openudid", openUDID).apply();
        }
    }

    public static String getOpenUDID() {
        return openUDID;
    }

    public static boolean isInitialized() {
        return openUDID != null;
    }
}
