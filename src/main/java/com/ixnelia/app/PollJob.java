/*
 * The periodic background job that runs Poll.run off the main thread. ensureScheduled schedules it
 * once, needing a network and kept across reboots.
 */
package com.ixnelia.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Polls the site while the app is closed.
 */
public final class PollJob extends JobService {

    static final int JOB_ID = 1;
    // The shortest period JobScheduler allows.
    private static final long PERIOD = 15 * 60 * 1000L;

    /** Schedules the job unless it is already scheduled. */
    static void ensureScheduled(final Context ctx) {
        final JobScheduler js = ctx.getSystemService(JobScheduler.class);
        for (final JobInfo job : js.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) return;
        }
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, PollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(PERIOD)
                .build());
    }

    @Override public boolean onStartJob(final JobParameters params) {
        final Context ctx = getApplicationContext();
        new Thread(() -> {
            try { Poll.run(ctx); } finally { jobFinished(params, false); }
        }).start();
        return true; // still working, on the thread above
    }

    @Override public boolean onStopJob(final JobParameters params) {
        return true; // try again later
    }
}
