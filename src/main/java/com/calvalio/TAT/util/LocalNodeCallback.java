/*
 * Records the id of this device's own Wearable node in WearableManager's static field once the
 * local node lookup completes.
 */
package com.calvalio.TAT.util;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.NodeApi;

class LocalNodeCallback implements ResultCallback<NodeApi.GetLocalNodeResult> {
    final WearableManager manager;

    LocalNodeCallback(WearableManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(NodeApi.GetLocalNodeResult result) {
        WearableManager.localNodeId = result.getNode().getId();
    }
}
