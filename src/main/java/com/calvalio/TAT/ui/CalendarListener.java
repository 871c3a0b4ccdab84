/*
 * Callback through which a picker dialog hands back the chosen Calendar.
 */
package com.calvalio.TAT.ui;

import java.util.Calendar;

public interface CalendarListener {
	void onCalendarChosen(Calendar calendar);
}
