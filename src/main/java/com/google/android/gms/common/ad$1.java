/*
 * Defines a CachedByteSource subclass that computes its bytes with ByteCodec.toBytes on a fixed
 * string literal.
 */
package com.google.android.gms.common;

final class ad$1 extends CachedByteSource {
    ad$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
    }
}
