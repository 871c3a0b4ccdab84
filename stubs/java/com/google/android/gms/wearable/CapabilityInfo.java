package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Stand-in for Google Play services' CapabilityInfo (not served in a version that fits): the nodes
 * that offer one capability.
 */
public class CapabilityInfo {
    private final Set<Node> nodes;

    CapabilityInfo(Set<Node> nodes) {
        this.nodes = nodes;
    }

    public Set<Node> getNodes() {
        return nodes;
    }
}
