/*
 * Holds a static array of two byte sources, each built from a string passed through
 * ByteCodec.toBytes.
 */
package com.google.android.gms.common;

final class n {
    static final ByteCodec[] a = new ByteCodec[]{
        new n$1(ByteCodec.toBytes("")),
        new n$2(ByteCodec.toBytes(""))
    };
}
