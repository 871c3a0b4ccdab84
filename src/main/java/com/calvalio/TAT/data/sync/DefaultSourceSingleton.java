package com.calvalio.TAT.data.sync;

import android.support.v4.app.FragmentActivity;

import com.calvalio.TAT.data.reservauto.ReservautoService;

public class DefaultSourceSingleton extends ReservautoService {
    private static DefaultSourceSingleton instance;

    public static DefaultSourceSingleton getInstance(FragmentActivity supportFragmentManager) {
        if (instance == null || instance.getContext() != supportFragmentManager) {
            instance = new DefaultSourceSingleton(supportFragmentManager);
        }
        return instance;
    }

    protected DefaultSourceSingleton(FragmentActivity supportFragmentManager) {
        super(supportFragmentManager);
    }

    @Override
    protected int getProviderType() {
        return 2;
    }
}
