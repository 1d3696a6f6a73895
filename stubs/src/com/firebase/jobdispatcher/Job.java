package com.firebase.jobdispatcher;

/**
 * Stand-in for the job dispatcher's job: which service to run, under which tag.
 */
public class Job {

	final Class<? extends JobService> service;
	final String tag;

	Job(Class<? extends JobService> service, String tag) {
		this.service = service;
		this.tag = tag;
	}

	public static class Builder {
		Class<? extends JobService> service;
		String tag;

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Job build() {
			return new Job(service, tag);
		}
	}
}
