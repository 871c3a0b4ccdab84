/*
 * Holds a static two-entry ByteCodec table, built when the class initializes.
 */
package com.google.android.gms.common;

final class bn {
    /**
     * Index 0 holds bn$1 and index 1 holds bn$2.
     */
    static final ByteCodec[] a = new ByteCodec[]{
            new bn$1(ByteCodec.toBytes("")),
            new bn$2(ByteCodec.toBytes(""))
    };
}
