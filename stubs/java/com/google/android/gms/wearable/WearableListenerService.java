package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' WearableListenerService (not served in a version that fits):
 * MessageApi creates the app's listener service once and hands it the messages of its node.
 */
public abstract class WearableListenerService extends Service {

    /**
     * Started as Play services would start it: with the app's context, then onCreate.
     */
    void attach(Context context) {
        attachBaseContext(context);
        onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; Play services' own onBind returns the binder it delivers events through.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
