package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (not served in a version that fits): connect
 * succeeds when GooglePlayServicesUtil finds the services available and tells the callbacks so on
 * the main thread, as Play services does; otherwise the failure listeners get the error.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        /**
         * The options belong to the service the api names; the client only keeps the api.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The built client connects by itself and reports failures to the listener.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // Play services connects an auto-managed client in the activity's onStart and
            // disconnects it in onStop; here the activity is ignored and the client connects once,
            // at build.
            failedListeners.add(listener);
            autoManage = true;
            return this;
        }

        public GoogleApiClient build() {
            // Play services' build throws when no api was added; this stub builds, and
            // auto-connects, such a client.
            GoogleApiClient client = new GoogleApiClient(context, apis, callbacks, failedListeners);
            if (autoManage)
                client.connect();
            return client;
        }
    }

    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private volatile boolean connecting;

    GoogleApiClient(Context context, List<Api<?>> apis, List<ConnectionCallbacks> callbacks,
            List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.apis = new ArrayList<>(apis);
        this.callbacks = new ArrayList<>(callbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    public void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect while connecting cancels the attempt.
                if (!connecting)
                    return;
                connecting = false;
                int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (code == 0) {
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks)
                        callback.onConnected(null);
                } else {
                    // The result never carries a resolution here, whereas Play services may offer
                    // one for errors the user can fix.
                    ConnectionResult result = new ConnectionResult(code, null);
                    for (OnConnectionFailedListener listener : failedListeners)
                        listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    /**
     * Ends the activity's management of this client and disconnects it.
     */
    public void stopAutoManage(FragmentActivity activity) {
        disconnect();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return connected && apis.contains(api);
    }

    public Context getContext() {
        return context;
    }
}
