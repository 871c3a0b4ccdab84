/*
 * Caches the last delivered result of an AsyncTaskLoader so that a restart hands it back at once
 * instead of loading again. Subclasses supply loadInBackground and choose caching in the
 * constructor, which defaults to on. Stopping cancels a running load, and a reset drops the cache
 * so the next start reloads.
 */
package com.calvalio.TAT.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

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
    protected void onStartLoading() {
        if (cachedResult != null) {
            super.deliverResult(cachedResult);
        } else {
            super.forceLoad();
        }
    }

    @Override
    public void deliverResult(T result) {
        // With caching off, cachedResult stays null, so each start forces a fresh load. A null
        // result is stored as null too, so the next start also loads again.
        if (cacheResult) {
            this.cachedResult = result;
        }
        super.deliverResult(result);
    }

    @Override
    protected void onStopLoading() {
        super.cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        cachedResult = null;
    }
}
