package com.google.android.gms.common;

final class bn$2 extends bj {
    
    bn$2(byte[] keyBytes) {
        super(keyBytes);
    }
    
    @Override
    protected byte[] b() {
        return h.a("");
    }
}
