/*
 * Receives the handheld capability lookup and picks the connected node first, so that handheld
 * messages flushed by startSync have a recipient, then starts syncing.
 */
package com.calvalio.TAT.util;

import com.google.android.gms.wearable.CapabilityApi;
import com.calvalio.TAT.service.Callback;

class SyncCallback implements Callback<CapabilityApi.GetCapabilityResult> {
    final WearableManager manager;

    SyncCallback(WearableManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(CapabilityApi.GetCapabilityResult result) {
        this.manager.updateConnectedNode(result.getCapability());
        this.manager.startSync();
    }
}
