package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (not served in a version that fits):
 * registration answers a token made on this device, at random, once per set of sender ids, and
 * kept in the app's preferences so later registrations answer the same token.
 */
public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_registrations", Context.MODE_PRIVATE);
        String key = TextUtils.join(",", senderIds);
        String token = prefs.getString(key, null);
        if (token == null) {
            // Play services gets its token from the GCM servers; this one is made here and known
            // to no server.
            token = new BigInteger(128, new SecureRandom()).toString(16);
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
