/*
 * Holds a static two-element array, each element an anonymous CachedByteSource whose constructor
 * argument and computeBytes result come from the same ByteCodec.toBytes call.
 */
package com.google.android.gms.common;

final class cd {
    static final ByteCodec[] a = {new CachedByteSource(ByteCodec.toBytes("")) {
        // Returns the same conversion that was passed to the constructor.
        protected byte[] computeBytes() {
            return ByteCodec.toBytes("");
        }
    }, new CachedByteSource(ByteCodec.toBytes("")) {
        protected byte[] computeBytes() {
            return ByteCodec.toBytes("");
        }
    }};
}
