package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Wearable (not served in a version that fits): the watch link
 * within one process, between this device (the local node) and one paired watch (the peer node).
 */
public class Wearable {
    public static final Api<Void> API = new Api<>();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final CapabilityApi CapabilityApi = new CapabilityApi();

    static final Node LOCAL_NODE = new Node("local-node", true);
    static final Node PEER_NODE = new Node("peer-node", true);
}
