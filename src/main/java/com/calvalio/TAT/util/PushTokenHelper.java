/*
 * Obtains a push registration token for a caller. A token cached in the Transit shared preferences
 * is handed back at once. Otherwise, when TransitActivity reports Play services available, one is
 * registered with GoogleCloudMessaging on a background AsyncTask, cached and then delivered
 * through the callback.
 */
package com.calvalio.TAT.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.calvalio.TAT.TransitActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class PushTokenHelper {
    private static final String GCM_SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

    public static void requestPushToken(final Context context, final TokenCallback callback){
        final SharedPreferences sp = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
        String gcmRegId = sp.getString("alert_push_token", null);
        // With no cached token and Play services unavailable, the callback is never invoked.
        if(gcmRegId != null){
            callback.onTokenReceived(gcmRegId);
        } else if(TransitActivity.playServicesAvailable){
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String gcmRegId = null;
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                        gcmRegId = gcm.register(GCM_SENDER_ID);
                        // Caching happens only after register succeeds, so a failure is retried on
                        // the next request.
                        sp.edit().putString("alert_push_token", gcmRegId).apply();
                    } catch (IOException ex) {

                    }
                    return gcmRegId;
                }

                @Override
                protected void onPostExecute(String gcmRegId) {
                    // After an IOException this still runs, passing null.
                    callback.onTokenReceived(gcmRegId);
                }
            }.execute(null, null, null);
        }
    }
}
