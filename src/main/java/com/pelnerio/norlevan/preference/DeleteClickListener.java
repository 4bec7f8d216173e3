/*
 * Dialog button handler that deletes the zipped log file at the path recorded by its owning upload
 * task, ignoring whether the deletion succeeded.
 */
package com.pelnerio.norlevan.preference;

import android.content.DialogInterface;

import java.io.File;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final LogUploadCallback owner;

    DeleteClickListener(LogUploadCallback uploadCallback) {
        this.owner = uploadCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File f = new File(owner.task.collectedLogPath);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
