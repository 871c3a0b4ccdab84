package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Arrays;
import java.util.Collections;

/**
 * Stand-in for Google Play services' CapabilityApi (not served in a version that fits): a
 * capability this app declares in its {@code android_wear_capabilities} resource (the phone's
 * "handheld") is this device's, any other the paired watch's, the one node across the link.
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
     * Both filters (all or only reachable nodes) give the same node, which is always reachable.
     */
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        Context context = client.getContext();
        int declared = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        boolean local = declared != 0 && Arrays.asList(context.getResources().getStringArray(declared)).contains(capability);
        // A capability that no node declares still comes back with the peer node here, where Play
        // services answers with an empty node set.
        return new PendingResult<>(new GetCapabilityResult(new CapabilityInfo(Collections.singleton(local ? Wearable.LOCAL_NODE : Wearable.PEER_NODE))));
    }

    /**
     * The peer never comes or goes, so the listener is never called.
     */
    public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
    }
}
