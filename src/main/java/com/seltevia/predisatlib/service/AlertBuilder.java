/*
 * Schedules the alarms for saved pass and flare alerts. The constructor reads the alert lead times
 * and quiet hours, then a background thread cancels the alarms from the previous run, reloads the
 * saved lists and calls readAlertPref. readAlertPref sets alertTime for each lead time and calls
 * buildAlerts, and buildAlerts filters each event through checkTime before createAlarm registers
 * it. The fields alertTime, intent and alarmCount are shared state across these calls. alarmCount
 * ends up as the number of request codes used, and it is stored so that the next run can cancel
 * them.
 */
package com.seltevia.predisatlib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;

import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.Common;
import com.seltevia.predisatlib.Common.SaveType;
import com.seltevia.predisatlib.ListSavedActivity;
import com.seltevia.predisatlib.R;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.Event.Type;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlertBuilder {
	private final Context context;
	/**
	 * Both are the stored value times 60 and are compared with seconds since midnight in
	 * checkTime; when both are 0 (the default), neither range test can hold, so no event is ever
	 * quiet.
	 */
	private final int quietStart, quietEnd;
	private final String prefAlert;
	private final AlarmManager alarmManager;
	private final Intent intent;
	/**
	 * This is the request code for the next PendingIntent; after readAlertPref it equals the
	 * number of codes used (0 to n-1).
	 */
	private int alarmCount;
	/**
	 * Holds the current lead time in milliseconds, or -1 for an entry that would not parse;
	 * checkTime and createAlarm read it, so it must be set before buildAlerts runs.
	 */
	private int alertTime;

	public AlertBuilder(Context context) {
		this.context = context;
		final SharedPreferences prefs = App.getPrefs();
		prefAlert = prefs.getString(context.getString(R.string.key_prefAlert), "");
		quietStart = prefs.getInt(context.getString(R.string.key_quietStart), 0) * 60;
		quietEnd = prefs.getInt(context.getString(R.string.key_quietEnd), 0) * 60;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		intent = new Intent(context, AlertReceiver.class);

		// The order matters: cancelling first frees request codes 0 to n-1, which this run reuses
		// from alarmCount 0, and loadData must finish before the lists are read.
		new Thread(new Runnable() {
			public void run() {
				cancelAlerts();
				ListSavedActivity.loadData(false);

				readAlertPref();
			}
		}).start();
	}

	private void readAlertPref() {
		// pro mode allows several alert times; otherwise only a single alert time is used
		if (Common.isPro()) {
			// With "10 30" this schedules each alert twice, at 10 and at 30 minutes ahead; an
			// empty preference gives one empty token, which fails to parse.
			for (String pref : prefAlert.split(" ")) {
				try {
					alertTime = Integer.parseInt(pref);
					// simplifies later calculations because all numbers in milliseconds
					alertTime = alertTime * 60 * 1000;
				} catch (NumberFormatException e) {
					alertTime = -1;
				}
				if (alertTime != -1)
					buildAlerts();
				// alarmCount is cumulative, so this stops only while nothing has been counted yet,
				// when the first entry fails to parse or no alert is saved. Quiet hours alone do not
				// stop the later lead times.
				if (alarmCount == 0 && (alertTime == -1 || ListSavedActivity.getList(SaveType.ALERT, Type.PASS).isEmpty()
						&& ListSavedActivity.getList(SaveType.ALERT, Type.FLARE).isEmpty())) break;
			}
			// This is stored even when it is 0, so the next cancelAlerts loop does nothing.
			App.getPrefsExtra().edit().putInt(context.getString(R.string.key_piNum), alarmCount).apply();
		} else {
			try {
				alertTime = Integer.parseInt(prefAlert);
				// simplifies later calculations because all numbers in milliseconds
				alertTime = alertTime * 60 * 1000;
			} catch (NumberFormatException e) {
				alertTime = -1;
			}
			if (alertTime != -1)
				buildAlerts();
			App.getPrefsExtra().edit().putInt(context.getString(R.string.key_piNum), alarmCount).apply();
		}
	}

	private synchronized void cancelAlerts() {
		// Extras do not take part in PendingIntent matching, so the shared intent with request
		// codes counted down from the stored count (3 gives 2, 1, 0) finds every alarm from the
		// last run.
		int i = App.getPrefsExtra().getInt(context.getString(R.string.key_piNum), 0);
		if (i > 0) {
			do {
				i--;
				PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
			} while (i > 0);
		}
	}

	private synchronized void buildAlerts() {
		final List<EventPass> passList = ListSavedActivity.getList(SaveType.ALERT, Type.PASS);
		final List<EventFlare> flareList = ListSavedActivity.getList(SaveType.ALERT, Type.FLARE);
		List<Event> eventList = new ArrayList<>(passList.size() + flareList.size());
		eventList.addAll(passList);
		eventList.addAll(flareList);

		for (Event ev: eventList) {
			Calendar cal = null;
			if (ev instanceof EventPass)
				cal = ((EventPass) ev).calStart;
			else if (ev instanceof EventFlare)
				cal = ((EventFlare) ev).cal;

			// Events of any other subclass have no calendar here and get no alarm.
			if (cal != null) {
				if (checkTime(cal))
					createAlarm(ev);
			}
		}
	}

	private boolean checkTime(Calendar cal) {
		// adjust the calendar to UTC time, then substract alert time to reach result time
		final Calendar eventTime = (Calendar) cal.clone();
		// For a 10-minute lead time, 600000 ms is subtracted, so an event at 22:05 is checked at
		// 21:55 once the tzOffset and dst shift is applied.
		eventTime.add(Calendar.MILLISECOND, Common.tzOffset + Common.dst - alertTime);
		// int data in seconds for easy calculations
		int event = (eventTime.get(Calendar.HOUR_OF_DAY) * 3600) + (eventTime.get(Calendar.MINUTE) * 60) + eventTime.get(Calendar.SECOND);

		// The bounds are exclusive. With quiet hours 22:00 to 06:00 (79200 and 21600), start is
		// greater than end, so 23:00 (82800) and 05:00 both return false, and 12:00 returns true.
		// When start equals end, no time is quiet.
		return !((quietStart < quietEnd && quietStart < event && quietEnd > event) ||
					(quietStart > quietEnd && (quietStart < event || quietEnd > event)));
	}

	private synchronized void createAlarm(@NonNull Event ev) {
		int index = -1;
		String type = null;
		if (ev instanceof EventPass) {
			type = Type.PASS.name();
			// The index is the event's position in today's alert list; AlertReceiver resolves it
			// against the list as it is when the alarm fires.
			index = ListSavedActivity.getList(SaveType.ALERT, Type.PASS).indexOf(ev);
		} else if (ev instanceof EventFlare) {
			type = Type.FLARE.name();
			index = ListSavedActivity.getList(SaveType.ALERT, Type.FLARE).indexOf(ev);
		}

		if (index < 0)
			throw new IndexOutOfBoundsException("Event not in alert list! This should never happen!");

		intent.putExtra(AlertReceiver.EXTRA_EVENT_TYPE, type);
		intent.putExtra(AlertReceiver.EXTRA_EVENT_INDEX, index);
		intent.putExtra(AlertReceiver.EXTRA_TIME, alertTime);
		intent.putExtra(AlertReceiver.EXTRA_EVENT_START, ev.getCalendarStart().getTimeInMillis());
		// The intent's extras are overwritten on every call, and they are captured here under a
		// distinct request code, so each alarm keeps its own values.
		final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, alarmCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		long eventMillis = ev.getCalendarStart().getTimeInMillis();
		long alertMillis = eventMillis - alertTime;
		// Alerts whose time has passed are not set, but they still use up a request code, so the
		// cancel range stays contiguous.
		if (System.currentTimeMillis() < alertMillis) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertMillis, alarmIntent);
			} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, alertMillis, alarmIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, alertMillis, alarmIntent);
			}
		}
		alarmCount++;
	}
}
