package com.facebook.login;

import android.support.v4.app.Fragment;
import android.util.Base64;

import com.facebook.AccessToken;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK 4 LoginManager (a sign-in service, not served): there is no
 * Facebook app or login page here, so a login signs in the one stand-in rider, Robin Park (id
 * 100001), at once: the current access token becomes a token for that rider ({"id", "name"} in
 * base64url JSON, which the chat server's stand-in reads), and the token trackers are told.
 */
public class LoginManager {
    private static final String RIDER_ID = "100001";
    private static final String RIDER_NAME = "Robin Park";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /**
     * The fragment and permissions go unused, while the SDK starts its login activity from the
     * fragment and asks for those permissions.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        String rider = "{\"id\":\"" + RIDER_ID + "\",\"name\":\"" + RIDER_NAME + "\"}";
        AccessToken.setCurrentAccessToken(new AccessToken(Base64.encodeToString(rider.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)));
    }
}
