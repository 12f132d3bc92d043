/*
 * Schedules a once-a-day background job and, each time it runs, tells the analytics controller
 * that the device is charging. The job needs charging and any network connection. scheduleJob
 * checks job id 111 first, so repeated calls never stack duplicate jobs. onStartJob keeps the job
 * open and ends it 200 ms later through finishJob.
 */
package com.teltario.asusincallui.component;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.teltario.asusincallui.AppCenterController;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;

public class AnalyticsJobService extends JobService {

    public static void scheduleJob(Context ctxt) {
        JobScheduler mJobScheduler = (JobScheduler) ctxt.getSystemService(ctxt.JOB_SCHEDULER_SERVICE);
        // Id 111 is both the lookup key here and the id given to the builder below, so an existing
        // pending job makes this call do nothing.
        boolean isPendingJobExist = (mJobScheduler.getPendingJob(111) != null);
        Log.log("AnalyticsJobService","schedule: isPendingJobExist = " + isPendingJobExist);
        if(!isPendingJobExist){
            ComponentName mServiceComponent= new ComponentName(ctxt, AnalyticsJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(111, mServiceComponent);

            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresCharging(true);
            // The period is in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which is one day.
            builder.setPeriodic(24 * 60 * 60 * 1000);
            mJobScheduler.schedule(builder.build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.log("AnalyticsJobService","onStartJob: ");
        AppCenterController mAppCenterController = InCallPresenter.getInstance().getAnalyticsTracker().getAppCenterController();
        if (mAppCenterController != null) {
            mAppCenterController.setCharging(true);
        }
        // Returning true keeps the job running until jobFinished is called. onStartJob runs on the
        // main thread, so this Handler posts to the main looper.
        new Handler().postDelayed(() -> {
            this.finishJob(params);
        },200);
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Log.log("AnalyticsJobService","onStopJob: ");
        // Returning true asks the scheduler to retry a run that was stopped before it finished.
        return true;
    }

    private void finishJob(final JobParameters params) {
        Log.log("AnalyticsJobService","jobFinished(): ");
        // False marks the run as done; the periodic schedule continues as normal.
        jobFinished(params, false);
    }
}
