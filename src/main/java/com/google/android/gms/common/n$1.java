package com.google.android.gms.common;

final class n$1 extends bj {
    n$1(byte[] b) {
        super(b);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
