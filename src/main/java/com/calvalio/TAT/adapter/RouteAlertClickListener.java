/*
 * Opens the service alert screen for one nearby route on click. It puts the route and an allRoute
 * flag into a new ServiceAlertFragment, replaces the screen container with it, and adds the step
 * to the back stack under the ALERT_SCREEN name.
 */
package com.calvalio.TAT.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity.TransitScreen;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.routing.ServiceAlertFragment;

final class RouteAlertClickListener implements View.OnClickListener {
    final FragmentManager fragmentManager;
    final NearbyRoute route;

    RouteAlertClickListener(NearbyRoute route, FragmentManager fragmentManager) {
        this.route = route;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();

        bundle.putSerializable("route", route);
        bundle.putBoolean("allRoute", true);

        Fragment page = new ServiceAlertFragment();
        page.setArguments(bundle);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.screen, page, TransitScreen.ALERT_SCREEN.name());
        ft.addToBackStack(TransitScreen.ALERT_SCREEN.name());
        try {
            // commit throws IllegalStateException once the host has saved its state; the click is
            // then dropped instead of crashing.
            ft.commit();
        } catch (IllegalStateException e) {
            // ignored
        }
    }
}
