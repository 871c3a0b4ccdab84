/*
 * A null path means no image file was made; check for it before use.
 */
package com.calvalio.TAT.data;

/**
 * Told by the core when an image asked for with TransitLib.getImage is on disk: the file's path, or
 * null when it could not be made.
 */
public interface ImageCallback {
    void imageDownloaded(String path);
}
