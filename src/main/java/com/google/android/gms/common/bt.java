/*
 * Static two-entry ByteCodec table whose entries are built from constructor bytes and computeBytes
 * overrides.
 */
package com.google.android.gms.common;

final class bt {
    static final ByteCodec[] a = new ByteCodec[]{
            new bt$1(ByteCodec.toBytes("")),
            new bt$2(ByteCodec.toBytes(""))
    };
}
