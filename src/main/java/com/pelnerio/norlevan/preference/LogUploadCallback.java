/*
 * Reacts to upload events for one LogUploadTask. It rewrites the task's progress dialog message
 * with the percentage and closes the dialog when the upload ends. On failure it asks through a
 * BaseScreen dialog whether to retry the upload or delete the zipped log.
 */
package com.pelnerio.norlevan.preference;

import android.content.Context;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.BaseScreen;

import app.util.AppLogger;
import org.norlevan.ngn.utils.AppLog;

class LogUploadCallback implements AppLogger.UploadCallback {
    final LogUploadTask task;

    LogUploadCallback(LogUploadTask task) { this.task = task; }

    @Override
    public void onUploadStarted() {
        task.getProgressDialog().setMessage(SendLogMultiSelectListPreference.getHostContext(task.listener.preference).getString(R.string.str_uploading));
        AppLog.log("AppLogger 1 onStartUploading...");
    }

    @Override
    public void onUploadProgress(int progress) {
        task.getProgressDialog().setMessage(task.context.getString(R.string.str_uploading) + progress + "%");
        // Only multiples of ten are logged; for example, 30 is logged but 35 is not.
        if (progress % 10 == 0) AppLog.log("AppLogger 1 onUploadProgress..." + progress);
    }

    @Override
    public void onUploadFinished(AppLogger.UploadCallback callback, boolean success) {
        AppLog.log("AppLogger 1 onEndUploading > " + success);

        try {
            task.getProgressDialog().dismiss();
        } catch (Exception e) {
            // the dialog may already be gone
        }

        if (!success) {
            // This context must be a BaseScreen. The Yes button re-uploads using the callback
            // received here, and the No button deletes the zip.
            Context context = task.context;
            ((BaseScreen) context).openDialog(R.string.confirm, context.getString(R.string.str_upload_failed_and_retry)
                    , R.string.string_yes_dialog, new RetryClickListener(this, callback)
                    , R.string.string_no_dialog, new DeleteClickListener(this));
        }
    }
}
