/*
 * Static one-entry ByteCodec table, built like bt's, from a bw$1 instance.
 */
package com.google.android.gms.common;

final class bw {
    static final ByteCodec[] a = new ByteCodec[]{
            new bw$1(ByteCodec.toBytes(""))
    };
}
