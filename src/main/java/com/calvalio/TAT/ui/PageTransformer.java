package com.calvalio.TAT.ui;

import android.view.View;

/**
 * Single callback that receives a page view and a float position.
 */
public interface PageTransformer {
	void transformPage(View view, float position);
}
