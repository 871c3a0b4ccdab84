package com.google.android.gms.common;

final class n {
    static final h[] a = new h[]{
        new n$1(h.a("")),
        new n$2(h.a(""))
    };
}
