/*
 * Stand-in for the Firebase JobDispatcher library, which no registry here serves and which hands
 * its work to Google Play services. Only the members that the app calls: the dispatcher keeps the
 * jobs it is asked to schedule and forgets those it is asked to cancel; nothing runs them by itself.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service that the dispatcher runs for a job: onStartJob when it is due, onStopJob to end it early. */
public abstract class JobService extends Service {
	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null here, whereas the library's JobService hands the dispatcher a binder.
		return null;
	}
}
