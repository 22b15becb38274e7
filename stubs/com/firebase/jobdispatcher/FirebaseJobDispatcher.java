/*
 * Stand-in for the Firebase JobDispatcher library, which no registry here serves and which hands
 * its work to Google Play services. Only the members that the app calls: the dispatcher keeps the
 * jobs it is asked to schedule and forgets those it is asked to cancel; nothing runs them by itself.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
	public static final int SCHEDULE_RESULT_SUCCESS = 0;
	public static final int CANCEL_RESULT_SUCCESS = 0;
	private final Driver driver;

	public FirebaseJobDispatcher(Driver driver) {
		this.driver = driver;
	}

	/**
	 * Unlike the library's builder, this one never validates the job on build.
	 */
	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public int schedule(Job job) {
		return driver.schedule(job);
	}

	public int cancel(String tag) {
		return driver.cancel(tag);
	}
}
