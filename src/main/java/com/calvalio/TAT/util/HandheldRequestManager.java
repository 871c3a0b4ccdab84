/*
 * One object for the whole process, built on first use from the application context, records a
 * request status number and turns a reported WearableError into a local broadcast. The broadcast's
 * action is the error's path, so only receivers registered for that path get it. It carries status
 * 4, the error itself and a retry flag. When hideError is true, handleError first resets the
 * status to 0 through finishRequest.
 */
package com.calvalio.TAT.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calvalio.TAT.model.WearableError;

/**
 * The watch's request to the handheld: keeps the status the handheld's replies report (0 none,
 * 1 asked, 2 loading, 3 loaded, 4 error) and hands the errors it reports to the screen that asked,
 * as a local broadcast on the request's path, as the answers go.
 */
public class HandheldRequestManager {
    private static HandheldRequestManager instance;
    private final Context context;
    private int status;

    private HandheldRequestManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HandheldRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new HandheldRequestManager(context);
        }
        return instance;
    }

    public void updateStatus(int status) {
        this.status = status;
    }

    public void clearStatus() {
        status = 0;
    }

    /**
     * The request on the path is over, answered or stopped.
     */
    public void finishRequest(String path) {
        status = 0;
    }

    /**
     * A hidden error ends the request; any other (the handheld still starting) leaves it open, and
     * the screen asks again.
     */
    public void handleError(WearableError error, boolean hideError) {
        if (hideError) {
            finishRequest(error.getErrorPath());
        }
        Intent intent = new Intent(error.getErrorPath());
        intent.putExtra("com.calvalio.key.wearable_request_status", 4);
        intent.putExtra("com.calvalio.key.wearable_error", error);
        // Retry is the inverse of hideError: a hidden error tells the receiver not to ask again,
        // and any other error tells it to.
        intent.putExtra("com.calvalio.key.retry", !hideError);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
