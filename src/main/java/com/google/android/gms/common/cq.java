/*
 * Keeps a package-private static array of two ByteCodec entries, built once when the class
 * initializes, each an anonymous CachedByteSource subclass.
 */
package com.google.android.gms.common;

final class cq {

    // Two fixed entries, each supplying its bytes through computeBytes().
    static final ByteCodec[] a = new ByteCodec[]{
            new CachedByteSource(ByteCodec.toBytes("")) {
                @Override
                protected byte[] computeBytes() {
                    // Converts the same literal that was given to the constructor above.
                    return ByteCodec.toBytes("");
                }
            },
            new CachedByteSource(ByteCodec.toBytes("")) {
                @Override
                protected byte[] computeBytes() {
                    // Mirrors the first entry's override.
                    return ByteCodec.toBytes("");
                }
            },
    };
}
