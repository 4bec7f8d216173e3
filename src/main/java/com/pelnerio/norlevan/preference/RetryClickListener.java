/*
 * Dialog button handler that re-uploads the zip path recorded on the owning task. It passes the
 * callback supplied with the failed upload, so progress and results reach that callback again.
 */
package com.pelnerio.norlevan.preference;

import android.content.DialogInterface;

import app.util.AppLogger;

class RetryClickListener implements DialogInterface.OnClickListener {
    final LogUploadCallback owner;
    final AppLogger.UploadCallback callback;

    RetryClickListener(LogUploadCallback uploadCallback, AppLogger.UploadCallback callback) {
        this.owner = uploadCallback;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLogger.uploadLog(owner.task.collectedLogPath, callback);
    }
}
