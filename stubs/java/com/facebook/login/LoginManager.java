package com.facebook.login;

import android.support.v4.app.Fragment;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK 4 LoginManager (a sign-in service, not served): there is no
 * Facebook app or login page here, so every login ends as cancelled and the current access token
 * stays as it was.
 */
public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
    }
}
