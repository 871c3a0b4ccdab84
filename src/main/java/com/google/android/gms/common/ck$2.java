package com.google.android.gms.common;

final class ck$2 extends bj {
    ck$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
