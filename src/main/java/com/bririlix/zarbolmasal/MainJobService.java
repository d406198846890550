/*
 * When the scheduled job fires, starts MainService with from_job_service set, as a foreground
 * service on Android O and later. It then ends the job without a retry and has
 * MainService.scheduleJob book the next run.
 */
package com.bririlix.zarbolmasal;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.bririlix.zarbolmasal.util.Logger;

public class MainJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.logDebug("AAA", "onStartJob");

        // Start the main service from the job context
        Intent serviceIntent = new Intent(getApplicationContext(), MainService.class)
                .putExtra("from_job_service", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(serviceIntent);
        } else {
            getApplicationContext().startService(serviceIntent);
        }

        jobFinished(params, false);
        MainService.scheduleJob(getApplicationContext());

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.logDebug("AAA", "onStopJob");
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }
}
