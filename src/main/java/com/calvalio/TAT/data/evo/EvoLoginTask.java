/*
 * Checks the credentials held on the shared Evo service off the main thread, then updates the UI
 * with the outcome. doInBackground calls validateLogin, and on success persists the password and
 * records analytics and stats; on rejection or any exception it signs the service out.
 * onPostExecute either dismisses the dialog and books the pending placemark, or asks a LoginDialog
 * to show invalid credentials. Either way it reports SUCCESS or ERROR to every layer listener.
 */
package com.calvalio.TAT.data.evo;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.calvalio.TAT.R;
import com.calvalio.TAT.data.BaseOnlineSource;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.layer.MapLayerListener;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.ui.LoginDialog;
import com.calvalio.TAT.util.AnalyticsTracker;

class EvoLoginTask extends AsyncTask<Void, Void, Boolean> {
    final DialogInterface dialog;
    final EvoLoginListener parent;

    EvoLoginTask(EvoLoginListener evoLoginListener, DialogInterface dialogInterface) {
        this.parent = evoLoginListener;
        this.dialog = dialogInterface;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A new XML client for each attempt, matching the XML request bodies that validateLogin
        // posts.
        BaseOnlineSource api = new BaseOnlineSource(this.parent.service.getContext(), true);
        api.setContentType("text/xml");
        try {
            if (this.parent.service.validateLogin(api) != null) {
                // The password reaches preferences only after the server accepts it, so a rejected
                // one never survives a restart; signOut removes the same key.
                this.parent.service.getPreferences().edit().putString("evo_password", this.parent.service.password).apply();
                AnalyticsTracker.getInstance(this.parent.service.getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_sign_in, this.parent.layer.getName());
                StatsTracker statsTracker = StatsTracker.getInstance(this.parent.service.getContext());
                MapLayer mapLayer = this.parent.layer;
                statsTracker.trackEvent(mapLayer, null, "sign-in-successful");
                return Boolean.valueOf(true);
            }
            // signOut also clears the stored password, so later reservation calls will not retry
            // with rejected credentials.
            this.parent.service.signOut(this.parent.layer);
            return Boolean.valueOf(false);
        } catch (Exception e) {
            e.printStackTrace();
            this.parent.service.signOut(this.parent.layer);
            AnalyticsTracker.getInstance(this.parent.service.getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_sign_in_error, this.parent.layer.getName());
        }
        return Boolean.valueOf(false);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success.booleanValue()) {
            this.dialog.dismiss();
            // Booking runs only when the listener was given a placemark, and only after the dialog
            // has been closed.
            if (this.parent.placemark != null) {
                this.parent.service.bookPlacemark(this.parent.layer, this.parent.placemark);
            }
        } else if (this.dialog instanceof LoginDialog) {
            ((LoginDialog) this.dialog).showInvalidCredentials();
        }
        // Listeners hear about both outcomes with a null placemark, so the status applies to the
        // layer rather than to one vehicle.
        for (MapLayerListener listener : this.parent.service.getListeners()) {
            listener.onActionStatusChanged(this.parent.layer, null, success.booleanValue() ? CarActionablePlacemarkService.CarActionStatus.SUCCESS : CarActionablePlacemarkService.CarActionStatus.ERROR);
        }
    }
}
