/*
 * Receives a picked date, or null for none, and the arrive-by flag.
 */
package com.calvalio.TAT.ui;

import java.util.Date;

public interface DateTimeListener {
	void onDateTimeChosen(Date chosenDate, boolean arriveBy);
}
