package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInAccount (auth = sign-in, not served in a version
 * that fits): the signed-in Google account, the one the sign-in screen's result names.
 */
public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Only the email is kept, unlike Play services.
     */
    public String getEmail() {
        return email;
    }
}
