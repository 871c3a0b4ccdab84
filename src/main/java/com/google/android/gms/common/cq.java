package com.google.android.gms.common;

final class cq {

    // Two fixed entries, each supplying its bytes through b().
    static final h[] a = new h[]{
            new bj(h.a("")) {
                @Override
                protected byte[] b() {
                    return h.a("");
                }
            },
            new bj(h.a("")) {
                @Override
                protected byte[] b() {
                    return h.a("");
                }
            },
    };
}
