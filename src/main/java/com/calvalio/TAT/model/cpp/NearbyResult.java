/*
 * Carries the outcome of a nearby-services request: an optional error, the services found, a
 * request type and several flags. The int constructor maps a numeric error code onto ErrorType.
 * filterServicesForWearable trims the service list in place. Equality and hashing cover every
 * field, including the native reference, and finalize reports that reference to FinalizeNotifier
 * when it is nonzero.
 */
package com.calvalio.TAT.model.cpp;

import com.calvalio.TAT.model.ErrorType;
import com.calvalio.TAT.util.FinalizeNotifier;

import java.io.Serializable;
import java.util.Arrays;

import lombok.Data;

@Data
public class NearbyResult implements Serializable {
    private static final long serialVersionUID = -8445320885056568932L;
    /**
     * Values for the type field. The field's initial 0 corresponds to NEARBY.
     */
    public static int NEARBY = 0;
    public static int UPDATE = 1;

    /**
     * Both constructors here set this to 0, and finalize only notifies when it is nonzero.
     */
    private final long _cppRef;
    private ErrorType error;
    private NearbyService[] services;
    private int type = 0;
    private boolean containsInactives;
    private boolean delivered;
    private boolean shouldShowTip;

    public boolean canEqual(Object o) {
        return o instanceof NearbyResult;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NearbyResult)) {
            return false;
        }
        NearbyResult other = (NearbyResult) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (get_cppRef() != other.get_cppRef()) {
            return false;
        }
        ErrorType error = getError();
        ErrorType otherError = other.getError();
        if (error == null ? otherError != null : !error.equals(otherError)) {
            return false;
        }
        // deepEquals compares the service arrays element by element, treating two null arrays as
        // equal.
        if (!Arrays.deepEquals(getServices(), other.getServices())) {
            return false;
        }
        if (getType() != other.getType()) {
            return false;
        }
        if (isContainsInactives() != other.isContainsInactives()) {
            return false;
        }
        if (isDelivered() != other.isDelivered()) {
            return false;
        }
        return isShouldShowTip() == other.isShouldShowTip();
    }

    /**
     * Combines the same fields that equals compares, using 59 as the multiplier. The long
     * reference is folded into an int by XORing its high and low halves, and the booleans map to
     * 79 or 97.
     */
    @Override
    public int hashCode() {
        int result = 1;
        long cppRef = get_cppRef();
        result = result * 59 + (int) (cppRef ^ cppRef >>> 32);
        ErrorType error = getError();
        result = result * 59 + (error == null ? 0 : error.hashCode());
        result = result * 59 + Arrays.deepHashCode(getServices());
        result = result * 59 + getType();
        result = result * 59 + (isContainsInactives() ? 79 : 97);
        result = result * 59 + (isDelivered() ? 79 : 97);
        result = result * 59 + (isShouldShowTip() ? 79 : 97);
        return result;
    }

    public NearbyResult() {
        this._cppRef = 0;
    }

    /**
     * Codes 1 up to one less than the number of ErrorType constants select the constant at index
     * code−1, so 1 gives the first constant. The code 99 gives REGION_IN_FLAGSHIP, and any other
     * value, including 0, leaves no error.
     */
    public NearbyResult(int error, NearbyService[] services, boolean shouldShowTip) {
        this._cppRef = 0;
        if (error > 0 && error < ErrorType.values().length) {
            this.error = ErrorType.values()[error - 1];
        } else if (error == 99) {
            this.error = ErrorType.REGION_IN_FLAGSHIP;
        } else {
            this.error = null;
        }

        this.services = services;
        this.shouldShowTip = shouldShowTip;
    }

    // Keeps at most five routes, dropping every other kind of service
    public void filterServicesForWearable() {
        int count = 0;
        // The result always has length five and keeps the routes in their original order, with
        // unused slots left null. For example, two routes give [r1, r2, null, null, null]. A null
        // services array throws NullPointerException in the loop.
        NearbyService[] filteredServices = new NearbyService[5];
        for (NearbyService service : this.services) {
            if (service instanceof NearbyRoute) {
                filteredServices[count++] = service;
                // Stops as soon as the fifth route is stored, so the next write cannot overflow
                // the array.
                if (count >= filteredServices.length) {
                    break;
                }
            }
        }
        this.services = filteredServices;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The superclass finalize runs in the finally block even if the notification throws.
            if (this._cppRef != 0) {
                FinalizeNotifier.notifyFinalize(this._cppRef);
            }
        } finally {
            super.finalize();
        }
    }
}
