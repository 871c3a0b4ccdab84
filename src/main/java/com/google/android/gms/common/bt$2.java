package com.google.android.gms.common;

final class bt$2 extends bj {
    bt$2(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] b() {
        return h.a("");
    }
}
