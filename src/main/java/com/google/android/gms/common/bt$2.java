/*
 * Same shape as bt$1: computeBytes returns ByteCodec.toBytes of a constant string.
 */
package com.google.android.gms.common;

final class bt$2 extends CachedByteSource {
    bt$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
    }
}
