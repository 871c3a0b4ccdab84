/*
 * Byte source that produces its bytes by passing a fixed string through ByteCodec.toBytes.
 */
package com.google.android.gms.common;

final class n$2 extends CachedByteSource {
    n$2(byte[] b) {
        super(b);
    }

    @Override
    protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
    }
}
