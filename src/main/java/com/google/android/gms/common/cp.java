/*
 * Holds a fixed two-entry table of byte sources, each an anonymous CachedByteSource whose
 * constructor argument and computeBytes result come from the same ByteCodec.toBytes conversion.
 */
package com.google.android.gms.common;

final class cp {
    static final ByteCodec[] a = {
            new CachedByteSource(ByteCodec.toBytes("")) {
                @Override
                protected byte[] computeBytes() {
                    return ByteCodec.toBytes("");
                }
            },
            new CachedByteSource(ByteCodec.toBytes("")) {
                @Override
                protected byte[] computeBytes() {
                    return ByteCodec.toBytes("");
                }
            }
    };
}
