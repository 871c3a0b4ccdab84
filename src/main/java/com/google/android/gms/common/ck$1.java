/*
 * Passes the given bytes to CachedByteSource and overrides computeBytes to return
 * ByteCodec.toBytes output.
 */
package com.google.android.gms.common;

final class ck$1 extends CachedByteSource {
    ck$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
    }
}
