package com.google.android.gms.common;

final class bd
{
    static final h[] a;
    
    static {
        a = new h[] { new bj(h.a("")) {
                @Override
                protected byte[] b() {
                    return h.a("");
                }
            }, new bj(h.a("")) {
                @Override
                protected byte[] b() {
                    return h.a("");
                }
            } };
    }
}
