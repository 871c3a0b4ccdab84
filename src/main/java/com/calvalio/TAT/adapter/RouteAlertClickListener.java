package com.calvalio.TAT.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.t;
import android.support.v4.app.z;
import android.view.View;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.routing.ServiceAlertFragment;

/**
 * Opens the service alert screen for one route, in place of the current screen.
 */
final class RouteAlertClickListener implements View.OnClickListener {
    final t fragmentManager;
    final NearbyRoute route;

    RouteAlertClickListener(NearbyRoute route, t fragmentManager) {
        this.route = route;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();

        bundle.putSerializable("route", route);
        bundle.putBoolean("allRoute", true);

        Fragment page = new ServiceAlertFragment();
        page.g(bundle);

        z ft = fragmentManager.a();
        ft.b(R.id.screen, page, TransitScreen.ALERT_SCREEN.name());
        // Adding the transaction to the back stack lets Back return to the previous screen.
        ft.a(TransitScreen.ALERT_SCREEN.name());
        // Committing can throw IllegalStateException after the activity's state has been saved;
        // the click is then dropped.
        try {
            ft.a();
        } catch (IllegalStateException e) {
            // ignored
        }
    }
}
