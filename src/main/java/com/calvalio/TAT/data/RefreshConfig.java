/*
 * 30000 ms is 30 seconds; BaseWatchActivity also waits one interval before a retry.
 */
package com.calvalio.TAT.data;

/**
 * How often the nearby lines served to the watch are refreshed, in milliseconds; a watch that has
 * not confirmed an update within one interval is taken as gone.
 */
public class RefreshConfig {
    public static final long REFRESH_INTERVAL = 30000L;
}
