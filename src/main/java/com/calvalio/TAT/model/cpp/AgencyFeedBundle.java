/*
 * Immutable-by-API description of one agency's downloadable feed bundle: its size, download state,
 * contained feed names and transit modes, and a map position. Lombok generates getters only, so
 * values are fixed once the constructor has run.
 */
package com.calvalio.TAT.model.cpp;

import com.google.android.gms.maps.model.LatLng;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class AgencyFeedBundle {
    private int id;
    private String name;
    private long packageSize;
    private boolean downloaded;
    private boolean downloading;
    private int feedCount;
    private String[] feedsNames;
    private TransitMode[] transitMode;
    private boolean closest;
    private LatLng position;

    /**
     * The downloading flag is not a parameter and stays false. The two coordinates are combined
     * into one LatLng here rather than being stored separately.
     */
    public AgencyFeedBundle(int id, String name, long packageSize, boolean downloaded, int feedCount, String[] feedsNames, TransitMode[] transitMode, boolean closest, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.packageSize = packageSize;
        this.downloaded = downloaded;
        this.feedCount = feedCount;
        this.feedsNames = feedsNames;
        this.transitMode = transitMode;
        this.closest = closest;
        this.position = new LatLng(lat, lng);
    }
}
