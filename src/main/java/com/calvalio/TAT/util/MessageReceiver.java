/*
 * Forwards each change in the "handheld" capability's node set to the manager, which then picks
 * the node used by sendToHandheld.
 */
package com.calvalio.TAT.util;

import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;

class MessageReceiver implements CapabilityApi.CapabilityListener {
    final WearableManager manager;

    MessageReceiver(WearableManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo nodes) {
        this.manager.updateConnectedNode(nodes);
    }
}
