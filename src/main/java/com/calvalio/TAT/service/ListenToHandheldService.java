/*
 * Receives messages from the paired handheld, unparcels each payload into a Bundle and routes it
 * by message path and by the status int inside it. Progress goes to the HandheldRequestManager
 * singleton, handheld node ids go to NearbyActivity and TripPlannerActivity through static
 * setters, and results go to the UI as local broadcasts whose action equals the path. onCreate
 * stores a class loader in WearableManager, and dispatchRequest sets it on every Bundle. The peer
 * callbacks keep WearableManager's node set in step with connections.
 */
package com.calvalio.TAT.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.calvalio.TAT.NearbyActivity;
import com.calvalio.TAT.TripPlannerActivity;
import com.calvalio.TAT.util.ParcelUtils;
import com.calvalio.TAT.util.HandheldRequestManager;
import com.calvalio.TAT.util.WearableManager;
import com.calvalio.TAT.model.WearableError;
import com.calvalio.TAT.model.WearableError.WearableErrorType;

public class ListenToHandheldService extends WearableListenerService {

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup so that Message unparceling will work
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Stored before any message arrives, because dispatchRequest reads it back for each Bundle
        // so that serializable extras of app classes can be resolved.
        WearableManager.getInstance(this).setClassLoader(classLoader);

        // Called only so that the shared manager is created while the service starts.
        HandheldRequestManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The source node id is passed along because the nearby flow records it as the handheld to
        // answer.
        dispatchRequest(messageEvent.getPath(), ParcelUtils.fromBytes(messageEvent.getData(), Bundle.CREATOR), messageEvent.getSourceNodeId());
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);

        WearableManager.getInstance(this).removeNode(node);
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);

        // Connected and disconnected peers are added to and removed from the same WearableManager
        // instance.
        WearableManager.getInstance(this).addNode(node);
    }

    private void dispatchRequest(String path, Bundle data, String handheldNodeId) {
        // This must run before any getSerializable call below; without the app class loader the
        // nearby, itinerary and bitmap extras could not be unmarshalled.
        data.setClassLoader(WearableManager.getInstance(this).getClassLoader());
        // Status of the request as reported by the handheld; 0 means no status
        int requestStatus = data.getInt("com.calvalio.key.wearable_request_status", 0);
        WearableError error;
        // Paths other than these two, and status values without a case, pass through with no
        // effect.
        switch (path) {
            case "/nearby_request":
                switch (requestStatus) {
                    case 0:
                        break;
                    case 2:
                        HandheldRequestManager.getInstance(this).updateStatus(requestStatus);
                        // Here the node id comes from the message source, while the trip flow
                        // reads it from the payload.
                        NearbyActivity.setHandheldNodeId(handheldNodeId);
                        break;
                    case 3:
                        HandheldRequestManager.getInstance(this).updateStatus(requestStatus);
                        Intent nearbyResponseIntent = new Intent("/nearby_request");
                        nearbyResponseIntent.putExtra("com.calvalio.key.wearable_request_status", requestStatus);
                        nearbyResponseIntent.putExtra("com.calvalio.key.nearby", data.getSerializable("com.calvalio.key.nearby"));
                        nearbyResponseIntent.putExtra("com.calvalio.key.route_bitmaps", data.getSerializable("com.calvalio.key.route_bitmaps"));
                        // A missing trip type is forwarded as 1.
                        nearbyResponseIntent.putExtra("com.calvalio.key.trip_type",data.getInt("com.calvalio.key.trip_type", 1));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(nearbyResponseIntent);
                        break;
                    case 4:
                        error = WearableManager.getInstance(this).readError(data);
                        boolean hideError = true;
                        // Only HANDHELD_NOT_INITIALIZED errors are handed to the manager as shown;
                        // every other error type is passed as hidden.
                        if (error.getWearableErrorType().equals(WearableErrorType.HANDHELD_NOT_INITIALIZED)) {
                            hideError = false;
                        }
                        HandheldRequestManager manager = HandheldRequestManager.getInstance(this);
                        manager.handleError(error, hideError);
                        // The status is recorded only for the shown error, so a hidden error
                        // leaves the manager's status as it was.
                        if (!hideError) {
                            manager.updateStatus(requestStatus);
                        }
                        break;
                    case 5:
                        // The request is finished first, and listeners then get a broadcast that
                        // carries only the status and no result extras.
                        HandheldRequestManager.getInstance(this).finishRequest(path);
                        Intent failedIntent = new Intent("/nearby_request");
                        failedIntent.putExtra("com.calvalio.key.wearable_request_status", requestStatus);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(failedIntent);
                        break;
                }
                break;
            case "/trip_request":
                switch (requestStatus) {
                    case 0:
                        break;
                    case 2:
                        HandheldRequestManager.getInstance(this).updateStatus(requestStatus);
                        TripPlannerActivity.setHandheldNodeId(data.getString("com.calvalio.key.handheld_node"));
                        break;
                    case 3:
                        // Set the phones routing system (Imperial, metric)
                        boolean useImperialSystem = data.getBoolean("useImperialSystem");
                        // The unit choice is kept in the "Transit" preferences file for later
                        // screens; a missing key reads as false, and apply writes asynchronously.
                        SharedPreferences sharedPreferences = getSharedPreferences("Transit", MODE_PRIVATE);
                        sharedPreferences
                                .edit()
                                .putBoolean("useImperialSystem", useImperialSystem)
                                .apply();

                        Intent intent = new Intent("/trip_request");
                        intent.putExtra("com.calvalio.key.wearable_request_status", requestStatus);
                        intent.putExtra("com.calvalio.key.itinerary", data.getSerializable("com.calvalio.key.itinerary"));
                        intent.putExtra("com.calvalio.key.route_bitmaps", data.getSerializable("com.calvalio.key.route_bitmaps"));
                        // The result is broadcast before the request is marked finished.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        HandheldRequestManager.getInstance(this).finishRequest(path);
                        break;
                    case 5:
                        HandheldRequestManager.getInstance(this).finishRequest(path);
                        break;
                    case 4:
                        error = WearableManager.getInstance(this).readError(data);
                        // Trip errors are always passed as hidden, and the status is not updated.
                        HandheldRequestManager.getInstance(this).handleError(error, true);
                        break;
                }
                break;
        }
    }
}
