/*
 * Provides a ReservautoService bound to a FragmentActivity that reports provider type 4; the
 * cached instance is rebuilt whenever a different activity requests it.
 */
package com.calvalio.TAT.data.login;

import android.support.v4.app.FragmentActivity;

import com.calvalio.TAT.data.reservauto.ReservautoService;

public class LoginDataSource extends ReservautoService {
    private static LoginDataSource instance;

    public static LoginDataSource getInstance(FragmentActivity owner) {
        // The check compares identity, so each new activity object, including one recreated after
        // a configuration change, gets a fresh instance.
        if (instance == null || instance.getContext() != owner) {
            instance = new LoginDataSource(owner);
        }
        return instance;
    }

    protected LoginDataSource(FragmentActivity owner) {
        super(owner);
    }

    @Override
    protected int getProviderType() {
        return 4;
    }
}
