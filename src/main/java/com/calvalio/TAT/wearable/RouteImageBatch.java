/*
 * Starts one RouteImageLoader for each distinct, non-empty image key of each NearbyRoute and
 * gathers the returned bytes into one map for the callback. Each loader's constructor raises
 * expectedCount and onImageLoaded raises loadedCount. Delivery waits for dispatchDone, which is
 * set after the request loop, so loaders that finish during the loop cannot deliver early. Keys
 * already requested are tracked per node id in a static map.
 */
package com.calvalio.TAT.wearable;

import android.content.Context;

import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.service.Callback;
import com.calvalio.TAT.util.CharSequenceUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Request several route images.  The callback gets called once when all images are loaded.
 *
 */
public class RouteImageBatch {
  private HashMap<String, byte[]> bitmaps = new HashMap<>();
  private int loadedCount = 0;
  int expectedCount = 0;
  private Callback<HashMap<String, byte[]>> callback;
  private Context context;

  private String nodeId;
  private static HashMap<String, HashSet<String>> requestedImageKeys = new HashMap<>();
  private boolean dispatchDone = false;
  private boolean finished = false;
  float imageScale;

  public RouteImageBatch(NearbyService[] services, Context context, float imageScale, boolean includeVehicleImages, String nodeId, Callback<HashMap<String, byte[]>> callback) {
      TransitLib.getInstance(context);

    // The wearable's scale is taken relative to TransitLib's image scale; for example, 1.5 over 2
    // gives 0.75, and RouteImageLoader skips resizing only at exactly 1.
    this.imageScale = imageScale/TransitLib.getImageScale();
    this.callback = callback;
    this.context = context;
    this.nodeId = nodeId;

    // Keys requested by an earlier batch for the same node id are forgotten, so every image is
    // fetched again.
    if (requestedImageKeys.get(nodeId) == null) {
      requestedImageKeys.put(nodeId, new HashSet<String>());
    } else {
      requestedImageKeys.get(nodeId).clear();
    }

    expectedCount = 0;
    dispatchDone = false;
    finished = false;
    for (NearbyService service : services) {
      NearbyRoute route;
      if (service instanceof NearbyRoute) {
        route = (NearbyRoute) service;
        requestImage(route, 0);
        requestImage(route, 1);
        if (includeVehicleImages) {
          requestImage(route, 2);
        }
      }
    }

    dispatchDone = true;
    // No image was requested, so the callback runs at once with null instead of a map.
    if (expectedCount == 0) {
      callback.onResult(null);
    } else {
      // Covers loaders that all completed during the request loop, when onImageLoaded could not
      // deliver because dispatchDone was still false.
      if (loadedCount >= expectedCount) {
        if (!finished) {
          deliver();
        }
      }
    }
  }

  // 0 = left image, 1 = right image, 2 = vehicle image
  String getImageKey(NearbyRoute route, int imagePosition) {
    String imageKey = null;
    switch (imagePosition) {
      case 0:
        imageKey = route.getImageLeft();
        break;
      case 1:
        imageKey = route.getImageRight();
        break;
      case 2:
        imageKey = route.getVehicleImage();
        break;
    }
    return imageKey;
  }

  private void requestImage(NearbyRoute route, int imagePosition) {
    String imageKey = getImageKey(route, imagePosition);
    // Vehicle images get a suffix so they do not collide with a route image of the same key; a
    // route without one gets none.
    if (imagePosition == 2 && imageKey != null)
      imageKey += "-vehicle";

    HashSet<String> requestedImages = requestedImageKeys.get(nodeId);

    if (CharSequenceUtils.isEmpty(imageKey) || requestedImages.contains(imageKey)) {
      return;
    }

    requestedImages.add(imageKey);

    new RouteImageLoader(this, route, imagePosition, context);
  }

  public void onImageLoaded(String imageKey, byte[] bitmapBytes) {
    bitmaps.put(imageKey, bitmapBytes);
    // A failed load arrives as null bytes but still counts, so a batch finishes even when some
    // images are missing.
    loadedCount++;

    if (loadedCount >= expectedCount && dispatchDone && !finished) {
      deliver();
    }
  }

  public void deliver() {
    callback.onResult(bitmaps);
    finished = true;
    // The callback gets this same map object, which is cleared right after the callback returns,
    // so the callback must use the contents before returning.
    bitmaps.clear();
    loadedCount = 0;
  }
}
