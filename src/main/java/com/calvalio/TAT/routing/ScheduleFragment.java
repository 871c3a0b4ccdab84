/*
 * Shows a route's upcoming departures for a destination stop in a list and lets the user set
 * alarms for a single departure or a recurring master alarm. Departures arrive by two paths: a
 * ScheduleLoader started in onViewCreated, and TransitLib messages handled in handleMessage. Both
 * paths end in onLoadFinished, which refills the adapter. An alarm flows from a bell tap through
 * showAlarmDialog, onDialogAction and a push token to ScheduleAlarm.addAlarm, whose result comes
 * back through onAlarmAdded or onAlarmRemoved. refreshAlarmState then redraws the bell menu icon.
 * selectedItem, alarmId and refreshOnLoad are shared across these callbacks and must be set before
 * the call that reads them.
 */
package com.calvalio.TAT.routing;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.adapter.LoadMoreListener;
import com.calvalio.TAT.adapter.ScheduleAdapter;
import com.calvalio.TAT.data.AlarmListener;
import com.calvalio.TAT.data.ScheduleAlarm;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.ScheduleLoader;
import com.calvalio.TAT.model.ResultOrError;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.RouteSchedule;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.service.Callback;
import com.calvalio.TAT.service.RoutingTask;
import com.calvalio.TAT.ui.DialogActionListener;
import com.calvalio.TAT.ui.AlarmPickerDialog;
import com.calvalio.TAT.ui.RouteSelection;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.LocationHelper;
import com.calvalio.TAT.util.PushTokenHelper;
import com.calvalio.TAT.util.TokenCallback;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the loader callback, the TransitLib message handler, the click listener for schedule
 * rows, the alarm result listener and the picker dialog listener.
 */
public class ScheduleFragment extends RouteHeaderFragment implements Handler.Callback,
		LoaderManager.LoaderCallbacks<RouteSchedule[]>, View.OnClickListener, AlarmListener,
		DialogActionListener {
	ScheduleAdapter adapter;
	ScheduleItem selectedItem;
	/**
	 * Passed to adapter.addSchedules with every result. It is cleared before load-more and
	 * message-driven updates, and set again when the direction changes.
	 */
	boolean refreshOnLoad = true;
	/**
	 * True when the destination lies within 80 km of a fixed point; it selects the liberty bell
	 * icons instead of the plain bells.
	 */
	private boolean nearCity = false;
	/**
	 * The master alarm id for the current route and stop; -1 means there is none, which makes the
	 * bell toggle create one instead of removing it.
	 */
	private int alarmId = -1;
	/**
	 * Keeps the bell menu item hidden until a loaded schedule contains at least one item that is
	 * not frequency-based.
	 */
	private boolean promptPending = true;
	/**
	 * Walking time to the stop in minutes, shared by all instances and by the static dialog code;
	 * -1 means unknown, and onViewCreated resets it.
	 */
	static int walkingMinutes = -1;

	public ScheduleFragment() {
		super(TransitScreen.SCHEDULE_SCREEN);
		setHasOptionsMenu(true);
	}

	public static void showAlarmDialog(final TransitActivity activity,
			ScheduleItem item, NearbyRoute route, Stop stop,
			boolean isMasterAlarm, String originalText, DialogActionListener listener) {
		// Sets the picker maximum: 60 for a master alarm or when no item is given, otherwise the
		// whole minutes until departure capped at 60. For example, a departure 25.7 minutes away
		// gives a maximum of 25.
		int minutes = isMasterAlarm || item == null ? 60
				: Math.min(
						60,
						(int) Math
								.floor((item.getStartTime() - System
										.currentTimeMillis()) / 1000 / 60));
		// A non-negative stored offset is converted from seconds to minutes (300 becomes 5), and
		// -1 is turned into 0 so the picker starts at zero.
		int w = ScheduleAlarm.getAlarmOffset(route, stop);
        if (w >= 0) {
            w /= 60;
        }
		if (w == -1)
			w = 0;
		// Only the selected state uses the route color, and only when the route uses white text;
		// the default and pressed states stay black.
		int selectedColor = route.isUseWhiteTextColor() ? route.getColor()
				: Color.BLACK;
		ColorStateList colors = new ColorStateList(new int[][] {
				new int[] { -android.R.attr.state_pressed,
						-android.R.attr.state_selected },
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_selected } }, new int[] {
				Color.BLACK, Color.BLACK, selectedColor });

		final AlarmPickerDialog pickerDialog = new AlarmPickerDialog();
		RouteSelection.setRoute(route);
		pickerDialog.setMasterAlarm(isMasterAlarm);
		pickerDialog.setTextColors(colors);
		if (originalText != null) {
			pickerDialog.setOriginalText(originalText);
		}
		pickerDialog.setMinValue(0);
		pickerDialog.setMaxValue(minutes);
		// Clamps the initial value to the maximum, so a stored offset of 5 with a departure 3
		// minutes away starts at 3.
		pickerDialog.setValue(Math.min(minutes, w));
		pickerDialog.setListener(listener);
		pickerDialog.show(activity.getSupportFragmentManager(), null);

		// Falls back to the current direction's stop; the stop is used here only to look up the
		// walking time.
		if (stop == null) {
			stop = route.getCurrentDirection().getStop();
		}

		// Reuses a cached walking time only when it is between 1 and 90 minutes; any other value
		// triggers a new lookup when possible.
		if (walkingMinutes > 0 && walkingMinutes <= 90) {
			String text = walkingDistanceText(activity);
			pickerDialog.setWalkingTime(text, walkingMinutes);
		} else if(activity.getCurrentLocation() != null && stop != null && DistanceUtils.distanceBetween(activity.getCurrentLocation().getLatLng(), stop.getLocation()) < 10000.f) {
			RoutingRequest request = new RoutingRequest();
			request.setStart(activity.getCurrentLocation());
			request.setEnd(stop.getPlacemark());
			request.setWalkingOnly(true);
			request.setDate(new Date());

			new RoutingTask(activity, request, new Callback<RoutingRequest>() {
                @Override
                public void onResult(RoutingRequest result) {
                    // An empty text with -1 is passed whenever no usable walking time exists.
                    if (result == null || result.getError() != null
                            || result.getItineraries().size() <= 0) {
                        pickerDialog.setWalkingTime("", -1);
                    } else {
                        // Converts the itinerary duration from milliseconds to minutes, rounding
                        // up: 330000 ms gives 6. The value is cached even when it exceeds 90, but
                        // the range check above then keeps it from being reused.
                        walkingMinutes = (int) Math.ceil(result
                                .getItineraries().get(0).getDuration() / 60000.0);
                        if (walkingMinutes <= 90) {
                            String text = walkingDistanceText(activity);
                            pickerDialog.setWalkingTime(text, walkingMinutes);
                        } else {
                            pickerDialog.setWalkingTime("", -1);
                        }
                    }
                }
            }).execute(new Void[0]);
		} else {
			pickerDialog.setWalkingTime("", -1);
		}
	}

	/**
	 * Picks the zero, singular or plural unit string from walkingMinutes and formats it into the
	 * walking-distance sentence.
	 */
	private static String walkingDistanceText(TransitActivity activity) {
		String unit = activity.getString(walkingMinutes == 0 ? R.string.zero_minute
				: walkingMinutes == 1 ? R.string.one_minute
						: R.string.multiple_minute);
		String timeStr = activity.getString(R.string.n_min, walkingMinutes,
				unit);
		return activity.getString(R.string.schedule_alarm_walking_distance_to_stop,
				timeStr);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter lives in a field, so it is built only once and survives when the view is
		// recreated.
		if (adapter == null) {				
            adapter = new ScheduleAdapter(view.getContext());
            adapter.setClickListener(this);
            adapter.setLoadMoreListener(new LoadMoreListener() {
				@Override
				public void onLoadMore() {
					// Load-more restarts the loader while the adapter still has rows, so
					// onCreateLoader asks for the next day.
					refreshOnLoad = false;
					getLoaderManager().restartLoader(R.id.loader_schedules, null, ScheduleFragment.this);
				}
			});
		}

		ListView scheduleList = (ListView) view.findViewById(R.id.scheduleList);
		scheduleList.setAdapter(adapter);
		adapter.setListView(scheduleList);

        if (getRoute() != null) {
            adapter.setTimeZone(TimeZone.getTimeZone(getRoute().getTimeZone()));
            // A view opened from an alarm passes false to refresh.
            refresh(!getArguments().getBoolean("fromAlarm", false));
            adapter.setRouteColor(getRoute());
            refreshAlarmState();
            setOverscrollColor(getActivity(), scheduleList, getRoute()
                    .getColor());
		}
        Placemark p = getToPlacemark();
        if(p != null) {
        	// Runs only when a destination placemark exists; otherwise nearCity keeps its previous
        	// value.
        	nearCity = DistanceUtils.distanceBetween(new LatLng(39.949486, -75.150294), p.getLatLng())
        			< 80000.f;
            adapter.setUseLibertyBell(nearCity);
        }
		// initLoader reuses a loader that already exists instead of starting over.
		getLoaderManager().initLoader(R.id.loader_schedules, null, this);
		// Clears the shared walking time so the first alarm dialog after this view is created
		// fetches a new one.
		walkingMinutes = -1;
	}

    /**
     * Looks up the master alarm id and invalidates the options menu, so the bell icon shows
     * whether an alarm is active.
     */
    private void refreshAlarmState() {
        alarmId = ScheduleAlarm.getMasterAlarmId(getRoute(), getDestinationStop());
        android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!promptPending && getRoute() != null) {
			// Chooses one of four icons from two flags: near the fixed point or not, and master
			// alarm set or not.
			int id = nearCity ? alarmId != -1 ? R.drawable.liberty_bell_active : R.drawable.liberty_bell :
				alarmId != -1 ? R.drawable.bell_active : R.drawable.bell;
			Drawable icon = ContextCompat.getDrawable(getContext(), id);
			icon.setColorFilter(getRoute().getTextColor(),
					PorterDuff.Mode.SRC_IN);

			MenuItem item = menu
					.add(R.string.schedule_alarm_create)
					.setIcon(icon)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									AnalyticsTracker
											.getInstance(getActivity())
											.trackAction(
													R.string.stats_schedule_view,
													R.string.stats_schedule_view_tap_master_bell);
									toggleMasterAlarm();
									return true;
								}
							});
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for TransitLib message codes 5 and 19, both handled by handleMessage; onPause
		// unregisters them by passing null.
		ScheduleLoader.addObserver();
		TransitLib.getInstance(getActivity()).registerCallback(5,
				this);
		TransitLib.getInstance(getActivity()).registerCallback(
				19, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ScheduleLoader.removeObserver();
		TransitLib.getInstance(getActivity()).registerCallback(5,
				null);
		TransitLib.getInstance(getActivity()).registerCallback(
				19, null);
	}

	@Override
	public void onCameraChange(CameraPosition loc) {
		// ignore map update
	}

	@Override
	public void onIndexChanged(int index) {
		// A direction change empties the list and restarts the loader. Because the adapter is now
		// empty, onCreateLoader does not request the next day.
		super.onIndexChanged(index);
		AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_schedule_view, R.string.stats_schedule_view_switch_direction);
		adapter.clear();
		refreshOnLoad = true;
		getLoaderManager().restartLoader(R.id.loader_schedules, null, this);
        refreshAlarmState();
	}

	public void onClick(View v) {
		// Each row view carries its ScheduleItem as a tag. Taps on the bell views add or remove
		// that item's alarm, and other taps open the map for the item.
		ScheduleItem item = (ScheduleItem) v
				.getTag(R.id.tag_schedule);
		if (item != null) {
			if (v.getId() == R.id.schedule_alarm || v.getId() == R.id.schedule_alarm_delta) {
				if (getRoute() != null) {
	                AnalyticsTracker.getInstance(getActivity()).trackAction(
							R.string.stats_schedule_view,
							R.string.stats_schedule_view_tap_stop_time_bell);
					// selectedItem must be set before the dialog or the removal, because
					// onDialogAction and the alarm callbacks read it later.
					selectedItem = item;
					if (item.hasAlarm()) {
						ScheduleAlarm.removeAlarm(item.getAlarmId(), getRoute(),
								false, this);
					} else {
						// The time text from the tapped row is passed to the dialog as its
						// original text.
						TextView txtView = (TextView) ((View) v.getParent()).findViewById(R.id.schedule_time);
						String originalText = (txtView != null) ? txtView.getText().toString() : null;
						showAlarmDialogForSelected(false, originalText);
					}
				}
			} else {
				AnalyticsTracker.getInstance(getActivity()).trackAction(
						R.string.stats_schedule_view,
						R.string.stats_schedule_view_tap_stop_time);
				Bundle b = new Bundle();
				b.putSerializable("route", getRoute());
				b.putSerializable("stop", getRoute().getCurrentDirection().getStop());
				b.putSerializable("schedule", item);
				b.putBoolean("allRoute", isAllRoute());
				Fragment mapFragment = new RouteMapFragment();
				mapFragment.setArguments(b);
				
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.screen, mapFragment,
						TransitScreen.ITINERARY_SCREEN.name());
				transaction.addToBackStack(TransitScreen.ITINERARY_SCREEN.name());
				// commit throws IllegalStateException once the activity has saved its state; the
				// exception is swallowed, so the tap is simply dropped.
				try {
					transaction.commit();
				} catch (IllegalStateException e) {}
			}
		}
	}

	/**
	 * When a master alarm exists, it is removed and alarmId is cleared at once; otherwise the
	 * dialog for a new master alarm is shown.
	 */
	final void toggleMasterAlarm() {
		if (getRoute() != null) {
			if (alarmId != -1) {
				ScheduleAlarm.removeAlarm(alarmId, getRoute(),
						true, this);
				alarmId = -1;
			} else {
				addAlarmForSelected(true);
			}
		}
	}

	@Override
	public Loader<RouteSchedule[]> onCreateLoader(
			int id, Bundle args) {
		// A non-empty adapter means the loader should fetch the following day rather than reload
		// from the start.
		boolean isLoadingNextDay = adapter.getCount() > 0;
		return new ScheduleLoader(getActivity(), getRoute(), getDestinationStop(), isLoadingNextDay);
	}

	@Override
	public void onLoadFinished(Loader<RouteSchedule[]> loader,
			RouteSchedule[] schedules) {
		// The loader is null when handleMessage calls this method directly, so no load-more event
		// is tracked in that case.
		if (loader != null && ((ScheduleLoader) loader).isLoadingMore()) {
			AnalyticsTracker.getInstance(getActivity()).trackAction(R.string.stats_schedule_view, R.string.stats_schedule_view_load_next_day);
		}
		if (schedules != null) {
			// Each non-null result replaces everything in the adapter.
			adapter.clear();

			if (schedules.length > 0 && schedules[0] != null) {
				ScheduleItem[] items = schedules[0].getScheduleItems();
				// The first item that is not frequency-based ends the scan; if the menu was still
				// hidden, it clears promptPending once and redraws the menu.
				for (ScheduleItem item : items) {
					if (!item.isFrequency()) {
						if(promptPending) {
							promptPending = false;
							android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());
						}
						break;
					}
				}
			}
			
			adapter.setHeadsign(getRoute().getCurrentDirection()
					.getHeadsign());
			adapter.addSchedules(schedules, refreshOnLoad);
		}
	}

	@Override
	public void onLoaderReset(Loader<RouteSchedule[]> loader) {
	}

	public boolean handleMessage(Message msg) {
		TransitLib lib = TransitLib.getInstance(getActivity());

		// A code 19 update is applied only when arg1 matches this route's global id. Any other
		// code applies its schedules when present, or otherwise asks ScheduleLoader to update. It
		// then posts code 5 again after 20 seconds, which repeats while the fragment is
		// registered.
		if (msg.what == 19) {
			if (msg.arg1 == getRoute().getGlobalRouteID()
					&& msg.obj != null) {
				refreshOnLoad = false;
				onLoadFinished(null, (RouteSchedule[]) msg.obj);
				this.refreshAlarmState();
			}
		} else {
			if (msg.obj != null) {
				refreshOnLoad = false;
				onLoadFinished(null, (RouteSchedule[]) msg.obj);
			} else {
				ScheduleLoader.updateSchedule(getRoute());
			}
			lib.postMessage(lib.obtainMessage(5),
					20000L);
		}

		return true;
	}

	@Override
	public void onAlarmAdded(final boolean success, int alarmId, int seconds,
			final boolean isMasterAlarm) {
		if (success && getActivity() != null && isAdded()) {
			String originView = getString(R.string.stats_schedule_via_schedule_view);
			int actionId = R.string.stats_schedule_view_create;
			// A master alarm always records the recurring action. When a location helper exists,
			// it also registers a geofence at the destination, named after the alarm id and
			// carrying it in a JSON payload.
			if(isMasterAlarm) {
				LocationHelper helper = getLocationHelper();
				if(helper != null) {
					actionId = R.string.stats_schedule_view_create_recurring;
					try {
						JSONObject object = new JSONObject();
						object.put("alarmId", alarmId);
						object.put("category", "alarm-stop");
						
						helper.addGeofence(getToPlacemark(), "alarm_" + alarmId, object, -1L, 2);
					} catch(JSONException e) {}
				} else {
					actionId = R.string.stats_schedule_view_create_recurring;
				}
			}
			selectedItem = null;
			refreshAlarmState();
			AnalyticsTracker.getInstance(getActivity()).trackActionWithLabel(R.string.stats_schedule_view, 
					actionId, originView);
		} else {
			// The failure toast is posted through the view and only while the fragment is still
			// added.
			final View view = getView();
			if (isAdded() && view != null) {
				view.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(),
								R.string.schedule_alarm_error_message,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public void onAlarmRemoved(boolean success, boolean isMasterAlarm) {
		if (success && getActivity() != null && isAdded()) {
			selectedItem = null;
			refreshAlarmState();
		} else {
			final View view = getView();
			if (view != null && isAdded()) {
				view.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.schedule_alarm_error,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public void onDialogAction(DialogInterface dialog, int which,
			final int minutes, final boolean useMasterAlarm) {
		// Only dialog action 1 creates an alarm, and only after a push token arrives
		// asynchronously.
		if (which == 1) {
			PushTokenHelper.requestPushToken(getActivity(), new TokenCallback() {
				@Override
				public void onTokenReceived(String token) {
					long time = 0;
					long refTime = new Date().getTime();

					// A master alarm, or a dialog with no item, uses the first departure whose
					// start minus the lead time is still in the future. With a 10-minute lead and
					// departures 5 and 20 minutes away, the one 20 minutes away is picked. If none
					// qualifies, time stays 0.
					if (useMasterAlarm || selectedItem == null) {
						for (int i = 0; i < adapter.getCount(); ++i) {
							ResultOrError<ScheduleItem> result = adapter
									.getItem(i);
							if (result.hasValue()) {
								if (result.getValue()
										.getStartTime() - minutes * 60 * 1000 > refTime) {
									time = result.getValue()
											.getStartTime();
									break;
								}
							}
						}
					} else {
						time = selectedItem.getStartTime();
					}
					// The activity may be gone by the time the token arrives. The time is passed
					// in seconds and the lead in seconds.
					if (getActivity() != null) {
						ScheduleAlarm.addAlarm(getActivity().getPackageName(), token,
								getRoute(), getDestinationStop(), time / 1000,
								minutes * 60, useMasterAlarm, ScheduleFragment.this);
					}
				}
			});
		}
	}

	/**
	 * Same as showAlarmDialogForSelected but without row text; toggleMasterAlarm uses it.
	 */
	private void addAlarmForSelected(boolean isMasterAlarm) {
		if (getActivity() != null && isAdded()) {
			showAlarmDialog((TransitActivity) getActivity(), selectedItem, getRoute(), 
					getDestinationStop(), isMasterAlarm, null, this);
		}
	}

	private void showAlarmDialogForSelected(boolean isMasterAlarm, String originalText) {
		if (getActivity() != null && isAdded()) {
			showAlarmDialog((TransitActivity) getActivity(), selectedItem, getRoute(), 
					getDestinationStop(), isMasterAlarm, originalText, this);
		}
	}
}
