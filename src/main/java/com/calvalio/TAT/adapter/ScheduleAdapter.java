/*
 * Shows route schedules as one flat list in which each day section is a header row followed by its
 * departure rows. Entries are ResultOrError values: an entry without a value is a header whose
 * message is the date label. addSchedules appends sections, records the first upcoming departure
 * for bolding and can scroll to the last past one. getView picks the header or item layout and may
 * ask a LoadMoreListener for more rows. Change notification is off, so only addSchedules refreshes
 * the list. Row and alarm clicks go to one external listener, with the ScheduleItem stored as a
 * view tag.
 */
package com.calvalio.TAT.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.ResultOrError;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteSchedule;
import com.calvalio.TAT.model.cpp.ScheduleItem;
import com.calvalio.TAT.util.CharSequenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleAdapter extends ArrayAdapter<ResultOrError<ScheduleItem>> implements OnClickListener {
    private OnClickListener clickListener;
    private LoadMoreListener loadMoreListener;
    private ListView listView;
    /**
     * How many rows from the end trigger loading more; 1 means only the last row.
     */
    private int loadMoreThreshold = 1;
    private String headsign;
    /**
     * Tint for alarm icons, set by setRouteColor.
     */
    private int textColor = Color.BLACK;
    private boolean useLibertyBell = false;
    /**
     * First non-past item of the latest addSchedules call. It is compared by identity to decide
     * which time is drawn bold.
     */
    private ScheduleItem nextItem;
    /**
     * Zone that schedule times are shown in; must be set before item rows are bound.
     */
    private TimeZone timeZone;

    public ScheduleAdapter(Context context) {
        super(context, R.layout.cell_schedule_item, new ArrayList<ResultOrError<ScheduleItem>>());
        // With notification off, add only changes the data; addSchedules refreshes once at the
        // end.
        setNotifyOnChange(false);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setClickListener(OnClickListener onClickListener) {
        clickListener = onClickListener;
    }

    public void setHeadsign(String headsign) {
        this.headsign = headsign;
    }

    public void setUseLibertyBell(boolean useLibertyBell) {
        this.useLibertyBell = useLibertyBell;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultOrError<ScheduleItem> resultOrError = super.getItem(position);
        // A recycled view is reused only if it is the right kind. Header views are recognised by
        // their title view and item views by their time view; otherwise the matching layout is
        // inflated.
        if (convertView == null
                || (!resultOrError.hasValue() && convertView.findViewById(R.id.schedule_title) == null)
                || (resultOrError.hasValue() && convertView.findViewById(R.id.schedule_time) == null)) {

            if (resultOrError.hasValue()) {
                convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.cell_schedule_item, parent, false);
            } else {
                convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.cell_schedule_title, parent, false);
            }
        }

        if (resultOrError.hasValue()) {
            bindScheduleView(convertView, resultOrError.getValue());
        } else {
            ((TextView) convertView.findViewById(R.id.schedule_title)).setText(resultOrError.getMessage().toUpperCase());
        }

        // Fires on every bind of a row within the threshold of the end, so the listener may be
        // called repeatedly for the same rows and must tolerate that.
        if (loadMoreListener != null && position >= getCount() - loadMoreThreshold) {
            loadMoreListener.onLoadMore();
        }


        return convertView;
    }

    /**
     * Rows, alarm icons and alarm deltas all use this adapter as their listener. The external
     * listener tells them apart by view and reads the ScheduleItem tag.
     */
    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    /**
     * Uses the default threshold of 1.
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        setLoadMoreListener(loadMoreListener, 1);
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener, int loadMoreThreshold) {
        this.loadMoreListener = loadMoreListener;
        this.loadMoreThreshold = loadMoreThreshold;
    }

    /**
     * setListView must be called first when scrollToCurrent is true. scrollIndex ends one past the
     * index of the last past item, so setSelection(scrollIndex - 1) lands on that item. E.g. a
     * header at 0 and past items at 1 and 2 give scrollIndex 3 and select row 2.
     */
    public void addSchedules(RouteSchedule[] schedules, boolean scrollToCurrent) {
        int scrollIndex = -1;
        nextItem = null;

        for (RouteSchedule schedule : schedules) {
            long sectionDate = schedule.getSectionDate();

            String dateName;
            // A section dated today shows only the time. A section whose UTC day start is today
            // gets a relative label with weekday and time. Any other section shows weekday and
            // time.
            if (DateUtils.isToday(sectionDate)) {
                dateName = DateUtils.formatDateRange(super.getContext(), sectionDate, sectionDate, DateUtils.FORMAT_SHOW_TIME);
            } else if (DateUtils.isToday(sectionDate - (sectionDate % DateUtils.DAY_IN_MILLIS))) {
                dateName = DateUtils.getRelativeDateTimeString(super.getContext(),
                        sectionDate,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.DAY_IN_MILLIS * 2,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY).toString();
            } else {
                dateName = DateUtils.formatDateRange(super.getContext(), sectionDate, sectionDate,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY);
            }

            ResultOrError<ScheduleItem> item = new ResultOrError<ScheduleItem>(dateName);
            super.add(item);

            ScheduleItem before = null;

            for (ScheduleItem scheduleItem : schedule.getScheduleItems()) {
                item = new ResultOrError<ScheduleItem>(scheduleItem);
                super.add(item);

                // Each past item moves the scroll target forward. The first non-past item across
                // all sections becomes nextItem.
                if (scheduleItem.isPast()) {
                    scrollIndex = super.getCount();
                } else if (nextItem == null) {
                    nextItem = scheduleItem;
                }

                // The detailed line is shown when an item equals the one before it in the same
                // section. The first item of each section is compared to null and gets false.
                scheduleItem.setDisplayDetailedLine(scheduleItem.equals(before));
                before = scheduleItem;
            }
        }

        super.notifyDataSetChanged();

        if (scrollIndex != -1 && scrollToCurrent) {
            listView.setSelection(scrollIndex - 1);
        }
    }

    /**
     * Alarm icons take the route color when the route uses white text, otherwise black.
     */
    public void setRouteColor(NearbyRoute route) {
        if (route.isUseWhiteTextColor()) {
            textColor = route.getColor();
        } else {
            textColor = Color.BLACK;
        }
    }

    private void bindScheduleView(View view, ScheduleItem item) {
        TextView timeTextView = (TextView) view.findViewById(R.id.schedule_time);
        TextView headsignTextView = (TextView) view.findViewById(R.id.schedule_headsign);
        LinearLayout realTimeView = (LinearLayout) view.findViewById(R.id.schedule_realtime);
        ImageView alarmView = (ImageView) view.findViewById(R.id.schedule_alarm);
        TextView alarmDeltaView = (TextView) view.findViewById(R.id.schedule_alarm_delta);

        // Tagging the row and the alarm icon with the item lets the shared click listener know
        // which departure was tapped.
        view.setOnClickListener(this);
        view.setTag(R.id.tag_schedule, item);

        // The active bell is shown only for upcoming items that have an alarm; the flag picks
        // between two icon sets.
        alarmView.setImageResource((item.hasAlarm() && !item.isPast()
                ? (useLibertyBell ? R.drawable.liberty_bell_active : R.drawable.bell_active)
                : (useLibertyBell ? R.drawable.liberty_bell : R.drawable.bell)));
        alarmView.setTag(R.id.tag_schedule, item);
        // Past items and frequency-based items offer no alarm.
        alarmView.setVisibility(!item.isPast() && !item.isFrequency() ? View.VISIBLE : View.GONE);
        alarmView.setColorFilter(textColor);

        if (item.hasAlarm() && !item.isPast()) {
            String minuteUnit = super.getContext().getString(R.string.multiple_abbreviated_minute);
            // The alarm delta is in seconds; e.g. 900 shows as 15 minutes, and integer division
            // drops leftover seconds.
            alarmDeltaView.setText(super.getContext().getString(R.string.n_min, item.getAlarmDelta() / 60, minuteUnit));
            alarmDeltaView.setVisibility(View.VISIBLE);
        } else {
            alarmDeltaView.setVisibility(View.GONE);
        }

        // A master alarm is dimmed and its click handlers are removed, so it cannot be changed
        // from this row.
        if (item.isAlarmIsMaster()) {
            setViewAlpha(alarmView, 0.6f);
            alarmView.setOnClickListener(null);
            alarmDeltaView.setOnClickListener(null);
        } else {
            setViewAlpha(alarmView, 1f);
            alarmView.setOnClickListener(this);
            alarmDeltaView.setOnClickListener(this);
        }

        // Frequency items with the detailed line show a headway summary instead of a single time.
        if (item.isFrequency() && item.isDisplayDetailedLine()) {
            timeTextView.setText(formatFrequency(item));

        } else {
            //convert utc to selected timezone before formatting it.
            long startTime = item.getStartTime();
            // Removing the device offset and adding the schedule zone's offset shifts the instant
            // so the device-zone formatter prints the schedule zone's clock time. E.g. with the
            // device at UTC+2 and the zone at UTC-5, the value moves back 7 hours.
            long convertedTime = startTime - TimeZone.getDefault().getOffset(startTime);
            long newTimeWithDaylightSavings = convertedTime + timeZone.getOffset(convertedTime);
            java.util.Date date = new Date(newTimeWithDaylightSavings);
            timeTextView.setText(DateFormat.getTimeFormat(getContext()).format(date));
        }

        if (item.isRealTime()) {
            ImageView leftRealTimeView = (ImageView) realTimeView.getChildAt(0);
            ImageView rightRealTimeView = (ImageView) realTimeView.getChildAt(1);
            ColorFilter filter = new PorterDuffColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
            leftRealTimeView.setColorFilter(filter);
            rightRealTimeView.setColorFilter(filter);

            // The animation starts only if the indicator is not already showing a started
            // animation, so rebinding a row does not restart it.
            if (realTimeView.getVisibility() != View.VISIBLE
                    || realTimeView.getAnimation() == null
                    || !realTimeView.getAnimation().hasStarted()) {
                realTimeView.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Animation anim = AnimationUtils.loadAnimation(leftRealTimeView.getContext(), R.anim.real_time_anim);
                    // Both icons use the same animation, but the left one starts 200ms later and
                    // the right one runs 200ms longer, so their timings differ.
                    anim.setStartOffset(anim.getStartOffset() + 200);

                    Animation anim2 = AnimationUtils.loadAnimation(leftRealTimeView.getContext(), R.anim.real_time_anim);
                    anim2.setDuration(anim2.getDuration() + 200);

                    leftRealTimeView.startAnimation(anim);
                    rightRealTimeView.startAnimation(anim2);
                }
            }
        } else {
            realTimeView.setVisibility(View.GONE);
        }

        // This is an identity check: only the exact instance picked in addSchedules is bolded.
        if (nextItem == item) {
            timeTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            timeTextView.setTypeface(Typeface.DEFAULT);
        }

        // Past departures are drawn at half opacity.
        setViewAlpha(view, item.isPast() ? 0.5f : 1.0f);

        // The headsign, the drop-off-only note and the additional info are joined with " — ",
        // skipping empty parts. The view hides when all parts are empty.
        StringBuilder headsignBuilder = new StringBuilder();

        if (!CharSequenceUtils.isEmpty(item.getHeadsign())) {
            headsignBuilder.append(item.getHeadsign());
        }

        if (item.isPickupCancelled()) {
            if (headsignBuilder.length() > 0) {
                headsignBuilder.append(" — ");
            }
            headsignBuilder.append(super.getContext().getString(R.string.dropoff_only));
        }

        if (!CharSequenceUtils.isEmpty(item.getAdditionalInfo())) {
            if (headsignBuilder.length() > 0) {
                headsignBuilder.append(" — ");
            }
            headsignBuilder.append(item.getAdditionalInfo());
        }

        if (headsignBuilder.length() > 0) {
            headsignTextView.setVisibility(View.VISIBLE);
            headsignTextView.setText(headsignBuilder);
        } else {
            headsignTextView.setVisibility(View.GONE);
        }
    }

    private String formatFrequency(ScheduleItem item) {
        // Headway seconds become whole minutes, e.g. 600 gives 10. The end time is formatted in
        // the device zone without a shift.
        int minutes = item.getFrequencyHeadwaySec() / 60;
        String time = DateFormat.getTimeFormat(super.getContext()).format(new Date(item.getEndTime()));
        return super.getContext().getString(R.string.every_min_until, minutes, time);
    }

    /**
     * Before Honeycomb there is no setAlpha, so a zero-length alpha animation with fillAfter holds
     * the opacity instead.
     */
    @SuppressLint("NewApi")
    private void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        } else {
            AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
            anim.setDuration(0);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }
    }
}
