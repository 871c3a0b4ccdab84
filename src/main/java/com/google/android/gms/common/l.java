package com.google.android.gms.common;

final class l {
    static final h[] a = {new bj(h.a("")) {
        @Override
        protected byte[] b() {
            return h.a("");
        }
    }, new bj(h.a("")) {
        @Override
        protected byte[] b() {
            return h.a("");
        }
    }};
}
