/*
 * Job that the dispatcher runs for data pushes. It only logs, and returning false from both
 * callbacks reports the work as finished and asks for no retry after a stop.
 */
package ru.calbeto.maximaclient.fcm;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("MyJobService", "Performing long running task in scheduled job");

        // работа завершена
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
