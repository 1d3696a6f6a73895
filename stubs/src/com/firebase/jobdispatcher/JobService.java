package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the job dispatcher's job service: a start runs onStartJob with the job's tag; the
 * service stops when the job says it has no work left (false).
 */
public abstract class JobService extends Service {

	static final String EXTRA_TAG = "job_tag";

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JobParameters params = new JobParameters(intent == null ? null : intent.getStringExtra(EXTRA_TAG));
		if (!onStartJob(params))
			stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
