/*
 * Loads one image for a route, either left, right or vehicle, and resizes it by the batch's scale.
 * It then encodes the image as PNG and reports the bytes to the batch under the same key the batch
 * requested. A null bitmap is reported as null bytes.
 */
package com.calvalio.TAT.wearable;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.Loader;

import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.util.RouteImageUtility;

import java.io.ByteArrayOutputStream;

public class RouteImageLoader implements Loader.OnLoadCompleteListener<Bitmap> {
  final RouteImageBatch batch;
  private NearbyRoute route;
  private int imagePosition;

  public RouteImageLoader(RouteImageBatch routeImageBatch, NearbyRoute route, int imagePosition, Context context) {
    batch = routeImageBatch;
    this.route = route;
    this.imagePosition = imagePosition;
    // Counted before the load starts, so a load that completes synchronously is already included
    // in expectedCount.
    batch.expectedCount++;

    switch (imagePosition) {
      case 0:
      case 1:
        // Position 0 loads the left image and 1 the right, at scale 1; resizing happens in
        // onLoadComplete.
        RouteImageUtility.loadRouteBitmapByImage(context, route, RouteImageUtility.RouteImageType.NEARBY, imagePosition == 0, 1f, this);
        break;

      case 2:
        RouteImageUtility.loadVehicleImage(context, route, this);
        break;
    }
  }

  @Override
  public void onLoadComplete(Loader<Bitmap> loader, Bitmap routeBitmap) {
    byte[] bitmapBytes = null;
    if (routeBitmap != null) {
      if (batch.imageScale != 1f) {
        int originalWidth = routeBitmap.getWidth();
        int originalHeight = routeBitmap.getHeight();

        float overallScaleFactor = batch.imageScale;
        if (imagePosition == 2) {
          overallScaleFactor *= 1.6190476F;
        }

        // Round the scaled size to an even number of pixels
        int scaledWidth = (int) (originalWidth * overallScaleFactor);
        // Odd sizes are rounded down when scaling up and up when scaling down. Example: width 101
        // at 0.75 gives 75, then 76; width 33 at 1.5 gives 49, then 48.
        scaledWidth -= overallScaleFactor >= 1 ? scaledWidth % 2 : -(scaledWidth % 2);

        int scaledHeight = (int) (originalHeight * overallScaleFactor);
        scaledHeight -= overallScaleFactor >= 1 ? scaledHeight % 2 : -(scaledHeight % 2);

        routeBitmap = Bitmap.createScaledBitmap(routeBitmap, scaledWidth, scaledHeight, true);
      }

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      routeBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

      bitmapBytes = stream.toByteArray();
    }

    String imageKey = batch.getImageKey(route, imagePosition);
    if (imagePosition == 2)
      imageKey += "-vehicle";

    batch.onImageLoaded(imageKey, bitmapBytes);
  }
}
