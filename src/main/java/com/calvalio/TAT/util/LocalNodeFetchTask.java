/*
 * Queries the "handheld" capability on a background thread and hands the result to a callback on
 * the main thread. doInBackground blocks on await, which must not run on the main thread, so the
 * task has to be started through execute. The manager's apiClient should already be connected when
 * it starts, as onConnected ensures.
 */
package com.calvalio.TAT.util;

import android.os.AsyncTask;

import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Wearable;
import com.calvalio.TAT.service.Callback;

public class LocalNodeFetchTask extends AsyncTask<Void, Void, CapabilityApi.GetCapabilityResult> {
    final WearableManager manager;
    private Callback<CapabilityApi.GetCapabilityResult> callback;

    public LocalNodeFetchTask(WearableManager manager, Callback callback) {
        this.manager    = manager;
        this.callback   = callback;
    }

    @Override
    public CapabilityApi.GetCapabilityResult doInBackground(Void... params) {
        return getLocalNode(params);
    }

    @Override
    protected void onPostExecute(CapabilityApi.GetCapabilityResult result) {
        deliverResult(result);
    }

    public CapabilityApi.GetCapabilityResult getLocalNode(Void... params) {
        return Wearable.CapabilityApi.getCapability(this.manager.apiClient, "handheld", 0).await();
    }

    @SuppressWarnings("unchecked")
    protected void deliverResult(CapabilityApi.GetCapabilityResult result) {
        super.onPostExecute(result);

        this.callback.onResult(result);
    }
}
