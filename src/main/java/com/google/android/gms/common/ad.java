package com.google.android.gms.common;

final class ad {
  static final h[] a = new h[2];

  static {
    a[0] = new ad$1(h.a(""));

    a[1] = new ad$2(h.a(""));
  }
}
