package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (auth = sign-in, not served in a version that
 * fits): the device's one Google account is the stand-in rider's, Robin Park (id 100001,
 * robin.park@example.com); its token names the rider ({"id", "name"} in base64url JSON, which the
 * chat server's stand-in reads). Another account has no token.
 */
public final class GoogleAuthUtil {
    private static final String RIDER_EMAIL = "robin.park@example.com";
    private static final String RIDER_ID = "100001";
    private static final String RIDER_NAME = "Robin Park";

    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Unlike Play services, this never throws UserRecoverableAuthException or IOException, and
        // the scope only goes into the error message.
        if (!RIDER_EMAIL.equals(accountName))
            throw new GoogleAuthException("No Google account " + accountName + " on this device (" + scope + ")");
        String rider = "{\"id\":\"" + RIDER_ID + "\",\"name\":\"" + RIDER_NAME + "\"}";
        return Base64.encodeToString(rider.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
