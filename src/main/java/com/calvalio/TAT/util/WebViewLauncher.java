/*
 * Shows a web page as its own screen by putting a new WebViewFragment into the R.id.screen
 * container. The screen is put on the back stack under the same name as its tag, so Back returns
 * to the screen before it.
 */
package com.calvalio.TAT.util;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.routing.WebViewFragment;

public class WebViewLauncher {

    public static void showWebView(android.support.v4.app.FragmentManager manager, String url) {
        showWebViewWithTitle(manager, url, null);
    }

    public static void showWebViewWithTitle(android.support.v4.app.FragmentManager manager, String url, String title) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setUrl(url);
        // With a null title, setTitle is not called, so the fragment keeps its own title.
        if (title != null) {
            webViewFragment.setTitle(title);
        }
        android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.screen, webViewFragment, TransitScreen.WEBVIEW_SCREEN.name());
        transaction.addToBackStack(TransitScreen.WEBVIEW_SCREEN.name());

        // If commit throws IllegalStateException, the page is not shown and the caller is not
        // told.
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            // a failed commit is ignored
        }

    }

}
