/*
 * Shows a list of nearby services that the handheld sends, plus buttons that open
 * TripPlannerActivity. onCreate waits for WatchViewStub to inflate the round or rectangular
 * layout. It then records the screen shape in ScreenLayoutHelper, builds the list and adapter, and
 * sends the first request. Requests go through requestNearby, which does nothing until listReady
 * is set. Replies arrive in messageReceiver as a status code; status 3 hands a NearbyResult to
 * handleNearbyResult, which refills the adapter. needsUpdateCheck makes the first result after
 * creation, pause, display or a request error expand every item. launchingTripPlanner keeps
 * onPause from cancelling the request when a trip-planner button opened the next screen.
 */
package com.calvalio.TAT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.WatchViewStub;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.adapter.WatchNearbyAdapter;
import com.calvalio.TAT.dialog.DialogListener;
import com.calvalio.TAT.dialog.ProgressDialogHelper;
import com.calvalio.TAT.util.BackgroundDrawableFactory;
import com.calvalio.TAT.util.RouteBitmapCache;
import com.calvalio.TAT.util.ScreenLayoutHelper;
import com.calvalio.TAT.util.WearableListener;
import com.calvalio.TAT.util.WearableManager;
import com.calvalio.TAT.model.WearableError;
import com.calvalio.TAT.model.WearableError.WearableErrorType;
import com.calvalio.TAT.model.cpp.NearbyResult;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.ui.MinorErrorListener;
import com.calvalio.TAT.ui.StateChangeImageView;

import java.util.Date;
import java.util.HashMap;

public class NearbyActivity extends BaseWatchActivity implements Handler.Callback, DialogListener, WearableListener, MinorErrorListener {

    /**
     * 1 selects the home icon and 2 the work icon. This value is sent with the trip-button click
     * and can be replaced by the trip type in a received result.
     */
    int tripType = 1;
    /**
     * listReady stays false until the stub layout is inflated. The click listeners set
     * launchingTripPlanner, and onPause reads it and resets it.
     */
    boolean listReady, launchingTripPlanner = false;
    private Drawable recentIcon, homeIcon, workIcon;
    private ViewGroup tripRequestButtons;
    private StateChangeImageView tripToIcon;
    /**
     * Set to the current time only when a non-update result is loaded into the list for the first
     * time.
     */
    private long lastUpdateTime = 0;
    /**
     * When true, the next handled result expands every adapter item and then clears this flag.
     */
    private boolean needsUpdateCheck = true;
    WatchNearbyAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listReady = false;
        needsUpdateCheck = true;
        setContentView(R.layout.device_shape_stub);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override public void onLayoutInflated(WatchViewStub watchViewStub) {
                final View test = findViewById(R.id.rect_device);
                // The rect_device view exists only in the rectangular layout, so not finding it
                // means the screen is round.
                boolean round = test == null, inset = false;
                int topMargin = 0;
                if (round) {
                    // A round screen whose width and height differ has a cut-off edge
                    DisplayMetrics metrics = resources.getDisplayMetrics();
                    // A round display whose height differs from its width is treated as inset. For
                    // example, 320 wide and 290 high gives inset true and a top margin of 30.
                    if (metrics.heightPixels != metrics.widthPixels) {
                        inset = true;
                        topMargin = metrics.widthPixels - metrics.heightPixels;
                    }
                }
                setContentView(R.layout.listview_container);
                setupScreen();

                ScreenLayoutHelper layoutHelper = ScreenLayoutHelper.getInstance(resources);
                layoutHelper.setFlat(round);
                layoutHelper.setInset(inset);
                layoutHelper.setTopInset(topMargin);
                listView = (ListView) listContainer.findViewById(R.id.list);
                listReady = true;
                // The adapter must exist before setupViews runs, because setupViews hands it the
                // list view.
                ProgressDialogHelper.show(getFragmentManager(), rootView, listContainer);
                requestNearby();
                adapter = new WatchNearbyAdapter(NearbyActivity.this);
                listView.setAdapter(adapter);
                setupViews();
            }
        });
        // The listener is added here and again in onResume, and removed in onPause.
        WearableManager.getInstance(this).addListener(this);
        appConstants = new WatchConstants(this);
        // The button icons are loaded at the screen's density rather than the default density.
        final int density = getScreenDensity();
        recentIcon = resources.getDrawableForDensity(R.drawable.button_most_recent, density);
        homeIcon = resources.getDrawableForDensity(R.drawable.button_home, density);
        workIcon = resources.getDrawableForDensity(R.drawable.button_work, density);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rectangular screens get the helper layout applied again on resume, but only when the
        // helper is enabled.
        if (!ScreenLayoutHelper.getInstance(resources).isRound() && ScreenLayoutHelper.getInstance(resources).isEnabled())
            ScreenLayoutHelper.getInstance(resources).applyTo(screenView);
        WearableManager.getInstance(this).addListener(this);
        requestNearby();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WearableManager.getInstance(this).removeListener(this);
        // Opening the trip planner leaves the pending request running. The flag is reset so later
        // pauses cancel as usual.
        if (!launchingTripPlanner) {
            cancelRequest();
        } else {
            launchingTripPlanner = false;
        }
        ProgressDialogHelper.setVisible(getFragmentManager(), true);
        // The next result after coming back re-expands the list.
        needsUpdateCheck = true;
    }

    @Override
    public void onDataRefresh() {
        requestNearby();
    }

    @Override
    public void setupViews() {
        super.setupViews();
        View footer = getLayoutInflater().inflate(R.layout.nearby_footer, listView, false);
        listView.addFooterView(footer);
        adapter.setListView(listView);
        View tripToContainer = screenView.findViewById(R.id.trip_to_container);
        // The trip-to container and the most-recent button both use the main colour drawn over a
        // rounded rectangle.
        tripToContainer.setBackground(BackgroundDrawableFactory.createBackground(resources.getColor(R.color.main_color), resources.getDrawable(R.drawable.rounded_rectangle), resources));
        tripToContainer.setOnClickListener(tripToListener);
        ColorStateList colorStateList = BackgroundDrawableFactory.createColorStateList(resources.getColor(R.color.main_text_color));
        tripToIcon = (StateChangeImageView) screenView.findViewById(R.id.trip_to_icon);
        tripToIcon.setColorStateList(colorStateList);
        ((TextView) screenView.findViewById(R.id.trip_to_text)).setTextColor(colorStateList);
        StateChangeImageView mostRecentButton = (StateChangeImageView) screenView.findViewById(R.id.most_recent_icon);
        mostRecentButton.setImageDrawable(recentIcon);
        mostRecentButton.setColorStateList(colorStateList);
        mostRecentButton.setBackground(BackgroundDrawableFactory.createBackground(resources.getColor(R.color.main_color), resources.getDrawable(R.drawable.rounded_rectangle), resources));
        mostRecentButton.setOnClickListener(tripDefaultListener);
        tripRequestButtons = (ViewGroup) screenView.findViewById(R.id.trip_request_buttons);
        // This applies the current tripType to the icon; the value is 1 (home) unless a broadcast
        // has already changed it.
        setTripType(tripType);
        updateTripButtons();
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.nearby_header;
    }

    @Override
    protected void applyScreenLayout() {
        ScreenLayoutHelper layoutHelper = ScreenLayoutHelper.getInstance(resources);
        if (!layoutHelper.isRound())
            layoutHelper.applyTo(screenView);
        else layoutHelper.applyListLayout(listView, screenView);
    }

    public View.OnClickListener tripToListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            launchingTripPlanner = true;
            Intent intent = new Intent(NearbyActivity.this, TripPlannerActivity.class);
            // Passes the currently shown trip type, while tripDefaultListener always passes 0.
            intent.putExtra("com.calvalio.key.trip_type", tripType);
            startActivityForResult(intent, 0);
        }
    };

    public View.OnClickListener tripDefaultListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            launchingTripPlanner = true;
            Intent intent = new Intent(NearbyActivity.this, TripPlannerActivity.class);
            intent.putExtra("com.calvalio.key.trip_type", 0);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Types 1 and 2 change the icon and description. Any other value is still stored but leaves
     * the icon as it was. The baseline is 83.3% of the icon height, truncated: a 48 px icon gives
     * 39.
     */
    final void setTripType(int type) {
        Drawable drawable = null;
        String title = null;
        if (type == 1) {
            drawable = homeIcon;
            title = resources.getString(R.string.home);
        } else if (type == 2) {
            drawable = workIcon;
            title = resources.getString(R.string.work);
        }
        if (drawable != null) {
            tripToIcon.setImageDrawable(drawable);
            tripToIcon.setContentDescription(title);
            tripToIcon.setBaseline((int) (drawable.getIntrinsicHeight() * 0.833));
        }
        tripType = type;
    }

    @Override
    public BroadcastReceiver createReceiver() {
        return messageReceiver;
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status 5 shows the progress dialog, 1 requests again and 3 carries a result. A
            // missing status reads as 0, and 0 and any other unlisted value are ignored.
            switch (intent.getIntExtra("com.calvalio.key.wearable_request_status", 0)) {
                case 5:
                    ProgressDialogHelper.setVisible(getFragmentManager(), true);
                    break;
                case 1:
                    requestNearby();
                    break;
                case 3:
                    NearbyResult nearby = (NearbyResult) intent.getSerializableExtra("com.calvalio.key.nearby");
                    // The route bitmaps are stored before the result is handled, even if the
                    // result itself turns out to be null.
                    RouteBitmapCache.store((HashMap) intent.getSerializableExtra("com.calvalio.key.route_bitmaps"));
                    if (nearby != null) {
                        handleNearbyResult(nearby);
                    } else {
                        showError(new WearableError(WearableErrorType.OTHER, "null nearbyResult after deserialization did not throw any exceptions", "/nearby_request"));
                    }
                    // A missing trip type reads as 1. The icon is rebuilt only when the received
                    // value differs from the current one.
                    int receivedTripType = intent.getIntExtra("com.calvalio.key.trip_type", 1);
                    if (receivedTripType != tripType)
                        setTripType(receivedTripType);
                    break;
            }
        }
    };

    /**
     * An UPDATE result always replaces the list, with change events held back until one notify. If
     * it adds no services, the code shows NO_NEARBY_LINES, cancels, and returns with the progress
     * UI left up. Other results fill the list only the first time they arrive; a result already
     * marked delivered changes nothing but still hides the progress UI.
     */
    public void handleNearbyResult(NearbyResult nearby) {
        NearbyService[] services = nearby.getServices();
        if (nearby.getType() == NearbyResult.UPDATE) {
            adapter.setNotifyOnChange(false);
            adapter.clear();
            if (adapter.addServices(services) > 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetChanged();
                showError(new WearableError(WearableErrorType.NO_NEARBY_LINES, "No nearby lines sent from the handheld met the criteria to be displayed on the wearable", "/nearby_request"));
                cancelRequest();
                return;
            }
        } else if (!nearby.isDelivered()) {
            lastUpdateTime = new Date().getTime();
            adapter.clear();
            adapter.addServices(services);
            nearby.setDelivered(true);
        }
        // Expansion is done at most once per needsUpdateCheck cycle, so later updates keep
        // whatever the user collapsed.
        if (needsUpdateCheck) {
            adapter.expandAll();
            needsUpdateCheck = false;
        }

        progressHelper.hide();
        ProgressDialogHelper.setVisible(getFragmentManager(), false);
        statusHelper.clearStatus();
    }

    @Override
    protected boolean requestNearby() {
        // Calls made before the stub layout exists return false and send nothing.
        if (!listReady)
            return false;

        if (super.requestNearby()) {
            // A still-open progress helper is dismissed before the request is sent again.
            if (progressHelper != null && progressHelper.isShowing())
                progressHelper.dismiss();
            WearableManager.getInstance(this).sendToHandheld(getRequestPath(), requestBundle);
            return true;
        }

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; only codes it does not consume are handled here.
        if (super.handleMessage(msg))
            return true;

        switch (msg.what) {
            case 2:
                requestNearby();
                return true;
            case 0:
                // requestBundle is shared with requestNearby and the direction listener, so it is
                // cleared to drop any stale keys before reuse.
                requestBundle.clear();
                requestBundle.putBoolean("/confirm_updates", true);
                WearableManager.getInstance(this).sendMessage(nodeId, "/confirm_updates", requestBundle);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected String getRequestPath() {
        return "/nearby_request";
    }

    @Override
    protected void onRequestError(WearableError error, boolean retry) {
        // After a failed request, the next successful result expands the list again.
        super.onRequestError(error, retry);
        cancelRequest();
        needsUpdateCheck = true;
    }

    @Override
    public void onDialogResult(int result) {
        // Positive retries and shows the progress dialog again; negative closes the screen; any
        // other result is ignored.
        if (result == DialogInterface.BUTTON_POSITIVE) {
            requestNearby();
            ProgressDialogHelper.show(getFragmentManager(), rootView, listContainer);
        } else if (result == DialogInterface.BUTTON_NEGATIVE) {
            finish();
        }
    }

    public View.OnClickListener routeDirectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int direction = adapter.getDirectionIndex(view);
            // The adapter returns -1 when the tapped view has no direction, and then nothing is
            // sent. The route is looked up by the position stored in the view's tag_route tag.
            if (direction != -1) {
                NearbyRoute route = (NearbyRoute) adapter.getItem((Integer) view.getTag(R.id.tag_route));
                requestBundle.clear();
                requestBundle.putLong("com.calvalio.key.nearby/route_index", route.getIndex());
                requestBundle.putInt("com.calvalio.key.nearby/global_route_id", route.getGlobalRouteID());
                requestBundle.putInt("/wearable_change_route_direction", direction);
                WearableManager.getInstance(NearbyActivity.this).sendMessage(nodeId, "/wearable_change_route_direction", requestBundle);
            }
        }
    };

    @Override
    public void onDisplayed() {
        super.onDisplayed();
        ScreenLayoutHelper.getInstance(resources).applyListMargin(tripRequestButtons, resources.getDimensionPixelOffset(R.dimen.list_item_separator));
        if (adapter != null) {
            // Each time the screen is shown, the list is emptied and its expansion state reset, so
            // the next result starts fully expanded.
            adapter.clear();
            adapter.resetExpansion();
        }
        needsUpdateCheck = true;
        updateTripButtons();
    }

    @Override
    public void onHidden() {
        super.onHidden();
        // Removes the separator margin that onDisplayed added to the trip buttons.
        ScreenLayoutHelper.getInstance(resources).applyListMargin(tripRequestButtons, 0);
    }

    @Override public boolean isErrorRecoverable(WearableErrorType type) {
        if (super.isErrorRecoverable(type))
            return true;

        // These error types are treated as recoverable on top of whatever the base class already
        // accepts.
        switch (type) {
            case HANDHELD_NOT_INITIALIZED:
            case LOCATION_UNAVAILABLE:
            case NO_NEARBY_LINES:
            case UNSUPPORTED_REGION:
                return true;
            default:
                return false;
        }
    }

    @Override public void onReconnected() {
        super.onReconnected();
        // Once the connection is back, a fresh nearby request goes out.
        requestNearby();
    }
}
