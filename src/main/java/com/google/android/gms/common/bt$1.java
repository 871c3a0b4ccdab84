package com.google.android.gms.common;

final class bt$1 extends bj {
    bt$1(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
