/*
 * Keeps http and https links inside WebViewFragment's WebView, sends Play Store links and other
 * schemes to the system, and shows or hides the fragment's loading overlay as pages start and
 * finish. It reads the fragment's package-private fields directly, so these must be set in
 * onViewCreated before a page loads.
 */
package com.calvalio.TAT.routing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebPageClient extends WebViewClient {
    final WebViewFragment fragment;

    WebPageClient(WebViewFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Always returns true, so the WebView never navigates by itself; http links are loaded again
     * through the fragment's WebView, and a null url is ignored.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("http")) {
            // A URL that mentions play.google.com anywhere opens outside the app.
            if (url.contains("play.google.com")) {
                view.getContext().startActivity(
                        new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } else {
                fragment.webView.loadUrl(url);
            }
        } else if (url != null) {
            // Non-http schemes such as mailto or tel go to the system when an app handles them.
            try {
                view.getContext().startActivity(
                        new Intent("android.intent.action.VIEW", Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // No installed app handles this scheme; the navigation is dropped.
            }

        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        fragment.loadingIcon.setVisibility(View.VISIBLE);
        fragment.loadingFilter.setVisibility(View.VISIBLE);
        if (fragment.spinnerDrawable != null) fragment.spinnerDrawable.start();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        fragment.loadingIcon.setVisibility(View.GONE);
        fragment.loadingFilter.setVisibility(View.GONE);
        if (fragment.spinnerDrawable != null) fragment.spinnerDrawable.stop();

        // When no explicit title was set, the page's own title fills the action bar; a null
        // actionBar means the view was already destroyed.
        if(fragment.title==null && fragment.actionBar!=null) fragment.actionBar.setTitle(fragment.webView.getTitle());
    }
}
