/*
 * Binds a nearby Uber entry into a recycled list cell. bindView builds an UberCellHolder and
 * stores it on the view. populateCell then wires the action buttons, the logo, the request label
 * and a ViewPager with one page per direction (product) of the item. Swiping the pager records the
 * chosen product and refreshes the label, the page dots and the accessibility text. rebindView
 * only refreshes the label and the loading spinner, and only when the pager already shows an equal
 * item. Button and pager clicks share one onClick, which finds the item and holder through the
 * tags set in populateCell.
 */
package com.calvalio.TAT.nearby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.adapter.RouteDirectionAdapter;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.ui.FadePageTransformer;
import com.calvalio.TAT.ui.PageChangeListener;
import com.calvalio.TAT.ui.PageIndicatorDrawable;
import com.calvalio.TAT.ui.ProgressDrawable;
import com.calvalio.TAT.ui.ViewPager;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.DialogFactory;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.UberHelper;
import com.calvalio.TAT.util.ViewAnimations;
import com.calvalio.TAT.util.WebViewLauncher;

public class UberCell extends NearbyItemAdapter<NearbyUber> {
	private SharedPreferences prefs;
	/**
	 * Cached copy of the "favorite_uber_shown" preference, read once in the constructor and set
	 * together with the preference in showFavoriteTip, so the tip dialog appears at most once.
	 */
	private boolean favoriteShown;
	
	public UberCell(Context context, Adapter adapter, NearbyCallback callback) {
		super(context, adapter, callback);
		prefs = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
		favoriteShown = prefs.getBoolean("favorite_uber_shown", false);
	}

	@Override
	public void bindView(View convertView, int position, NearbyUber item) {
		// A new holder is built on every bind and stored before populateCell, because populateCell
		// reads it back from this same tag.
		convertView.setTag(R.id.tag_view_holder, createHolder(convertView));
		populateCell(convertView, position, item);
		// The button row starts collapsed; the default branch of onClick expands it through
		// toggleExpanded.
		convertView.findViewById(R.id.route_buttons).setVisibility(View.GONE);
	}

	@Override
	public void rebindView(View convertView, int position, NearbyUber item) {
		// Nothing happens unless the view already carries an UberCellHolder and its pager adapter
		// holds an item equal to this one; in that case the new instance replaces the old one in
		// the adapter.
		Object holderTag = convertView.getTag(R.id.tag_view_holder);
		if (holderTag instanceof UberCellHolder) {
			UberCellHolder holder = (UberCellHolder) holderTag;
			RouteDirectionAdapter pagerAdapter = (RouteDirectionAdapter) holder.directionPager.getAdapter();
			if (pagerAdapter.getService().equals(item)) {
				pagerAdapter.setService(item);
				// reloadText is false here, so a request label that is already set is kept and
				// only an empty one is filled in.
				refreshRequestState(holder, item, false);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A ClassCastException from any cast below (the context to TransitActivity, the request
		// button to TextView) ends the handler with nothing tracked.
		try {
			// The position comes from tag_route, which populateCell sets on the cell and on each
			// action button.
			int position = (Integer) view.getTag(R.id.tag_route);
			NearbyUber item = super.getItemAt(position);
			Object holderTag = view.getTag(R.id.tag_view_holder);
			if (item == null || !(holderTag instanceof UberCellHolder))
				return;
			UberCellHolder holder = (UberCellHolder) holderTag;
			Context context = super.getContext();
			// The pager's visible page becomes the item's current direction before any action, so
			// favouriting and requestRide use the product the user is looking at.
			item.setCurrentDirectionIndex( holder.directionPager.getCurrentItem());
			int action;
			TransitActivity activity = (TransitActivity) super.getContext();

			switch (view.getId()) {
				case R.id.route_fav_button:
					// The tip is shown before the toggle but only on the first favourite click
					// ever.
					showFavoriteTip();
					boolean favorite = !item.isFavorite();
					item.setFavorite(favorite);
					action = favorite ? R.string.stats_sharing_add_favorite : R.string.stats_sharing_remove_favorite;
					super.updateFavoriteIcon(holder.favoriteIcon, item);
					break;
				case R.id.what_is_uber:
					action = R.string.stats_sharing_learn_more;
					WebViewLauncher.showWebView(activity.getSupportFragmentManager(), "http://app.example/banners/uber");
					break;
				case R.id.route_uber_button:
					// The analytics label depends on whether the Uber app is installed: a ride
					// request if it is, the free-ride offer if not.
					action = UberHelper.isUberInstalled(context) ?
							R.string.stats_sharing_request_uber :
							R.string.stats_sharing_uber_get_a_free_ride;
					requestRide(item);
					break;
				// Any other view, including the pager (createHolder makes this its click
				// listener), toggles expansion; action stays 0 on a collapse, so only expanding is
				// tracked.
				default:
					action = 0;
					boolean expand = super.toggleExpanded(item, holder.buttonRow, holder.pagination, holder.directionPager, holder.rootView, true);
					if (expand)
						action = R.string.stats_sharing_expand_cell;
					break;
			}
			if (action != 0)
				AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string.stats_sharing, action, "Uber");

			// Usage is recorded for every click that reached a valid item and holder, even a
			// collapse with no analytics action.
			StatsTracker.getInstance(context).trackUsage(item);
		} catch (ClassCastException e) {
		}
	}

	/**
	 * Looks each child view up once. The order of actionButtons is relied on elsewhere: index 0 is
	 * "what is Uber" and 2 is the request button, which is cast to TextView.
	 */
	private UberCellHolder createHolder(View view) {
		UberCellHolder holder = new UberCellHolder();
		holder.rootView = view;
		holder.content = view.findViewById(R.id.route_item_content);
		holder.pagination = (ImageView) view.findViewById(R.id.route_pagination);
		// Each holder gets its own indicator drawable, which setupPager and onDirectionChanged
		// cast back and update.
		holder.pagination.setImageDrawable(new PageIndicatorDrawable(view.getContext()));
		holder.buttonRow = view.findViewById(R.id.route_buttons);
		holder.actionButtons = new View[] { view.findViewById(R.id.what_is_uber), view.findViewById(R.id.route_fav_button),
				view.findViewById(R.id.route_uber_button) };
		holder.imageLeft = (ImageView) view.findViewById(R.id.route_image_left);
		holder.favoriteIcon = (ImageView) view.findViewById(R.id.route_fav);
		holder.directionPager = (ViewPager) view.findViewById(R.id.route_direction_pager);
		holder.directionPager.setOnClickListener(this);
		holder.loadingIndicator = (ImageView) view.findViewById(R.id.uber_loading);
		holder.separator = view.findViewById(R.id.uber_what_is_separator);
		return holder;
	}

	/**
	 * Requires the holder to be stored under tag_view_holder already, as bindView does.
	 */
	private void populateCell(View view, int position, final NearbyUber item) {
		final UberCellHolder holder = (UberCellHolder) view.getTag(R.id.tag_view_holder);

		view.setTag(R.id.tag_route, position);
		// Stops a fade that onDirectionChanged may have started on the indicator while this view
		// showed another item.
		holder.pagination.clearAnimation();
		float height = super.getCellHeightInPixels(item);
		holder.content.getLayoutParams().height = (int) height;

		// Null buttons (absent from the layout) are skipped. Each button carries the cell, the
		// position and the holder, so onClick can resolve everything from the clicked button
		// alone.
		for (View actionButton : holder.actionButtons)
			if (actionButton != null) {
				actionButton.setOnClickListener(this);
				actionButton.setTag(R.id.tag_parent, view);
				actionButton.setTag(R.id.tag_route, position);
				actionButton.setTag(R.id.tag_view_holder, holder);
				// Only ImageButtons are tinted with the item's text colour; the request button
				// keeps its own colours.
				if (actionButton instanceof ImageButton)
					((ImageButton) actionButton).setColorFilter(item.getTextColor(), PorterDuff.Mode.SRC_IN);
			}

		super.updateFavoriteIcon(holder.favoriteIcon, item);
		styleLogo(holder.imageLeft, item);

		TextView requestButton = (TextView) holder.actionButtons[2];
		refreshRequestState(holder, item, true);

		this.setupPager(holder, position, item);

		// With Uber installed, the label names the current product's headsign and is left
		// unchanged while no direction is loaded. Without Uber, the free-ride text is shown.
		if (UberHelper.isUberInstalled(super.getContext())) {
			if (item.getCurrentDirection() != null)
				requestButton.setText(super.getFormattedString(R.string.request_uber, item.getCurrentDirection().getHeadsign()));
		} else
			requestButton.setText(R.string.get_a_free_ride);
		// After a couple of requests the "what is Uber" button is no longer shown
		if (prefs.getInt("uber_request_count", 0) >= 2) {
			holder.actionButtons[0].setVisibility(View.GONE);
			// The separator is hidden along with the button so no stray divider is left.
			holder.separator.setVisibility(View.GONE);
		}
		holder.buttonRow.setBackgroundColor(item.getActionRowColor());
	}

	/**
	 * With reloadText true, the label is always rewritten from the current direction. With false,
	 * it is filled only when empty. On API level 14 and up, a spinner shows while the item has no
	 * directions and hides once any arrive.
	 */
	private void refreshRequestState(UberCellHolder holder, NearbyUber item, boolean reloadText) {
		TextView requestButton = (TextView) holder.actionButtons[2];
		if (item.getCurrentDirection() != null && (reloadText || requestButton.getText().length() == 0))
			requestButton.setText(getContext().getString(R.string.request_uber, item.getCurrentDirection().getHeadsign()));
		
		if (Build.VERSION.SDK_INT >= 14) {
			// The image is either still unset (null) or the ProgressDrawable created below, so
			// this cast holds for views set up by this class.
			ProgressDrawable drawable = (ProgressDrawable) holder.loadingIndicator.getDrawable();
			if (item.getDirections().size() == 0) {
				if (drawable == null) {
					// The drawable is created lazily, white and progress_width wide, and then
					// reused on later refreshes of the same view.
					float width = super.getContext().getResources().getDimension(R.dimen.progress_width);
					drawable = new ProgressDrawable(Color.WHITE, width);
					holder.loadingIndicator.setImageDrawable(drawable);
				}
				drawable.start();
				holder.loadingIndicator.setVisibility(View.VISIBLE);
			} else {
				if (drawable != null)
					drawable.stop();
				holder.loadingIndicator.setVisibility(View.GONE);
			}
		}
	}

	private void setupPager(final UberCellHolder holder, final int position, final NearbyUber item) {
		((PageIndicatorDrawable) holder.pagination.getDrawable()).setIndicator(
				item.getDirections().size(), item.getCurrentDirectionIndex(), item.getTextColor());

		RouteDirectionAdapter pagerAdapter = new RouteDirectionAdapter(super.getContext(), item, this,
				holder, holder.directionPager, position);
		holder.directionPager.setAdapter(pagerAdapter);

		// The old listener is removed before the saved index is restored, so setCurrentItem cannot
		// fire onDirectionChanged, which would log a product switch and start a fade.
		holder.directionPager.setOnPageChangeListener(null);

		holder.directionPager.setCurrentItem(item.getCurrentDirectionIndex());

		// The dots stay hidden at bind time; onDirectionChanged fades them after a swipe.
		holder.pagination.setVisibility(View.GONE);
		holder.directionPager.refreshPages();
		// The transformer gets the logo's parent view.
		holder.directionPager.setPageTransformer(false, new FadePageTransformer((View) holder.imageLeft.getParent()));

		holder.directionPager.setOnPageChangeListener(new PageChangeListener() {
			@Override
			public void onPageSelected(int selected) {
				onDirectionChanged(selected, item, holder);
			}

			@Override
			public void onPageScrolled(int page, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Same spinner rule as in refreshRequestState, applied after the pager is rebuilt.
		if (Build.VERSION.SDK_INT >= 14) {
			ProgressDrawable drawable = (ProgressDrawable) holder.loadingIndicator.getDrawable();
			if (item.getDirections().size() == 0) {
				if (drawable == null) {
					float width = super.getContext().getResources().getDimension(R.dimen.progress_width);
					drawable = new ProgressDrawable(Color.WHITE, width);
					holder.loadingIndicator.setImageDrawable(drawable);
				}
				drawable.start();
				holder.loadingIndicator.setVisibility(View.VISIBLE);
			} else {
				if (drawable != null)
					drawable.stop();
				holder.loadingIndicator.setVisibility(View.GONE);
			}
		}
		setAccessibilityDescription(holder, item);
	}

	/**
	 * Runs on each page selection. It stores the selected index on the item and redraws the dots,
	 * then fades them over 1000 ms. It sends a focus event so screen readers read the new
	 * description, and it rewrites the request label for the new product.
	 */
	private void onDirectionChanged(int selected, NearbyUber nearbyItem, UberCellHolder holder) {
		nearbyItem.setSelectedProductIndex(selected);
		((PageIndicatorDrawable) holder.pagination.getDrawable()).setIndicator(
				nearbyItem.getDirections().size(), nearbyItem.getCurrentDirectionIndex(), nearbyItem.getTextColor());
		ViewAnimations.fadeOut(holder.pagination, 1000L);
		setAccessibilityDescription(holder, nearbyItem);
		holder.directionPager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		
		refreshRequestState(holder, nearbyItem, true);
		AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_switch_product, "Uber");
	}

	private void setAccessibilityDescription(UberCellHolder holder, NearbyUber nearbyUber) {
		// With no current direction, the pager keeps whatever description it had before.
		if (nearbyUber.getCurrentDirection() != null) {
			String productName = nearbyUber.getCurrentDirection().getHeadsign();
			String minutes = nearbyUber.getCurrentDirection().getMinutes();
			holder.directionPager.setContentDescription(
					"Uber, " + super.getContext().getString(R.string.nearby_accessibility_description, productName, minutes));
		}
	}

	private static void styleLogo(ImageView logoView, NearbyUber item) {
		logoView.setImageResource(R.drawable.uber_logo);
		logoView.setVisibility(View.VISIBLE);
		logoView.setColorFilter(item.getTextColor());
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logoView.getLayoutParams();
		// A -5 dp top margin, converted to pixels, pulls the logo upward.
		layoutParams.topMargin = (int) DisplayUnits.dipToPx(-5.0F, logoView.getResources());
		logoView.setLayoutParams(layoutParams);
		// 2 is ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the logo; the
		// pager's description already starts with "Uber".
		ViewCompat.setImportantForAccessibility(logoView, 2);
	}

	private void requestRide(NearbyUber nearbyUber) {
		// Does nothing until a direction is loaded; otherwise it passes the product id, the name
		// and the callback's placemark to the launch dialog.
		if (nearbyUber.getCurrentDirection() != null) {
			String productId = nearbyUber.getCurrentDirection().getProductId();
			String productName = nearbyUber.getCurrentDirection().getHeadsign();
			Placemark placemark = super.getCallback().getPlacemark();
			TransitActivity activity = (TransitActivity) super.getContext();
			UberHelper.showUberLaunchDialog(super.getContext(), activity.getSupportFragmentManager(), productId, productName, placemark, null);
		}
	}

	private void showFavoriteTip() {
		if (!favoriteShown) {
			DialogFactory.createStyledDialog(super.getContext(), R.style.DialogStyle)
					.setTitle(R.string.favorite)
					.setMessage(R.string.alert_favorites_uber_message)
					.setPositiveButton(R.string.ok, null)
					.show();
			// apply() stores the flag asynchronously; the field is set too, so later clicks on
			// this instance skip the dialog at once.
			prefs.edit().putBoolean("favorite_uber_shown", true).apply();
			favoriteShown = true;
		}
	}


}
