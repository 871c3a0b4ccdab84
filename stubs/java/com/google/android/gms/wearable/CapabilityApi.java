package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;

/**
 * Stand-in for Google Play services' CapabilityApi (not served in a version that fits): the paired
 * watch is the one node across the link, so every capability asked for is answered with it.
 */
public class CapabilityApi {
    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public static class GetCapabilityResult {
        private final CapabilityInfo capability;

        GetCapabilityResult(CapabilityInfo capability) {
            this.capability = capability;
        }

        public CapabilityInfo getCapability() {
            return capability;
        }
    }

    /**
     * Both filters (all or only reachable nodes) give the peer, which is always reachable.
     */
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        return new PendingResult<>(new GetCapabilityResult(new CapabilityInfo(Collections.singleton(Wearable.PEER_NODE))));
    }

    /**
     * The peer never comes or goes, so the listener is never called.
     */
    public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
    }
}
