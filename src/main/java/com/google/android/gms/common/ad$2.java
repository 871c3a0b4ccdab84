package com.google.android.gms.common;

final class ad$2 extends bj {
    ad$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
