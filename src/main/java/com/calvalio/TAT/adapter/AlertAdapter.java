/*
 * Binds service alerts into list rows. For each alert it picks the icon, tint, padding, title,
 * body, date lines and source. Section headers and separators depend on where the first future
 * alert sits in the list. Alerts are added in batches through addAlerts, which the addAll override
 * also uses, so each batch triggers one change notification. Header and separator choices rescan
 * the whole list on every bind, so they assume the alerts are already in display order. A static
 * helper also builds readable hour ranges from the loader's selected hours string.
 */
package com.calvalio.TAT.adapter;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.loader.ServiceAlertLoader;
import com.calvalio.TAT.model.cpp.ServiceAlert;
import com.calvalio.TAT.model.cpp.ServiceAlert$Severity;
import com.calvalio.TAT.util.CharSequenceUtils;
import com.calvalio.TAT.util.DisplayUnits;
import com.calvalio.TAT.util.RouteTextFormatter;
import com.calvalio.TAT.service.TextViewImageGetter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class AlertAdapter extends ArrayAdapter<ServiceAlert> {

    /**
     * Sends varargs additions through addAlerts so a batch gives one change notification instead
     * of one per alert.
     */
    @Override
    public void addAll(ServiceAlert... items) {
        addAlerts(items);
    }

    public AlertAdapter(Context context) {
        super(context, R.layout.cell_alert, new ArrayList<ServiceAlert>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServiceAlert item = super.getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.cell_alert, parent, false);
        }

        bindAlertView(position, item, convertView);

        return convertView;
    }

    private void bindAlertView(int position, ServiceAlert item, View view) {
        ImageView iconView = (ImageView) view.findViewById(R.id.alert_icon);
        TextView titleView = (TextView) view.findViewById(R.id.alert_title);
        TextView contentView = (TextView) view.findViewById(R.id.alert_content);
        TextView startDateView = (TextView) view.findViewById(R.id.alert_start_date);
        TextView endDateView = (TextView) view.findViewById(R.id.alert_end_date);
        TextView sourceView = (TextView) view.findViewById(R.id.alert_source);
        View splitView = view.findViewById(R.id.alert_split);

        // A null severity is not INFO, so it picks the downtime icon here; the null branch below
        // then replaces it with the good icon.
        boolean isInfo = item.getSeverity() == ServiceAlert$Severity.INFO;
        int resourceICon = isInfo ? R.drawable.all_lines_info : R.drawable.all_lines_downtime;

        float oneDpInPx = DisplayUnits.dipToPx(1f, super.getContext());
        // Only the top padding is changed below, so the left padding is a stable base even when a
        // row view is recycled.
        int padding = contentView.getPaddingLeft();
        // A null severity gets the good icon, the good tint and a larger top padding; e.g. padding
        // 16px with 1dp = 2px gives 34px, against 14px for an alert with a severity.
        if (item.getSeverity() == null) {
            resourceICon = R.drawable.all_lines_good;
            contentView.setPadding(padding, (int) (padding * 2f + oneDpInPx), padding, padding);
            iconView.setColorFilter(android.support.v4.content.ContextCompat.getColor(super.getContext(), R.color.alert_good));
        } else {
            contentView.setPadding(padding, (int) (padding - oneDpInPx), padding, padding);
            iconView.setColorFilter(item.getSeverity().getColor(super.getContext()));
        }

        iconView.setImageResource(resourceICon);

        if (!CharSequenceUtils.isEmpty(item.getType())) {
            titleView.setText(item.getType());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // HTML content is parsed with an image getter bound to this view so inline images can load
        // into it. Plain content is formatted by RouteTextFormatter, which also receives this
        // adapter.
        if (item.isContentHTML()) {
            contentView.setText(Html.fromHtml(item.getContent(), new TextViewImageGetter(contentView), null));
        } else {
            RouteTextFormatter.setAlertText(item, contentView, this);
        }

        // An alert that has already started, or has no start, shows when it was posted, and only
        // if that time is in the past. An alert that starts later shows its start time instead.
        if (item.getStartAt() == null || item.getStartAt().before(new Date())) {
            if (item.getCreatedAt() != null && item.getCreatedAt().before(new Date())) {
                String time = DateUtils.formatDateTime(super.getContext(), item.getCreatedAt().getTime(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);

                startDateView.setText(super.getContext().getString(R.string.alert_posted_on, time));
                startDateView.setVisibility(View.VISIBLE);
            } else {
                startDateView.setVisibility(View.GONE);
            }
        } else {
            if (item.getStartAt() != null) {
                String time = DateUtils.formatDateTime(super.getContext(), item.getStartAt().getTime(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);

                startDateView.setText(super.getContext().getString(R.string.alert_starts_on, time));
                startDateView.setVisibility(View.VISIBLE);
            } else {
                startDateView.setVisibility(View.GONE);
            }
        }

        if (item.getPlannedEndAt() != null) {
            String time = DateUtils.formatDateTime(super.getContext(), item.getPlannedEndAt().getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);

            endDateView.setText(super.getContext().getString(R.string.alert_planned_end_date, time));
            endDateView.setVisibility(View.VISIBLE);
        } else {
            endDateView.setVisibility(View.GONE);
        }

        if (!CharSequenceUtils.isEmpty(item.getSource())) {
            sourceView.setText(super.getContext().getString(R.string.alert_source_name, item.getSource()));
            sourceView.setVisibility(View.VISIBLE);
        } else {
            sourceView.setVisibility(View.GONE);
        }

        TextView timeTitleView = (TextView) view.findViewById(R.id.alert_time_title);

        // The first future alert gets the future header even at position 0; otherwise row 0 heads
        // the current status section.
        if (isFirstFutureAlert(position)) {
            view.findViewById(R.id.alert_title_holder).setVisibility(View.VISIBLE);

            timeTitleView.setText(super.getContext().getString(R.string.future_alerts).toUpperCase());
        } else if (position == 0) {
            view.findViewById(R.id.alert_title_holder).setVisibility(View.VISIBLE);

            timeTitleView.setText(super.getContext().getString(R.string.current_service_status).toUpperCase());
        } else {
            view.findViewById(R.id.alert_title_holder).setVisibility(View.GONE);
        }

        // The separator is hidden only on the row directly above the first future alert. The
        // last-row check short-circuits first, so position + 1 is never looked up past the end.
        // E.g. if future alerts begin at index 3, row 2 hides its split.
        if ((position == super.getCount() - 1) || !isFirstFutureAlert(position + 1)) {
            splitView.setVisibility(View.VISIBLE);
        } else {
            splitView.setVisibility(View.GONE);
        }
    }

    /**
     * Scans from the start for the first alert marked future and reports whether it sits at
     * position; the result is false when no alert is future. The scan is linear in the list size
     * and runs up to twice per bound row.
     */
    private boolean isFirstFutureAlert(int position) {
        boolean first = false;

        for (int i = 0; i < super.getCount(); i++) {
            if (super.getItem(i).isFutureAlert()) {
                if (i == position) {
                    first = true;
                }
                break;
            }
        }

        return first;
    }

    /**
     * With notification off, each add does not refresh the list. It is switched back on before the
     * single notifyDataSetChanged.
     */
    public void addAlerts(ServiceAlert... items) {
        super.setNotifyOnChange(false);
        for (ServiceAlert alert : items) {
            super.add(alert);
        }
        super.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

    /**
     * Selected hours are ranges separated by '|', each a start and an end in minutes separated by
     * a comma. Returns an empty string when no hours are selected.
     */
    public static String getActiveHoursText(Context context) {
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        String times = ServiceAlertLoader.getCurrentSelectedHours();
        StringBuilder builder = new StringBuilder();
        long now = new Date().getTime();
        long midnight = now;

        // Truncates the current time to a whole number of days since the epoch, which is midnight
        // UTC.
        midnight -= midnight % (1000 * 60 * 60 * 24);

        long offset = TimeZone.getDefault().getOffset(now);

        if (times != null) {
            for (String range : times.split("\\|")) {
                String[] hours = range.split(",");
                // A range whose numbers fail to parse is skipped without adding text.
                try {
                    // Subtracting the zone offset cancels the offset the formatter adds back, so
                    // the minutes print as clock time. E.g. with offset +1h, 420 gives 06:00 UTC,
                    // shown as 7:00.
                    long start = midnight + 1000 * 60 * Long.parseLong(hours[0]) - offset;
                    long end = midnight + 1000 * 60 * Long.parseLong(hours[1]) - offset;

                    if (builder.length() > 0) {
                        builder.append(", ");
                    }

                    //Strip the AM/PM marker from the start of the range
                    builder.append(df.format(new Date(start)).replaceAll("(?i) ?(am|pm)$", ""));
                    // Only the end keeps its AM/PM marker, giving text such as 9:00-5:00 PM.
                    builder.append("-");
                    builder.append(df.format(new Date(end)));
                } catch (NumberFormatException e) {
                }
            }
        }

        return builder.toString();
    }

}
