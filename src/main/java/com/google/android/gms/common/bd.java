/*
 * Builds a static two-entry ByteCodec array during class initialization, with the same layout as
 * bb.
 */
package com.google.android.gms.common;

final class bd
{
    static final ByteCodec[] a;
    
    static {
        // Each anonymous CachedByteSource gets constructor bytes from ByteCodec.toBytes, and its
        // computeBytes override calls toBytes again each time it is invoked.
        a = new ByteCodec[] { new CachedByteSource(ByteCodec.toBytes("")) {
                @Override
                protected byte[] computeBytes() {
                    return ByteCodec.toBytes("");
                }
            }, new CachedByteSource(ByteCodec.toBytes("")) {
                @Override
                protected byte[] computeBytes() {
                    return ByteCodec.toBytes("");
                }
            } };
    }
}
