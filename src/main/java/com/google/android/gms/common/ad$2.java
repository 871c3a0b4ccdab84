/*
 * Defines a CachedByteSource subclass whose computeBytes returns ByteCodec.toBytes applied to a
 * fixed string literal.
 */
package com.google.android.gms.common;

final class ad$2 extends CachedByteSource {
    ad$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
    }
}
