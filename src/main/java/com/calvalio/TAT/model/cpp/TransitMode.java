/*
 * Describes a selectable transport mode with a type, display text, a settable enabled flag, nested
 * networks, and a major/minor priority pair that sorts modes.
 */
package com.calvalio.TAT.model.cpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class TransitMode implements Comparable {

    public enum Type {
        TRANSIT,
        UBER,
        UNKNOWN
    }

    private int id;
    private Type type;
    private String name;
    private String subtitle;
    private String image;
    @Setter
    private boolean enabled;
    private List<TransitMode> networks = new ArrayList<>();
    private int major;
    private int minor;

    public TransitMode(int id, int typeIndex, String name, String subtitle, String image, boolean enabled, TransitMode[] networks, int major, int minor) {
        this.id = id;
        // typeIndex is an ordinal into Type, so 0 is TRANSIT, 1 UBER and 2 UNKNOWN; any other
        // value throws ArrayIndexOutOfBoundsException.
        this.type = Type.values()[typeIndex];
        this.name = name;
        this.subtitle = subtitle;
        this.image = image;
        this.enabled = enabled;
        if (networks != null) {
            Collections.addAll(this.networks, networks);
        }
        this.major = major;
        this.minor = minor;
    }

    /**
     * Orders by major first, then minor: major 1 minor 5 against major 1 minor 2 gives 3, so the
     * first sorts after the second.
     */
    public int compareByPriority(TransitMode other) {
        if (major == other.major)
            return minor - other.minor;
        return major - other.major;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for anything other than a TransitMode.
        return compareByPriority((TransitMode) another);
    }
}
