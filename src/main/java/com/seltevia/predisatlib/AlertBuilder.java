package com.seltevia.predisatlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/** Handles setting alarms for alerts. */
class AlertBuilder {
	private final Context context;
	private final String prefAlert;
	private final int quietStart, quietEnd;
	private final AlarmManager am;
	private final Intent intent;
	private int alertTime;
	private int alarmCount;
	
	AlertBuilder(Context c) {
		context = c;
		Common common = new Common(context);
		prefAlert = Common.getPrefs().getString(c.getString(R.string.key_prefAlert), "");
		// Quiet hours are stored as minutes of the day and turned into seconds of the day, for
		// example 22:00 = 1320 min → 79200 s.
		quietStart = Common.getPrefs().getInt(c.getString(R.string.key_quietStart), 0) * 60;
		quietEnd = Common.getPrefs().getInt(c.getString(R.string.key_quietEnd), 0) * 60;
		am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		intent = common.intentAlarmReceiver();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				cancelAlerts();
				ListSavedActivity.loadData(false);
				readAlertPref();
			}
		}).start();
	}
	
	/**
	 * Read preferred alert time from preferences,
	 * calls method to create alarm if valid time,
	 * repeats for all selected alerts (Pro only),
	 * remember the number for later cancel/change.
	 */
	private void readAlertPref() {
		if(Common.isPro()) {
			// The Pro preference is a space-separated list of minutes, for example "5 15", giving
			// one round of alarms per entry.
			String[] alertArray = prefAlert.split(" ");
			for(String alertString : alertArray) {
				try {
					alertTime = Integer.parseInt(alertString);
					alertTime *= 60000;
				} catch(NumberFormatException e) {
					alertTime = -1;
				}
				if(alertTime != -1) {
					buildAlerts();
				}
				// Stop if no alarm has been created after this entry, either because it did not
				// parse or because no saved events exist. Quiet hours alone do not stop the later
				// entries.
				if(alarmCount == 0 && (alertTime == -1 || ListSavedActivity.listAlertPass.isEmpty()
						&& ListSavedActivity.listAlertFlare.isEmpty())) break;
			}
			// The stored count tells the next cancelAlerts how many request codes, 0 to n-1, to
			// cancel.
			Common.getPrefsExtra().edit().putInt(context.getString(R.string.key_piNum), alarmCount).apply();
		} else {
			try {
				alertTime = Integer.parseInt(prefAlert);
				alertTime *= 60000;
			} catch(NumberFormatException e) {
				alertTime = -1;
			}
			if(alertTime != -1) {
				buildAlerts();
			}
			Common.getPrefsExtra().edit().putInt(context.getString(R.string.key_piNum), alarmCount).apply();
		}
	}
	
	/**
	 * Get total number of alarms to be potentially set,
	 * then cancel alarms for each.
	 */
	private synchronized void cancelAlerts() {
		int pendingCount = Common.getPrefsExtra().getInt(context.getString(R.string.key_piNum), 0);
		if(pendingCount > 0) {
			do {
				--pendingCount;
				// Request codes run from n-1 down to 0, matching the codes assigned from
				// alarmCount in createAlarm.
				PendingIntent pi = PendingIntent.getBroadcast(context, pendingCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				pi.cancel();
			} while(pendingCount > 0);
		}
	}
	
	/** Iterates through all saved alert passes and flares, checks if not during quiet
	 *  times and creates an alarm for each if so.
	 */
	private synchronized void buildAlerts() {
		if(!ListSavedActivity.listAlertPass.isEmpty()) {
			int i = 0;
			do {
				EventPass event = ListSavedActivity.listAlertPass.get(i);
				if(checkTime(event.calStart)) {
					createAlarm(event);
				}
				i++;
			} while(i < ListSavedActivity.listAlertPass.size());
		}
		
		if(!ListSavedActivity.listAlertFlare.isEmpty()) {
			int i = 0;
			do {
				EventFlare event = ListSavedActivity.listAlertFlare.get(i);
				if(checkTime(event.cal)) {
					createAlarm(event);
				}
				i++;
			} while(i < ListSavedActivity.listAlertFlare.size());
		}
	}
	
	/**
	 * Checks that the alert time isn't during quiet hours.
	 *
	 * @return {@code true} if alert is allowed, or {@code false} if during quiet time
	*/
	private boolean checkTime(Calendar c) {
		Calendar cAlert = (Calendar)c.clone();
		// The check uses the local clock time when the alert fires, which is the event time plus
		// offsets minus the lead time.
		cAlert.add(Calendar.MILLISECOND, Common.tzOffset + Common.dst - alertTime);
		int nowSecOfDay = cAlert.get(Calendar.HOUR_OF_DAY)*3600 + cAlert.get(Calendar.MINUTE)*60 + cAlert.get(Calendar.SECOND);
		
		// If start < end, the window lies within one day. If start > end, it wraps past midnight,
		// for example 22:00 to 07:00. Both bounds are exclusive, and equal bounds never block an
		// alert.
		if(((quietStart < quietEnd) && (quietStart < nowSecOfDay) && (quietEnd > nowSecOfDay))
				|| ((quietStart > quietEnd) && ((quietStart < nowSecOfDay) || (quietEnd > nowSecOfDay)))) {
			return false;
		} else {
			return true;
		}
	}
	
	/** Creates an alarm for the desired time of the event. */
	private synchronized void createAlarm(Event event) {
		String eventType = null;
		int eventIndex = -1;
		if(event instanceof EventPass) {
			eventType = Event.Type.PASS.name();
			eventIndex = ListSavedActivity.listAlertPass.indexOf(event);
		} else if(event instanceof EventFlare) {
			eventType = Event.Type.FLARE.name();
			eventIndex = ListSavedActivity.listAlertFlare.indexOf(event);
		}
		// One shared intent is reused for every alarm. The distinct request code keeps each
		// PendingIntent separate, and FLAG_UPDATE_CURRENT stores these extras.
		intent.putExtra(AlarmReceiver.EXTRA_EVENT_TYPE, eventType);
		intent.putExtra(AlarmReceiver.EXTRA_EVENT_INDEX, eventIndex);
		intent.putExtra(AlarmReceiver.EXTRA_TIME, alertTime);
		intent.putExtra(AlarmReceiver.EXTRA_EVENT_START, event.getCalendarStart().getTimeInMillis());
		PendingIntent pi = PendingIntent.getBroadcast(context, alarmCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long time = event.getCalendarStart().getTimeInMillis();
		// Alerts whose fire time has already passed are not scheduled. alarmCount still advances,
		// so the request codes stay consecutive for cancelAlerts.
		if(System.currentTimeMillis() < time - alertTime) {
			am.set(AlarmManager.RTC_WAKEUP, time - alertTime, pi);
		}
		alarmCount++;
	}
}
