package upload;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.utils.AppLog;

import app.notification.AppContext;

/**
 * The attachment uploaders, one per conversation (remote party), and the queue of the inspection
 * pages' uploads: one at a time, each a multipart POST (file0, name0, filenum and the task's fields)
 * whose reply is empty or has code 0; observers get a Bundle with itemId, fileName and statusCode
 * (1 progress with "progress", 2 finished, 3 failed with "error").
 */
public class UploadManager extends Observable {

    private static UploadManager instance;
    private final Context context;
    private final Map uploaders = new HashMap();

    private UploadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UploadManager from(Context context) {
        if (instance == null) {
            instance = new UploadManager(context);
        }
        return instance;
    }

    public static UploadManager getInstance() {
        return from(AppContext.getContext());
    }

    public static void log(String message) {
        AppLog.info("UPLOAD " + message);
    }

    private final LinkedList queue = new LinkedList();
    private Call running;

    public void enqueue(UploadTask task) {
        synchronized (queue) {
            queue.add(task);
            if (queue.size() > 1) {
                return;
            }
        }
        new Thread("uploads") {
            @Override
            public void run() {
                while (true) {
                    UploadTask next;
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            return;
                        }
                        next = (UploadTask) queue.getFirst();
                    }
                    upload(next);
                    synchronized (queue) {
                        queue.remove(next);
                    }
                }
            }
        }.start();
    }

    private void upload(UploadTask task) {
        String error = null;
        try {
            File file = new File(task.path);
            String mime = TextUtils.isEmpty(task.mime) ? "application/octet-stream" : task.mime;
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file0", file.getName(), RequestBody.create(MediaType.parse(mime), file))
                    .addFormDataPart("name0", task.fileName)
                    .addFormDataPart("filenum", "1");
            if (task.headers != null) {
                for (Map.Entry<String, String> field : task.headers.entrySet()) {
                    if (field.getValue() != null) {
                        body.addFormDataPart(field.getKey(), field.getValue());
                    }
                }
            }
            notify(task, 1, 0, null);
            Call call = NgnApplication.getHttpClient().newCall(new Request.Builder().url(task.folder).post(body.build()).build());
            synchronized (queue) {
                running = call;
            }
            try (Response response = call.execute()) {
                String reply = response.body().string();
                if (!response.isSuccessful()) {
                    error = "HTTP " + response.code();
                } else if (!reply.isEmpty() && new JSONObject(reply).optInt("code", -1) != 0) {
                    error = reply;
                }
            }
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
        }
        log(task.fileName + (error == null ? " uploaded" : " failed: " + error));
        notify(task, error == null ? 2 : 3, 100, error);
    }

    private void notify(UploadTask task, int statusCode, int progress, String error) {
        Bundle state = new Bundle();
        state.putString("itemId", task.itemId);
        state.putString("fileName", task.fileName);
        state.putInt("statusCode", statusCode);
        state.putInt("progress", progress);
        state.putString("error", error);
        setChanged();
        notifyObservers(state);
    }

    /** Drops the queued uploads and stops the one running. */
    public void cancelAll() {
        synchronized (queue) {
            while (queue.size() > 1) {
                queue.removeLast();
            }
            if (running != null) {
                running.cancel();
            }
        }
    }

    public synchronized Uploader forParty(String party) {
        Uploader uploader = (Uploader) uploaders.get(party);
        if (uploader == null) {
            uploader = new Uploader(context);
            uploaders.put(party, uploader);
        }
        return uploader;
    }
}
