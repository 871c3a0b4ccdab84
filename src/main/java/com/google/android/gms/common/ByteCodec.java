/*
 * Wraps a byte array and returns that same array. It also turns a string into bytes, one per char,
 * through ISO-8859-1, which maps chars 0–255 to equal byte values.
 */
package com.google.android.gms.common;

import java.nio.charset.StandardCharsets;

/**
 * A byte source built from a byte array. The tables of this package hold their bytes as strings,
 * one char a byte, and turn them into bytes with {@link #toBytes}.
 */
class ByteCodec {
    private final byte[] bytes;

    ByteCodec(byte[] bytes) {
        this.bytes = bytes;
    }

    byte[] getBytes() {
        return bytes;
    }

    static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
