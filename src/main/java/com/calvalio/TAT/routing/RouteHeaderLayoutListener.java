/*
 * Checks whether the route name fits beside the header images, either when an image load completes
 * or when called directly. The name container is measured and compared with the display width
 * minus 170dp. If it is wider, it is left-aligned with a 40dp margin. Nothing is done once the
 * fragment has no activity.
 */
package com.calvalio.TAT.routing;

import android.graphics.Bitmap;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.DisplayUnits;

class RouteHeaderLayoutListener implements android.support.v4.content.Loader.OnLoadCompleteListener<Bitmap> {
	final RouteHeaderFragment owner;

	RouteHeaderLayoutListener(RouteHeaderFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onLoadComplete(android.support.v4.content.Loader<Bitmap> loader, Bitmap bitmap) {
		android.support.v4.app.FragmentActivity activity = owner.getActivity();
		if (activity != null) {
			View routeNameView = owner.headerContainer.findViewById(R.id.route_name_container);
			routeNameView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			float density = owner.getResources().getDisplayMetrics().density;
			Display display = activity.getWindowManager().getDefaultDisplay();
			// Example: 720px display at density 2 gives 720 − 340 = 380px, so a 400px-wide name
			// gets moved left.
			int spaceNeeded = (int) (display.getWidth() - 170 * density);
			if (routeNameView.getMeasuredWidth() > spaceNeeded) {
				FrameLayout.LayoutParams routeNameParams = (android.widget.FrameLayout.LayoutParams) routeNameView
						.getLayoutParams();
				routeNameParams.gravity = Gravity.LEFT;
				routeNameParams.leftMargin = (int) DisplayUnits.dipToPx(
						40, owner.getResources());
			}
		}
	}
}
