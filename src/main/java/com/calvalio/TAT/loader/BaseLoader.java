package com.calvalio.TAT.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that can keep its last delivered result and hand it back straight away when loading
 * starts again.
 */
public abstract class BaseLoader<T> extends AsyncTaskLoader<T> {

    private T cachedResult = null;
    private boolean cacheResult;

    public BaseLoader(Context context, boolean cacheResult) {
        super(context);
        this.cacheResult = cacheResult;
    }

    public BaseLoader(Context context) {
        this(context, true);
    }

    @Override
    protected void l() {
        // A cached result is delivered at once without a new load; otherwise a load is started.
        if (cachedResult != null) {
            super.b(cachedResult);
        } else {
            super.n();
        }
    }

    @Override
    public void b(T result) {
        // When caching is off, a delivered result is never stored, so each start reloads.
        if (cacheResult) {
            this.cachedResult = result;
        }
        super.b(result);
    }

    @Override
    protected void p() {
        super.m();
    }

    @Override
    protected void t() {
        super.t();
        // The cache is cleared after the base reset, so the next start loads fresh data.
        cachedResult = null;
    }
}
