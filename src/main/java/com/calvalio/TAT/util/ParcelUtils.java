/*
 * Converts Parcelable objects to raw byte arrays and back, as used for Wearable message payloads.
 * toBytes and fromBytes pair up: null becomes an empty array, and an empty array reads back as
 * null.
 */
package com.calvalio.TAT.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingRequest;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Stop;

public class ParcelUtils {
    static {
        NearbyRoute.class.getSimpleName();
        NearbyUber.class.getSimpleName();
        Stop.class.getSimpleName();
        RoutingRequest.class.getSimpleName();
        RoutingItinerary.class.getSimpleName();
        RoutingLeg.class.getSimpleName();
    }

    public static byte[] toBytes(Parcelable obj) {
        byte[] bytes;

        if (obj != null) {
            Parcel parcel = Parcel.obtain();
            obj.writeToParcel(parcel, 0);

            bytes = parcel.marshall();

            parcel.recycle();
        } else {
            bytes = new byte[0];
        }

        return bytes;
    }

    public static <T> T fromBytes(byte[] bytes, Parcelable.Creator<T> creator) {
        if ((bytes != null) && (bytes.length > 0)) {
            try {
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before the creator reads.
                parcel.setDataPosition(0);

                // Any failure while reading is swallowed, and the method falls through to return
                // null.
                return creator.createFromParcel(parcel);
            } catch (Exception ignored) {

            }
        }

        return null;
    }
}
