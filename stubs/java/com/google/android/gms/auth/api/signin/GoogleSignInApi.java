package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInApi (auth = sign-in, not served in a version that
 * fits): the sign-in intent offers the device's one Google account, the stand-in rider's
 * (robin.park@example.com); the screen that takes it hands the intent back as its result when the
 * account is picked, and no result at all (null, as when the screen is cancelled) is a cancelled
 * sign-in.
 */
public class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String RIDER_EMAIL = "robin.park@example.com";
    /** SIGN_IN_CANCELLED of GoogleSignInStatusCodes. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        // Play services' sign-in screen lets the user choose an account; here the one account is
        // already named in the intent.
        return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms").putExtra(AccountManager.KEY_ACCOUNT_NAME, RIDER_EMAIL);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null)
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Google sign-in was cancelled.", null));
        return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(0, null, null));
    }
}
