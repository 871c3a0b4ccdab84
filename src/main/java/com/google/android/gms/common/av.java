package com.google.android.gms.common;

final class av {
    static final h[] a = new h[]{
            new bj(h.a("")) {
                @Override
                protected byte[] b() {
                    return h.a("");
                }
            }, new bj(h.a("")) {
        @Override
        protected byte[] b() {
            return h.a("");
        }
    }
    };
}
