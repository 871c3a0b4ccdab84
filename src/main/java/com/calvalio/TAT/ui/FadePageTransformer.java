/*
 * Page transformer that fades two child views of each page by their distance from center. The fade
 * is scaled by the ratio of a reference view's width to the page width.
 */
package com.calvalio.TAT.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import com.calvalio.TAT.R;

public class FadePageTransformer implements PageTransformer {

	private View view;

	public FadePageTransformer(View view) {
		this.view = view;
	}

	@SuppressLint("NewApi")
	@Override
	public void transformPage(View page, float position) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Pages narrower than the view fade out faster as they move off center
			double scale= view.getWidth() > 0 && page.getWidth() > 0 ? 1 + 3.2 * ((view.getWidth() * 1.0) / page.getWidth()) : 1.4;
			// Example: a view of 1000 and a page of 500 give scale 7.4, so at position 0.1 alpha
			// is 0.26. The 1.4 fallback reaches 0 near position 0.71.
			float alpha = (float) (1 - scale * Math.abs(position));
			page.findViewById(R.id.minute_container_layout).setAlpha(alpha);
			page.findViewById(R.id.route_alert_down).setAlpha(alpha);
		}
	}

}
