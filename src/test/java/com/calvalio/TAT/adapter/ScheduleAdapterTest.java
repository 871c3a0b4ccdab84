/*
 * Checks that ScheduleAdapter lists King Street's days, each as a header followed by its
 * departures, with times in the line's time zone. The test loads the schedule and then one more
 * day, and marks tomorrow's first item as real-time and its second with an alarm. Rows are built
 * through getView, also from recycled views of the other kind. A tap on a row and a tap on its
 * bell must both hand the listener that row's ScheduleItem.
 */
package com.calvalio.TAT.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.loader.ScheduleLoader;
import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.RouteSchedule;
import com.calvalio.TAT.model.cpp.ScheduleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The adapter as ScheduleFragment wires and feeds it, with King Street's days from the core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAdapterTest {

    @Test
    public void daysUnderTheirHeadersWithTimesRealtimeMarksAndAlarmBells() {
        TransitActivity activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        // Reset after the activity is built, so getInstance below creates a fresh library for this
        // test.
        ReflectionHelpers.setStaticField(TransitLib.class, "libInstance", null);
        NearbyRoute king = TransitLib.getInstance(activity).getAllRoutes(true)[0].getRoutes().get(0);
        final List<Object> taps = new ArrayList<>();
        ScheduleAdapter adapter = new ScheduleAdapter(activity);
        // Records the ScheduleItem that the adapter stored on the tapped view under
        // R.id.tag_schedule.
        adapter.setClickListener(v -> taps.add(v.getTag(R.id.tag_schedule)));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        adapter.setListView(list);
        adapter.setTimeZone(TimeZone.getTimeZone(king.getTimeZone()));
        adapter.setRouteColor(king);

        // Its result is discarded: the load-more call that follows extends what this one loaded,
        // which gives two days.
        new ScheduleLoader(activity, king, null, false).loadInBackground();
        // load more: the schedule so far, one day longer
        RouteSchedule[] days = new ScheduleLoader(activity, king, null, true).loadInBackground();
        assertEquals(2, days.length);
        RouteSchedule today = days[0], tomorrow = days[1];
        // The index of tomorrow's header is today's items plus 1, because row 0 is today's header.
        // With 5 items today, tomorrow's header is row 6.
        int first = today.getScheduleItems().length + 1;
        ScheduleItem live = tomorrow.getScheduleItems()[0];
        ScheduleItem belled = tomorrow.getScheduleItems()[1];
        live.setRealTime(true);
        belled.setAlarmId(4);
        belled.setAlarmDelta(600);
        adapter.setHeadsign(king.getCurrentDirection().getHeadsign());
        adapter.addSchedules(days, true);

        // Each day adds one header plus its items: the first rows come before tomorrow, then
        // tomorrow's header and its items.
        assertEquals(first + 1 + tomorrow.getScheduleItems().length, adapter.getCount());
        View header = adapter.getView(first, null, list);
        TextView title = header.findViewById(R.id.schedule_title);
        assertNotNull(title);
        String day = title.getText().toString();
        assertEquals(day.toUpperCase(), day);
        TextView firstTitle = adapter.getView(0, null, list).findViewById(R.id.schedule_title);
        // The two headers name different days.
        assertNotEquals(day, firstTitle.getText().toString());

        // A header passed as convertView must not come back as a header: this item row has no
        // title view.
        View liveRow = adapter.getView(first + 1, header, list);
        assertNull(liveRow.findViewById(R.id.schedule_title));
        // The expected time uses the device's time format in the line's zone, matching the
        // adapter's setup.
        java.text.DateFormat wallTime = DateFormat.getTimeFormat(activity);
        wallTime.setTimeZone(TimeZone.getTimeZone(king.getTimeZone()));
        assertEquals(wallTime.format(new Date(live.getStartTime())),
                ((TextView) liveRow.findViewById(R.id.schedule_time)).getText().toString());
        assertEquals(View.VISIBLE, liveRow.findViewById(R.id.schedule_realtime).getVisibility());
        assertEquals(R.drawable.bell, bell(liveRow));
        // Without an alarm, the bell is the plain drawable and the delta is hidden.
        assertEquals(View.GONE, liveRow.findViewById(R.id.schedule_alarm_delta).getVisibility());

        // Recycling the real-time row for the alarmed item must hide the real-time mark again.
        View belledRow = adapter.getView(first + 2, liveRow, list);
        assertEquals(View.GONE, belledRow.findViewById(R.id.schedule_realtime).getVisibility());
        assertEquals(R.drawable.bell_active, bell(belledRow));
        TextView delta = belledRow.findViewById(R.id.schedule_alarm_delta);
        assertEquals(View.VISIBLE, delta.getVisibility());
        // An alarm delta of 600 shows as 10 min, that is 600 / 60.
        assertEquals("10 min", delta.getText().toString());
        // An item view passed back for the header position still yields a header.
        assertNotNull(adapter.getView(first, belledRow, list).findViewById(R.id.schedule_title));

        View row = adapter.getView(first + 2, null, list);
        row.performClick();
        row.findViewById(R.id.schedule_alarm).performClick();
        assertEquals(2, taps.size());
        // assertSame checks identity: both the row and its bell hand over the very item that was
        // marked.
        assertSame(belled, taps.get(0));
        assertSame(belled, taps.get(1));
    }

    /**
     * Asserts that the bell is shown and returns the resource id its drawable was created from.
     */
    private static int bell(View row) {
        ImageView bell = row.findViewById(R.id.schedule_alarm);
        assertEquals(View.VISIBLE, bell.getVisibility());
        return shadowOf(bell.getDrawable()).getCreatedFromResId();
    }
}
