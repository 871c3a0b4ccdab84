package com.google.android.gms.common;

final class r {
    static final h[] a;

    static {
        h[] entries = new h[2];
        entries[0] = new bj(h.a("")){

            @Override
            protected byte[] b() {
                return h.a("");
            }
        };
        entries[1] = new bj(h.a("")){

            @Override
            protected byte[] b() {
                return h.a("");
            }
        };
        a = entries;
    }

    r() {
    }

}
