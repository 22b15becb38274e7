package com.seltevia.predisatlib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.Debug;
import com.seltevia.predisatlib.R;

import java.util.concurrent.TimeUnit;

/**
 * This class is for the scheduling of background data updates.
 * The update may be scheduled to happen within a flexible window from the cache expiration time
 * to the larger of that time and 2 days, provided that there are alerts, as background data
 * updating makes no sense if there aren't any alerts active anyway.
 */
public class ScheduleUtil {
	private static final String JOB_TAG = "predisat-updater";

	/**
	 * Schedules a recurring update only when alerts exist and cache expiry is on. replaceCurrent
	 * decides whether an existing job with this tag is replaced.
	 */
	public static void scheduleJob(boolean replaceCurrent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Not scheduled on Android Oreo and later
			return;
		}
		final Context c = App.getAppContext();
		final SharedPreferences prefs = App.getPrefs();
		// An empty alert preference means no alerts.
		final boolean isAlertsEmpty = prefs.getString(c.getString(R.string.key_prefAlert), "").isEmpty();
		int cacheExpireTime = -1;
		try {
			// Expiry is in hours. A missing or non-numeric value keeps -1, which disables
			// scheduling.
			cacheExpireTime = Integer.parseInt(prefs.getString(c.getString(R.string.key_cache_expire), null));
		} catch (NumberFormatException ignored) {	}
		final boolean isExpireCache = cacheExpireTime != -1;
		if (isAlertsEmpty || !isExpireCache) {
			Debug.d("ScheduleUtil.scheduleJob: Not scheduling - Alerts or cache expire disabled");
			return;
		}
		Driver driver = new GooglePlayDriver(c);
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
		// Window runs from the expiry to the larger of expiry and 48 hours, e.g. 12 gives
		// 43200-172800 s, while 72 gives 259200 for both bounds.
		Job job = dispatcher.newJobBuilder()
				.setService(UpdateJobService.class)
				.setTag(JOB_TAG)
				.setConstraints(Constraint.ON_ANY_NETWORK)
				.setReplaceCurrent(replaceCurrent)
				.setLifetime(Lifetime.FOREVER)
				.setRecurring(true)
				.setTrigger(Trigger.executionWindow(
							(int) TimeUnit.HOURS.toSeconds(cacheExpireTime),
							(int) TimeUnit.HOURS.toSeconds(Math.max(cacheExpireTime, 48))))
				.build();
		Debug.d("ScheduleUtil.scheduleJob result: " + dispatcher.schedule(job));
	}

	public static void cancelJob() {
		Driver driver = new GooglePlayDriver(App.getAppContext());
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
		int result = dispatcher.cancel(JOB_TAG);
		Debug.d("ScheduleUtil.cancelJob result: " + result);
	}
}
