/*
 * Dialog that lets the user pick a trip date and time, plus a mode from a three-position spinner.
 * Callers configure it with setListener, setArriveBy and setInitialDate before it is shown, and
 * onCreateDialog inflates the layout and binds it through onViewCreated. The date and time buttons
 * open platform picker dialogs seeded from the shared calendar field. Their results write back
 * into that field and refresh the button labels. The OK button reports nothing itself: the
 * listener hears the outcome from onDismiss.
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
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.DialogFactory;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Button dateButton;
	private Button timeButton;
	/**
	 * Single source of the chosen moment. It starts at construction time and is changed by
	 * setInitialDate, by the pickers and by selecting spinner position 0.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Spinner typeSpinner;
	private DateTimeListener listener;
	private boolean arriveBy;
	/**
	 * Set only by setInitialDate with a non-null date. It makes the spinner start at position 1
	 * rather than 0 when arriveBy is false.
	 */
	private boolean hasInitialDate;
	
	public void setListener(DateTimeListener listener) {
		this.listener = listener;
	}
	
	public void setArriveBy(boolean arriveBy) {
		this.arriveBy = arriveBy;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper dialogContext = new ContextThemeWrapper(super.getActivity(), R.style.DialogStyle);
		LayoutInflater inflater = LayoutInflater.from(dialogContext);
		View pickerView = inflater.inflate(R.layout.date_time_picker, null);
		
		// Called directly so that the fields and labels are bound before the dialog is built
		// around this view.
		onViewCreated(pickerView, savedInstanceState);
		return DialogFactory.createStyledDialog(super.getActivity(), R.style.DialogStyle)
				.setTitle(R.string.date_time)
				.setView(pickerView)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.create();
	}
	
	public void setInitialDate(Date date) {
		if(date != null) {
			calendar.setTime(date);
			hasInitialDate = true;
		}
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		typeSpinner = (Spinner) v.findViewById(R.id.picker_type);
		dateButton = (Button) v.findViewById(R.id.picker_date);
		timeButton = (Button) v.findViewById(R.id.picker_time);
		
		dateButton.setOnClickListener(this);
		timeButton.setOnClickListener(this);
		
		// Position 2 means arrive-by, 1 a fixed date, and 0 reports no date. A true arriveBy
		// selects 2 even without an initial date.
		typeSpinner.setSelection(arriveBy ? 2 : hasInitialDate ? 1 : 0);
		typeSpinner.setOnItemSelectedListener(this);
		
		updateLabels();		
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
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// This runs on every dismissal, whether by OK, Cancel or back, so each one reports the
		// spinner's current mode. Position 0 sends null and false. Other positions send the
		// calendar time, with arriveBy true only for position 2.
		if(listener != null && typeSpinner != null) {
			int type = typeSpinner.getSelectedItemPosition();
			if(type == 0) {
				listener.onDateTimeChosen(null, false);
			} else {
				listener.onDateTimeChosen(calendar.getTime(), type == 2);
			}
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

			new TimePickerDialog(dialogContext, R.style.DialogStyle, this, hour, minute, DateFormat.is24HourFormat(dialogContext)).show();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Choosing position 0 resets the calendar to the current time. Other positions keep
		// whatever date is already set.
		if(position == 0) {
			calendar.setTime(new Date());
			updateLabels();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		// Picking a time implies a fixed date, so the mode moves off position 0. An arrive-by
		// selection at 2 is kept.
		if(typeSpinner.getSelectedItemPosition() == 0) {
			typeSpinner.setSelection(1);
		}
		updateLabels();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		if(typeSpinner.getSelectedItemPosition() == 0) {
			typeSpinner.setSelection(1);
		}
		updateLabels();
	}

	private void updateLabels() {
		String date = DateFormat.getLongDateFormat(super.getActivity()).format(calendar.getTime());
		String time = DateFormat.getTimeFormat(super.getActivity()).format(calendar.getTime());
		
		dateButton.setText(date);
		timeButton.setText(time);
	}

}
