/*
 * Builds a map marker's info window from its title and a snippet string that encodes extra data.
 * An optional "@t"/"@f" prefix picks an active or plain bell icon. The rest of the snippet can
 * hold a car label, a coded timestamp for departure, arrival or update, or a repeat interval in
 * seconds. Each build posts a handler message one second later, which re-shows the window while it
 * stays open, so relative-time labels are recomputed. The inflater, format settings and string
 * resources all come from the single activity passed in.
 */
package com.calvalio.TAT.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.calvalio.TAT.R;
import com.calvalio.TAT.util.CharSequenceUtils;

import java.util.Date;

public class MarkerInfoWindowAdapter implements Handler.Callback, GoogleMap.InfoWindowAdapter {

	private final Activity activity;
	private final Handler refreshHandler = new Handler(this);

	public MarkerInfoWindowAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A non-null view here replaces the map's whole default window, including its frame.
		return getInfoContents(marker);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getInfoContents(Marker marker) {
		// Returning null leaves untitled markers without a custom view.
		if (marker.getTitle() == null || marker.getTitle().isEmpty())
			return null;

		View v = activity.getLayoutInflater().inflate(R.layout.info_window, null);
		((TextView) v.findViewById(R.id.info_name)).setText(marker.getTitle());
		TextView textView = (TextView) v.findViewById(R.id.info_depart);
		// Stays hidden unless setDepartText produces a non-empty label.
		textView.setVisibility(View.GONE);

		ImageView bell = (ImageView) v.findViewById(R.id.info_bell);
		bell.setColorFilter(0xff414141, PorterDuff.Mode.SRC_IN);
		// Only the first two snippet characters decide the bell. Any other snippet, or a null one,
		// hides it.
		if (marker.getSnippet() != null && marker.getSnippet().startsWith("@t")) {
			bell.setVisibility(View.VISIBLE);
			bell.setImageResource(R.drawable.bell_active);
		} else if (marker.getSnippet() != null && marker.getSnippet().startsWith("@f")) {
			bell.setVisibility(View.VISIBLE);
			bell.setImageResource(R.drawable.bell);
		} else {
			bell.setVisibility(View.GONE);
		}

		// A snippet of exactly two characters is just the bell flag, so there is nothing more to
		// label.
		if (marker.getSnippet() != null && marker.getSnippet().length() != 2)
			setDepartText(marker, textView);
		ImageView arrow = (ImageView) v.findViewById(R.id.info_arrow);
		arrow.setVisibility(marker.isFlat() ? View.GONE : View.VISIBLE);

		// Dropping the pending message first keeps a single one-second refresh cycle, for the
		// marker built most recently.
		refreshHandler.removeMessages(0);
		refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(0, marker), 1000);

		return v;
	}

	private void setDepartText(Marker marker, TextView textView) {
		String text = marker.getSnippet();

		// Text starts as the raw snippet, so a snippet with neither "|" nor "<" is shown
		// unchanged.
		if (marker.getSnippet() == null || marker.getSnippet().isEmpty()) {
		} else if (marker.getSnippet().indexOf("|") != -1) {
			text = getCarLabel(marker, textView);
			// A bad field or an unknown code yields null, which keeps the label hidden.
			if (text == null)
				text = getTimeLabel(marker, textView, text);
		} else {
			// For "code<seconds", an unparsable number leaves the raw snippet as the text.
			int arrow = marker.getSnippet().indexOf("<");
			if (arrow != -1) {
				try {
					long interval = Long.parseLong(marker.getSnippet().substring(arrow + 1));
					text = formatFrequency(marker, interval);
				} catch (NumberFormatException ex) {
				}
			}
		}

		if (!CharSequenceUtils.isEmpty(text)) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	private String getCarLabel(Marker marker, TextView textView) {
		String text;
		if (marker.getSnippet().startsWith("car|")) {
			text = marker.getSnippet().substring(marker.getSnippet().lastIndexOf("|") + 1);
		} else {
			text = null;
		}
		return text;
	}

	private String getTimeLabel(Marker marker, TextView textView, String text) {
		try {
			// Field 1 is epoch milliseconds. If it is missing or not a number, the passed-in text
			// is returned unchanged, which is null here.
			Date date = new Date(Long.parseLong(marker.getSnippet().split("\\|")[1]));
			text = formatDeparture(marker, date);
		} catch (NumberFormatException ex) {
		} catch (IndexOutOfBoundsException ex) {
		}
		return text;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Marker marker = (Marker) msg.obj;

		// The refresh repeats every second only while the marker's info window is shown.
		if (marker.isInfoWindowShown()) {
			// Re-showing makes the map ask this adapter again, so the time-based labels are
			// rebuilt.
			marker.showInfoWindow();

			refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(0, marker), 1000);
		}

		return true;
	}

	private String formatDeparture(Marker marker, Date time) {
		// Integer division truncates toward zero: 150 s ahead gives 2 minutes, and 30 s past gives
		// 0 minutes and -30 seconds.
		int seconds = (int) ((time.getTime() - System.currentTimeMillis()) / 1000);
		int minutes = seconds / 60;

		String formattedTime = DateFormat.getTimeFormat(activity).format(time);

		// A value of 0 uses the zero form, 1 or any negative value uses the one form, and anything
		// above 1 uses the multiple form.
		int minuteUnitRes = (minutes == 0 ? R.string.zero_abbreviated_minute : R.string.one_abbreviated_minute);
		if (minutes > 1)
			minuteUnitRes = R.string.multiple_abbreviated_minute;
		String label;
		String dataTag = marker.getSnippet();

		// Strips the two-character bell flag so the code digit comes first.
		if (dataTag.startsWith("@"))
			dataTag = dataTag.substring(2);

		// Code 1: from 0 to 90 minutes ahead the label is relative. Beyond 90 minutes it shows a
		// clock time, and past times use departed_at.
		if (dataTag.startsWith("1|")) {
			if (minutes >= 0)
				if (minutes <= 90)
					label = getString(R.string.departs_in, Integer.valueOf(Math.round(minutes)), getString(minuteUnitRes));
				else
					label = getString(R.string.departs_at, formattedTime);
			else
				label = getString(R.string.departed_at, formattedTime);
		} else if (dataTag.startsWith("0|")) {
			if (minutes >= 0)
				label = getString(R.string.arrives_at, formattedTime);
			else
				label = getString(R.string.arrived_at, formattedTime);
		} else if (dataTag.startsWith("4|")) {
			// Code 4 is an age. More than 90 s ago is shown in minutes, 61–90 s as one minute, and
			// anything else in seconds.
			if (-seconds > 90)
				label = getString(R.string.updated_relative_time_ago, -minutes, getString(R.string.multiple_minute));
			else if (-seconds > 60)
				label = getString(R.string.updated_relative_time_ago, getString(R.string.one), getString(R.string.one_minute));
			else
				label = getString(R.string.updated_relative_time_ago, -seconds, getString(R.string.seconds));

			// An optional non-empty third field, as in "4|ms|text", is appended after a dash.
			String[] split = dataTag.split("\\|");
			if (split.length > 2 && !CharSequenceUtils.isEmpty(split[2]))
				label += " — " + split[2];
		} else {
			label = null;
		}

		return label;
	}

	private String formatFrequency(Marker marker, long interval) {
		// interval / 60 is long division, so 150 s becomes 2 before rounding.
		double minutes = Math.round(interval / 60);

		int StringResource = minutes > 1 ? R.string.multiple_abbreviated_minute : (minutes == 0 ? R.string.zero_abbreviated_minute : R.string.one_abbreviated_minute);

		// Only the "0<" and "1<" prefixes produce text. Any other prefix returns null.
		if (marker.getSnippet().startsWith("0<"))
			return getString(R.string.arrives_minutes_later, minutes);
		else if (marker.getSnippet().startsWith("1<"))
			return getString(R.string.departs_every, (int) minutes, getString(StringResource));

		return null;
	}

	/**
	 * Extra arguments fill the resource's format placeholders.
	 */
	private String getString(int string, Object... args) {
		return activity.getString(string, args);
	}

}
