package com.velvitra;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm set at a pad touch (MainActivity.registerAlarm) or after boot (AutoStartUp)
 * and starts the removal of the stored networks.
 */

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Background services can't be started from here any more: run DbService2 as a job
            JobInfo job = new JobInfo.Builder(100, new ComponentName(context, DbService2.class))
                    .setOverrideDeadline(0)
                    .build();
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(job);
        } else {
            context.startService(new Intent(context, DbService.class));
        }
    }
}
