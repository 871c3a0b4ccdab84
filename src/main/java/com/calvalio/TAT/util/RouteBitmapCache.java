/*
 * Decodes PNG byte arrays, keyed by image name, into Bitmaps held in one static map shared by the
 * whole process, and looks them up by name. A later image under the same name replaces the earlier
 * one.
 */
package com.calvalio.TAT.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The line images the handheld sends with its answers (PNG bytes by image name), decoded and kept
 * for the watch's rows.
 */
public final class RouteBitmapCache {
    private static final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * A null map, or an image the handheld could not load, leaves what is kept as it is.
     */
    public static void store(HashMap<String, byte[]> images) {
        if (images == null)
            return;
        for (Map.Entry<String, byte[]> image : images.entrySet()) {
            if (image.getValue() != null)
                bitmaps.put(image.getKey(), BitmapFactory.decodeByteArray(image.getValue(), 0, image.getValue().length));
        }
    }

    public static Bitmap get(String name) {
        return name == null ? null : bitmaps.get(name);
    }
}
