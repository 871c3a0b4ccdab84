/*
 * Opens one fixed page either inside the app or outside it: show picks the in-app web view, titled
 * with the powered_by string, or sends a view intent for the same address to whatever app handles
 * it.
 */
package com.calvalio.TAT.routing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.WebViewLauncher;

/**
 * The "powered by" page: the site of the main app this one is built on.
 */
public class PoweredByScreen {
    private static final String POWERED_BY_URL = "http://wayfarer.example/";

    /**
     * Shows the page in the app's web view when inApp, otherwise in the browser.
     */
    public static void show(boolean inApp, Activity activity) {
        if (inApp) {
            // The cast means inApp needs a FragmentActivity, whose support fragment manager hosts
            // the web view.
            WebViewLauncher.showWebViewWithTitle(((FragmentActivity) activity).getSupportFragmentManager(),
                    POWERED_BY_URL, activity.getString(R.string.powered_by));
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(POWERED_BY_URL)));
        }
    }
}
