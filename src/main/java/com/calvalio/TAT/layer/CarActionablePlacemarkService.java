/*
 * Shared logic for map layers whose placemarks are vehicles that the signed-in user can reserve
 * and, where supported, cancel. Subclasses supply reserveVehicle, cancelReservation and
 * loadReservedPlacemarks, which run on AsyncTask background threads. Their results come back on
 * the main thread, where the placemark's model, icon, subtitle and layouts are updated and every
 * MapLayerListener is told through onActionStatusChanged or onLayerEvent. Booking while signed out
 * goes through onPlacemarkSelected, whose sign-in then books the placemark. The signIn,
 * signedInSource and cancelAt helpers serve subclasses that keep a password in preferences under a
 * key of their choosing.
 */
package com.calvalio.TAT.layer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.BaseOnlineSource;
import com.calvalio.TAT.data.car2go.Car2GoService;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAction;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.ui.LoginDialog;
import com.calvalio.TAT.ui.LoginListener;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.WebViewLauncher;
import com.cocosw.bottomsheet.BottomSheet;

import java.util.List;

public abstract class CarActionablePlacemarkService extends LoginMapLayer {
    /**
     * Outcome of a server action. RETRY makes onBookingResult start the same booking again;
     * SUCCESS and ERROR end it.
     */
    public enum CarActionStatus { SUCCESS, ERROR, RETRY };

    public CarActionablePlacemarkService(Context context, String layerId) {
        super(context, layerId);
    }

    @Override
    public boolean shouldShow(MapLayer layer, MapLayerPlacemark placemark) {
        // A reserved placemark stays actionable only when cancelling is possible, and a placemark
        // on a cached layer is never actionable.
        return (!placemark.getModelInfo().isReserved() || canCancelReservation()) && !layer.isCached();
    }

    @Override
    public void refreshLayer(final MapLayer layer) {
        // When signed out nothing is fetched and listeners get no layer event, so the layer keeps
        // whatever placemarks it already had.
        if (isLoggedIn()) {

            // Both sign-in events are sent while this layer's login_sent_ flag is false. This
            // method only reads the flag, so they go out on every refresh until the flag is set to
            // true.
            if (!super.getPreferences().getBoolean("login_sent_" + layer.getId(), false)) {
                StatsTracker.getInstance(super.getContext()).trackEvent(layer, null, "sign-in-attempt");
                StatsTracker.getInstance(super.getContext()).trackEvent(layer, null, "sign-in-successful");
            }

            new AsyncTask<Void, Void, List<MapLayerPlacemark>>() {
                @Override
                protected List<MapLayerPlacemark> doInBackground(Void... voids) {
                    return fetchPlacemarks();
                }

                @Override
                protected void onPostExecute(List<MapLayerPlacemark> result) {
                    onPlacemarksLoaded(result);
                }

                protected List<MapLayerPlacemark> fetchPlacemarks() {
                    // Reserved placemarks reuse the colour of the layer's first placemark; an
                    // empty layer falls back to a fixed colour value.
                    int layerColor = layer.getPlacemarks().size() > 0 ? layer.getPlacemarks().get(0).getAnnotationInfo().getColor() : -4539718;

                    return loadReservedPlacemarks(layerColor);
                }

                protected void onPlacemarksLoaded(List<MapLayerPlacemark> placemarks) {
                    // Each loaded placemark is attached to this layer before listeners see it. A
                    // null list is still passed on to them unchanged.
                    if (placemarks != null) {
                        for (MapLayerPlacemark placemark: placemarks) {
                            placemark.setParent(layer);
                        }
                    }

                    for (MapLayerListener listener: CarActionablePlacemarkService.this.getListeners()) {
                        listener.onLayerEvent(layer, placemarks);
                    }

                }
            }.execute();
        }
    }

    @Override
    public void showMenu(Activity activity, final MapLayer layer, final MapLayerPlacemark placemark) {
        BottomSheet.Builder builder = new BottomSheet.Builder(activity);

        // A reserved placemark offers only cancel entries, and none at all when the service can't
        // cancel. The sheet then holds just the Cancel item added below.
        if (placemark.getModelInfo().isReserved()) {
            if (canCancelReservation()) {
                if (this instanceof Car2GoService) {
                    builder.sheet(R.id.open_car2go, super.getContext().getString(R.string.open_in, "car2go"));
                }

                builder.sheet(R.id.cancel_car, R.string.cancel_reservation);
            }
        } else {
            for (MapLayerAction action : placemark.getModelInfo().getActions()) {
                // Action ids are matched case-insensitively, and an action with any other id adds
                // no entry.
                if (action.getId().equalsIgnoreCase("book")) {
                    builder.sheet(R.id.reserve_car, action.getTitle());

                } else if (action.getId().equalsIgnoreCase("open-url") && action.getArgs().size() > 0 && !isLoggedIn()) {
                    // The open-url action is only offered when not logged in.
                    action.setMenuId(generateId());
                    // The generated id is stored on the action so that the default branch of the
                    // click handler can match the tap back to it.
                    builder.sheet(action.getMenuId(), action.getTitle());
                }
            }
        }

        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fixed ids run the fixed actions. Any other id is looked up among the
                // placemark's actions, and the first match opens its first argument in a web view.
                // That step needs the context to be a TransitActivity. The Cancel item matches no
                // action, so it triggers nothing here.
                switch (which) {
                    case R.id.open_car2go:
                        ((Car2GoService) CarActionablePlacemarkService.this).openInCar2Go(placemark);
                        break;

                    case R.id.cancel_car:
                        cancelBooking(layer, placemark);
                        break;

                    case R.id.reserve_car:
                        CarActionablePlacemarkService.this.bookPlacemark(layer, placemark);
                        break;

                    default:
                        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
                            if (which == action.getMenuId()) {
                                AnalyticsTracker.getInstance(CarActionablePlacemarkService.this.getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_learn_more, layer.getName());
                                StatsTracker.getInstance(CarActionablePlacemarkService.this.getContext()).trackEvent(layer, null, "what-is");

                                WebViewLauncher.showWebView(((TransitActivity)getContext()).getSupportFragmentManager(), action.getArgs().get(0));
                                break;
                            }
                        }
                }
            }
        });

        BottomSheet menu = builder.build();
        // Cancel is added after build, in its own group, so it appears for reserved and unreserved
        // placemarks alike.
        menu.getMenu().add(R.id.cancel_group, R.id.cancel, 0, R.string.cancel);
        menu.show();
    }

    public void bookPlacemark(final MapLayer layer, final MapLayerPlacemark placemark) {
        // A signed-out user is sent through the sign-in flow with this placemark, which books it
        // once the sign-in succeeds.
        if (!isLoggedIn()) {
            onPlacemarkSelected(layer, placemark.getPosition(), placemark);
        } else {
            StatsTracker.getInstance(getContext()).trackEvent(layer, placemark, "booking-attempt");

            // reserveVehicle runs off the main thread and onBookingResult runs on it, so placemark
            // and listener updates happen on the main thread.
            new AsyncTask<Void, CarActionStatus, CarActionStatus>() {
                @Override
                protected CarActionStatus doInBackground(Void... params) {
                    return runBooking();
                }

                @Override
                protected void onPostExecute(CarActionStatus result) {
                    onBookingComplete(result);
                }

                protected CarActionStatus runBooking() {
                    return reserveVehicle(layer, placemark);
                }

                protected void onBookingComplete(CarActionStatus result) {
                    onBookingResult(layer, placemark, result);
                }
            }.execute();
        }
    }

    /**
     * Runs cancelReservation in the background. A subclass that returns ERROR leaves the placemark
     * reserved, but listeners are still told.
     */
    public void cancelBooking(final MapLayer layer, final MapLayerPlacemark placemark) {
        new AsyncTask<Void, Void, CarActionStatus>() {
            @Override
            protected CarActionStatus doInBackground(Void... params) {
                return cancelOnServer();
            }

            @Override
            protected void onPostExecute(CarActionStatus result) {
                onCancelComplete(result);
            }

            protected CarActionStatus cancelOnServer() {
                return cancelReservation(placemark);
            }

            protected void onCancelComplete(CarActionStatus result) {
                // Only a successful cancel of a reserved placemark writes -1 as its end time.
                if (placemark.getModelInfo().isReserved() && result == CarActionStatus.SUCCESS) {
                    placemark.getModelInfo().setReservedUntil(-1);
                }

                // The reserved look is stripped only if isReserved now reports false. Listeners
                // hear the result in every case.
                if (!placemark.getModelInfo().isReserved()) {
                    placemark.getAnnotationInfo().setSubtitle("");
                    placemark.getAnnotationInfo().setIcon(placemark.getAnnotationInfo().getIcon().replace("-reserved", ""));
                    placemark.getAnnotationInfo().getSupportedLayouts().remove(MapLayerAnnotationInfo.LayoutType.RESERVE);

                    StatsTracker.getInstance(getContext()).trackEvent(layer, placemark, "booking-cancelled");
                }

                for (MapLayerListener listener: getListeners()) {
                    listener.onActionStatusChanged(layer, placemark, result);
                }
            }
        }.execute();
    }

    /**
     * The sign-in of the services that keep a password: the dialog, then the account at accountUrl
     * is read with the given credentials; when it answers, the password is kept under passwordKey
     * and the placemark, if any, is booked. A refused sign-in signs out and says so in the dialog.
     */
    protected void signIn(final MapLayer layer, final MapLayerPlacemark placemark, final String accountUrl, final String passwordKey) {
        showSignInDialog(new LoginListener() {
            @Override
            public void onSubmit(final DialogInterface dialog, final String username, final String password) {
                setUsername(username);

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // A request that returns without throwing counts as valid credentials; the
                        // response body is never read.
                        BaseOnlineSource dataSource = new BaseOnlineSource(getContext(), true);
                        dataSource.setCredentials(username, password);

                        try {
                            dataSource.request(accountUrl);
                            // The password is stored only after the server accepted it, and
                            // signedInSource reads it back from this key.
                            getPreferences().edit().putString(passwordKey, password).apply();

                            AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_sign_in, layer.getName());
                            StatsTracker.getInstance(getContext()).trackEvent(layer, null, "sign-in-successful");
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_sign_in_error, layer.getName());
                        }

                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            dialog.dismiss();

                            if (placemark != null) {
                                bookPlacemark(layer, placemark);
                            }
                        } else {
                            // A refused sign-in also calls signOut, so an earlier login of this
                            // service does not stay in place.
                            signOut(layer);

                            if (dialog instanceof LoginDialog) {
                                ((LoginDialog) dialog).showInvalidCredentials();
                            }
                        }

                        for (MapLayerListener listener : getListeners()) {
                            listener.onActionStatusChanged(layer, null, result ? CarActionStatus.SUCCESS : CarActionStatus.ERROR);
                        }
                    }
                }.execute();
            }
        }, layer);
    }

    /**
     * Keeps the booking id and end of the reservation the provider answered with; none is an error.
     */
    protected CarActionStatus keepReservation(MapLayerPlacemark placemark, MapLayerPlacemark reserved) {
        if (reserved == null) {
            return CarActionStatus.ERROR;
        }
        // The provider's reply overrides the placemark shown on the map: its booking id and end
        // time replace any earlier values.
        placemark.getModelInfo().setBookingId(reserved.getModelInfo().getBookingId());
        placemark.getModelInfo().setReservedUntil(reserved.getModelInfo().getReservedUntil());
        return CarActionStatus.SUCCESS;
    }

    /**
     * Posts the cancel of a booking to cancelUrl; any failure is an error.
     */
    protected CarActionStatus cancelAt(String cancelUrl, String passwordKey) {
        try {
            // Any return without an exception counts as cancelled, whatever status code the server
            // sent.
            signedInSource(passwordKey).request(cancelUrl, true);
            return CarActionStatus.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionStatus.ERROR;
    }

    /**
     * A client that signs its calls with the user name and the password kept under passwordKey.
     */
    protected BaseOnlineSource signedInSource(String passwordKey) {
        BaseOnlineSource dataSource = new BaseOnlineSource(getContext(), true);
        // The password is read from preferences on each call, so a password stored by signIn
        // applies to the next client built.
        dataSource.setCredentials(getUsername(), getPreferences().getString(passwordKey, null));
        return dataSource;
    }

    /**
     * Subclasses return false to hide the cancel entries and to keep reserved placemarks from
     * being actionable.
     */
    protected boolean canCancelReservation() {
        return true;
    }

    public void onBookingResult(MapLayer layer, MapLayerPlacemark placemark, CarActionStatus result) {
        // Each RETRY starts a new background booking of the same placemark, and that run ends here
        // again.
        if (result != null && result == CarActionStatus.RETRY) {
            bookPlacemark(layer, placemark);

        } else {
            // A success that set no reservation gets an end time of 1. Its time left is then
            // negative, so no expiry subtitle is written.
            if (!placemark.getModelInfo().isReserved() && result == CarActionStatus.SUCCESS) {
                placemark.getModelInfo().setReservedUntil(1);
            }

            if (placemark.getModelInfo().isReserved()) {
                // The time left is shown in whole minutes and the division truncates: a booking
                // set to end 15 minutes ahead that arrives here 1000 ms later has 899000 ms left,
                // which shows 14.
                long timeLeft = placemark.getModelInfo().getReservedUntil() - System.currentTimeMillis();

                if (timeLeft > 0) {
                    placemark.getAnnotationInfo().setSubtitle(getContext().getString(R.string.expires_in_min, (int) timeLeft / DateUtils.MINUTE_IN_MILLIS));
                }

                // The reserve layout and the icon suffix are added together and only once, so
                // repeated successes don't stack -reserved suffixes.
                if (!placemark.getAnnotationInfo().getSupportedLayouts().contains(MapLayerAnnotationInfo.LayoutType.RESERVE)) {
                    placemark.getAnnotationInfo().getSupportedLayouts().add(0, MapLayerAnnotationInfo.LayoutType.RESERVE);
                    placemark.getAnnotationInfo().setIcon(placemark.getAnnotationInfo().getIcon() + "-reserved");
                }

                StatsTracker.getInstance(getContext()).trackEvent(layer, placemark, "booking-successful");
            } else {
                // An unreserved placemark loses the reserve layout and the icon suffix, which
                // undoes any earlier success.
                placemark.getAnnotationInfo().getSupportedLayouts().remove(MapLayerAnnotationInfo.LayoutType.RESERVE);
                placemark.getAnnotationInfo().setIcon(placemark.getAnnotationInfo().getIcon().replace("-reserved", ""));
            }

            for (MapLayerListener listener : getListeners()) {
                listener.onActionStatusChanged(layer, placemark, result);
            }
        }
    }

    /**
     * Called on a background thread by bookPlacemark. It returns SUCCESS, ERROR or RETRY and may
     * set the placemark's end time itself on SUCCESS.
     */
    protected abstract CarActionStatus reserveVehicle(MapLayer layer, MapLayerPlacemark placemark);
    /**
     * Called on a background thread by cancelBooking; only SUCCESS clears the placemark's end
     * time.
     */
    protected abstract CarActionStatus cancelReservation(MapLayerPlacemark placemark);
    /**
     * Called on a background thread during refreshLayer with the chosen colour. It may return
     * null, which listeners then receive as is.
     */
    protected abstract List<MapLayerPlacemark> loadReservedPlacemarks(int layerColour);
}
