package com.google.android.gms.common;

final class v {
    // Two fixed entries, each built from encoded byte data.
    static final ByteCodec[] a = {new CachedByteSource(ByteCodec.toBytes("")) {
        @Override
        protected byte[] computeBytes() {
            return ByteCodec.toBytes("");
        }
    }, new CachedByteSource(ByteCodec.toBytes("")) {
        @Override
        protected byte[] computeBytes() {
            return ByteCodec.toBytes("");
        }
    }};
}
