/*
 * Base for map screens that share the host TransitActivity's map, location and banner rather than
 * owning them. A "locating" mode keeps the camera on the user: startLocating centers on the last
 * known location and hides the locate button, onMyLocationChange keeps following, and
 * onCameraChange ends it once the camera is more than 50 away from the last location. Camera moves
 * made by this class set skipCameraCallback first, so the camera callback that follows neither
 * stops locating nor hides the keyboard. Map and location getters return null until onAttach
 * stores the activity, and the banner helpers do nothing until onViewCreated finds the banner
 * view.
 */
package com.calvalio.TAT.routing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.calvalio.TAT.BaseScreenFragment;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.ui.TransitBanner;
import com.calvalio.TAT.ui.TransitBanner.BannerType;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.LocationHelper;

abstract public class MapBaseScreen extends BaseScreenFragment implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationChangeListener {

    /**
     * Stays null until setLocateButton is called, which is why every use checks it.
     */
    ImageButton locateButton;
    boolean locating = false;
    private TransitBanner banner;
    /**
     * Set just before a camera move this class triggers; onCameraChange reads and resets it, so it
     * suppresses at most one callback.
     */
    private boolean skipCameraCallback;
    private TransitActivity activity;

    public TransitBanner getBanner() {
        return banner;
    }

    public MapBaseScreen() {
        super();
    }

    public MapBaseScreen(TransitScreen screen) {
        super(screen);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a TransitActivity; any other activity makes this cast throw
        // ClassCastException.
        this.activity = (TransitActivity) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.banner = (TransitBanner) view.findViewById(R.id.banner);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (!skipCameraCallback) {
            if (locating) {
                Location location = getLastLocation();
                // stop locating once the camera moved more than 50 away from the last location
                if (location != null && DistanceUtils.distanceBetween(cameraPosition.target, location) > 50) {
                    stopLocating();
                }
            }
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any camera change not made by this class hides the soft keyboard; getView() is null
            // once the view is destroyed.
            if (inputManager != null && getView() != null)
                inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // Reset on every call, so a flag left set by startLocating without a move is consumed by
        // the next camera change.
        skipCameraCallback = false;
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Location updates can still arrive after the fragment is removed, so they are ignored
        // unless it is added.
        if (super.isAdded()) {
            if (locating) {
                if (getMap() != null) {
                    skipCameraCallback = true;
                    // Following keeps the user's current zoom, unlike startLocating, which raises
                    // it to at least 15.
                    float zoom = getMap().getCameraPosition().zoom;
                    moveToLocation(location, zoom, true);
                }
            }
        }
    }

    /**
     * Wires the button as a toggle and restores its icon and visibility from the current locating
     * state, so a view recreated while locating keeps the button hidden.
     */
    public void setLocateButton(View view) {
        locateButton = (ImageButton) view;
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                if (locating) {
                    stopLocating();
                    return;
                }
                startLocating();
            }
        });
        if (locating) {
            locateButton.setImageResource(R.drawable.locate_button_active);
            locateButton.setVisibility(View.GONE);
        } else {
            locateButton.setImageResource(R.drawable.locate_button);
            locateButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean isLocating() {
        return locating;
    }

    public void startLocating() {
        locating = true;
        if (locateButton != null) {
            locateButton.setImageResource(R.drawable.locate_button_active);
            // Slides the button out by twice its width over 200 ms and sets it to GONE only when
            // the animation ends.
            ViewCompat.animate(locateButton).translationX(locateButton.getWidth() * 2.0F).setDuration(200L).withEndAction(new Runnable() {
                @Override
                public void run() {
                    locateButton.setVisibility(View.GONE);
                }
            }).start();

            skipCameraCallback = true;
            Location location = getLastLocation();
            if (location != null) {
                if (getMap() != null) {
                    // The zoom is raised to at least 15: a camera at zoom 12 moves to 15, while
                    // one at 17 stays at 17.
                    float zoom = Math.max(15f, getMap().getCameraPosition().zoom);
                    moveToLocation(location, zoom, true);
                }
            } else {
                // Without a fix, locating stays true, so once a location arrives,
                // onMyLocationChange moves the camera to it.
                activity.checkLocationService();
            }
        }
    }

    public void stopLocating() {
        locating = false;
        if (locateButton != null) {
            locateButton.setImageResource(R.drawable.locate_button);
            // Places the button off screen at twice its width, then slides it back to 0 over 250
            // ms, reversing the animation in startLocating.
            ViewCompat.setTranslationX(locateButton, locateButton.getWidth() * 2.0F);
            locateButton.setVisibility(View.VISIBLE);
            ViewCompat.animate(locateButton).translationX(0.0F).setDuration(250L).start();
        }
    }

    public void zoomToLocations(int width, int height, Location... locations) {
        // A single location gets a fixed zoom of 16 without animation; with several, at least one
        // must be non-null, because LatLngBounds.Builder.build() throws when nothing was included.
        if (locations.length == 1) {
            moveToLocation(locations[0], 16, false);
            return;
        }

        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (Location location : locations) {
            if (location != null) {
                bounds.include(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }

        // With a known size, the bounds are fitted with 10 px padding, dropped to 0 when either
        // side is under 20 px (for example a width of 15).
        if (width > 0 && height > 0) {
            int padding = 10;
            if (width - 20 < 0 || height - 20 < 0) {
                padding = 0;
            }
            getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), width, height, padding));
            return;
        }
        // With no size, such as before layout, the camera centers on the bounds at zoom 16
        // instead.
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), 16));
    }

    public void moveToLocation(Location location, float zoom, boolean animated) {
        moveToCoordinates(location.getLatitude(), location.getLongitude(), zoom, animated);
    }

    public void moveToPlacemark(Placemark placemark) {
        moveToCoordinates(placemark.getLatitude(), placemark.getLongitude(), 16, true);
    }

    public void moveToCoordinates(double latitude, double longitude, float zoom, boolean animated) {
        if (getMap() != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            // The new camera position resets tilt and bearing to 0.
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, 0, 0));

            if (animated) {
                getMap().animateCamera(update);
            } else {
                getMap().moveCamera(update);
            }
        }
    }

    public void moveToBounds(LatLngBounds bounds, boolean isAnimated) {
        if (getMap() != null) {
            LatLng sw = bounds.southwest;
            LatLng ne = bounds.northeast;

            double latSpan = Math.abs(sw.latitude - ne.latitude);
            double lngSpan = Math.abs(sw.longitude - ne.longitude);
            double epsilon = 0.001;

            // widen bounds that are too narrow in one direction
            if (latSpan < epsilon) {
                sw = new LatLng(sw.latitude - (epsilon - latSpan / 2), sw.longitude);
                ne = new LatLng(ne.latitude + (epsilon - latSpan / 2), ne.longitude);
                bounds = new LatLngBounds(sw, ne);
            } else if (lngSpan < epsilon) {
                sw = new LatLng(sw.latitude, sw.longitude - (epsilon - lngSpan / 2));
                ne = new LatLng(ne.latitude, ne.longitude + (epsilon - lngSpan / 2));
                bounds = new LatLngBounds(sw, ne);
            }

            // Padding is 30 dp converted to pixels for the current display density.
            final int padding = (int) DisplayUnits.dipToPx(30, super.getResources());

            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            if (isAnimated) {
                getMap().animateCamera(update);
            } else {
                getMap().moveCamera(update);
            }
        }
    }

    /**
     * The route start is the activity's current location and the destination is its selected
     * placemark; both are null before attach.
     */
    public Placemark getFromPlacemark() {
        return activity != null ? activity.getCurrentLocation() : null;
    }

    public Placemark getToPlacemark() {
        return activity != null ? activity.getSelectedPlacemark() : null;
    }

    public GoogleMap getMap() {
        return activity != null ? activity.getMap() : null;
    }

    public void showErrorBanner(String title, String text, View.OnClickListener listener) {
        // Error banners always use white content on the error color and the NEARBY_ERROR type,
        // which hasErrorBanner checks.
        if (banner != null)
            banner.setTitle(title).setMessage(text).setAction(listener).setContentColor(Color.WHITE).setBannerColor(ContextCompat.getColor(super.getContext(), R.color.error)).show(TransitBanner.BannerType.NEARBY_ERROR);
    }

    public void showBanner(String name, String title, String message, String buttonTitle, String imageFilename, int bannerColor, int contentColor, BannerType type) {
        if (banner != null)
            banner.setTitle(title).setMessage(message).setImage(getFragmentManager(), imageFilename).setName(name).setButtonTitle(buttonTitle).setContentColor(contentColor).setBannerColor(bannerColor).show(type);
    }

    public void showActionBanner(String title, String details, View.OnClickListener listener, int bannerColor, BannerType type) {
        if (banner != null)
            banner.setTitle(title).setMessage(details).setAction(listener).setContentColor(Color.WHITE).setBannerColor(bannerColor).show(type);
    }

    public boolean hasErrorBanner() {
        return banner != null && banner.isShowing(TransitBanner.BannerType.NEARBY_ERROR);
    }

    public void hideBanner(BannerType type) {
        if (banner != null) banner.hide(type);
    }

    /**
     * true shows the banner without a type, while false hides only a NEARBY_ERROR banner and
     * leaves other types showing.
     */
    public void setBannerShown(boolean isShown) {
        if (banner != null) {
            if (isShown)
                banner.show();
            else
                banner.hide(BannerType.NEARBY_ERROR);
        }
    }

    public Location getLastLocation() {
        return activity != null ? activity.getLastLocation() : null;
    }

    /**
     * ConnectingLinesScreen calls this after detaching; it still works because activity is never
     * cleared.
     */
    public LocationHelper getLocationHelper() {
        return activity != null ? activity.getLocationHelper() : null;
    }
}
