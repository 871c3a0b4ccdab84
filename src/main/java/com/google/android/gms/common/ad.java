/*
 * Holds a two-slot ByteCodec array that the static initializer fills with ad$1 and ad$2 once, at
 * class load.
 */
package com.google.android.gms.common;

final class ad {
  static final ByteCodec[] a = new ByteCodec[2];

  static {
    a[0] = new ad$1(ByteCodec.toBytes(""));

    a[1] = new ad$2(ByteCodec.toBytes(""));
  }
}
