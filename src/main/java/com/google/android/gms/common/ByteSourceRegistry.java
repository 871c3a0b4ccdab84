package com.google.android.gms.common;

final class ByteSourceRegistry {
    static final ByteCodec[] sources = {
            new CachedByteSource(ByteCodec.bytesOf("")) {
                @Override
                protected byte[] computeBytes() {
                    return ByteCodec.bytesOf("");
                }
            },
            new CachedByteSource(ByteCodec.bytesOf("")) {
                @Override
                protected byte[] computeBytes() {
                    return ByteCodec.bytesOf("");
                }
            }
    };
}
