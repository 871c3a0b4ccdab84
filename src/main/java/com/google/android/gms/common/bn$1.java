/*
 * Supplies fixed bytes to its superclass through a computeBytes override.
 */
package com.google.android.gms.common;

final class bn$1 extends CachedByteSource {
    
    bn$1(byte[] keyBytes) {
        // Key bytes go straight to the superclass constructor.
        super(keyBytes);
    }
    
    @Override
    protected byte[] computeBytes() {
        return ByteCodec.toBytes("");
    }
}
