/*
 * Runs file transfers one at a time from a shared pending list. Each enqueue method adds a task
 * and, only when the list was empty beforehand, starts it at once; startNextTask looks at the head
 * and downloads it when its url is a valid URL, otherwise uploads the local file. Every upload or
 * download callback, success or error, removes the finished task and starts the next one if any
 * remain, so the queue advances only through those callbacks. Progress and outcomes go to the
 * optional download and upload listeners.
 */
package com.pelnerio.norlevan.mcu;

import android.os.BaseBundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.pelnerio.facepro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.utils.AppLog;

import app.notification.AppContext;
import listener.ApiCallback;
import listener.DownloadCallback;
import listener.DownloadProgressListener;
import listener.UploadProgressListener;
import attachments.ThumbnailInfo;
import app.net.AppSetup;
import upload.Uploader;
import app.util.UiHelper;

public class TransferQueue {

    private List pending = new ArrayList();

    /**
     * One queued transfer: either a local file to upload, with an optional thumbnail to send
     * first, or a file described by a received message to download.
     */
    public static class TransferTask {
        private String type;
        private String url;
        private String fileName;
        private String fileType;
        private String fileSize;
        private String remotePath;
        private ThumbnailInfo callback;
        private JsonMessage message;
        private String tag;

        @Override
        public boolean equals(Object val) {
            // Compares only type, url, fileName, fileType and fileSize; message, callback, tag and
            // remotePath are ignored, so two tasks with equal fields count as the same.
            TransferTask other = (TransferTask) val;
            boolean result = other.url.equals(url) && other.fileName.equals(fileName) && other.fileType.equals(fileType) && other.fileSize.equals(fileSize) && other.type.equals(type);
            return result;
        }


        /**
         * Task for a local path: fileName and fileType are "", and message stays null.
         */
        public TransferTask(String type, String url, String size, ThumbnailInfo callback) {
            super();
            this.type = type;
            this.url = url;
            this.fileName = "";
            this.fileType = "";
            this.fileSize = size;
            this.callback = callback;
        }

        /**
         * Task built from a received message; url is the resolved file URL, and message is handed
         * back to the download listener.
         */
        public TransferTask(JsonMessage message, String type, String url, String fileName, String fileType, String fileSize) {
            super();
            this.message = message;
            this.type = type;
            this.url = url;
            this.fileName = fileName;
            this.fileType = fileType;
            this.fileSize = fileSize;
        }

        /**
         * The tag is only stored and returned here; equals ignores it.
         */
        public void setTag(String tag) {this.tag = tag;}

        public String getTag() {return this.tag;}

        public ThumbnailInfo getCallback() {
            return this.callback;
        }

        public String getType() {
            return this.type;
        }

        public String getRemotePath() {
            return this.remotePath;
        }

        public String getFileSize() {return this.fileSize;}

        public String getUrl() {return this.url;}

        public String getFileName() {return this.fileName;}

        public String getFileType() {return this.fileType;}

        /** The sender's note on a received file, or "". */
        public String getDescription() {return message != null ? message.getStringParam("description") : "";}

    }

    /**
     * Pairs a file with a name; only the file has a getter.
     */
    public static class FileResult {
        File file;
        String name;

        public FileResult(File f, String n) {
            this.file = f;
            this.name = n;
        }

        public File getFile() {
            return file;
        }

    }

    private void addToQueue(TransferTask task) {
        synchronized (pending) {
            pending.add(task);
        }
    }

    private boolean isQueueEmpty() {
        synchronized (pending) {
            return pending.isEmpty();
        }
    }

    /**
     * A url that URLUtil accepts, such as an http or https address, is downloaded; a plain file
     * path is uploaded.
     */
    private boolean needsDownload(TransferTask task) {
        return isValidUrl(task.url);
    }

    private boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * Removes every entry equal to task, not just the head, so equal tasks queued while it ran are
     * dropped too.
     */
    private void removeTask(TransferTask task) {
        synchronized (pending) {
            Iterator itr = pending.iterator();
            while (itr.hasNext()) {
                TransferTask current = (TransferTask) itr.next();
                if (current.equals(task))
                    itr.remove();
            }
        }
    }

    public interface DownloadListener {

        public void onProgress(String url, int progress);

        public void onError(JsonMessage message, String url);

        public void onSuccess(JsonMessage message, File file);

    }

    public interface UploadListener {

        public void onProgress(String type, File file, int progress);

        public void onError(TransferTask task);

        public void onSuccess(TransferTask task);

    }


    /**
     * Uploads the task's file as a multipart request. When a callback is present with no
     * thumbnailUrl yet, the thumbnail at thumbnailPath goes first; on success its remote path is
     * saved in callback.thumbnailUrl and uploadFile runs again, now sending the task's own path
     * and reporting to the listener.
     */
    private void uploadFile(TransferTask task) {

        String url = Uploader.getUploadUrl();
        final String path = task.getUrl();

        //find file
        boolean tempFlag = false;
        if (task.callback != null && TextUtils.isEmpty(task.callback.thumbnailUrl)) {
            tempFlag = true;
        }
        // Captured as final so the response callback knows whether this round sent the thumbnail.
        final boolean tempUpload = tempFlag;
        String uploadPath = path;
        if (task.callback != null && TextUtils.isEmpty(task.callback.thumbnailUrl)) { // call back can be null !!
            uploadPath = task.callback.thumbnailPath;
        }
        final File fileToUpload = new File(uploadPath);
        BaseBundle data = Uploader.getExtraParams();

        AppSetup.createDescriptor(url).addMultipartFile("file", fileToUpload, "application/json", "utf-8")
                .addMultipartParameter("u", Uploader.getUser())
                .addMultipartParameter("h", Uploader.getHash())
                .addMultipartParameter("c", Uploader.getClient())
                .addMultipartParameter("t", Uploader.getToken())
                .addMultipartParameter("g", data.getString("g"))
                .addMultipartParameter("m", data.getString("m"))
                .addMultipartParameter("k", data.getString("k"))
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // For example, 512 of 2048 bytes gives 25.
                        int progress = (int) ((bytesUploaded) / (float) totalBytes * 100);
                        if (uploadListener != null) {
                            uploadListener.onProgress(task.type, fileToUpload, progress);
                        }
                    }
                })
                .getAsJSONObject(new ApiCallback() {
                    @Override
                    public void onResponse(JSONObject json) {
                        //get f attribute in the response
                        boolean success = false;
                        try {
                            // Success needs a "c" of 0 and an "f" path; anything else, including a
                            // JSONException while reading them, ends in onError.
                            if (json.has("c") && json.getInt("c") == 0) {
                                if (json.has("f")) {
                                    String remotePath = json.getString("f");
                                    remotePath = Uploader.resolveRemotePath(remotePath);
                                    success = true;

                                    // A thumbnail round does not notify the listener of success;
                                    // it only records the URL the second round depends on.
                                    if (!tempUpload && uploadListener != null) {
                                        task.remotePath = remotePath;
                                        uploadListener.onSuccess(task);
                                    } else if (tempUpload) {
                                        task.callback.thumbnailUrl = remotePath;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!success && uploadListener != null) {
                            uploadListener.onError(task);
                        }
                        // The task stays at the head of pending during the second round, so no
                        // other transfer starts in between.
                        if (tempUpload && success) {
                            // the callback's file is stored now, upload the task's own file next
                            uploadFile(task);
                        } else {
                            // Removing before checking emptiness is what lets the next head start;
                            // without it the queue would stay stuck on this task.
                            removeTask(task);
                            // start processing new item
                            if (!isQueueEmpty()) {
                                startNextTask();
                            }

                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        if (uploadListener != null) {
                            uploadListener.onError(task);
                        }

                        AppLog.error(error.getErrorDetail());
                        removeTask(task);
                        // start processing new item
                        if (!isQueueEmpty()) {
                            startNextTask();
                        }
                    }

                });

        // show toast
        if (!"freeze".equals(task.type) && !"upload_meeting_log".equals(task.type) && !tempUpload) {
            // Runs right after the request is issued, so the toast marks the start of an upload;
            // it is skipped for freeze and meeting-log uploads and for the thumbnail round, but
            // shown once the second round starts.
            String fileName = new File(task.getUrl()).getName();
            //override filename
            if ("share_frame".equals(task.type)) {
                // Screen frames get a fixed localized name instead of the file name.
                fileName = NgnApplication.getContext().getString(R.string.string_your_screenshot);
            }
            UiHelper.showToast(NgnApplication.getContext(), Html.fromHtml(NgnApplication.getContext().getString(R.string.start_upload_file_x, fileName)), Toast.LENGTH_SHORT);
        }

    }

    private void downloadFile(TransferTask task) {
        final File dir = AppContext.getDownloadDir();
        // Without a download directory the task is reported as failed and the queue moves on.
        if (dir != null) {

            // keep only the last path segment so the file stays inside the download folder
            String baseName = new File(task.fileName).getName();
            File tmp = new File(dir, baseName);
            //check for duplicate filenames
            if (tmp.exists()) {
                //get file ext
                String fName;
                // Adds a timestamp before the extension, e.g. "a.pdf" becomes
                // "a-1700000000000.pdf"; names without a dot get the timestamp appended.
                int dot = baseName.lastIndexOf(".");
                if (dot != -1) {
                    fName = baseName;
                    String stem = fName.substring(0, dot);
                    String extension = fName.substring(dot, fName.length());
                    fName = stem + "-" + System.currentTimeMillis() + extension;
                } else {
                    fName = baseName + "-" + System.currentTimeMillis();
                }
                tmp = new File(dir, fName);

            }
            // Final copy for the callbacks, which report this possibly renamed file rather than
            // the original name.
            final File target = tmp;
            // Saves into the download folder under target's name, so the renamed file is what
            // lands on disk.
            AppSetup.createParams(task.url, dir.getAbsolutePath(), target.getName())
                    .setPriority(Priority.HIGH)
                    .build()
                    .setDownloadProgressListener(new DownloadProgressListener() {

                        @Override
                        public void onProgress(long bytesDownloaded, long totalBytes) {
                            int progress = (int) ((bytesDownloaded) / (float) totalBytes * 100);
                            // With an unknown length (totalBytes 0) no progress is reported.
                            if (downloadListener != null && totalBytes != 0) {
                                downloadListener.onProgress(task.url, progress);
                            }
                        }

                    })
                    .startDownload(new DownloadCallback() {

                        @Override
                        public void onError(ANError anError) {
                            Log.e("download", "GlassDownloadManager @onError " + anError.getErrorDetail() + " code = " + anError.getErrorCode() + "\n" + anError.getErrorBody());
                            if (downloadListener != null) {
                                // Passes the task's message, which is null for tasks not built
                                // from a message.
                                downloadListener.onError(task.message, task.url);
                            }
                            removeTask(task);
                            if (!isQueueEmpty()) {
                                startNextTask();
                            }
                        }

                        @Override
                        public void onDownloadComplete() {
                            if (downloadListener != null) {
                                downloadListener.onSuccess(task.message, target);
                            }
                            removeTask(task);
                            if (!isQueueEmpty()) {
                                startNextTask();
                            }
                        }
                    });

        } else {
            if (downloadListener != null) {
                downloadListener.onError(task.message, task.url);
            }
            removeTask(task);
            if (!isQueueEmpty()) {
                startNextTask();
            }
        }

    }

    /**
     * Reads the head without removing it: the running task keeps pending non-empty, which makes
     * later enqueues wait, and only the completion callbacks remove it. Must only run when pending
     * is not empty.
     */
    private void startNextTask() {
        TransferTask task = (TransferTask) pending.get(0);
        if (needsDownload(task)) {
            downloadFile(task);
        } else {
            uploadFile(task);
        }

    }

    /**
     * Either listener may be null; transfers then still run and the queue still advances, just
     * without reports.
     */
    private DownloadListener downloadListener;
    private UploadListener uploadListener;

    /**
     * Size is passed as "" and no thumbnail is sent.
     */
    public void enqueueFile(String fileType, String path) {
        enqueueFileWithCallback(fileType, path, "", null);
    }

    public void enqueueFileWithCallback(String fileType, String path, String size, ThumbnailInfo callback) {
        enqueueFileWithTag(fileType, path, size, callback, null);
    }

    public void enqueueFileWithTag(String fileType, String path, String size, ThumbnailInfo callback, String tag) {
        TransferTask task = new TransferTask(fileType, path, size, callback);
        task.setTag(tag);

        // Emptiness is checked before adding, so only a task that arrives at an idle queue starts
        // a transfer; the rest are picked up by completion callbacks.
        if (isQueueEmpty()) {
            addToQueue(task);
            startNextTask();
        } else {
            addToQueue(task);
        }
    }

    public void enqueueMessage(JsonMessage message) {
        // A non-empty command wins over type, and the file URL is resolved through Uploader before
        // the task is queued.
        String type = message.getType();
        if (!TextUtils.isEmpty(message.getCommand())) {
            type = message.getCommand();
        }


        TransferTask task = new TransferTask(message, type, Uploader.resolveFileUrl(message.getFileUrl()), message.getFileName(), message.getFileType(), message.getFileSize());

        if (isQueueEmpty()) {
            addToQueue(task);
            startNextTask();
        } else {
            addToQueue(task);
        }
    }

    public void enqueueTask(TransferTask task) {
        if (isQueueEmpty()) {
            addToQueue(task);
            startNextTask();
        } else {
            addToQueue(task);
        }
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    // cancel all tasks
    public void cancelAll() {
        AppSetup.disableAll();
        pending.clear();
    }

}
