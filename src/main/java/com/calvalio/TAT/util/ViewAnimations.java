/*
 * Shows and hides ListView rows by driving their layout height from a ValueAnimator, and fades
 * views out with an AlphaAnimation. collapse and expand both put the row's original layout height
 * back when the animation ends. expand then scrolls the list after the next layout pass, so the
 * grown cell is in view. heightAnimator and scrollIntoView serve both paths.
 */
package com.calvalio.TAT.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;

/**
 * Show and hide animations of list rows and page indicators. Heights change over the system's short
 * animation time; a false flag does the change at once.
 */
public final class ViewAnimations {

	/**
	 * Shrinks the view to no height, then makes it GONE and gives it back its layout height.
	 */
	public static void collapse(final View view, boolean animated) {
		if (!animated) {
			view.setVisibility(View.GONE);
			return;
		}
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		// The layout height is saved because the animator overwrites params.height on every frame,
		// and it has to be restored once the view is GONE.
		final int height = params.height;
		// The animation starts from the current on-screen height rather than the layout value, so
		// a wrap-content row shrinks from its real size.
		ValueAnimator animator = heightAnimator(view, view.getHeight(), 0);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
				params.height = height;
				view.requestLayout();
			}
		});
		animator.start();
	}

	/**
	 * Shows the row growing from no height to its full height, then scrolls the list so the cell
	 * holding it (upperContainer, a child of the list) is in view, its top first.
	 */
	public static void expand(final View row, final ListView listView, final View upperContainer, boolean animated) {
		if (!animated) {
			row.setVisibility(View.VISIBLE);
			// Posting waits for the layout pass that sizes the newly visible row, so the scroll
			// reads its final position.
			row.post(new Runnable() {
				@Override
				public void run() {
					scrollIntoView(listView, upperContainer);
				}
			});
			return;
		}
		final ViewGroup.LayoutParams params = row.getLayoutParams();
		final int height = params.height;
		View parent = (View) row.getParent();
		// Measuring at the parent's exact width with unbounded height gives the row's full height
		// before it is set to 0. A row that measures 120 pixels animates from 0 to 120.
		row.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Height 0 is set before VISIBLE so the row does not appear at full size before the first
		// frame.
		params.height = 0;
		row.setVisibility(View.VISIBLE);
		ValueAnimator animator = heightAnimator(row, 0, row.getMeasuredHeight());
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				params.height = height;
				row.requestLayout();
				row.post(new Runnable() {
					@Override
					public void run() {
						scrollIntoView(listView, upperContainer);
					}
				});
			}
		});
		animator.start();
	}

	/**
	 * Shows the view and fades it out over the given time, then makes it GONE.
	 */
	public static void fadeOut(View view, long duration) {
		Animation fade = fadeOutAnimation(view);
		fade.setDuration(duration);
		// The view is made VISIBLE first, so a view that was GONE is seen fading; the listener
		// hides it again at the end.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(fade);
	}

	private static Animation fadeOutAnimation(final View view) {
		Animation fade = new AlphaAnimation(1f, 0f);
		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return fade;
	}

	private static ValueAnimator heightAnimator(final View view, int from, int to) {
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		// The duration is the platform's config_shortAnimTime resource.
		animator.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				view.requestLayout();
			}
		});
		return animator;
	}

	private static void scrollIntoView(ListView listView, View cell) {
		// below is how far the cell's bottom lies past the list's bottom edge. The scroll is
		// capped at the cell's top, so a tall cell stops with its top showing. Example: top 100,
		// bottom 700 and list height 500 give below 200 and min(200, 100) = 100.
		int below = cell.getBottom() - listView.getHeight();
		if (below > 0) {
			listView.smoothScrollBy(Math.min(below, cell.getTop()), listView.getResources().getInteger(android.R.integer.config_shortAnimTime));
		}
	}
}
