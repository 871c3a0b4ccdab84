/*
 * An EdgeEffect whose isFinished always reports true; applyOverscrollColor installs it on edges
 * left untinted, and draw defers to the base class.
 */
package com.calvalio.TAT.routing;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

@TargetApi(14)
class CompatEdgeEffect extends EdgeEffect {
	public CompatEdgeEffect(Context context) {
		super(context);
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	@Override
	public boolean draw(Canvas canvas) {
		return super.draw(canvas);
	}
}
