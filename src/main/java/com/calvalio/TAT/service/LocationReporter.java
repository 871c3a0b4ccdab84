/*
 * Asks the user for an email address in a dialog that is shown as soon as the object is built. OK
 * with a valid address starts the task, whose fetch sends that email to the notification endpoint,
 * plus latitude and longitude when a location was given. The email field is written by the OK
 * handler before execute is called, and subscribe reads it from there. subscribe never throws; it
 * keeps any failure in error, which onResult then checks to choose between the connection-error
 * toast and the subscribed toast.
 */
package com.calvalio.TAT.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.BaseOnlineSource;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.DialogFactory;
import com.calvalio.TAT.util.StreamUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class LocationReporter extends DialogAsyncTask {
    /**
     * Set only by the OK handler, and only to text that matched the email pattern.
     */
    String email;
    private String apiUrl;
    private Location location;
    private Exception error;

    public LocationReporter(final Activity activity, final Location location) {
        super(activity);

        this.apiUrl = activity.getString(R.string.api_url) + "/v3/notification";
        this.location = location;

        final int padding = activity.getResources().getDimensionPixelSize(R.dimen.small);
        final android.support.v7.app.AlertDialog dialog = DialogFactory.createStyledDialog(activity, R.style.DialogStyle).create();
        final EditText text = new EditText(activity);

        Pattern pattern = Patterns.EMAIL_ADDRESS;

        // Prefills the field with a device account name when the account permission is held; if
        // several names look like emails, the last one in the list stays in the field.
        if (TransitActivity.hasPermission(activity, android.Manifest.permission.GET_ACCOUNTS)) {
            for (Account account : AccountManager.get(activity).getAccounts()) {
                if (pattern.matcher(account.name).matches()) {
                    text.setText(account.name);
                }
            }
        }

        text.setTextColor(Color.BLACK);

        dialog.setTitle(R.string.enter_email);
        dialog.setView(text, padding, padding, padding, padding);
        // The null listeners here only make the buttons appear. The OK handler is attached in
        // onShow, because the button views exist only once the dialog is shown. A listener set
        // directly on the button view does not dismiss the dialog, so an invalid address keeps it
        // open, while Cancel keeps the default dismiss.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel), (DialogInterface.OnClickListener) null);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        email = text.getText().toString();

                        // Uses the same pattern as the prefill, so an unedited account name
                        // passes.
                        if (pattern.matcher(email).matches()) {
                            AnalyticsTracker.getInstance(activity).trackAction(R.string.stats_unsupported_region, R.string.stats_unsupported_region_register_email_notficiation);
                            execute(new Void[0]);
                            dialog.dismiss();
                        } else {
                            // Selecting the rejected text lets the user type over it at once.
                            text.selectAll();
                            String error = LocationReporter.this.getContext().getString(R.string.invalid_email);
                            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Always returns null; the outcome is carried by the error field instead.
     */
    public Void subscribe() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);

            if (location != null) {
                // Concatenation gives the double's default string form, e.g. 48.85 becomes
                // "48.85".
                params.put("lat", "" + location.getLatitude());
                params.put("lng", "" + location.getLongitude());
            }

            String uriParams = StreamUtils.encodeParams(params);

            // Any exception from encoding or the request goes to the catch below and is stored
            // rather than thrown.
            new BaseOnlineSource(super.getContext(), true).request(apiUrl, uriParams);

        } catch (Exception e) {
            if (TransitActivity.debugBuild) Log.e("Transit", e.getMessage(), e);
            error = e;
        }

        return null;
    }

    @Override
    protected void handleError(Exception e) {
        super.handleError(e);

        // The same connection-error toast is shown whatever kind of exception was stored.
        String error = super.getContext().getString(R.string.alert_connection_error_message);
        Toast.makeText(super.getContext(), error, Toast.LENGTH_SHORT).show();
    }

    protected void onSuccess(Void result) {
        super.onResult(result);

        String message = super.getContext().getString(R.string.subscribed);
        Toast.makeText(super.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Object fetch() {
        return subscribe();
    }

    /**
     * Routes a failed request to handleError and every other fetch result to onSuccess. The cast
     * holds because fetch() only ever returns null.
     */
    @Override
    protected void onResult(Object fetchResult) {
        if (error != null) handleError(error);
        else onSuccess((Void) fetchResult);
    }
}
