/*
 * Dialog for choosing a return time inside a fixed window, with the picked value kept on
 * quarter-hour steps and clamped between the window's ends. setRange must run before the dialog is
 * created, since bindViews fills the start and until labels from minTime and maxTime. The date and
 * time buttons open platform pickers, and their results update the shared calendar, clamp it and
 * refresh the labels. Only the positive button reports to the listener.
 */
package com.calvalio.TAT.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.DialogFactory;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReturnTimePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener, View.OnClickListener {
	private CalendarListener listener;
	private Button dateButton;
	private Button timeButton;
	private TextView startTimeText;
	private TextView untilText;
	/**
	 * Current selection. setRange resets it to minTime, and each picker callback keeps it within
	 * minTime to maxTime.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Window bounds in epoch milliseconds. Both stay 0 if setRange is never called.
	 */
	private long minTime;
	private long maxTime;
	
	public void setListener(CalendarListener listener) {
		this.listener = listener;
	}
	
	public void setRange(long minTime, long maxTime) {
		// The selection starts at the earliest allowed time.
		calendar.setTimeInMillis(minTime);
		this.minTime = minTime;
		this.maxTime = maxTime;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper dialogContext = new ContextThemeWrapper(super.getActivity(), R.style.DialogStyle);
		LayoutInflater inflater = LayoutInflater.from(dialogContext);
		View pickerView = inflater.inflate(R.layout.communauto_date_time_picker, null);
		
		bindViews(pickerView);
		return DialogFactory.createStyledDialog(super.getActivity(), R.style.DialogStyle)
				.setTitle(R.string.specify_return_time)
				.setView(pickerView)
				.setPositiveButton(R.string.reserve_vehicle, this)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
					// With this empty listener, Cancel closes the dialog but nothing is reported.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setCancelable(true)
				.create();
	}
	
	private void bindViews(View pickerView) {
		startTimeText = (TextView) pickerView.findViewById(R.id.available);
		dateButton = (Button) pickerView.findViewById(R.id.picker_date);
		timeButton = (Button) pickerView.findViewById(R.id.picker_time);
		untilText = (TextView) pickerView.findViewById(R.id.until);
		dateButton.setOnClickListener(this);
		timeButton.setOnClickListener(this);
		updateLabels();
		DateFormat format = android.text.format.DateFormat.getTimeFormat(super.getActivity());
		startTimeText.setText(getString(R.string.reservation_starts_at, format.format(new Date(minTime))));
		String relativeTime = formatRelative(maxTime);
		// Only the first character is lowercased, so the relative phrase reads mid-sentence in the
		// until label.
		relativeTime = relativeTime.substring(0, 1).toLowerCase() + relativeTime.substring(1);
		untilText.setText(getString(R.string.vehicle_available_until, relativeTime));
	}

	@Override
	public void onStart() {
		super.onStart();
		if(super.getDialog() instanceof AlertDialog) {
			int color = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
			((AlertDialog)super.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setTextColor(color);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(listener != null) {
			// Passes the calendar field itself, so later edits in this fragment change the same
			// object the listener holds.
			listener.onCalendarChosen(calendar);
		}
	}

	@Override
	public void onClick(View v) {
		ContextThemeWrapper dialogContext = new ContextThemeWrapper(super.getActivity(), R.style.DialogStyle);
		if(v == dateButton) {
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			new DatePickerDialog(dialogContext, R.style.DialogStyle, this, year, month, day).show();
		} else if(v == timeButton) {
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			
			// Rounds the shown minute up to the next quarter hour, e.g. 07 becomes 15 and 45
			// becomes 00 of the next hour.
			minute += 15;
			minute -= minute % 15;
			if(minute >= 60) {
				minute -= 60;
				hour = (hour + 1) % 24;
			}
			
			new TimePickerDialog(dialogContext, R.style.DialogStyle, this, hour, minute, android.text.format.DateFormat.is24HourFormat(dialogContext)) {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					super.onTimeChanged(view, hourOfDay, minute);
					// Snaps the spinner down to a multiple of 15 as the user scrolls, so 22 shows
					// as 15.
					view.setCurrentMinute(minute - minute % 15);
				}
			}.show();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		// Flooring here also covers minutes that arrive unsnapped, so 22 is stored as 15. Clamping
		// runs afterward, so a time before minTime becomes exactly minTime, even when that is off
		// a quarter hour.
		calendar.set(Calendar.MINUTE, minute - (minute % 15));
		if(calendar.getTimeInMillis() < minTime) {
			calendar.setTimeInMillis(minTime);
		} else if(calendar.getTimeInMillis() > maxTime) {
			calendar.setTimeInMillis(maxTime);
		}
		updateLabels();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// Changing the date keeps the chosen hour and minute and then clamps, so a date past the
		// window yields maxTime.
		if(calendar.getTimeInMillis() < minTime) {
			calendar.setTimeInMillis(minTime);
		} else if(calendar.getTimeInMillis() > maxTime) {
			calendar.setTimeInMillis(maxTime);
		}
		updateLabels();
	}

	private void updateLabels() {
		String date = android.text.format.DateFormat.getLongDateFormat(super.getActivity()).format(calendar.getTime());
		String time = android.text.format.DateFormat.getTimeFormat(super.getActivity()).format(calendar.getTime());
		
		dateButton.setText(date);
		timeButton.setText(time);
	}

	private String formatRelative(long timeMillis) {
		// Produces a relative day phrase with a time, switching to absolute dates beyond a week;
		// FORMAT_SHOW_YEAR adds the year.
		return DateUtils.getRelativeDateTimeString(super.getActivity(), timeMillis, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_YEAR).toString();
	}
}
