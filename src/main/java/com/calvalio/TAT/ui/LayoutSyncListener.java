/*
 * One-time global-layout listener that removes itself on its first callback. It then asks the
 * fragment to update its spacer, but only when the fragment's activity and that activity's map are
 * both non-null.
 */
package com.calvalio.TAT.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

class LayoutSyncListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final NearbyCalloutFragment fragment;
	final View view;

	LayoutSyncListener(NearbyCalloutFragment fragment, View view) {
		this.fragment = fragment;
		this.view = view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		// Below API 16, only the older removeGlobalOnLayoutListener name exists. From 16 on,
		// removeOnGlobalLayoutListener is used.
		if (Build.VERSION.SDK_INT < 16)
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		else
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		if (fragment.activity != null && fragment.activity.getMap() != null)
			fragment.updateSpacer(true);
	}
}
