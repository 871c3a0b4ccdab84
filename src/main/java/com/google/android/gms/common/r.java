package com.google.android.gms.common;

final class r {
    static final ByteCodec[] a;

    static {
        ByteCodec[] entries = new ByteCodec[2];
        entries[0] = new CachedByteSource(ByteCodec.toBytes("")){

            @Override
            protected byte[] computeBytes() {
                return ByteCodec.toBytes("");
            }
        };
        entries[1] = new CachedByteSource(ByteCodec.toBytes("")){

            @Override
            protected byte[] computeBytes() {
                return ByteCodec.toBytes("");
            }
        };
        a = entries;
    }

    r() {
    }

}
