package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for the job dispatcher's Play Services driver: it only holds the context the jobs are
 * started with.
 */
public class GooglePlayDriver {

	final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context;
	}
}
