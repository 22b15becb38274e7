/*
 * Stand-in for the Firebase JobDispatcher library, which no registry here serves and which hands
 * its work to Google Play services. Only the members that the app calls: the dispatcher keeps the
 * jobs it is asked to schedule and forgets those it is asked to cancel; nothing runs them by itself.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the scheduled jobs by tag, for the life of the process. */
public class GooglePlayDriver implements Driver {
	/** The jobs scheduled and not cancelled, by tag. */
	public static final Map<String, Job> SCHEDULED = new LinkedHashMap<>();

	public GooglePlayDriver(Context context) {}

	/**
	 * Only stores the job and reports success, unlike the library, which hands it to Google Play
	 * services.
	 */
	@Override
	public int schedule(Job job) {
		synchronized (SCHEDULED) {
			if (job.isReplaceCurrent() || !SCHEDULED.containsKey(job.getTag()))
				SCHEDULED.put(job.getTag(), job);
		}
		return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
	}

	@Override
	public int cancel(String tag) {
		synchronized (SCHEDULED) {
			SCHEDULED.remove(tag);
		}
		return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
	}
}
