/*
 * One-time global-layout listener that removes itself on the first layout pass. It then calls the
 * fragment's updateSpacer(true) without checking the fragment's activity or map.
 */
package com.calvalio.TAT.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

class OneShotLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final NearbyCalloutFragment fragment;
	final View view;

	OneShotLayoutListener(NearbyCalloutFragment fragment, View view) {
		this.fragment = fragment;
		this.view = view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		// Before API 16, only removeGlobalOnLayoutListener exists. From 16 on,
		// removeOnGlobalLayoutListener replaces it.
		if (Build.VERSION.SDK_INT < 16)
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		else
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		fragment.updateSpacer(true);
	}
}
