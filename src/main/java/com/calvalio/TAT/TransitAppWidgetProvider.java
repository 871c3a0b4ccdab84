/*
 * Drives widget refreshes through AlarmManager. onUpdate schedules WidgetService on an inexact
 * repeating alarm, onDisabled cancels it, and onAppWidgetOptionsChanged fires a single immediate
 * update with an explicit action. Each of these events is also reported to the analytics tracker.
 */
package com.calvalio.TAT;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.calvalio.TAT.service.WidgetService;
import com.calvalio.TAT.util.AnalyticsTracker;

public class TransitAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Static so that a later callback can reach the pending intent an earlier one scheduled; both
	 * paths build it from request code 0 and the same WidgetService intent.
	 */
	private static PendingIntent updatePendingIntent;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		AnalyticsTracker.getInstance(context).trackEvent("Widget enabled");
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		AnalyticsTracker.getInstance(context).trackEvent("Widget disabled");

		// With FLAG_NO_CREATE this returns null instead of creating anything when no matching
		// pending intent exists, so disabling never schedules the service.
		if (updatePendingIntent == null)
			updatePendingIntent = PendingIntent.getService(context, 0, new Intent(context, WidgetService.class),
					PendingIntent.FLAG_NO_CREATE);

		if (updatePendingIntent != null) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(updatePendingIntent);
			updatePendingIntent = null;
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		Intent intent = new Intent(context, WidgetService.class);
		intent.setAction("TRANSIT_APPWIDGET_UPDATE");

		try {
			PendingIntent.getService(context, intent.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}

		AnalyticsTracker.getInstance(context).trackEvent("Widget resized");
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		long now = SystemClock.elapsedRealtime();

		if (updatePendingIntent == null)
			updatePendingIntent = PendingIntent.getService(context, 0, new Intent(context, WidgetService.class),
					PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Starts now on the elapsed-time clock and repeats roughly every 5000 ms; this clock does
		// not wake a sleeping device.
		alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, now, 5 * 1000L, updatePendingIntent);
		AnalyticsTracker.getInstance(context).trackEvent("Widget updated");
	}
}
