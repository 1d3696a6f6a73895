package com.firebase.jobdispatcher;

/**
 * Stand-in for the job dispatcher's job parameters: the job's tag.
 */
public class JobParameters {

	private final String tag;

	JobParameters(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
