/*
 * Receives Wear messages from connected wearables and routes each one by its path to nearby-route
 * polling or trip fetching, keyed by the sending node's id. onCreate prepares the TransitLib
 * singleton and stores the thread's class loader in WearableManager, and dispatchMessage puts that
 * loader on every incoming Bundle before reading it. Connect and disconnect events keep
 * WearableManager's nodes current, and a disconnect also stops nearby polling and trip work for
 * that node. Each request is answered at once with a LOADING status built in one reused Bundle.
 */
package com.calvalio.TAT.wearable;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.Placemark.FavoriteType;
import com.calvalio.TAT.util.ParcelUtils;
import com.calvalio.TAT.util.WearableManager;

public class ListenToWearablesService extends WearableListenerService {
    /**
     * Shared by every status reply; sendStatusReply clears it first so keys from an earlier reply
     * are not sent again.
     */
    private Bundle replyExtras = new Bundle();

    @Override
    public void onCreate() {
        super.onCreate();

        TransitLib.getInstance(getApplicationContext());
        WearableManager.getInstance(this).setClassLoader(Thread.currentThread().getContextClassLoader());

        // Load ModernAsyncTask up front; a missing class is ignored
        try {
            Class.forName("android.support.v4.content.ModernAsyncTask");
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
        // The node id is the key that both NearbyRequestHandler and WearableTripFetcher use for a
        // wearable's work, so both are stopped for it before the node is removed.
        String wearableId = node.getId();
        NearbyRequestHandler.stopForKey(wearableId);
        WearableTripFetcher.suppressByKey(wearableId);
        WearableManager.getInstance(this).removeNode(node);
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        WearableManager.getInstance(this).addNode(node);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String action = messageEvent.getPath();
        String sourceNodeId = messageEvent.getSourceNodeId();
        Bundle data = ParcelUtils.fromBytes(messageEvent.getData(), Bundle.CREATOR);
        dispatchMessage(action, data, sourceNodeId);
    }

    private void dispatchMessage(String action, Bundle extras, String sourceNodeId) {
        extras.setClassLoader(WearableManager.getInstance(this).getClassLoader());

        // A missing status reads as 0, which equals REQUEST_STATUS_NONE, so the two request paths
        // do nothing for it; unknown paths are ignored too.
        int requestStatus = extras.getInt("com.calvalio.key.wearable_request_status", 0);
        float imageScale = 1f;

        switch (action) {
            case "/confirm_updates":
                NearbyRequestHandler.markRefreshed(sourceNodeId);
                break;

            case "/wearable_change_route_direction":
                // The route index arrives as a long and is narrowed to int; the direction is
                // stored under a key equal to the path.
                NearbyRequestHandler.applyServiceChange(sourceNodeId, (int) extras.getLong("com.calvalio.key.nearby/route_index"), extras.getInt("/wearable_change_route_direction"));
                break;

            case "/nearby_request":
                if (requestStatus != NearbyRequestHandler.REQUEST_STATUS_NONE) {
                    switch (requestStatus) {
                        // Replies LOADING first, suppresses any trip fetch for this node, then
                        // reuses or creates its handler; an existing handler keeps the image scale
                        // it was created with.
                        case NearbyRequestHandler.REQUEST_STATUS_REQUEST: {
                            sendStatusReply(sourceNodeId, action);
                            imageScale = extras.getFloat("com.calvalio.key.wearable_image_scale", 1f);
                            WearableTripFetcher.suppressByKey(sourceNodeId);
                            NearbyRequestHandler nearbyRequestHandler = NearbyRequestHandler.forKey(sourceNodeId, this, imageScale);
                            nearbyRequestHandler.startLoading();
                            break;
                        }
                        // Both statuses end polling for the node; other statuses are ignored.
                        case NearbyRequestHandler.REQUEST_STATUS_STOP:
                        case NearbyRequestHandler.REQUEST_STATUS_JAVA_ERROR:
                            NearbyRequestHandler.stopForKey(sourceNodeId);
                            break;
                    }
                }
                break;

            case "/trip_request":
                // Without the key the scale stays at 1.
                if (extras.containsKey("com.calvalio.key.wearable_image_scale"))
                    imageScale = extras.getFloat("com.calvalio.key.wearable_image_scale", 1f);

                if (requestStatus != NearbyRequestHandler.REQUEST_STATUS_NONE) {
                    switch (requestStatus) {
                        // Replies LOADING, stops nearby polling for this node, then starts a new
                        // fetcher for the requested trip type.
                        case NearbyRequestHandler.REQUEST_STATUS_REQUEST: {
                            sendStatusReply(sourceNodeId, action);
                            NearbyRequestHandler.stopForKey(sourceNodeId);
                            int tripType = extras.getInt("com.calvalio.key.trip_type");
                            WearableTripFetcher tripFetcher = new WearableTripFetcher(sourceNodeId, this, imageScale);
                            tripFetcher.requestRoute(tripType);
                            break;
                        }
                        // Only the trip fetch is suppressed; nearby polling is left untouched.
                        case NearbyRequestHandler.REQUEST_STATUS_STOP:
                            WearableTripFetcher.suppressByKey(sourceNodeId);
                            break;
                    }
                }
                break;

        }
    }

    private void sendStatusReply(String sourceNodeId, String action) {
        replyExtras.clear();
        replyExtras.putInt("com.calvalio.key.wearable_request_status", NearbyRequestHandler.REQUEST_STATUS_JAVA_LOADING);
        replyExtras.putString("com.calvalio.key.handheld_node", WearableManager.getInstance(this).getLocalNodeId());
        WearableManager.getInstance(this).sendMessage(sourceNodeId, action, replyExtras);
    }

    /**
     * Trip type 1 picks HOME and 2 picks WORK; any other type, or no search history, returns null.
     */
    public static Placemark getFavoritePlacemark(Context context, int tripType) {
        FavoriteType favoriteType = null;
        Placemark placemark = null;
        switch (tripType) {
            case 1:
                favoriteType = FavoriteType.HOME;
                break;
            case 2:
                favoriteType = FavoriteType.WORK;
                break;
        }

        final Placemark[] searchHistoryArray = TransitLib.getInstance(context).getSearchHistory();
        if (searchHistoryArray == null || favoriteType == null) {
            return placemark;
        }

        // The first match in history order is returned; later placemarks with the same type are
        // ignored.
        for (final Placemark p : searchHistoryArray) {
            if (p.getFavoriteType().equals(favoriteType)) {
                placemark = p;
                break;
            }
        }

        return placemark;
    }
}
