/*
 * Takes credentials submitted from the sign-in dialog for one Evo layer and placemark, stores them
 * on the shared EvoPlacemarkService, then starts EvoLoginTask to check them.
 */
package com.calvalio.TAT.data.evo;

import android.content.DialogInterface;

import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.ui.LoginListener;

class EvoLoginListener implements LoginListener {
    final MapLayer layer;
    final MapLayerPlacemark placemark;
    final EvoPlacemarkService service;

    EvoLoginListener(EvoPlacemarkService evoPlacemarkService, MapLayer mapLayer, MapLayerPlacemark mapLayerPlacemark) {
        this.service = evoPlacemarkService;
        this.layer = mapLayer;
        this.placemark = mapLayerPlacemark;
    }

    @Override
    public void onSubmit(DialogInterface dialogInterface, String login, String password) {
        this.service.setUsername(login);
        // The password is held only in memory here; EvoLoginTask writes it to preferences after
        // the server accepts it, and uses the stored placemark to book afterwards.
        this.service.password = password;
        new EvoLoginTask(this, dialogInterface).execute(new Void[0]);
    }
}
