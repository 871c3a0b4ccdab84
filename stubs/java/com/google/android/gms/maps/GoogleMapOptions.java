package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services' maps GoogleMapOptions: how a map fragment's map starts (its
 * camera, zoom controls, rotate gestures, lite mode). Handed to the fragment in its arguments, so
 * it is Parcelable.
 */
public final class GoogleMapOptions implements Parcelable {

    CameraPosition camera;
    boolean zoomControlsEnabled = true;
    boolean rotateGesturesEnabled = true;
    boolean liteMode;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the camera's target and zoom are written, so its bearing and tilt are lost in the
        // parcel, while the real options keep them.
        out.writeInt(camera != null ? 1 : 0);
        if (camera != null) {
            out.writeDouble(camera.target.latitude);
            out.writeDouble(camera.target.longitude);
            out.writeFloat(camera.zoom);
        }
        out.writeInt(zoomControlsEnabled ? 1 : 0);
        out.writeInt(rotateGesturesEnabled ? 1 : 0);
        out.writeInt(liteMode ? 1 : 0);
    }

    public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
        @Override
        public GoogleMapOptions createFromParcel(Parcel in) {
            GoogleMapOptions options = new GoogleMapOptions();
            if (in.readInt() != 0)
                options.camera = CameraPosition.fromLatLngZoom(new LatLng(in.readDouble(), in.readDouble()), in.readFloat());
            options.zoomControlsEnabled = in.readInt() != 0;
            options.rotateGesturesEnabled = in.readInt() != 0;
            options.liteMode = in.readInt() != 0;
            return options;
        }

        @Override
        public GoogleMapOptions[] newArray(int size) {
            return new GoogleMapOptions[size];
        }
    };
}
