/*
 * Decides whether Uber is offered, builds an Uber link for a pickup and drop-off, and opens it,
 * with helpers for product types, arrival text and a bottom action sheet. Launching shares the
 * "Transit" preferences file: "uber_launched_before" decides whether a confirmation dialog appears
 * first, and "uber_request_count" counts launches. isUberInstalled is checked separately by the
 * link builder, the dialog title and the action sheet. The launch listener and the dialog message
 * tell which kind of link was built from whether it starts with "http".
 */
package com.calvalio.TAT.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calvalio.TAT.R;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.RoutingItinerary;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.calvalio.TAT.model.stats.InstalledApp;
import com.calvalio.TAT.model.stats.StatsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UberHelper {

    /**
     * Returns the enabled flag of the first sharing system whose name equals "uber" in any case,
     * skipping null entries. It returns false when TransitLib has no systems or none match.
     */
    public static boolean isUberEnabled(Context context) {
        SharingSystem[] mShareSystems = TransitLib.getInstance(context).getSharingSystems();
        if (mShareSystems != null) {
            for (SharingSystem system : mShareSystems) {
                if (system != null) {
                    if ("uber".equalsIgnoreCase(system.getName())) {
                        return system.isEnabled();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Passes the itinerary's product id, product name, start and end to the dialog, so the
     * itinerary must not be null.
     */
    public static void launchUberForItinerary(final Context context, android.support.v4.app.FragmentManager fragmentManager, RoutingItinerary itinerary) {
        showUberLaunchDialog(context, fragmentManager, itinerary.getProductId(), itinerary.getProductName(),
                itinerary.getStart(), itinerary.getEnd());

    }

    public static void showUberLaunchDialog(final Context context, android.support.v4.app.FragmentManager fragmentManager,
                                            final String productId, final String productName, final Placemark pickup, final Placemark dropoff) {
        final SharedPreferences preferences = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
        boolean hasLaunchedUberBefore = preferences.getBoolean("uber_launched_before", false);

        // Built once, before the listener, so the tracker, the intent and the dialog message all
        // see the same link.
        final String deepLink = buildUberDeepLink(context, pickup, dropoff, productId);

        final OnClickListener onLaunchClick = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The dialog is null when the listener is called directly, without a dialog, on
                // repeat launches.
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Starts from 0 when the key is missing, so the first launch stores 1.
                int count = preferences.getInt("uber_request_count", 0) + 1;
                preferences.edit().putInt("uber_request_count", count).apply();

                // The flag is set only here, so cancelling the first dialog shows it again next
                // time.
                preferences.edit().putBoolean("uber_launched_before", true).apply();
                StatsTracker.getInstance(context).trackUberRequest(pickup, dropoff, productName, !deepLink.startsWith("http"));

                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                context.startActivity(launchIntent);

            }
        };

        if (!hasLaunchedUberBefore) {

            String launchUberString;

            // This is checked again here, separately from the link builder; when the app is
            // missing, the title is the launch string followed by "Google Play".
            if (isUberInstalled(context)) {
                launchUberString = context.getString(R.string.launch_uber);
            } else {
                launchUberString = context.getString(R.string.launch) + " Google Play";
            }
            android.support.v7.app.AlertDialog.Builder alertBuilder = DialogFactory.createStyledDialog(context, R.style.DialogStyle)
                    .setTitle(launchUberString).setNegativeButton(R.string.cancel, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancelling only closes the dialog
                        }
                    }).setPositiveButton(R.string.launch, onLaunchClick);
            // An https link means Uber was not installed when the link was built, so the sign-up
            // message is shown instead.
            if (!deepLink.startsWith("http")) {

                alertBuilder.setMessage(R.string.alert_launch_uber_message);
            } else {
                alertBuilder.setMessage(R.string.alert_register_with_uber_message);
            }
            int negativeButtonColor = android.support.v4.content.ContextCompat.getColor(context, R.color.secondary_text_color);
            // The buttons exist only after show() creates the dialog, so the cancel color is set
            // on the dialog that show() returns.
            alertBuilder.show().getButton(Dialog.BUTTON_NEGATIVE).setTextColor(negativeButtonColor);
        } else {

            // Later launches skip the dialog and run the same steps at once.
            onLaunchClick.onClick(null, 0);
        }
    }

    /**
     * Builds a bottom sheet whose rows report to onActionClick. When Uber is installed, a request
     * row appears only for the currently selected product. When it is not, a free-ride offer row
     * appears. The menu rows follow.
     */
    @SuppressLint("DefaultLocale")
    public static void showUberActionSheet(Activity activity, boolean isPubliclyIncluded, boolean isCurrentSelectedProduct, String productName,
                                           OnClickListener onActionClick) {
        com.cocosw.bottomsheet.BottomSheet.Builder actionSheetBuilder = new com.cocosw.bottomsheet.BottomSheet.Builder(activity).listener(onActionClick);

        // offer a ride request when Uber is installed, otherwise the sign-up offer
        if (UberHelper.isUberInstalled(activity)) {
            if (isCurrentSelectedProduct) {
                actionSheetBuilder.sheet(R.id.request_uber_button, activity.getString(R.string.request_uber, productName));
            }

        } else {

            actionSheetBuilder.sheet(R.id.request_uber_button, activity.getString(R.string.get_a_free_ride));
        }

        // When not publicly included, the sheet uses the uber_actions_with_show menu; otherwise it
        // uses uber_actions.
        actionSheetBuilder.sheet(!isPubliclyIncluded ? R.menu.uber_actions_with_show : R.menu.uber_actions);

        actionSheetBuilder.show();

    }

    /**
     * Compares names without regard to case, so "UberX" gives "uber-x". Both "ubersuv" and
     * "uberxl" give "uber-suv". Any other name, even an empty one, gives "uber-taxi". A null name
     * throws NullPointerException.
     */
    public static String getUberProductType(String productName) {

        String productType;

        if (productName.equalsIgnoreCase("uberx")) {
            productType = "uber-x";
        } else if (productName.equalsIgnoreCase("uberblack")) {
            productType = "uber-black-car";
        } else if (productName.equalsIgnoreCase("ubersuv") | productName.equalsIgnoreCase("uberxl")) {
            productType = "uber-suv";
        } else {
            productType = "uber-taxi";
        }

        return productType;
    }

    /**
     * A minutes string that is not numeric or is null makes parseInt throw NumberFormatException,
     * so the result is 0.
     */
    public static int getUberEtaMinutes(NearbyUber defaultUber) {
        int eta = 0;
        try {
            eta = Integer.parseInt(defaultUber.getCurrentDirection().getMinutes());
        } catch (NumberFormatException e) {
            // eta is 0
        }

        return eta;
    }

    /**
     * Picks the unit by count: 5 gives the plural unit, 0 the zero unit, and 1 or any negative
     * value reaches the single unit branch.
     */
    public static String getUberEtaText(Context context, NearbyUber defaultUber) {
        int etaMinutes = getUberEtaMinutes(defaultUber);

        int unitsStringId;
        if (etaMinutes > 1) {
            unitsStringId = R.string.multiple_abbreviated_minute;
        } else if (etaMinutes == 0) {
            unitsStringId = R.string.zero_abbreviated_minute;
        } else {
            unitsStringId = R.string.one_abbreviated_minute;
        }

        return context.getString(R.string.n_min, etaMinutes, context.getString(unitsStringId));
    }

    /**
     * URLEncoder writes spaces as "+"; these are turned into "%20", so "Main St" becomes
     * "Main%20St". A literal "+" is already encoded as "%2B" and is not changed.
     */
    private static String urlEncode(String input) {
        try {
            return URLEncoder.encode(input, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Adds keys in a fixed order. A null place adds none of its keys, and a null name or address
     * leaves that key out. Latitude and longitude are written as they are; names and addresses are
     * URL-encoded.
     */
    private static String buildUberDeepLink(Context context, Placemark pickupPlace, Placemark dropoffLocation, String productId) {
        StringBuilder builder = new StringBuilder();
        builder.append("client_id=").append("YOUR_UBER_CLIENT_ID").append("&product_id=").append(productId);

        if (pickupPlace != null) {
            builder.append("&pickup[latitude]=").append(pickupPlace.getLatitude());
            builder.append("&pickup[longitude]=").append(pickupPlace.getLongitude());
            if (pickupPlace.getName() != null) {
                builder.append("&pickup[nickname]=").append(urlEncode(pickupPlace.getName()));
            }
            if (pickupPlace.getAddress() != null) {
                builder.append("&pickup[formatted_address]=").append(urlEncode(pickupPlace.getAddress()));
            }
        }

        if (dropoffLocation != null) {
            builder.append("&dropoff[latitude]=").append(dropoffLocation.getLatitude());
            builder.append("&dropoff[longitude]=").append(dropoffLocation.getLongitude());
            if (dropoffLocation.getName() != null) {
                builder.append("&dropoff[nickname]=").append(urlEncode(dropoffLocation.getName()));
            }
            if (dropoffLocation.getAddress() != null) {
                builder.append("&dropoff[formatted_address]=").append(urlEncode(dropoffLocation.getAddress()));
            }
        }

        String url;

        if (isUberInstalled(context)) {
            url = "uber://?action=setPickup&" + builder.toString();
        } else {

            // Flattens the keys for the web form: "pickup[latitude]" becomes "pickup_latitude",
            // and "pickup[formatted_address]" goes to "pickup_formatted_address" and then to
            // "pickup_address".
            url = "https://m.uber.com/sign-up?" +
                    builder.toString().replace("[", "_").replace("]", "").replace("formatted_", "");
        }

        return url;
    }

    /**
     * Any lookup of the Uber package name that throws NameNotFoundException counts as not
     * installed.
     */
    public static boolean isUberInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(InstalledApp.UBER.getPackageName(), PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
