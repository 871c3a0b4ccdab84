/*
 * Subclass of CachedByteSource whose computeBytes returns ByteCodec.toBytes of a constant string.
 */
package com.google.android.gms.common;

final class bw$1 extends CachedByteSource {
    bw$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
    }
}
