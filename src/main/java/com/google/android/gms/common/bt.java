package com.google.android.gms.common;

final class bt {
    static final h[] a = new h[]{
            new bt$1(h.a("")),
            new bt$2(h.a(""))
    };
}
