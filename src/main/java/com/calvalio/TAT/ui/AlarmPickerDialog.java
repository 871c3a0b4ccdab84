/*
 * Dialog fragment set up through its setters before it is shown. onCreateDialog copies those
 * fields into the inflated layout and the HorizontalNumberPicker. Picker changes come back through
 * onValueChanged, which rewrites the unit text, and the create button's onClick passes the
 * picker's current value to the listener. setWalkingTime may arrive before or after the views
 * exist, so its values are stored and applied whenever the views are there.
 */
package com.calvalio.TAT.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.DialogFactory;

/**
 * Dialog for choosing how many minutes before a departure an alarm rings. The create button
 * reports action 1 with the minutes and the master-alarm flag to the listener.
 */
public class AlarmPickerDialog extends DialogFragment implements DialogInterface.OnClickListener, ValueChangeListener {
	private boolean masterAlarm;
	private ColorStateList textColors;
	private String originalText;
	private int minValue;
	private int maxValue;
	private int value;
	private DialogActionListener listener;
	private String walkingText;
	/**
	 * -1 means no walking time: the line is hidden and no cell is marked.
	 */
	private int walkingMinutes = -1;

	private HorizontalNumberPicker picker;
	private TextView unitText;
	private TextView walkingTimeText;

	public void setMasterAlarm(boolean masterAlarm) {
		this.masterAlarm = masterAlarm;
	}

	public void setTextColors(ColorStateList textColors) {
		this.textColors = textColors;
	}

	public void setOriginalText(String originalText) {
		this.originalText = originalText;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setListener(DialogActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the walking line under the picker and marks its minutes there; -1 minutes hides it.
	 * It may come before or after the dialog is built.
	 */
	public void setWalkingTime(String text, int minutes) {
		walkingText = text;
		walkingMinutes = minutes;
		// walkingTimeText is null before onCreateDialog, so the values wait in the fields until
		// showWalkingTime runs there.
		if (walkingTimeText != null) {
			showWalkingTime();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ContextThemeWrapper dialogContext = new ContextThemeWrapper(super.getActivity(), R.style.DialogStyle);
		View pickerView = LayoutInflater.from(dialogContext).inflate(R.layout.alarm_picker, null);

		TextView departureText = (TextView) pickerView.findViewById(R.id.alarm_departure);
		// Without an original time, the departure line keeps the visibility it has in the layout.
		if (originalText != null) {
			departureText.setText(getString(R.string.departs_at, originalText));
			departureText.setVisibility(View.VISIBLE);
		}
		unitText = (TextView) pickerView.findViewById(R.id.alarm_unit);
		walkingTimeText = (TextView) pickerView.findViewById(R.id.alarm_walking_time);
		picker = (HorizontalNumberPicker) pickerView.findViewById(R.id.alarm_picker);
		if (textColors != null) {
			picker.setTextColors(textColors);
		}
		// The range is set before the value, so the value is clamped against the final range; each
		// range setter also clamps the picker's current value again.
		picker.setMinValue(minValue);
		picker.setMaxValue(maxValue);
		picker.setValue(value);
		picker.setOnValueChangedListener(this);
		// The picker only reports real changes, and the listener was attached after setValue, so
		// this call fills the unit text for the starting value.
		onValueChanged(picker, value, picker.getValue());
		showWalkingTime();

		return DialogFactory.createStyledDialog(super.getActivity(), R.style.DialogStyle)
				.setTitle(R.string.schedule_alarm_create)
				.setView(pickerView)
				.setPositiveButton(R.string.schedule_alarm_create, this)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	private void showWalkingTime() {
		walkingTimeText.setText(walkingText);
		// A negative count hides the line, and zero or more shows it; the same number is marked on
		// the picker, so -1 marks no cell.
		walkingTimeText.setVisibility(walkingMinutes < 0 ? View.GONE : View.VISIBLE);
		picker.setMarkedValue(walkingMinutes);
	}

	@Override
	public void onValueChanged(HorizontalNumberPicker picker, int oldVal, int newVal) {
		// Example: 0 picks zero_minute, 1 picks one_minute, and 5 picks multiple_minute.
		String unit = getString(newVal == 0 ? R.string.zero_minute
				: newVal == 1 ? R.string.one_minute : R.string.multiple_minute);
		unitText.setText(getString(R.string.schedule_alarm_before_departure, unit));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (listener != null) {
			// The reported value is the picker's clamped value, not the value field passed in; the
			// cancel button has no listener, so cancelling reports nothing.
			listener.onDialogAction(dialog, 1, picker.getValue(), masterAlarm);
		}
	}
}
