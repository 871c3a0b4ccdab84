package com.google.android.gms.common;

final class bs$1 extends bj {
    
    bs$1(byte[] keyBytes) {
        super(keyBytes);
    }
    
    @Override
    protected byte[] b() {
        return h.a("");
    }
}
