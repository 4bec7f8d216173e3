/*
 * Zips one chosen log folder off the UI thread, then starts its upload. onPreExecute shows a
 * progress dialog, doInBackground builds the zip and records its path, and onPostExecute hands
 * that path to AppLogger.uploadLog. The dialog stays open until LogUploadCallback dismisses it. If
 * zipping yields no path, the dialog is closed here instead.
 */
package com.pelnerio.norlevan.preference;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import app.util.AppLogger;
import app.util.UiHelper;
import org.norlevan.ngn.utils.AppLog;

class LogUploadTask extends AsyncTask<Void, Integer, String> {
    final FolderSelectListener listener;
    private ProgressDialog progressDialog;
    Context context;
    String folderPath;
    /**
     * Set in doInBackground and read later by the retry and delete dialog listeners.
     */
    String collectedLogPath;
    final int index;

    LogUploadTask(FolderSelectListener listener, int which) {
        this.listener = listener;
        // Position of the tapped dialog item, used to pick the folder name from listener.options.
        index = which;
    }

    @Override
    protected String doInBackground(Void... params) {
        String folderName = (String) listener.options[index];
        this.folderPath = folderName;
        String path = AppLogger.zipLogFolder(folderName);
        this.collectedLogPath = path;

        AppLog.log("AppLogger collecting logs ok > " + path);
        return path;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        context = listener.preference.getContext();

        // Empty title, indeterminate, and not cancelable by the user.
        progressDialog = ProgressDialog.show(
                SendLogMultiSelectListPreference.getHostContext(listener.preference), "",
                SendLogMultiSelectListPreference.getHostContext(listener.preference).getString(R.string.collecting_log), true, false);
    }

    @Override
    protected void onPostExecute(String pathOfZippedLog) {
        super.onPostExecute(pathOfZippedLog);

        // starts uploading for zipped log file
        if (!TextUtils.isEmpty(pathOfZippedLog)) {
            AppLogger.uploadLog(pathOfZippedLog, new LogUploadCallback(this));
        }
        else {
            progressDialog.dismiss();
            UiHelper.showToast("Sorry, we can not collect log on your device at folder [" + folderPath + "]", Toast.LENGTH_SHORT);
        }
    }

    ProgressDialog getProgressDialog() {
        return progressDialog;
    }
}
