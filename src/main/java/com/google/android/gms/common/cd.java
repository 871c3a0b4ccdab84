package com.google.android.gms.common;

final class cd {
    static final h[] a = {new bj(h.a("")) {
        protected byte[] b() {
            return h.a("");
        }
    }, new bj(h.a("")) {
        protected byte[] b() {
            return h.a("");
        }
    }};
}
