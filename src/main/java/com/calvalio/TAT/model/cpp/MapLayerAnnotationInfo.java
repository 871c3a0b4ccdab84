/*
 * Holds how a map layer placemark is drawn, as values passed in through the long constructor. The
 * constructor copies each value and turns the layout string into a list of LayoutType values. It
 * keeps the order given, so the first entry stays the preferred layout.
 */
package com.calvalio.TAT.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a map layer placemark is drawn: pin icon and colours, callout title and subtitle, fill level
 * (0 to 1, e.g. bikes left), the circle drawn on overlay tiles, the pin's centre offset in dp, and
 * the pin layouts it supports, the preferred first.
 */
@Data
@NoArgsConstructor
public class MapLayerAnnotationInfo implements Serializable {
    private static final long serialVersionUID = -3043153453870466123L;

    public enum LayoutType {
        DEFAULT,
        PIN,
        RESERVE,
        LEVEL
    }

    private String icon;
    private String subtitle;
    private double level;
    private String title;
    private int color;
    private int iconColor;
    private double overlayAlpha;
    private int overlayBorderColor;
    private int centerOffsetX;
    private int centerOffsetY;
    private List<LayoutType> supportedLayouts = new ArrayList<>();

    /**
     * The layouts come as names joined by "|", e.g. "RESERVE|PIN"; unknown names are skipped.
     */
    public MapLayerAnnotationInfo(String icon, String subtitle, double level, String title, int color, int iconColor, double overlayAlpha, int overlayBorderColor, int centerOffsetX, int centerOffsetY, String layouts) {
        this.icon = icon;
        this.subtitle = subtitle;
        this.level = level;
        this.title = title;
        this.color = color;
        this.iconColor = iconColor;
        this.overlayAlpha = overlayAlpha;
        this.overlayBorderColor = overlayBorderColor;
        this.centerOffsetX = centerOffsetX;
        this.centerOffsetY = centerOffsetY;
        if (layouts != null) {
            // split takes a regex, so the bar is escaped; e.g. "reserve| PIN|foo" gives RESERVE
            // then PIN, with foo matching nothing.
            for (String name : layouts.split("\\|")) {
                for (LayoutType type : LayoutType.values()) {
                    // Matching ignores case and surrounding spaces; a name repeated in the string
                    // is added again.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        supportedLayouts.add(type);
                    }
                }
            }
        }
    }
}
