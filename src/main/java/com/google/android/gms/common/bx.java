package com.google.android.gms.common;

final class bx {
    /**
     * Two anonymous CachedByteSource subclasses, each given encoded bytes at construction and each
     * overriding computeBytes with its own encoding.
     */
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
