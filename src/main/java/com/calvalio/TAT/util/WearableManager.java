/*
 * Keeps one app-wide GoogleApiClient with the Location and Wearable APIs and routes Wearable
 * messages through it. The first onConnected looks up the local node and, via LocalNodeFetchTask
 * and SyncCallback, the "handheld" capability. SyncCallback then picks the connected node and
 * calls startSync, which registers a MessageReceiver, loads connected nodes, sends queued messages
 * and tells listeners it is ready. Messages sent while disconnected are queued as bundles and
 * flushed on a later connection. The static localNodeId and connectedNodeId are written by those
 * callbacks and read when sending.
 */
package com.calvalio.TAT.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.calvalio.TAT.model.WearableError;
import com.calvalio.TAT.model.WearableError.WearableErrorType;
import com.calvalio.TAT.wearable.NearbyRequestHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class WearableManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Threshold for isLocationRecent: 300,000 ms.
     */
    private static final long LOCATION_MAX_AGE_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Package-visible so LocalNodeCallback can set it; null until that lookup returns.
     */
    static String localNodeId;
    /**
     * Chosen by updateConnectedNode; null until a capability result names a node.
     */
    private static String connectedNodeId;
    private static WearableManager instance = null;
    GoogleApiClient apiClient;
    private Dialog errorDialog;
    private Bundle errorBundle = new Bundle();
    private HashMap<String, Node> nodesById = new HashMap<String, Node>();
    /**
     * Each entry is a bundle built by queueMessage holding recipient id, path and payload; the
     * recipient may be the "handheld" marker.
     */
    private LinkedList<Bundle> pendingMessages = new LinkedList<Bundle>();
    private LinkedList<WearableListener> listeners = new LinkedList<WearableListener>();
    /**
     * True from onConnected until a suspension or failure; sendMessage and sendToHandheld queue
     * while it is false.
     */
    private boolean connected = false;
    /**
     * Suspension and failure also set this flag. If either comes before the first onConnected,
     * later connections only flush the queue and never run the node lookup or startSync.
     */
    private boolean connectionAttempted = false;
    private Context context;
    private ClassLoader classLoader;

    private WearableManager(Context context) {
        this.context = context;
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Wearable.API)
                .build();
        apiClient.connect();
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * The first caller's context builds the instance. After that, only an Activity replaces the
     * stored context, which onConnectionFailed needs in order to show resolution UI. An Activity
     * also reconnects the client if it is neither connected nor connecting.
     */
    public static WearableManager getInstance(Context context) {
        if (instance == null) {
            instance = new WearableManager(context);
        }

        if (context instanceof Activity) {
            instance.context = context;

            if (!instance.apiClient.isConnected() &&
                    !instance.apiClient.isConnecting()) {
                instance.apiClient.connect();
            }
        }

        return instance;
    }

    /**
     * Null is never recent. A fix 4 minutes old gives diff 240,000 < 300,000 and counts. One
     * exactly 5 minutes old does not count, and a timestamp in the future gives a negative diff
     * and counts.
     */
    public static boolean isLocationRecent(Location location) {
        boolean recent = false;

        if (location != null) {
            long mills = location.getTime();
            long now = System.currentTimeMillis();
            long diff = now - mills;

            if (diff < LOCATION_MAX_AGE_MS) {
                recent = true;
            }
        }

        return recent;
    }

    /**
     * Node lookup and sync start only on the first connection, and only if Wearable.API actually
     * connected. Later reconnects set the connected flag and send any queued messages.
     */
    @Override
    public void onConnected(Bundle bundle) {
        connected = true;

        if (!connectionAttempted) {
            connectionAttempted = true;

            if (apiClient.hasConnectedApi(Wearable.API)) {
                Wearable.NodeApi.getLocalNode(apiClient).
                        setResultCallback(new LocalNodeCallback(this));

                // The capability query blocks, so it runs in an AsyncTask; its SyncCallback
                // finishes setup.
                new LocalNodeFetchTask(this, new SyncCallback(this)).execute();
            }
        } else if (apiClient.hasConnectedApi(Wearable.API)) {
            flushPendingMessages();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        connected = false;
        connectionAttempted = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        connected = false;
        connectionAttempted = true;

        WearableErrorType errorType = WearableErrorType.GOOGLE_API_CLIENT_ERROR;

        // Resolution UI needs an Activity; with any other kind of context the failure only reaches
        // listeners.
        if (context instanceof Activity) {
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult((Activity) context, 1);
                } catch (Exception e) {
                    // If launching the resolution throws, listeners get OTHER instead of
                    // GOOGLE_API_CLIENT_ERROR.
                    errorType = WearableErrorType.OTHER;
                }
            } else {
                errorDialog   = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), (Activity) context, 1);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }
        }

        // The error path is always built from GOOGLE_API_CLIENT_ERROR, whatever errorType ended up
        // as.
        WearableError error = new WearableError(errorType, "GoogleApiClient connection failed. Result code: " + Integer.toString(result.getErrorCode()), '/' + WearableErrorType.GOOGLE_API_CLIENT_ERROR.name());
        notifyError(error);
    }

    final void startSync() {
        // Listen for capability changes and load the connected nodes.
        Wearable.CapabilityApi.addCapabilityListener(apiClient, new MessageReceiver(this), "handheld");
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new NodeListCallback(this));

        // Flush all pending requests.
        flushPendingMessages();

        // Listeners hear onReady only after the queued messages have been handed to sendMessage.
        this.notifyReady();
    }

    private void flushPendingMessages() {
        // Copying and clearing first matters. A message sent while still disconnected goes back
        // through queueMessage into pendingMessages, which would otherwise change during this
        // loop; instead it waits for the next flush.
        LinkedList<Bundle> toSend = new LinkedList<Bundle>(pendingMessages);
        pendingMessages.clear();

        for (Bundle bundle : toSend) {
            String nodeId = bundle.getString("com.calvalio.key.recipient_node_id");
            String path = bundle.getString("com.calvalio.key.message_to_send_path");
            Bundle dataBundle = bundle.getBundle("com.calvalio.key.data_to_send_bundle");

            // The "handheld" marker is resolved to connectedNodeId at send time, not when the
            // message was queued.
            if ((nodeId != null) && nodeId.equals("handheld")) {
                this.sendToHandheld(path, dataBundle);
            } else {
                this.sendMessage(nodeId, path, dataBundle);
            }
        }
    }

    public String getLocalNodeId() {
        return localNodeId;
    }

    public void removeNode(Node node) {
        nodesById.remove(node.getId());
    }

    public void addNode(Node node) {
        nodesById.put(node.getId(), node);
    }

    public void sendMessage(String nodeId, String path, Bundle data) {
        if (!connected) {
            queueMessage(nodeId, path, data);
        } else {
            byte[] bytes = ParcelUtils.toBytes(data);

            Wearable.MessageApi.sendMessage(apiClient, nodeId, path, bytes);
        }
    }

    public void sendToHandheld(String path, Bundle data) {
        if (!connected) {
            queueMessage("handheld", path, data);
        } else if (connectedNodeId != null) {
            sendMessage(connectedNodeId, path, data);
        }
    }

    /**
     * Each call puts the error in a new errorBundle, so queued errors stay distinct.
     */
    public void sendError(String nodeId, WearableError error) {
       errorBundle = new Bundle();
       errorBundle.putSerializable("com.calvalio.key.wearable_error", error);
       errorBundle.putInt("com.calvalio.key.wearable_request_status", NearbyRequestHandler.REQUEST_STATUS_JAVA_ERROR);

       sendMessage(nodeId, error.getErrorPath(), errorBundle);
    }

    private void queueMessage(String nodeId, String path, Bundle data) {
        Bundle bundle = new Bundle();
        bundle.putBundle("com.calvalio.key.data_to_send_bundle", data);
        bundle.putString("com.calvalio.key.message_to_send_path", path);
        bundle.putString("com.calvalio.key.recipient_node_id", nodeId);

        pendingMessages.add(bundle);
    }

    // Takes the first nearby node; without one, the last node seen is used.
    void updateConnectedNode(CapabilityInfo nodeData) {
        // For nodes A (not nearby), B (nearby) and C (nearby) the result is B. For A and B, both
        // not nearby, it is also B. An empty list leaves the previous id.
        boolean foundHandheldPeer = false;

        for (Node node : nodeData.getNodes()) {
            if (!foundHandheldPeer) {
                if (node.isNearby()) {
                    foundHandheldPeer = true;
                }

                connectedNodeId = node.getId();
            }
        }
    }

    /**
     * A listener already added is not added twice.
     */
    public void addListener(WearableListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WearableListener listener) {
        listeners.remove(listener);
    }

    /**
     * The error that sendError put in a message's bundle.
     */
    public WearableError readError(Bundle data) {
        // Returns null if the bundle has no error entry; a value of another type makes the cast
        // throw.
        return (WearableError) data.getSerializable("com.calvalio.key.wearable_error");
    }

    public void notifyError(WearableError error) {
        if ((listeners != null) && !listeners.isEmpty()) {
            for (WearableListener listener : listeners) {
                listener.onError(error);
            }
        }
    }

    public void notifyReady() {
        if ((listeners != null) && !listeners.isEmpty()) {
            for (WearableListener listener : listeners) {
                listener.onReady();
            }
        }
    }
}
