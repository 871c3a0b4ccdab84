package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK 4 CallbackManager (a sign-in service, not served): hands activity
 * results to the login callbacks registered with it; the stand-in login signs in without a screen
 * and registers none, so no result is handled.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
