/*
 * Guides the user through switching service-alert subscriptions. A styled confirmation dialog
 * leads, on OK, to a bottom sheet of subscription choices. A choice triggers a push token request,
 * and the token is passed to ServiceAlertLoader with the chosen alert type. The steps are chained
 * through click and token callbacks, so each runs only after the previous one completes.
 */
package com.calvalio.TAT.util;

import android.content.DialogInterface;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.loader.ServiceAlertLoader;

public class ServiceAlertDialogs {
    public static void showServiceAlertDialog(final TransitActivity activity){
        android.support.v7.app.AlertDialog.Builder builder = DialogFactory.createStyledDialog(activity, R.style.DialogStyle);
        builder.setTitle(R.string.service_alerts).setMessage(R.string.service_alerts_transition_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Always opens the update variant of the sheet menu.
                        showSubscribeSheet(activity, true);
                    }
                })
                .setCancelable(true).show();
    }

    private static void showSubscribeSheet(final TransitActivity activity, boolean update) {
        new com.cocosw.bottomsheet.BottomSheet.Builder(activity)
                .title(R.string.receive_service_advisories)
                .sheet(update ? R.menu.alert_update : R.menu.alert_subscribe)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commute subscriptions send alert type 1 and all-time ones send 0. Any
                        // other item does nothing.
                        switch(which){
                            case R.id.subscribe_commutes:
                                subscribeAlerts(activity, 1);
                                break;
                            case R.id.subscribe_all_time:
                                subscribeAlerts(activity, 0);
                                break;
                        }
                    }
                }).show();
    }

    /**
     * If no token is cached and none can be requested, the callback never runs and nothing is
     * sent.
     */
    private static void subscribeAlerts(final TransitActivity activity, final int alertType) {
        PushTokenHelper.requestPushToken(activity, new TokenCallback() {
            @Override
            public void onTokenReceived(String token) {
                // The token is forwarded as is, which is null when registration failed.
                if(activity != null){
                    ServiceAlertLoader.transitionServiceAlerts(activity.getPackageName(), token, alertType);
                }
            }
        });
    }
}
