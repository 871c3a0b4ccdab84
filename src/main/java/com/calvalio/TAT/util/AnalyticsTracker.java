package com.calvalio.TAT.util;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.model.RoutePlacemark;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.Placemark.FavoriteType;
import com.calvalio.TAT.model.cpp.Placemark.LocationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for aggregating Google Analytics and Flurry Analytics.
 */
public class AnalyticsTracker {
  /**
   * Single shared instance, created lazily by getInstance; the first Context passed is kept for
   * the life of the process.
   */
  public static AnalyticsTracker sInstance;

  /**
   * Returns an instance of this class.
   */
  public static synchronized AnalyticsTracker getInstance(Context context) {
    // Synchronized so two threads racing on first use cannot build two trackers and initialise
    // Flurry twice.
    if (sInstance == null) {
      sInstance = new AnalyticsTracker(context);
    }

    return sInstance;
  }

  private Tracker mTracker;

  private Context mContext;

  private AnalyticsTracker(Context context) {
    mContext = context;
    // Tracker configuration comes from the analytics_tracker XML resource, so tracking ids live
    // there rather than in code.
    mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_tracker);
    FlurryAgent.setLogLevel(Log.VERBOSE);
    // Flurry logging is on only in debug builds; the verbose level above has effect only when this
    // enables it.
    FlurryAgent.setLogEnabled(TransitActivity.debugBuild);
    FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
  }

  /**
   * Tracks the start of a session for an activity.
   *
   * @param act the activity whose session is beginning
   */
  public void trackSessionStart(android.support.v7.app.AppCompatActivity act) {
    // Must be paired with trackSessionEnd for the same activity, or Flurry keeps the session open.
    FlurryAgent.onStartSession(act);
  }

  /**
   * Tracks a screen visit with the {@link TransitScreen}
   */
  public void trackScreen(TransitScreen screen) {
    // The same name goes to both services, so changing a label in getScreenName splits historical
    // data in each.
    String screenString = getScreenName(screen);
    // Sets the current screen on the Google tracker before sending, so the screen-view hit below
    // carries this name.
    mTracker.setScreenName(screenString);
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    FlurryAgent.onPageView();
    FlurryAgent.logEvent(screenString);
  }

  /**
   * Tracks the event.
   */
  public void trackEvent(String action) {
    // Generic events all use the fixed category "Android", with the caller's string as the action.
    mTracker.send(new HitBuilders.EventBuilder().setCategory("Android").setAction(action).build());

    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("name", action);
    FlurryAgent.logEvent("Android", parameters);
  }

  /**
   * Tracks the action.
   *
   * @param categoryId category resource id
   * @param actionId action resource id
   */
  public void trackAction(int categoryId, int actionId) {
    // A count of -1 marks "no count", so the action string is read without format arguments.
    trackActionWithCountAndLabel(categoryId, actionId, -1, null);
  }

  /**
   * Tracks the action.
   *
   * @param categoryId category resource id
   * @param actionId action resource id
   * @param label action label
   */
  public void trackActionWithLabel(int categoryId, int actionId, String label) {
    trackActionWithCountAndLabel(categoryId, actionId, -1, label);
  }

  /**
   * Tracks the action.
   *
   * @param categoryId category resource id
   * @param actionId action resource id
   * @param count the quantity value to be appended (using format string) to the action
   */
  public void trackActionWithCount(int categoryId, int actionId, int count) {
    trackActionWithCountAndLabel(categoryId, actionId, count, null);
  }

  /**
   * Tracks the action.
   *
   * @param categoryId category resource id
   * @param actionId action resource id
   * @param count the quantity value to be appended (using format string) to the action
   * @param label action label
   */
  public void trackActionWithCountAndLabel(int categoryId, int actionId, int count, String label) {
    // Category and action are resource ids, so tracked text follows the device language unless
    // those strings are left untranslated.
    String category = mContext.getString(categoryId);
    String action;
    // The sentinel -1 means a real count of -1 can never be recorded; any other value, including
    // 0, is passed as the format argument.
    if (count != -1) {
      action = mContext.getString(actionId, count);
    } else {
      action = mContext.getString(actionId);
    }

    mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());

    Map<String, String> el = new HashMap<String, String>();
    el.put("action", action);
    // Label may be null; Flurry then receives a "label" key with a null value.
    el.put("label", label);
    FlurryAgent.logEvent(category, el);
  }

  /**
   * Tracks a tap on a {@link Placemark} in the search menu.
   */
  public void trackSearchTap(Placemark placemark) {
    // 0 means "not tracked": plain REAL locations with no other match fall through and log
    // nothing.
    int actionId = 0;
    // Order matters: route and all-lines checks win over stop-code, favorite and clipboard checks,
    // so a placemark matching several is counted once, under the first.
    if (placemark instanceof RoutePlacemark || placemark.getLocationType() == LocationType.ALL_ROUTE) {
      if (placemark.getLocationType() == LocationType.ALL_ROUTE) {
        actionId = R.string.stats_search_browse_all_lines;
      } else {
        actionId = R.string.stats_search_tap_route_suggestion;
      }
    } else if (placemark.isMatchStopCode()) {
      actionId = R.string.stats_search_tap_stop_suggestion;
    } else if (placemark.getFavoriteType() == FavoriteType.HOME) {
      actionId = R.string.stats_search_tap_home_suggestion;
    } else if (placemark.getFavoriteType() == FavoriteType.WORK) {
      actionId = R.string.stats_search_tap_work_suggestion;
    } else if (placemark.getLocationType() == LocationType.CLIPBOARD) {
      actionId = R.string.stats_search_tap_clipboard_suggestion;
    } else if (placemark.getLocationType() != LocationType.REAL) {
      actionId = R.string.stats_search_tap_search_suggestion;
    }

    if (actionId != 0) {
      trackAction(R.string.stats_search, actionId);
    }
  }

  /**
   * Tracks the end of a session for an activity.
   *
   * @param act the activity whose session is ending
   */
  public void trackSessionEnd(android.support.v7.app.AppCompatActivity act) {
    FlurryAgent.onEndSession(act);
  }

  /**
   * Returns a screen name given a {@link TransitScreen}
   */
  public static String getScreenName(TransitScreen screen) {
    String screenString;
    // Unlisted screens fall back to the enum name, so adding an enum value still tracks, just with
    // a raw name.
    switch (screen) {
      case ITINERARY_SCREEN:
        screenString = "Screen : Route Map";
        break;
      case ALERT_SCREEN:
        screenString = "Screen : Service Alerts";
        break;
      case CHAT_SCREEN:
        screenString = "Screen : Service Alerts Chat";
        break;
      case ALERT_CREATE_SCREEN:
        screenString = "Screen : Service Alerts Create";
        break;
      case SCHEDULE_SCREEN:
        screenString = "Screen : Schedule";
        break;
      case ABOUT_SCREEN:
        screenString = "Screen : About";
        break;
      case LEGAL_SCREEN:
        screenString = "Screen : Legal";
        break;
      case ROUTING_SCREEN_DETAILS:
        screenString = "Screen : Routing Map Result";
        break;
      case ROUTING_SCREEN:
        screenString = "Screen : Routing Results";
        break;
      case NEARBY_SCREEN:
        screenString = "Screen : Nearby";
        break;
      case NOTIFICATION_SCREEN:
        screenString = "Screen : Notification Options";
        break;
      case OPTION_SCREEN:
        screenString = "Screen : Options";
        break;
      // Connecting lines deliberately reuse the Nearby name, so the two screens are counted
      // together.
      case CONNECTING_LINES:
        screenString = "Screen : Nearby";
        break;
      case ALL_LINES_SCREEN:
        screenString = "Screen : All Lines";
        break;
      default:
        screenString = "Screen : " + screen.toString();
        break;
    }

    return screenString;
  }
}
