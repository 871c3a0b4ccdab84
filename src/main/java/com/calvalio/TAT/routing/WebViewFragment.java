/*
 * Shows a web page full screen inside the app, with the loading overlay and in-page navigation run
 * by WebPageClient through package-private fields. setUrl and setTitle must be called before the
 * view is created, because onViewCreated loads the url once and applies the title then. Back
 * presses step through the page history before the screen itself handles them.
 */
package com.calvalio.TAT.routing;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calvalio.TAT.BaseScreenFragment;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.ui.ProgressDrawable;

public class WebViewFragment extends BaseScreenFragment {
	WebView webView;
	ImageView loadingIcon;
	View loadingFilter;
	ProgressDrawable spinnerDrawable;
	ActionBar actionBar;
	private String url;
	/**
	 * When null, WebPageClient uses the loaded page's title instead.
	 */
	String title;

	public void setUrl(String url) {
		this.url = url;
	}

    public void setTitle(String title){
        this.title = title;
    }


	public WebViewFragment() {
		super(TransitActivity.TransitScreen.WEBVIEW_SCREEN);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // The host must be a TransitActivity; its support action bar may be null, so every later
        // use checks for it.
        actionBar = ((TransitActivity) super.getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(title!=null) actionBar.setTitle(title);
        }

        webView = (WebView) view.findViewById(R.id.webview);
		webView.setWebViewClient(new WebPageClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		}
		// Starts at the smallest scale, which together with overview mode and a wide viewport
		// shows the page zoomed out to the screen width.
		webView.setInitialScale(1);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		// Loading runs asynchronously and WebPageClient's callbacks arrive later on the main
		// thread, after the loading views below have been assigned.
		webView.loadUrl(url);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		loadingIcon = (ImageView)view.findViewById(R.id.webview_loading);
		loadingFilter = view.findViewById(R.id.webview_loading_filter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			float width = super.getActivity().getResources().getDimension(R.dimen.progress_width);
			spinnerDrawable = new ProgressDrawable(Color.BLACK, width);
			loadingIcon.setImageDrawable(spinnerDrawable);
		}
	}

	/**
	 * Returns true only when the WebView stepped back a page; false lets the caller handle back
	 * itself, including when the fragment is detached.
	 */
	@Override
	public boolean handleBackPressed() {
		boolean handled = false;
		if(super.getActivity() != null && super.isAdded() && webView.canGoBack()){
			webView.goBack();
			handled = true;
		}
		return handled;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a page finishing after the view is gone skips setting the title in
        // WebPageClient.
        actionBar = null;
    }
}
