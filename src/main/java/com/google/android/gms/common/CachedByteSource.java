/*
 * Subclasses supply computeBytes, and getBytes hands back the stored array or a freshly computed
 * one.
 */
package com.google.android.gms.common;

import java.lang.ref.WeakReference;

/**
 * Holds its bytes only weakly and recomputes them once they have been collected.
 */
abstract class CachedByteSource extends ByteCodec {
    /**
     * A shared reference to null, so the first getBytes on any instance computes.
     */
    private static final WeakReference<byte[]> emptyRef = new WeakReference<>(null);
    private WeakReference<byte[]> cachedBytes = emptyRef;

    CachedByteSource(byte[] bArr) {
        super(bArr);
    }

    protected abstract byte[] computeBytes();

    @Override
    byte[] getBytes() {
        byte[] bArr;
        // The lock keeps concurrent callers from each computing and replacing the reference.
        synchronized (this) {
            bArr = this.cachedBytes.get();
            if (bArr == null) {
                bArr = computeBytes();
                this.cachedBytes = new WeakReference<>(bArr);
            }
        }
        // The local strong reference keeps the array alive for the caller after the lock is
        // released.
        return bArr;
    }
}
