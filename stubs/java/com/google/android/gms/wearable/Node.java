package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' wearable Node (not served in a version that fits): one device
 * of the watch link.
 */
public class Node {
    private final String id;
    private final boolean nearby;

    Node(String id, boolean nearby) {
        this.id = id;
        this.nearby = nearby;
    }

    public String getId() {
        return id;
    }

    public boolean isNearby() {
        return nearby;
    }
}
