package com.firebase.jobdispatcher;

import android.content.Intent;

/**
 * Stand-in for the Firebase job dispatcher: schedule starts the job's service at once (no
 * constraints, no retries); the service runs onStartJob.
 */
public class FirebaseJobDispatcher {

	public static final int SCHEDULE_RESULT_SUCCESS = 0;

	final GooglePlayDriver driver;

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public int schedule(Job job) {
		Intent intent = new Intent(driver.context, job.service).putExtra(JobService.EXTRA_TAG, job.tag);
		driver.context.startService(intent);
		return SCHEDULE_RESULT_SUCCESS;
	}
}
