/*
 * Places route shield icons along the transit legs of a trip on a GoogleMap, spaced according to
 * each leg's length relative to the visible area. update redraws only when the zoom has changed or
 * no markers exist, clearing old markers first. Each route's icon is built once and cached in
 * markerCache. It comes either from images loaded by RouteImageUtility or, failing those, from a
 * plain service shield. drawLeg decodes the leg shape, picks evenly spaced points with
 * sampleShapePoints and adds one marker per point to the markers list that clear removes.
 */
package com.calvalio.TAT.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvalio.TAT.R;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RouteMarkerDrawer {
    /**
     * Keyed by the leg's route. clear leaves it untouched, so icons are reused across redraws.
     */
    Map<NearbyService, BitmapDescriptor> markerCache;
    Context context;
    private GoogleMap map;
    private List<Marker> markers;
    private float lastZoom = -1;
    int shieldSize;

    public RouteMarkerDrawer(GoogleMap map, Context context) {
        this.map = map;
        this.context = context;
        markerCache = new HashMap<NearbyService, BitmapDescriptor>();
        markers = new ArrayList<Marker>();
        shieldSize = context.getResources().getDimensionPixelSize(R.dimen.shield_size);
    }

    public void clear(){
        for(Marker marker : markers){
            marker.remove();
        }
        markers.clear();
    }

    public void update(List<RoutingLeg> routingLegs, CameraPosition cameraPosition){
        // Panning at the same zoom keeps existing markers. A zoom change or an empty marker list
        // triggers a full redraw.
        if(cameraPosition.zoom != lastZoom || markers.size() <= 0){
            clear();
            lastZoom = cameraPosition.zoom;
        } else {
            return;
        }
        for (final RoutingLeg leg : routingLegs) {
            if (leg.getLegType() == RoutingLeg.LegType.TRANSIT && map != null && leg.getShape() != null) {
                if(markerCache.get(leg.getRoute()) != null){
                    drawLeg(leg);
                } else {
                    // On a cache miss, the icon is built and the leg drawn only when the images
                    // arrive. The image branch casts the route to NearbyRoute, and a null image
                    // list falls back to a service shield.
                    RouteImageUtility.loadServiceImages(context, leg.getRoute(), RouteImageUtility.RouteImageType.PLANNER, 1f, new android.support.v4.content.Loader.OnLoadCompleteListener<List<Bitmap>>() {
                        @Override
                        public void onLoadComplete(android.support.v4.content.Loader<List<Bitmap>> loader, List<Bitmap> images) {
                            if(images != null){
                                BitmapDescriptor icon = TransitBitmaps.createRouteShieldIcon(images, (NearbyRoute) leg.getRoute(), shieldSize, context);
                                markerCache.put(leg.getRoute(), icon);
                                drawLeg(leg);
                            } else {
                                BitmapDescriptor icon = TransitBitmaps.createServiceShieldIcon(leg.getRoute(), shieldSize, context);
                                markerCache.put(leg.getRoute(), icon);
                                drawLeg(leg);
                            }
                        }
                    });
                }
            }
        }
    }

    final void drawLeg(RoutingLeg leg){
        // span is the visible latitude range in degrees, read at draw time, so marker spacing
        // follows the current viewport.
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        double span = bounds.northeast.latitude - bounds.southwest.latitude;
        List<LatLng> path = PolylineDecoder.decodePolyline(leg.getShape());
        List<LatLng> pts = sampleShapePoints(path, span);
        MarkerOptions options = new MarkerOptions().icon(markerCache.get(leg.getRoute())).anchor(.5f, .5f);
        for(LatLng pt : pts){
            markers.add(map.addMarker(options.position(pt)));
        }
    }

    /**
     * Picks up to 20 points evenly spaced along the path, measured with DistanceUtils over
     * consecutive points.
     */
    private List<LatLng> sampleShapePoints(List<LatLng> path, double span){
        LatLng last = null;
        float length = 0;
        for(LatLng next : path){
            if(last == null){
                last = next;
                continue;
            }
            length += DistanceUtils.distanceBetween(next, last);
            last = next;
        }
        // Example: length 200000 and span 1 give max = 4 and interval 40000, so marks fall at
        // 40000, 80000, 120000 and 160000.
        int max = (int)Math.max(length / 50000 / span, 1);
        float interval = length / (max + 1);
        // With more than 20 marks, only the first 20 are placed, so they cover just the start of
        // the path.
        int count = Math.min(max, 20);
        float distance = 0, nextMark = interval;
        last = null;
        List<LatLng> positions = new ArrayList<LatLng>(count);
        int placed = 0;
        for(LatLng next : path){
            if(last == null){
                last = next;
                continue;
            }
            float dist = DistanceUtils.distanceBetween(next, last);
            distance += dist;
            float remaining;
            // Several marks can fall within one segment. Each lands dist - remaining from last,
            // which is its distance into the segment.
            while(nextMark < distance && placed < count){
                remaining = distance - nextMark;
                positions.add(interpolate(last, next, dist - remaining));
                nextMark += interval;
                placed++;
            }
            last = next;
        }
        return positions;
    }

    /**
     * Converts a distance into the segment into a fraction of the segment's length.
     */
    public static LatLng interpolate(LatLng from, LatLng to, float distance){
        return interpolate(from, to, (double) (distance / DistanceUtils.distanceBetween(from, to)));
    }

    /**
     * Interpolates latitude and longitude linearly in degrees. Fraction 0 gives from, 1 gives to
     * and 0.5 the midpoint.
     */
    public static LatLng interpolate(LatLng from, LatLng to, double fraction){
        float dx = (float) ((from.latitude - to.latitude) * -1);
        float dy = (float) ((from.longitude - to.longitude) * -1);
        return new LatLng(from.latitude + dx * fraction, from.longitude + dy * fraction);
    }
}
