/*
 * Turns a trip's legs into timeline rows: addLegs filters the incoming legs, and getView inflates
 * a fresh row for each position without reusing views. A null item becomes a request-Uber button
 * filled from the leg at index 1. Every other leg gets a LegTimelineDrawable background and texts
 * chosen by its leg type, and transit icons load asynchronously. The leg at index 1 also decides
 * whether a START leg reads as waiting for an Uber.
 */
package com.calvalio.TAT.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.RoutingLeg;
import com.calvalio.TAT.model.RoutingLeg.LegType;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.NearbyUber;
import com.calvalio.TAT.ui.IconButton;
import com.calvalio.TAT.ui.LegTimelineDrawable;
import com.calvalio.TAT.util.DistanceUtils;
import com.calvalio.TAT.util.RouteImageUtility;
import com.calvalio.TAT.util.UberHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class TripStepAdapter extends ArrayAdapter<RoutingLeg> {

    /**
     * Private "Transit" preferences, read for each row to get the useImperialSystem distance
     * setting.
     */
    private SharedPreferences sp;

    public TripStepAdapter(Context context) {
        super(context, R.layout.cell_direction_step, new ArrayList<RoutingLeg>());
        sp = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RoutingLeg step = super.getItem(position);

        // A null item stands for the "request Uber" row
        int layout = step == null ? R.layout.cell_request_uber : R.layout.cell_direction_step;

        // A new view is inflated on every call, so convertView is never reused. An image listener
        // from an earlier bind therefore holds views that are no longer in this row.
        convertView = LayoutInflater.from(super.getContext()).inflate(layout, parent, false);

        if (step == null) {
            // Only the leg at index 1 is checked, whatever position the null row occupies. If that
            // leg's route is not a NearbyUber, the button keeps its layout defaults.
            if (super.getCount() > 1) {
                RoutingLeg nextStep = super.getItem(1);
                if (nextStep != null && nextStep.getRoute() != null && nextStep.getRoute() instanceof NearbyUber) {
                    NearbyUber uber = (NearbyUber) nextStep.getRoute();
                    String uberHeadsign = uber.getCurrentDirection().getHeadsign();
                    int eta = UberHelper.getUberEtaMinutes(uber);

                    IconButton ib = (IconButton) convertView.findViewById(R.id.request_uber_button);

                    ib.setTitle(super.getContext().getString(R.string.request_uber, uberHeadsign));

                    ib.setSubtitle(super.getContext().getString(R.string.eta_min, Double.valueOf(eta)));
                }
            }
        } else {

            // Attached first so that getBackground() can be cast back to it below and given this
            // leg.
            convertView.setBackgroundDrawable(new LegTimelineDrawable(convertView.getContext()));
            boolean isPublicTransit = step.getLegType() == LegType.TRANSIT;
            int transitOnlyVisibility = isPublicTransit ? View.VISIBLE : View.GONE;

            final TextView timeStart = (TextView) convertView.findViewById(R.id.routing_step_time_start);
            final TextView timeEnd = (TextView) convertView.findViewById(R.id.routing_step_time_end);

            LegTimelineDrawable drawable = ((LegTimelineDrawable) convertView.getBackground());
            drawable.setLeg(step);

            final ImageView icon = (ImageView) (convertView.findViewById(R.id.routing_step_title_icon));
            final TextView title = (TextView) convertView.findViewById(R.id.routing_step_title);

            TextView startStop = (TextView) convertView.findViewById(R.id.routing_step_start_stop);
            TextView endStop = (TextView) convertView.findViewById(R.id.routing_step_end_stop);
            // Follows the device's 12- or 24-hour time setting.
            DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(convertView.getContext());
            if (step.getTimeZone() != null) dateFormat.setTimeZone(step.getTimeZone()); // as the leg's leave and arrive texts

            // The icon starts hidden, and only a successful transit image load shows it. End time
            // and end stop appear only for transit, and only walks hide the start stop.
            icon.setVisibility(View.GONE);
            timeEnd.setVisibility(transitOnlyVisibility);
            startStop.setVisibility(step.getLegType() != LegType.WALK ? View.VISIBLE : View.GONE);
            endStop.setVisibility(transitOnlyVisibility);

            // Cleared so that only transit legs on a NearbyRoute carry an accessibility
            // description.
            convertView.setContentDescription(null);
            switch (step.getLegType()) {
                default:
                    // Whole minutes, truncated: 150000 ms gives 2 with the plural unit, 90000 ms
                    // gives 1, and 59000 ms gives 0 with its own unit.
                    int duration = (int) (step.getDuration() / 60000L);
                    double distance = step.getDistance();
                    int stringId = duration > 1 ? R.string.multiple_abbreviated_minute : (duration == 0 ? R.string.zero_abbreviated_minute : R.string.one_abbreviated_minute);
                    String durationString = title.getResources().getString(stringId);
                    // Metric unless the useImperialSystem preference is true.
                    String distanceString = DistanceUtils.formatDistance(distance, sp.getBoolean("useImperialSystem", false));
                    // Walk text is the fallback, so any other type handled here, such as a kept
                    // WAIT leg, is labelled as a walk. DRIVE and PARK replace it.
                    String text = title.getResources().getString(R.string.walk, distanceString);
                    if (step.getLegType() == LegType.DRIVE)
                        text = title.getResources().getString(R.string.drive, distanceString);
                    else if (step.getLegType() == RoutingLeg.LegType.PARK)
                        text = title.getResources().getString(R.string.park);
                    timeStart.setText(title.getResources().getString(R.string.n_min, duration, durationString));
                    title.setText(text);
                    break;
                case TRANSIT:
                    timeStart.setText(dateFormat.format(step.getStartTime()));
                    timeEnd.setText(dateFormat.format(step.getEndTime()));
                    // Short name plus headsign until the route image arrives, after which the
                    // listener shows the headsign alone beside the icon.
                    title.setText(step.getShortName() + " " + step.getHeadsign());
                    final android.support.v4.content.Loader.OnLoadCompleteListener<Bitmap> listener = new android.support.v4.content.Loader.OnLoadCompleteListener<Bitmap>() {

                        @Override
                        public void onLoadComplete(android.support.v4.content.Loader<Bitmap> loader, Bitmap bitmap) {
                            // A null bitmap leaves the text-only title and the hidden icon as they
                            // are.
                            if (bitmap != null) {
                                icon.setImageBitmap(bitmap);
                                icon.setVisibility(View.VISIBLE);
                                title.setText(step.getHeadsign());
                            }
                        }

                    };
                    // A NearbyRoute leg gets a content description and a route bitmap, and an Uber
                    // leg loads its direction image. Any other route keeps the text title.
                    if (step.getRoute() instanceof NearbyRoute) {
                        convertView.setContentDescription(super.getContext().getString(R.string.trip_planner_leg_accessibility_description, ((NearbyRoute) step.getRoute()).getName(),
                                step.getHeadsign(), step.getLeaveString(super.getContext(), true), step.getFromPlacemark().getName(),
                                step.getArriveString(super.getContext(), true, true), step.getToPlacemark().getName()));
                        RouteImageUtility.loadRouteBitmap(super.getContext(), (NearbyRoute) step.getRoute(), true, RouteImageUtility.RouteImageType.PLANNER, 1, listener);
                    } else if (step.getRoute() instanceof NearbyUber) {
                        final String img = ((NearbyUber) step.getRoute()).getCurrentDirection().getImage();
                        RouteImageUtility.loadImageBitmap(super.getContext(), img, RouteImageUtility.RouteImageType.PLANNER, false, 1, listener);
                    }
                    startStop.setText(step.getFromPlacemark().getName());
                    endStop.setText(step.getToPlacemark().getName());
                    break;
                case START:
                    timeStart.setText(dateFormat.format(step.getStartTime()));
                    title.setText(title.getResources().getString(R.string.leave));
                    // If the leg at index 1 rides a NearbyUber, the leave title becomes a wait
                    // text carrying the Uber ETA.
                    if (super.getCount() > 1) {
                        NearbyService service = super.getItem(1).getRoute();
                        if (service != null && service instanceof NearbyUber) {
                            String uberEtaString = UberHelper.getUberEtaText(super.getContext(), (NearbyUber) service);
                            title.setText(title.getResources().getString(R.string.wait, uberEtaString));
                        }
                    }
                    startStop.setText(step.getFromPlacemark().getName());
                    break;
                case END:
                    // END uses the leg's end time and destination, while START uses the start time
                    // and origin.
                    timeStart.setText(dateFormat.format(step.getEndTime()));
                    title.setText(title.getResources().getString(R.string.arrive));
                    startStop.setText(step.getToPlacemark().getName());
                    break;
            }
        }
        return convertView;
    }

    public void addLegs(Collection<? extends RoutingLeg> collection) {
        // Waits and short walks are skipped unless they belong to car sharing
        for (RoutingLeg step : collection) {
            // Distance is compared with 100 in whatever unit getDistance returns. A
            // non-car-sharing walk of 80 is dropped and one of 150 is kept. Car-sharing waits and
            // walks are always kept.
            if (step.getLegType() == RoutingLeg.LegType.WAIT || (step.getLegType() == RoutingLeg.LegType.WALK && step.getDistance() < 100)) {
                if (step.getTransportationMode() == RoutingLeg.TransportationMode.CAR_SHARING)
                    super.add(step);
            } else {
                super.add(step);
            }
        }
    }
}
