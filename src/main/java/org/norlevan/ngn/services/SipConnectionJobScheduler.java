/*
 * Schedules a delayed SIP register or "unregister when sleep" call and can cancel it. Because
 * isJobSchedulerSupported returns true, every call goes through Android's JobScheduler. That path
 * uses job id 1124 for register and 1125 for unregister, and JobSchedulerService picks the SIP
 * action by that id when the job starts. The Handler-and-Runnable branches are reached only if
 * that check returns false. Two status fields record, per kind, whether the last action was a
 * schedule or a cancel.
 */
package org.norlevan.ngn.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.utils.AppLog;

import app.engine.SessionManager;

public class SipConnectionJobScheduler {

    private Runnable   registerRunnable;
    private Runnable unregisterRunnable;
    private JobScheduler jobScheduler;
    /**
     * Values stored in registerStatus and unregisterStatus. Both start at 0, which means nothing
     * has been scheduled or cancelled yet.
     */
    public final int cancelCode = 10;
    public final int registerCode = 11;
    public final int unregisterCode = 21;
    private int unregisterStatus = 0;
    private int registerStatus = 0;

    public SipConnectionJobScheduler() {
        if (isJobSchedulerSupported()) {
            // Requires NgnApplication's context to exist when the object is built, because the
            // system service is fetched here.
            jobScheduler = (JobScheduler)
                    NgnApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
    }

    @TargetApi(21)
    private void scheduleViaJobScheduler(boolean register, long deltaMillis) {
        // These fixed ids link scheduling, cancelling and the dispatch in onStartJob, so all three
        // places must use the same numbers.
        final int jid = register ? 1124 : 1125;
        JobInfo.Builder b = new JobInfo.Builder(jid, new ComponentName(NgnApplication.getAppPackage(), JobSchedulerService.class.getName()));
        // register and unregister both require any network
        if (register) {
            b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        } else {
            b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }

        // From API 24 on, a minimum latency equal to the deadline makes the job run once after
        // deltaMillis. Older levels use the same one-off latency and deadline.
        if (Build.VERSION.SDK_INT >= 24) {
            b.setMinimumLatency(deltaMillis);
            b.setOverrideDeadline(deltaMillis);
        } else {
            b.setMinimumLatency(deltaMillis);
            b.setOverrideDeadline(deltaMillis);
        }

        AppLog.log("JS @scheduleViaJobScheduler register ? " + register + ", delay = " + deltaMillis);
        // Removes a pending job of the same kind only when the status says one was scheduled. A
        // second schedule therefore starts its delay again from now.
        if (register && registerStatus == registerCode) jobScheduler.cancel(1124);
        else if (!register && unregisterStatus == unregisterCode) jobScheduler.cancel(1125);
        try {
            // The schedule result is only logged, and a failure code does not change the status
            // fields.
            int sechedule = jobScheduler.schedule(b.build());
            AppLog.log("SCHEDULE result = " + sechedule + ", success code = " + JobScheduler.RESULT_SUCCESS);
        } catch (Exception e) {
            // Any exception from schedule is rethrown as IllegalStateException carrying the
            // package, the register flag and the register status.
            throw new IllegalStateException("Crash in JobScheduler for " + NgnApplication.getAppPackage() + ", " + register + ", " + registerStatus);
        }
    }

    private boolean isJobSchedulerSupported() {
        return true;
    }

    @TargetApi(21)
    public static class JobSchedulerService extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            int jobId = params.getJobId();
            AppLog.log("JS @onStartJob jobId = " + jobId);
            // Any id other than 1124 runs the unregister path.
            if (jobId == 1124) SessionManager.getInstance().getSipService().register(true);
            else SessionManager.getInstance().getSipService().unregisterWhenSleep();
            // Returning false tells the system the work finished within this call, so no
            // jobFinished call follows.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            AppLog.log("JS @onStopJob");
            // Returning false asks the system not to reschedule a job that was stopped early.
            return false;
        }
    }

    /**
     * With JobScheduler the handler is not used and may be null. The status becomes cancelCode
     * even when nothing was pending.
     */
    public void cancelRegisterScheduler(Handler handler) {
        AppLog.log("JS @cancelRegisterScheduler statusCode = " + registerStatus);
        if (isJobSchedulerSupported()) {
            jobScheduler.cancel(1124);
        } else {
            try {
                handler.removeCallbacks(registerRunnable);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("JS @cancelRegisterScheduler exception: " + e.getMessage());
            }
            registerRunnable = null;
        }
        registerStatus = cancelCode;
    }

    /**
     * Mirrors cancelRegisterScheduler for job 1125 and the unregister runnable.
     */
    public void cancelUnRegisterScheduler(Handler handler) {
        AppLog.log("JS @cancelUnRegisterScheduler statusCode = " + unregisterStatus);
        if (isJobSchedulerSupported()) {
            jobScheduler.cancel(1125);
        } else {
            try {
                handler.removeCallbacks(unregisterRunnable);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.log("JS @cancelUnRegisterScheduler exception: " + e.getMessage());
            }
            unregisterRunnable = null;
        }
        unregisterStatus = cancelCode;
    }

    /**
     * Reflects only the last call made here. It stays true after the job has run, until
     * cancelRegisterScheduler is called.
     */
    public boolean isRegisterScheduled() {
        return registerStatus == registerCode;
    }

    /**
     * deltaMillis is used as both the minimum latency and the deadline. With JobScheduler the
     * handler is ignored.
     */
    public void scheduleRegister(Handler handler, long deltaMillis) {
        if (isJobSchedulerSupported()) {
            scheduleViaJobScheduler(true, deltaMillis);
        } else {
            // In the Handler branch, any earlier runnable is removed first, so at most one
            // register call is pending at a time.
            if (registerRunnable != null) {
                try {
                    handler.removeCallbacks(registerRunnable);
                    registerRunnable = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("JS @scheduleRegister exception: " + e.getMessage());
                }
            }
            registerRunnable = new Runnable() {
                @Override
                public void run() {
                    SessionManager.getInstance().getSipService().register(true);
                }
            };
            handler.postDelayed(registerRunnable, deltaMillis);
        }
        registerStatus = registerCode;
    }

    /**
     * Works the same way as scheduleRegister, but for job 1125 and unregisterWhenSleep.
     */
    public void scheduleUnRegister(Handler handler, long deltaMillis) {
        if (isJobSchedulerSupported()) {
            scheduleViaJobScheduler(false, deltaMillis);
        } else {
            if (unregisterRunnable != null) {
                try {
                    handler.removeCallbacks(unregisterRunnable);
                    unregisterRunnable = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("JS @scheduleUnRegister exception: " + e.getMessage());
                }
            }
            unregisterRunnable = new Runnable() {
                @Override
                public void run() {
                    SessionManager.getInstance().getSipService().unregisterWhenSleep();
                }
            };
            handler.postDelayed(unregisterRunnable, deltaMillis);
        }
        unregisterStatus = unregisterCode;
    }
}
