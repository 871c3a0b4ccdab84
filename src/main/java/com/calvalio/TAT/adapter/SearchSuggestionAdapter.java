/*
 * Shows placemark search suggestions in a list, picking a row layout by the kind of item: a header
 * or empty cell for a null item, a placeholder, a route, or a suggestion row. The PlacemarkFilter
 * fills the adapter and also holds the reference location used for subtitles and the nearby range
 * check. Taps and long presses go back to the host list's item listeners. Items with a Google
 * reference or a clipboard address are geocoded in the background before the tap or long press
 * takes effect. The list view must be set before a long press reaches showLongPressMenu, which
 * reads it without a null check.
 */
package com.calvalio.TAT.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.geocoding.model.GeocodeResult;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.RoutePlacemark;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.service.AddressGeocodeTask;
import com.calvalio.TAT.service.GeocodeCallback;
import com.calvalio.TAT.service.PlaceDetailsCallback;
import com.calvalio.TAT.service.PlaceDetailsTask;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.DialogFactory;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.PlacemarkFilter;
import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.RouteTextFormatter;

import java.util.Collection;

public class SearchSuggestionAdapter extends ArrayAdapter<Placemark> implements Filterable {
	/**
	 * Host list whose OnItemClickListener receives every tap; the id argument carries the action:
	 * 0, a bottom-sheet menu id, or R.id.directions_from_here.
	 */
	ListView listView;

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setFragmentManager(android.support.v4.app.FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Passed to RouteListAdapter.bindRouteView when binding route rows.
	 */
	private android.support.v4.app.FragmentManager fragmentManager;

	public void setNearbyEnabled(boolean mNearbyEnabled) {
		this.nearbyEnabled = mNearbyEnabled;
	}

	/**
	 * When true, taps on editable rows within range open the action sheet instead of forwarding a
	 * plain item click.
	 */
	boolean nearbyEnabled;

	/**
	 * Last HOME and WORK rows bound in getView, so they are only known once such a row has been
	 * drawn; the long-press menu demotes them when a new home or work is assigned.
	 */
	Placemark homePlacemark;
	Placemark workPlacemark;
	PlacemarkFilter searchFilter;

	public SearchSuggestionAdapter(FragmentActivity context, boolean showRoutes) {
		super(context, R.layout.cell_search_suggestion);
		// The filter gets this adapter so it can refill it with results; showRoutes is passed
		// through to it.
		this.searchFilter = new PlacemarkFilter(context, this, showRoutes);
	}

	@Override
	public int getItemViewType(int position) {
		Placemark placemark = super.getItem(position);
		// Maps a null item to 3, a placeholder to 0, a RoutePlacemark to 1 and anything else to 2;
		// every value must stay below getViewTypeCount.
		return placemark == null ? 3 : placemark.getLocationType() == Placemark.LocationType.SEARCH_PLACEHOLDER ? 0 : placemark instanceof RoutePlacemark ? 1 : 2;
	}

	@Override
	public int getViewTypeCount() {
		// Must be greater than the largest value getItemViewType returns.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header layout stays the default for TITLE placemarks and for a null item when the
		// list holds more than one item.
		int layout = R.layout.cell_locations_header;
		final Placemark placemark = super.getItem(position);
		// A null item that is the only entry shows the empty cell; e.g. count 1 with a null item
		// gives cell_empty, while a null item in a list of 3 gives a header.
		if (placemark == null && super.getCount() == 1) {
			layout = R.layout.cell_empty;
		} else if (placemark != null) {
			if (placemark.getLocationType() == Placemark.LocationType.SEARCH_PLACEHOLDER) {
				layout = R.layout.cell_search_placeholder;
			} else if (placemark instanceof RoutePlacemark) {
				layout = R.layout.cell_all_route;
			} else if (placemark.getLocationType() != Placemark.LocationType.TITLE) {
				layout = R.layout.cell_search_suggestion;
			}
		}

		final View rowView;
		// The view id records which layout was inflated, so a recycled view is reused only for the
		// same layout; suggestion rows are always inflated fresh, so their listeners, padding and
		// image state start clean.
		if (convertView == null || convertView.getId() != layout || layout == R.layout.cell_search_suggestion) {
			LayoutInflater layoutInflater = LayoutInflater.from(super.getContext());
			rowView = layoutInflater.inflate(layout, parent, false);
			// Tags the view with its layout so the recycling check above can match it later.
			rowView.setId(layout);
		} else {
			rowView = convertView;
		}

		switch (layout) {
		case R.layout.cell_all_route:
			// This layout is only chosen for a RoutePlacemark, so the cast matches.
			RouteListAdapter.bindRouteView(rowView, ((RoutePlacemark) placemark).getRoute(), true, true, fragmentManager);
			break;
		case R.layout.cell_search_placeholder:
			int color = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
			ImageView imageViewPlacehodler = (ImageView) rowView.findViewById(R.id.suggestion_image);
			// Tints the placeholder icon with the secondary text color, keeping only the icon's
			// shape.
			imageViewPlacehodler.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			rowView.setClickable(false);
			// Consumes clicks so the placeholder row does nothing when tapped
			rowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
			break;
		case R.layout.cell_locations_header:
		case R.layout.cell_empty:
			// Header and empty cells share this title view; for a null item the text set in the
			// layout is kept.
			TextView sectionTitle = (TextView) rowView.findViewById(R.id.suggestion_header_title);
			if (placemark != null) {
				sectionTitle.setText(placemark.getName());
			}
			break;
		default:
			final ImageView imageView = (ImageView) rowView.findViewById(R.id.suggestion_image);
			imageView.setColorFilter(Color.BLACK, PorterDuff.Mode.DST_IN);
			imageView.setVisibility(View.VISIBLE);
			final TextView titleBox = (TextView) rowView.findViewById(R.id.suggestion_title);
			final TextView subtitleBox = (TextView) rowView.findViewById(R.id.suggestion_subtitle);

			titleBox.setText(placemark.getName());
			// Resets the left padding; an ALL_ROUTE row below indents the title by 10dp instead.
			titleBox.setPadding(0, 0, 0, 0);

			// The subtitle is chosen in this order: stop-code match, then route text, then the
			// placemark's subtitle relative to the filter location; an empty subtitle is hidden.
			if (placemark.isMatchStopCode()) {
				subtitleBox.setText(super.getContext().getString(R.string.match_stop_code, placemark.getStopCode()));
				subtitleBox.setVisibility(View.VISIBLE);
			} else if (placemark.getRoutesRepresentation() != null) {
				RouteTextFormatter.setRouteText(placemark, subtitleBox, this);
			} else {
				CharSequence location = placemark.getSubtitle(searchFilter.getLocation());
				if (!CharSequenceUtils.isEmpty(location)) {
					subtitleBox.setText(location);
					subtitleBox.setVisibility(View.VISIBLE);
				} else {
					subtitleBox.setVisibility(View.GONE);
				}
			}

			// Default tap forwards to the list's item click with id 0; the checks below may
			// replace this listener.
			rowView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (SearchSuggestionAdapter.this.listView != null && SearchSuggestionAdapter.this.listView.getOnItemClickListener() != null)
						SearchSuggestionAdapter.this.listView.getOnItemClickListener().onItemClick(SearchSuggestionAdapter.this.listView, view, position, 0);
				}
			});

			switch (placemark.getLocationType()) {
			case REAL:
				imageView.setImageResource(R.drawable.suggestion_current);
				break;
			case CLIPBOARD:
				imageView.setImageResource(R.drawable.suggestion_clipboard);
				break;
			// Route-wide rows hide the icon, indent the title, then fall through so the default
			// image logic still runs.
			case ALL_ROUTE:
				imageView.setVisibility(View.GONE);
				titleBox.setPadding((int) DisplayUnits.dipToPx(10, super.getContext()), 0, 0, 0);
				// falls through
			default:
				// A placemark's own image takes priority, so HOME and WORK are only remembered
				// when it has no image.
				if (placemark.getImage() != null) {
					RouteImageUtility.loadPlacemarkImage(super.getContext(), placemark, imageView);
				} else {
					if (placemark.getFavoriteType() == Placemark.FavoriteType.HOME) {
						homePlacemark = placemark;
						imageView.setImageResource(R.drawable.suggestion_home);
						titleBox.setText(R.string.home);
					} else if (placemark.getFavoriteType() == Placemark.FavoriteType.WORK) {
						workPlacemark = placemark;
						imageView.setImageResource(R.drawable.suggestion_work);
						titleBox.setText(R.string.work);
					} else if (placemark.getLocationType() == Placemark.LocationType.RECENT) {
						imageView.setImageResource(R.drawable.suggestion_recent);
					} else {
						imageView.setImageResource(R.drawable.suggestion_search);
					}
				}
				break;
			}

			// The current location (REAL) and ALL_ROUTE rows are excluded from the nearby action
			// sheet.
			boolean editable = placemark.getLocationType() != Placemark.LocationType.ALL_ROUTE && placemark.getLocationType() != Placemark.LocationType.REAL;

			// Each setOnClickListener replaces the one set earlier; placemarks without coordinates
			// resolve them first.
			if (placemark.getGoogleReference() != null) {
				rowView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						fetchPlaceDetails(position, rowView, false);
					}
				});

			} else if (placemark.getLocationType() == Placemark.LocationType.CLIPBOARD) {
				rowView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						geocodeAddress(position, rowView, false);
					}
				});
			} else if (nearbyEnabled && editable && isWithinSearchRange(placemark)) {
				rowView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showItemActions(position);
					}
				});
			} else {
				// Rows with none of the three click cases are marked not clickable.
				rowView.setClickable(false);
			}

			rowView.setLongClickable(true);
			rowView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Returns true so the long press is consumed and does not also trigger a tap.
					boolean result = true;
					if (placemark.getGoogleReference() != null) {
						fetchPlaceDetails(position, rowView, true);
					} else if (placemark.getLocationType() == Placemark.LocationType.CLIPBOARD) {
						geocodeAddress(position, rowView, true);
					} else {
						result = showLongPressMenu(position, rowView);
					}
					return result;
				}
			});
			break;
		}
		return rowView;
	}

	final boolean isWithinSearchRange(Placemark placemark) {
		// A null filter location puts every placemark in range; otherwise the distance from
		// DistanceUtils is compared against 100000.
		return this.searchFilter.getLocation() == null || DistanceUtils.distanceBetween(this.searchFilter.getLocation(), placemark.getLatLng()) <= 100000;
	}

	private void showItemActions(final int position) {
		// Hides the keyboard first so the bottom sheet is not covered.
		hideKeyboard();
		// The context must be a TransitActivity for this cast.
		new com.cocosw.bottomsheet.BottomSheet.Builder((TransitActivity) getContext()).sheet(R.menu.suggestion_actions).listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only these two actions are forwarded; the view argument is null and the id
				// carries the chosen menu item.
				if (which == R.id.directions_to_here || which == R.id.show_nearby_lines) {
					if (listView != null && listView.getOnItemClickListener() != null) {
						listView.getOnItemClickListener().onItemClick(listView, null, position, which);
					}
				}
			}
		}).show();
	}

	/**
	 * Adds items one at a time through ArrayAdapter.add, which by default notifies observers after
	 * each add.
	 */
	public void addPlacemarks(Collection<? extends Placemark> placemarks) {
		for (Placemark placemark : placemarks) {
			super.add(placemark);
		}
	}

	@Override
	public Filter getFilter() {
		return searchFilter;
	}

	/**
	 * This location drives the row subtitles and isWithinSearchRange.
	 */
	public void setFilterLocation(LatLng location) {
		searchFilter.setLocation(location);
	}

	public void setFilterPlacemark(Placemark currentLocation) {
		searchFilter.setCurrentLocation(currentLocation);
	}

	// Resolves the place's coordinates first, then acts as a click or long press
	final void fetchPlaceDetails(final int position, final View rowView, final boolean longPress) {
		// The item is captured now so the asynchronous result is written into this placemark.
		final Placemark item = super.getItem(position);
		new PlaceDetailsTask(super.getContext(), new PlaceDetailsCallback() {
			@Override
			public void onGeocodeResult(GeocodeResult geocodeResult) {
				// A null result leaves the placemark unchanged and shows an error dialog.
				if (geocodeResult != null) {
					applyGeocodeResult(item, geocodeResult);
					if (longPress) {
						showLongPressMenu(position, rowView);
					} else if (nearbyEnabled && isWithinSearchRange(item)) {
						showItemActions(position);
					} else if (listView != null && listView.getOnItemClickListener() != null) {
						// A plain tap outside the nearby case is forwarded as "directions from
						// here".
						listView.getOnItemClickListener().onItemClick(listView, rowView, position, R.id.directions_from_here);
					}
				} else {
					showGeocodeError();
				}
			}
		}).execute(item.getGoogleReference());
	}

	// Geocodes the pasted address first, then acts as a click or long press
	final void geocodeAddress(final int position, final View rowView, final boolean longPress) {
		// Same flow as fetchPlaceDetails, but the lookup is keyed on the placemark's address text.
		final Placemark item = super.getItem(position);
		new AddressGeocodeTask(super.getContext(), new GeocodeCallback() {
			@Override
			public void onGeocodeResult(GeocodeResult geocodeResult) {
				if (geocodeResult != null) {
					applyGeocodeResult(item, geocodeResult);
					if (longPress) {
						showLongPressMenu(position, rowView);
					} else if (nearbyEnabled && isWithinSearchRange(item)) {
						showItemActions(position);
					} else if (listView != null && listView.getOnItemClickListener() != null) {
						listView.getOnItemClickListener().onItemClick(listView, rowView, position, R.id.directions_from_here);
					}
				} else {
					showGeocodeError();
				}
			}
		}).execute(item.getAddress());
	}

	private boolean showLongPressMenu(final int position, final View rowView) {
		final Placemark item = super.getItem(position);
		// Tracked when the menu opens, whatever is chosen afterwards.
		AnalyticsTracker.getInstance(super.getContext()).trackAction(R.string.stats_search, R.string.stats_search_long_tap_suggestion);
		new com.cocosw.bottomsheet.BottomSheet.Builder((Activity) super.getContext()).sheet(R.menu.favorite_type).listener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int statsAction = 0;
				final ImageView imageView = (ImageView) rowView.findViewById(R.id.suggestion_image);
				switch (which) {
				case R.id.save_home:
					statsAction = R.string.stats_search_assign_home_location;
					// The previous home is demoted only if it is still HOME, so at most one
					// remembered placemark keeps that type.
					if (homePlacemark != null && homePlacemark.getFavoriteType() == Placemark.FavoriteType.HOME) {
						homePlacemark.setFavoriteType(Placemark.FavoriteType.NORMAL);
					}
					item.setFavoriteType(Placemark.FavoriteType.HOME);
					imageView.setImageResource(R.drawable.suggestion_home);
					// The new favorite is saved through TransitLib, then the filter refreshes the
					// adapter's contents.
					TransitLib.getInstance(getContext()).selectPlacemark(item);
					searchFilter.updateAdapter();
					break;
				case R.id.save_work:
					statsAction = R.string.stats_search_assign_work_location;
					if (workPlacemark != null && workPlacemark.getFavoriteType() == Placemark.FavoriteType.WORK) {
						workPlacemark.setFavoriteType(Placemark.FavoriteType.NORMAL);
					}
					item.setFavoriteType(Placemark.FavoriteType.WORK);
					imageView.setImageResource(R.drawable.suggestion_work);
					TransitLib.getInstance(getContext()).selectPlacemark(item);
					searchFilter.updateAdapter();
					break;
				case R.id.forget_favorite:
					statsAction = R.string.stats_search_forget_saved_location;
					// Forgetting removes the row from the adapter and also discards the stored
					// placemark.
					remove(item);
					TransitLib.getInstance(getContext()).discardPlacemark(item);
					break;
				default:
					break;
				}

				// 0 means the sheet closed on a choice with no statistic to record.
				if (statsAction != 0) {
					AnalyticsTracker.getInstance(getContext()).trackAction(R.string.stats_search, statsAction);
				}
				// Redraws even on the default branch so changed icons and favorite types show.
				notifyDataSetChanged();
			}
		}).show();
		// The list's long-click listener is called right away while the sheet is still open, with
		// id 0.
		if (listView.getOnItemLongClickListener() != null) {
			listView.getOnItemLongClickListener().onItemLongClick(listView, rowView, position, 0);
		}
		return true;
	}

	private void applyGeocodeResult(Placemark target, GeocodeResult result) {
		target.setLatitude(result.getLatitude());
		target.setLongitude(result.getLongitude());
		// Builds the street line from number and name; e.g. "12" and "Main St" give "12 Main St",
		// only a name gives "Main St", and neither gives an empty string.
		String address = "";
		if (result.getStreetNumber() != null)
			address += result.getStreetNumber();
		if (result.getStreetName() != null)
			address += (address.length() > 0 ? " " : "") + result.getStreetName();
		target.setAddress(address);
		target.setLocality(result.getLocality());
		target.setSubLocality(result.getSubLocality());
		target.setCountry(result.getCountry());
		target.setCountryCode(result.getCountryCode());
	}

	final void showGeocodeError() {
		// Shown by both geocoding paths when the lookup returns null.
		DialogFactory.createStyledDialog(super.getContext(), R.style.DialogStyle).setTitle(R.string.error).setMessage(R.string.geocoding_fail_message).setPositiveButton(R.string.ok, null).show();
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs the list's window token, so nothing happens until setListView has been called.
		if (imm != null && listView != null) {
			imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
		}
	}
}
