package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' maps GoogleMap. It draws no map: it keeps the camera, the
 * padding, the markers, polylines and tile overlays, and calls the listeners as the real map does.
 * Its view (shown by the map fragments) takes taps and drags: a drag pans the camera, a tap on a
 * marker goes to the marker-click listener (by default the marker's info window opens and the
 * camera centres on it), a tap on an open info window goes to the info-window-click listener, a
 * tap elsewhere closes the info window. Each camera change reaches the camera-change listener
 * after the change, on the main thread, as does the first layout of the view.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    /** How far from a marker's point a tap still hits it. */
    private static final float TOUCH_RADIUS_DP = 24;

    final FrameLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean trafficEnabled, indoorEnabled = true, myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(Context context, GoogleMapOptions options) {
        if (options != null) {
            if (options.camera != null)
                camera = clamp(options.camera);
            // Only the zoom controls setting is taken from the options; rotate gestures and lite
            // mode are left unused here, while the real map applies them.
            uiSettings.setZoomControlsEnabled(options.zoomControlsEnabled);
        }
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        view = new FrameLayout(context) {
            private float downX, downY, lastX, lastY;
            private boolean dragging;

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                cameraChanged();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Only one-finger taps and drags are handled, and UiSettings are never read: pinch
                // and double-tap zoom do nothing here, and drags pan even where the real map would
                // have scroll gestures turned off.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = lastX = event.getX();
                        downY = lastY = event.getY();
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop)
                            dragging = true;
                        if (dragging) {
                            Projection projection = getProjection();
                            Point center = projection.toScreenLocation(camera.target);
                            center.offset(Math.round(lastX - event.getX()), Math.round(lastY - event.getY()));
                            // A pan here sets bearing and tilt to 0, where the real map keeps
                            // them.
                            setCamera(new CameraPosition(projection.fromScreenLocation(center), camera.zoom, 0, 0));
                            lastX = event.getX();
                            lastY = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!dragging)
                            tap(event.getX(), event.getY());
                        break;
                }
                return true;
            }
        };
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), paddingLeft, paddingTop, paddingRight,
                paddingBottom, getDensity());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this));
    }

    /** The stand-in does not animate: the camera gets there at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The camera target stays in the middle of the view less the padding. */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        placeInfoWindow();
    }

    /**
     * Any thread may call this here; the real map throws IllegalStateException when called off the
     * main thread.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is kept here: no location is shown and no permission is checked, while the
        // real map throws SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    /** Called by Marker, Polyline and TileOverlay.remove(): the item leaves the map. */
    public void remove(Object item) {
        markers.remove(item);
        polylines.remove(item);
        tileOverlays.remove(item);
        if (item == infoWindowMarker)
            showInfoWindow(null);
    }

    /**
     * Called by Marker.showInfoWindow() (null closes the window). The window is the adapter's
     * view, else its contents, else the marker's title and snippet; a marker with none of these
     * gets no window.
     */
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null)
            view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
        if (marker == null)
            return;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null)
                window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            window = text;
        }
        if (window == null)
            return;
        final Marker shown = marker;
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(shown);
            }
        });
        infoWindow = window;
        infoWindowMarker = marker;
        // The window stays a live view here, so views inside it take touches; the real map draws
        // it as a still image.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    /** Called by Marker.isInfoWindowShown(). */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    int getInnerWidth() {
        return view.getWidth() - paddingLeft - paddingRight;
    }

    int getInnerHeight() {
        return view.getHeight() - paddingTop - paddingBottom;
    }

    float getDensity() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        // Clamping here also sets bearing and tilt to 0, unlike the real map, which keeps them.
        return zoom == position.zoom ? position : new CameraPosition(position.target, zoom, 0, 0);
    }

    private void setCamera(CameraPosition position) {
        camera = clamp(position);
        cameraChanged();
    }

    private void cameraChanged() {
        placeInfoWindow();
        final CameraPosition position = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null)
                    cameraChangeListener.onCameraChange(position);
            }
        });
    }

    /** The info window stands on its marker's point. */
    private void placeInfoWindow() {
        if (infoWindow == null)
            return;
        Point point = getProjection().toScreenLocation(infoWindowMarker.getPosition());
        infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        infoWindow.setTranslationX(point.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setTranslationY(point.y - infoWindow.getMeasuredHeight());
    }

    private void tap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        double nearest = TOUCH_RADIUS_DP * getDensity();
        for (Marker marker : markers) {
            if (!marker.isVisible())
                continue;
            Point point = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (distance <= nearest) {
                nearest = distance;
                hit = marker;
            }
        }
        if (hit == null) {
            showInfoWindow(null);
        } else if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
            showInfoWindow(hit);
            setCamera(new CameraPosition(hit.getPosition(), camera.zoom, 0, 0));
        }
    }
}
