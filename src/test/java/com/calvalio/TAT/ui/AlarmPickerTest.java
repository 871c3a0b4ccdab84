/*
 * Exercises two dialog fragments inside a bare FragmentActivity, idling the main looper after each
 * show or click so queued dialog work finishes before any assertion. The alarm test sets limits
 * and a value on AlarmPickerDialog, then drags its HorizontalNumberPicker with synthetic touch
 * events. It reads what the listener receives from the positive button. The trip-time test opens
 * the nested TimePickerDialog from the picker_time view and sets a time there. It checks the date
 * and arrive-by flag passed to DateTimeListener, then checks that a fresh fragment left on its
 * first spinner option reports a null date.
 */
package com.calvalio.TAT.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvalio.TAT.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The alarm-offset dialog of a stop schedule and the trip-time dialog of the trip planner, shown
 * in an activity and used the way a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmPickerTest {
	private FragmentActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/**
	 * Runs the tasks queued on the main looper; fragment dialogs and button handlers complete only
	 * after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a finger by the given number of cells, slowly, so the picker settles where it is let go. */
	private static void drag(HorizontalNumberPicker picker, float cells) {
		// One cell spans cellWidth plus cellSpacing; a positive count drags right and lowers the
		// value, as the drag of 2 from 12 to 10 shows.
		float distance = cells * (picker.cellWidth + picker.cellSpacing);
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, 200 + distance / 2, 10, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_MOVE, 200 + distance, 10, 0));
		// The last move and the release share the same x, so the finger is at rest when it lifts.
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20000, MotionEvent.ACTION_UP, 200 + distance, 10, 0));
		idle();
	}

	@Test
	public void createReportsThePickedMinutesNeverPastTheMaximum() {
		final List<Object> reported = new ArrayList<>();
		AlarmPickerDialog picker = new AlarmPickerDialog();
		picker.setMasterAlarm(true);
		picker.setMinValue(0);
		picker.setMaxValue(12);
		// A value of 30, above the maximum of 12, is shown as 12, as the first picker assertion
		// checks.
		picker.setValue(30);
		picker.setListener(new DialogActionListener() {
			@Override
			public void onDialogAction(DialogInterface dialog, int which, int minutes, boolean master) {
				reported.add(which);
				reported.add(minutes);
				reported.add(master);
			}
		});
		picker.show(activity.getSupportFragmentManager(), null);
		idle();
		// Set after the dialog is shown and idled; the text must then appear in the visible
		// alarm_walking_time view.
		picker.setWalkingTime("4 minutes walk to the stop", 4);

		AlertDialog dialog = (AlertDialog) picker.getDialog();
		TextView walking = (TextView) dialog.findViewById(R.id.alarm_walking_time);
		assertEquals(View.VISIBLE, walking.getVisibility());
		assertEquals("4 minutes walk to the stop", walking.getText().toString());

		HorizontalNumberPicker numbers = (HorizontalNumberPicker) dialog.findViewById(R.id.alarm_picker);
		assertEquals(12, numbers.getValue());
		// Dragging towards higher numbers stops at 12; back by two cells gives 10.
		drag(numbers, -3);
		// Three cells towards higher numbers from the maximum leaves the value at 12.
		assertEquals(12, numbers.getValue());
		drag(numbers, 2);
		assertEquals(10, numbers.getValue());

		// The listener gets which as 1, not BUTTON_POSITIVE's -1, along with the 10 picked minutes
		// and the master flag set above.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, reported.get(0));
		assertEquals(10, reported.get(1));
		assertEquals(true, reported.get(2));
	}

	@Test
	public void tripTimeDialogReportsArriveByAndThePickedTimeOrNow() {
		final List<Object> chosen = new ArrayList<>();
		DateTimeListener listener = new DateTimeListener() {
			@Override
			public void onDateTimeChosen(Date date, boolean arriveBy) {
				chosen.add(date);
				chosen.add(arriveBy);
			}
		};
		DateTimePickerFragment fragment = new DateTimePickerFragment();
		fragment.setListener(listener);
		fragment.setArriveBy(true);
		// Starts from the current date; only hour and minute are changed below.
		fragment.setInitialDate(new Date());
		fragment.show(activity.getSupportFragmentManager(), "dateTimePicker");
		idle();

		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		// Tapping picker_time opens a platform TimePickerDialog, fetched as the latest dialog
		// Robolectric recorded.
		dialog.findViewById(R.id.picker_time).performClick();
		idle();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets 8:30 as hour of day and minute; its OK press returns the time to the fragment
		// before the fragment's own positive button reports.
		timePicker.updateTime(8, 30);
		timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The reported date is read through Calendar in the default time zone, and only hour and
		// minute are compared.
		Calendar picked = Calendar.getInstance();
		picked.setTime((Date) chosen.get(0));
		assertEquals(8, picked.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, picked.get(Calendar.MINUTE));
		assertEquals(true, chosen.get(1));

		// Choosing "Leave now" reports no date.
		chosen.clear();
		// A fresh fragment without setArriveBy or setInitialDate; its type spinner must start at
		// position 0, and arriveBy comes back false.
		fragment = new DateTimePickerFragment();
		fragment.setListener(listener);
		fragment.show(activity.getSupportFragmentManager(), "dateTimePicker");
		idle();
		dialog = (AlertDialog) fragment.getDialog();
		assertTrue(((Spinner) dialog.findViewById(R.id.picker_type)).getSelectedItemPosition() == 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(chosen.get(0));
		assertEquals(false, chosen.get(1));
	}
}
