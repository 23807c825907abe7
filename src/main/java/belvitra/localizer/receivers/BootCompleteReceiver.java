/*
 * Schedules the notification update job service after a broadcast, to run about five minutes
 * later.
 */
package belvitra.localizer.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import belvitra.localizer.services.UpdateNotificationsServiceWithJobService;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(context == null) {
            return;
        }

        ComponentName componentName = new ComponentName(context, UpdateNotificationsServiceWithJobService.class);

        // Job id 0 is fixed, so scheduling again replaces any pending job with that id instead of
        // adding another.
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);

        //makes Job Service restart when Device Rebooted
        builder.setPersisted(true);

        // Equal minimum latency and override deadline make the job run at the five-minute mark
        // even if other constraints are not met.
        builder.setMinimumLatency(300000); // Wait at least 5 mins

        builder.setOverrideDeadline(300000); // Maximum delay - 5 mins

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService (Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());

    }
}
