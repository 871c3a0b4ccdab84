/*
 * Adds every currently connected Wearable node to the manager's id-keyed map; a node reported
 * again replaces the entry with the same id, and nodes that disappeared are not removed here.
 */
package com.calvalio.TAT.util;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

class NodeListCallback implements ResultCallback<NodeApi.GetConnectedNodesResult> {
    final WearableManager manager;

    NodeListCallback(WearableManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(NodeApi.GetConnectedNodesResult nodeData) {
        for (Node node : nodeData.getNodes()) {
            this.manager.addNode(node);
        }
    }
}
