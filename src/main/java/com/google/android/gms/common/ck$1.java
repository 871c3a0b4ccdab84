package com.google.android.gms.common;

final class ck$1 extends bj {
    ck$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
