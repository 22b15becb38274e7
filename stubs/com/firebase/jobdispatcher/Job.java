/*
 * Stand-in for the Firebase JobDispatcher library, which no registry here serves and which hands
 * its work to Google Play services. Only the members that the app calls: the dispatcher keeps the
 * jobs it is asked to schedule and forgets those it is asked to cancel; nothing runs them by itself.
 */
package com.firebase.jobdispatcher;

/** A job to run: its service, tag, and when and how often to run it. */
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

	public boolean isRecurring() {
		return builder.recurring;
	}

	public Trigger getTrigger() {
		return builder.trigger;
	}

	public static class Builder {
		private Class<? extends JobService> service;
		private String tag;
		private int[] constraints;
		private boolean replaceCurrent, recurring;
		private int lifetime;
		private Trigger trigger;

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setConstraints(int... constraints) {
			this.constraints = constraints;
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			this.replaceCurrent = replaceCurrent;
			return this;
		}

		public Builder setLifetime(int lifetime) {
			this.lifetime = lifetime;
			return this;
		}

		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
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
