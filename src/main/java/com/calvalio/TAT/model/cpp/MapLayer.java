/*
 * Map overlay layer holding placemarks and their display and refresh settings. Each placemark is
 * linked back to its layer during construction, and isCached compares the stored update time with
 * the current clock.
 */
package com.calvalio.TAT.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"id"})
@ToString
public class MapLayer implements Serializable {
    private static final long serialVersionUID = -1564334255747790268L;
    private int id;
    private String name;
    private String serviceId;
    private List<MapLayerPlacemark> placemarks = new ArrayList<>();
    private int annotationZoomLevel;
    private int overlayZoomLevel;
    private int updateInterval;
    private long lastUpdate;
    private int color;
    private String logo;
    private String accountUrl;

    // This constructor leaves id at 0 and all numeric settings at their defaults.
    public MapLayer(String serviceId, String name) {
        this.serviceId = serviceId;
        this.name = name;
    }

    public MapLayer(int id, String name, String serviceId, MapLayerPlacemark[] placemarks, int updateInterval, int annotionZoomLevel, int overlayZoomLevel, long lastUpdateSeconds, int color, String logo, String accountUrl) {
        this.id = id;
        this.name = name;
        this.serviceId = serviceId;
        if (placemarks != null) {
            for (MapLayerPlacemark item : placemarks) {
                // The back-reference is set before the item is added, so every stored placemark
                // points to this layer.
                item.setParent(this);
                this.placemarks.add(item);
            }
        }
        this.annotationZoomLevel = annotionZoomLevel;
        this.overlayZoomLevel = overlayZoomLevel;
        this.updateInterval = updateInterval;
        // Seconds are converted to milliseconds so that isCached can compare the value with
        // System.currentTimeMillis().
        this.lastUpdate = lastUpdateSeconds * 1000;
        this.color = color;
        this.logo = logo;
        this.accountUrl = accountUrl;
    }

    public boolean isCached() {
        // True when the last update is older than five update intervals, treating updateInterval
        // as seconds. For example, an interval of 60 gives 300000 ms, so a layer last updated more
        // than five minutes ago counts as cached.
        return this.lastUpdate < System.currentTimeMillis() - updateInterval * 5000;
    }
}
