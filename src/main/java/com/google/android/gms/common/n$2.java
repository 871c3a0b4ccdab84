package com.google.android.gms.common;

final class n$2 extends bj {
    n$2(byte[] b) {
        super(b);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
