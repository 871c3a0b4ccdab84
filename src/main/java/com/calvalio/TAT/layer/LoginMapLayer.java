/*
 * A user counts as signed in only when a non-empty user name is stored. signOut removes just that
 * name, so subclasses that hold a password or token remove those themselves. The sign-in dialog is
 * built here, and the listener passed in decides what a submit does.
 */
package com.calvalio.TAT.layer;

import android.content.Context;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.ui.LoginDialog;
import com.calvalio.TAT.ui.LoginListener;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.google.android.gms.maps.model.LatLng;

/**
 * A map layer whose service needs an account. The user name is kept in the preferences under the
 * layer id; a service keeps its own password and token. onPlacemarkSelected signs in, for a
 * placemark the user wants to book or from the options screen with none.
 */
public abstract class LoginMapLayer extends BaseMapLayer {

    public LoginMapLayer(Context context, String layerId) {
        super(context, layerId);
    }

    public String getUsername() {
        // The key follows getLayerId, so a subclass that overrides getLayerId gets a separate user
        // name.
        return getPreferences().getString(getLayerId() + "_username", null);
    }

    public void setUsername(String username) {
        getPreferences().edit().putString(getLayerId() + "_username", username).apply();
    }

    public boolean isLoggedIn() {
        return !CharSequenceUtils.isEmpty(getUsername());
    }

    /**
     * Whether the service's vehicles can be offered in trip plans: only to a signed-in user.
     */
    public boolean isAvailable() {
        return isLoggedIn();
    }

    public void signOut(MapLayer layer) {
        getPreferences().edit().remove(getLayerId() + "_username").apply();
    }

    /**
     * Shows the sign-in dialog with the layer's name, logo and colour; the listener gets each
     * submit and closes the dialog itself.
     */
    public void showSignInDialog(LoginListener listener, MapLayer layer) {
        LoginDialog dialog = new LoginDialog(getContext(), R.style.DialogStyle, listener);
        // With no layer, e.g. from the options screen, the dialog keeps its defaults.
        if (layer != null) {
            dialog.setTitle(layer.getName());
            dialog.setLogo(layer.getLogo(), layer.getColor());
        }
        dialog.show();
    }

    public abstract void onPlacemarkSelected(MapLayer layer, LatLng position, MapLayerPlacemark placemark);
}
