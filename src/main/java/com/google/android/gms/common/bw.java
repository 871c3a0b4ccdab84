package com.google.android.gms.common;

final class bw {
    static final h[] a = new h[]{
            new bw$1(h.a(""))
    };
}
