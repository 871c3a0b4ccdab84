/*
 * Holds a package-visible static array of two ByteCodec entries; each is an anonymous
 * CachedByteSource whose computeBytes override repeats the ByteCodec.toBytes call given to its
 * constructor.
 */
package com.google.android.gms.common;

final class ByteArrayRegistry {
    static final ByteCodec[] variants = {new CachedByteSource(ByteCodec.toBytes("")) {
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
