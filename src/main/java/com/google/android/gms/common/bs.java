/*
 * Holds a static one-entry ByteCodec table, built when the class initializes.
 */
package com.google.android.gms.common;

final class bs {
    /**
     * The table's single entry, at index 0, is a bs$1.
     */
    static final ByteCodec[] a = new ByteCodec[]{
            new bs$1(ByteCodec.toBytes(""))
    };
}
