/*
 * Handles geofence transition intents. For each triggering geofence it looks up a stored JSON
 * payload and rebroadcasts that payload's fields to TransitBroadcastReceiver, then removes the
 * geofences from location services. Removal is batched: onHandleIntent queues geofences in
 * pendingGeofences and connects the GoogleApiClient, onConnected removes every queued id in one
 * call, and onResult disconnects when that call completes. The two methods that touch the queue
 * are synchronized on the service, so an add on the worker thread and a clear in onConnected never
 * interleave. A TextToSpeech engine is created on each start, and its callback only records
 * readiness.
 */
package com.calvalio.TAT;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService implements TextToSpeech.OnInitListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {
    private GoogleApiClient apiClient;
    private List<Geofence> pendingGeofences;
    private TextToSpeech tts;
    private boolean ttsReady;

    /**
     * The name passed up names the worker thread on which IntentService runs onHandleIntent.
     */
    public GeofenceTransitionsIntentService() {
        super("geofence-transitions");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The list and client are created on the first start and reused; geofences queued before
        // onConnected are removed in one batch.
        if (apiClient == null) {
            pendingGeofences = new ArrayList<>();
            apiClient = new GoogleApiClient.Builder(super.getApplicationContext()).
                    addApi(LocationServices.API).
                    addConnectionCallbacks(this).
                    addOnConnectionFailedListener(this).
                    build();
        }
        tts = new TextToSpeech(super.getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
            apiClient = null;
        }

        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public synchronized void onConnected(Bundle bundle) {
        // Collects the request id of every queued geofence so that one removal call covers them
        // all; an empty queue makes no call.
        if (pendingGeofences.size() > 0 && apiClient != null) {
            List<String> ids = new ArrayList<>();
            for (Geofence geofence : pendingGeofences)
                ids.add(geofence.getRequestId());

            LocationServices.GeofencingApi.removeGeofences(apiClient, ids).setResultCallback(this);
            pendingGeofences.clear();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (TransitActivity.debugBuild)
            Log.i("geofence-transitions", "Connection suspended");
        // Reconnecting lets the pending removal go through when onConnected fires again.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (TransitActivity.debugBuild)
            Log.i("geofence-transitions", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onResult(Status status) {
        // Disconnects whatever the outcome of the removal, so the next queued batch triggers a
        // fresh connect in queuePendingGeofences.
        if (apiClient != null)
            apiClient.disconnect();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Errored events are only logged; nothing is broadcast or removed.
        if (event.hasError()) {
            if (TransitActivity.debugBuild)
                Log.e("geofence-transitions", "Geofence error code: " + event.getErrorCode());
        } else {
            List<Geofence> triggered = event.getTriggeringGeofences();
            int type = event.getGeofenceTransition();

            // Only enter and exit send broadcasts, but the triggering geofences are queued for
            // removal for every transition type.
            switch (type) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    sendGeofenceBroadcasts(triggered);
                    break;
                default:
                    if (TransitActivity.debugBuild)
                        Log.e("geofence-transitions", "Invalid transition type: " + type);
                    break;
            }

            queuePendingGeofences(triggered);
        }
    }

    private void sendGeofenceBroadcasts(List<Geofence> triggered) {
        JSONObject monitoredGeofences = null;
        SharedPreferences prefs = super.getSharedPreferences("Transit", MODE_PRIVATE);
        try {
            // Stored geofences are a JSON object keyed by request id; each value's fields become
            // broadcast extras, numbers staying ints as the receiver reads them.
            monitoredGeofences = new JSONObject(prefs.getString("geofences", "{}"));
        } catch (JSONException e) {
            // A stored value that fails to parse is deleted from preferences, and this event
            // broadcasts nothing.
            prefs.edit().remove("geofences").apply();
        }

        if (monitoredGeofences != null) {
            for (Geofence geofence : triggered) {
                // Geofences with no stored entry are skipped. Example: {"title":"Bus","alarmId":7}
                // becomes a string extra title and an int extra alarmId, while a value such as 1.5
                // or true arrives as its string form.
                JSONObject payload = monitoredGeofences.optJSONObject(geofence.getRequestId());
                if (payload != null) {
                    Intent broadcast = new Intent(super.getApplicationContext(), TransitBroadcastReceiver.class);
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = payload.opt(key);
                        if (value instanceof Integer)
                            broadcast.putExtra(key, (int) value);
                        else
                            broadcast.putExtra(key, payload.optString(key));
                    }

                    super.getApplicationContext().sendBroadcast(broadcast);
                }
            }
        }
    }

    private synchronized void queuePendingGeofences(List<Geofence> triggered) {
        pendingGeofences.addAll(triggered);
        // Connects only when the client is idle, so events that arrive while a connection is in
        // progress just add to the queue that onConnected drains.
        if (apiClient != null && !apiClient.isConnecting() && !apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    @Override
    public void onInit(int status) {
        // Readiness is recorded whatever the status argument says.
        ttsReady = true;
    }
}
