package com.google.android.gms.common;

final class bs {
    static final h[] a = new h[]{
            new bs$1(h.a(""))
    };
}
