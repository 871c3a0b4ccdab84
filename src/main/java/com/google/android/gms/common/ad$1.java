package com.google.android.gms.common;

final class ad$1 extends bj {
    ad$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
