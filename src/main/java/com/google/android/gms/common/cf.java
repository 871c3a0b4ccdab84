/*
 * Supplies a fixed two-entry static array of byte sources, each built from encoded text that it
 * can also produce again on demand.
 */
package com.google.android.gms.common;

final class cf {
    static final ByteCodec[] a = {new CachedByteSource(ByteCodec.toBytes("")) {
        @Override
        protected final byte[] computeBytes() {
            return ByteCodec.toBytes("");
        }
    }, new CachedByteSource(ByteCodec.toBytes("")) {
        @Override
        protected final byte[] computeBytes() {
            return ByteCodec.toBytes("");
        }
    }};
}
