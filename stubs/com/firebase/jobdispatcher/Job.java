/*
 * Stand-in for the Firebase JobDispatcher library, which no registry here serves and which hands
 * its work to Google Play services. Only the members that the app calls: the dispatcher keeps the
 * jobs it is asked to schedule and forgets those it is asked to cancel; nothing runs them by itself.
 */
package com.firebase.jobdispatcher;

/** A job to run: its service, its tag and when it may run. */
public class Job implements JobParameters {
	private final Builder builder;

	private Job(Builder builder) {
		this.builder = builder;
	}

	public Class<? extends JobService> getService() {
		return builder.service;
	}

	@Override
	public String getTag() {
		return builder.tag;
	}

	public boolean isReplaceCurrent() {
		return builder.replaceCurrent;
	}

	public Trigger getTrigger() {
		return builder.trigger;
	}

	public static class Builder {
		private Class<? extends JobService> service;
		private String tag;
		private boolean replaceCurrent;
		private Trigger trigger;

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		/** Network and charging constraints: the stand-in runs nothing by itself, so it keeps none. */
		public Builder setConstraints(int... constraints) {
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			this.replaceCurrent = replaceCurrent;
			return this;
		}

		/**
		 * Lifetime and recurrence are ignored here, unlike the library, whose job keeps both.
		 */
		public Builder setLifetime(int lifetime) {
			return this;
		}

		public Builder setRecurring(boolean recurring) {
			return this;
		}

		public Builder setTrigger(Trigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}
