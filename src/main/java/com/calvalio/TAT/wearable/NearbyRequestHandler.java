/*
 * Runs nearby-route loading for one wearable node and sends each result, with route images, to it.
 * Handlers live in a static map keyed by node id. startLoading makes the loader and runs the first
 * refresh. onLoadComplete checks each result and either sends an error or builds a
 * RouteImageBatch, and after a send updateDisplay starts or restarts repeating loads every
 * RefreshConfig.REFRESH_INTERVAL on the main looper. Sends are gated per node by static flag and
 * time maps that markRefreshed fills when the wearable confirms an update.
 */
package com.calvalio.TAT.wearable;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.crashlytics.android.Crashlytics;
import com.calvalio.TAT.data.RefreshConfig;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.NearbyRouteLoader;
import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.model.WearableError;
import com.calvalio.TAT.model.WearableError.WearableErrorType;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.service.Callback;
import com.calvalio.TAT.util.WearableManager;

import java.util.Date;
import java.util.HashMap;

public class NearbyRequestHandler implements Loader.OnLoadCompleteListener<NearbyResult> {
  /**
   * Polling runnables are posted here, so they run on the main thread and stopPolling can drop
   * them all at once.
   */
  Handler handler = new Handler(Looper.getMainLooper());
  NearbyRouteLoader loader;
  private boolean running = false;
  /**
   * Set by stopPolling and cleared by startLoading and restartPolling; while it is set,
   * startPolling returns at once and refreshNearby stops polling instead of loading.
   */
  private volatile boolean paused = false;
  private NearbyResult lastResult;

  private static HashMap<String, NearbyRequestHandler> instancesByKey = new HashMap<>();
  private static HashMap<String, Boolean> refreshFlags = new HashMap<>();
  private static HashMap<String, Long> lastRefreshTimes = new HashMap<>();

  /**
   * Service count of the latest accepted result; a change in it makes updateDisplay restart
   * polling.
   */
  private int serviceCount;
  private float imageScale;
  private Context context;
  private String nodeId;
  // 2 when within 500 m of the home placemark, otherwise 1
  private int tripType = 1;
  private int lastServiceCount = -1;
  /**
   * Set after a send or a service change; on the wearable's next confirmation, markRefreshed runs
   * refreshNearby once and clears it.
   */
  private boolean updatePending = false;

  private NearbyRequestHandler(Context context, String nodeId, float imageScale) {
    super();
    this.context = context.getApplicationContext();
    this.imageScale = imageScale;
    this.nodeId = nodeId;
  }

  /**
   * One handler per node id: an existing handler is returned as is, and the imageScale argument is
   * used only when a new one is created.
   */
  public static NearbyRequestHandler forKey(String nodeId, Context context, float imageScale) {
    NearbyRequestHandler instance = instancesByKey.get(nodeId);
    if (instance == null) {
      instance = new NearbyRequestHandler(context, nodeId, imageScale);
      instancesByKey.put(nodeId, instance);
    }
    return instance;
  }

  public static final int REQUEST_STATUS_STOP = 5;
  public static final int REQUEST_STATUS_JAVA_ERROR = 4;
  public static final int REQUEST_STATUS_JAVA_LOADED_AND_READY = 3;
  public static final int REQUEST_STATUS_JAVA_LOADING = 2;
  public static final int REQUEST_STATUS_REQUEST = 1;
  public static final int REQUEST_STATUS_NONE = 0;

  public static void stopForKey(String wearableId) {
    NearbyRequestHandler runningRequest = NearbyRequestHandler.instancesByKey.get(wearableId);
    if (runningRequest != null) {
      runningRequest.stopPolling();
    }

  }

  public static void markRefreshed(String sourceNodeId) {
    // Per-node time and flag that canSendUpdate reads to allow the next send.
    NearbyRequestHandler.lastRefreshTimes.put(sourceNodeId, new Date().getTime());
    NearbyRequestHandler.refreshFlags.put(sourceNodeId, true);

    NearbyRequestHandler nearbyRequestHandler = NearbyRequestHandler.instancesByKey.get(sourceNodeId);

    if (nearbyRequestHandler != null && nearbyRequestHandler.updatePending) {
      nearbyRequestHandler.refreshNearby();
      nearbyRequestHandler.updatePending = false;
    }
  }

  public static void applyServiceChange(String sourceNodeId, int serviceIndex, int direction) {
    final NearbyRequestHandler nearbyRequestHandler = NearbyRequestHandler.instancesByKey.get(sourceNodeId);
    if (nearbyRequestHandler != null) {
      // Only the service whose index matches is changed: a NearbyRoute takes the value as a
      // direction, and the other service type takes it as a selected product index.
      if (nearbyRequestHandler.lastResult != null) {
        // The wearable names the service by its index, not by its place in the filtered list.
        for (NearbyService route : nearbyRequestHandler.lastResult.getServices()) {
          if (route instanceof NearbyRoute && route.getIndex() == serviceIndex) {
            ((NearbyRoute) route).changeDirection(direction);
          } else if (route instanceof NearbyUber && route.getIndex() == serviceIndex) {
            ((NearbyUber) route).setSelectedProductIndex(direction);
          }
        }
      }

      // Set even when no result has been stored yet.
      nearbyRequestHandler.updatePending = true;
    }
  }

  public void startLoading() {
    paused = false;
    loader = new NearbyRouteLoader(context, false);
    loader.registerListener(0, this);
    loader.setLatitudeE6(-1);
    loader.setLongitudeE6(-1);

    try {
      loader.cancelLoad();
      // The phone app may not be running to give the core its location, so the tracker's goes
      // first.
      refreshNearby();

      // Recording the start time lets canSendUpdate accept results for one REFRESH_INTERVAL even
      // before the wearable confirms.
      NearbyRequestHandler.lastRefreshTimes.put(nodeId, new Date().getTime());
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }


  /**
   * The first load runs at once, and each run reposts itself after REFRESH_INTERVAL until
   * stopPolling removes it.
   */
  public void startPolling(final int serviceCount) {
    if (paused)
      return;

    loader.setLatitudeE6(0);
    loader.setLongitudeE6(serviceCount - 1);

    try {
      loader.cancelLoad();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          loader.forceLoad();
          handler.postDelayed(this, RefreshConfig.REFRESH_INTERVAL);
        }
      }, 0);
      running = true;
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  /**
   * stopPolling sets paused, so it must be cleared here or startPolling would return at once.
   */
  public void restartPolling(int serviceCount) {
    stopPolling();
    paused = false;
    startPolling(serviceCount);
  }

  public void stopPolling() {
    paused = true;
    running = false;
    loader.cancelLoad();
    handler.removeCallbacksAndMessages(null);
  }

  public void refreshNearby() {
    TransitLib transitLib = TransitLib.getInstance(context);
    Location location = LocationTracker.getInstance(context).getLocation();
    // The tracker's fix is given to TransitLib only when a fix exists and TransitLib reports its
    // own location as not enabled.
    if (!transitLib.isLocationEnabled() && location != null) {
      transitLib.appDidChangeLocation(location.getLatitude(), location.getLongitude(), location.getSpeed(), true);
    }
    updateTripTypeForLocation(location);

    if (!paused) {
      loader.startLoading();
      loader.forceLoad();
    } else {
      stopPolling();
    }
  }

  @Override
  public void onLoadComplete(Loader<NearbyResult> loader, final NearbyResult result) {
    if (checkResult(result)) {
      lastResult = result;
      // Counted before filterServicesForWearable runs, so serviceCount covers every service in the
      // result.
      serviceCount = result.getServices().length;
      result.filterServicesForWearable();
      // Vehicle images are not requested for nearby results.
      new RouteImageBatch(result.getServices(), context, imageScale, false, nodeId, new Callback<HashMap<String, byte[]>>() {
        @Override
        public void onResult(HashMap<String, byte[]> bitmaps) {
          sendResultToWearable(bitmaps, result);
        }
      });
    }
  }

  /**
   * Returns true only for a non-null result that has services and no error and is not a NEARBY
   * result with one or no service. Example: one NEARBY service, with TransitLib valid but outside
   * a supported region, sends REGION_UNSUPPORTED and returns false.
   */
  private boolean checkResult(NearbyResult result) {
    if (result != null && result.getServices() != null) {
      if (result.getError() != null) {
        WearableManager.getInstance(context).sendError(nodeId, new WearableError(result.getError(), "error detected in NearbyResult returned by Loader", "/nearby_request"));
      } else if (result.getServices().length <= 1 && result.getType() == NearbyResult.NEARBY) {
        TransitLib transitLib = TransitLib.getInstance(context);
        if (transitLib.isValid()) {
          if (transitLib.isInSupportedRegion())
            WearableManager.getInstance(context).sendError(nodeId, new WearableError(ErrorType.NO_NEARBY_LINES, "Less than 2 services in NearbyResult on initial load, transitLib.isValid() returned true", "/nearby_request"));
          else
            WearableManager.getInstance(context).sendError(nodeId, new WearableError(ErrorType.REGION_UNSUPPORTED, "Less than 2 services in NearbyResult on initial load, transitLib.isValid() returned true", "/nearby_request"));
        } else {
          WearableManager.getInstance(context).sendError(nodeId, new WearableError(WearableErrorType.HANDHELD_NOT_INITIALIZED, "Less than 2 services in NearbyResult on initial load, transitLib.isValid() returned false", "/nearby_request"));
        }
      } else {
        return true;
      }
    } else {
      WearableManager.getInstance(context).sendError(nodeId, new WearableError(WearableErrorType.NO_NEARBY_LINES, "Loader returned null NearbyResult or NearbyResult with null services[]", "/nearby_request"));
    }

    return false;
  }

  private void sendResultToWearable(HashMap<String, byte[]> bitmaps, NearbyResult result) {
    if (bitmaps == null)
      bitmaps = new HashMap<>();
    if (canSendUpdate()) {
      Bundle bundle = new Bundle();
      bundle.putSerializable("com.calvalio.key.nearby", result);
      bundle.putSerializable("com.calvalio.key.route_bitmaps", bitmaps);
      bundle.putInt("com.calvalio.key.wearable_request_status", REQUEST_STATUS_JAVA_LOADED_AND_READY);
      bundle.putInt("com.calvalio.key.trip_type", tripType);
      WearableManager.getInstance(context).sendMessage(nodeId, "/nearby_request", bundle);
      updateDisplay();
    }
  }

  /**
   * Polling starts if it is not running and restarts when the service count differs from the last
   * send; either way an update is marked pending for the next confirmation, and the loader is
   * reset after each send.
   */
  public void updateDisplay() {
    if (!running) {
      updatePending = true;
      startPolling(serviceCount);
    } else if (lastServiceCount != serviceCount) {
      updatePending = true;
      restartPolling(serviceCount);
    }
    lastServiceCount = serviceCount;
    loader.reset();
  }

  public boolean canSendUpdate() {
    // A send is allowed when the node has no flag yet, has confirmed since the last send, has no
    // recorded refresh time, or is still within REFRESH_INTERVAL of its last refresh; each send
    // clears the flag. Example: with the last confirmation at t and the flag already used, a
    // result at t + REFRESH_INTERVAL + 1 ms stops this node's polling instead.
    if (NearbyRequestHandler.refreshFlags.get(nodeId) == null || NearbyRequestHandler.refreshFlags.get(nodeId) || NearbyRequestHandler.lastRefreshTimes.get(nodeId) == null || new Date().getTime() <= NearbyRequestHandler.lastRefreshTimes.get(nodeId) + RefreshConfig.REFRESH_INTERVAL) {
      NearbyRequestHandler.refreshFlags.put(nodeId, false);
      return true;
    }
    NearbyRequestHandler.stopForKey(nodeId);
    return false;
  }

  public void updateTripTypeForLocation(Location location) {
    // Trip type 1 asks for the HOME favorite. A fix within 500 m of it by Location.distanceTo
    // picks 2, and no favorite or no fix gives 1; for example, a fix 320 m from home gives 2.
    final Placemark placemark = ListenToWearablesService.getFavoritePlacemark(context, 1);
    if (placemark != null) {
      Location placemarkLocation = placemark.getLocation();

      if (location != null && location.distanceTo(placemarkLocation) <= 500) {
        this.tripType = 2;
      } else {
        tripType = 1;
      }
    } else {
      tripType = 1;
    }
  }
}
