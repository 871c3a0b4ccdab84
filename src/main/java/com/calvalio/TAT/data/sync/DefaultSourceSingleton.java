package com.calvalio.TAT.data.sync;

import android.support.v4.app.n;

import com.calvalio.TAT.data.reservauto.ReservautoService;

public class DefaultSourceSingleton extends ReservautoService {
    private static DefaultSourceSingleton instance4;

    public static DefaultSourceSingleton getInstance4(n supportFragmentManager) {
        if (instance4 == null) {
            instance4 = new DefaultSourceSingleton(supportFragmentManager);
        }
        return instance4;
    }

    protected DefaultSourceSingleton(n supportFragmentManager) {
        super(supportFragmentManager);
    }

    @Override
    protected int getProviderType() {
        return 2;
    }
}
