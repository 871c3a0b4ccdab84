/*
 * Keeps one instance of the inherited service per activity: getInstance replaces it whenever the
 * given activity is not the object it was built with. It reports provider type 2.
 */
package com.calvalio.TAT.data.sync;

import android.support.v4.app.FragmentActivity;

import com.calvalio.TAT.data.reservauto.ReservautoService;

public class DefaultSourceSingleton extends ReservautoService {
    private static DefaultSourceSingleton instance;

    public static DefaultSourceSingleton getInstance(FragmentActivity activity) {
        // The activities are compared by reference, so even a new activity object of the same
        // class gets a fresh instance.
        if (instance == null || instance.getContext() != activity) {
            instance = new DefaultSourceSingleton(activity);
        }
        return instance;
    }

    protected DefaultSourceSingleton(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected int getProviderType() {
        return 2;
    }
}
