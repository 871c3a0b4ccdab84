/*
 * Holds a fixed array of two weakly cached byte sources, each rebuilding its bytes with the same
 * ByteCodec.toBytes call that supplies its constructor argument.
 */
package com.google.android.gms.common;

final class ByteSourceRegistry {
    static final ByteCodec[] sources = {
            new CachedByteSource(ByteCodec.toBytes("")) {
                @Override
                protected byte[] computeBytes() {
                    // Runs from getBytes each time the weakly held copy has been cleared, so it
                    // can run many times.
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
