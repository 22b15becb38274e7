/*
 * Stand-in for the Firebase JobDispatcher library, which no registry here serves and which hands
 * its work to Google Play services. Only the members that the app calls: the dispatcher keeps the
 * jobs it is asked to schedule and forgets those it is asked to cancel; nothing runs them by itself.
 */
package com.firebase.jobdispatcher;

/** How long a scheduled job is kept. */
public final class Lifetime {
	public static final int FOREVER = 2;

	private Lifetime() {}
}
