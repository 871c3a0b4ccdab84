package com.google.android.gms.common;

final class v {
    // Two fixed entries, each built from encoded byte data.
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
