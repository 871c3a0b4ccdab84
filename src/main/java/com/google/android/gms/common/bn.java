package com.google.android.gms.common;

final class bn {
    static final h[] a = new h[]{
            new bn$1(h.a("")),
            new bn$2(h.a(""))
    };
}
