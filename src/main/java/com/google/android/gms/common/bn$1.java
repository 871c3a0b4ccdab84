package com.google.android.gms.common;

final class bn$1 extends bj {
    
    bn$1(byte[] keyBytes) {
        super(keyBytes);
    }
    
    @Override
    protected byte[] b() {
        return h.a("");
    }
}
