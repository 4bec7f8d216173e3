package upload;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONObject;
import org.jivesoftware.smack.util.SHA1;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.HttpUtil;

import app.notification.NotificationEngine;

/**
 * Uploads attachments of one conversation to the app's file service: a multipart POST of "file"
 * with the account fields u (user), h (password hash), c (client), t (token) and g, m, k, to
 * the web service's sync URL (as app.util.MultipartUploader posts); the reply {"c":0,"f":path} names the stored file, which
 * resolveRemotePath makes a URL. Each upload runs on its own thread and reports from there; an event whose upload
 * is under way is not uploaded again.
 */
public class Uploader {

    private final Context context;
    private final Map calls = new HashMap();
    private final Set running = new HashSet();

    Uploader(Context context) {
        this.context = context;
    }

    public static String getUploadUrl() {
        return HttpUtil.getSyncUrl();
    }

    public static BaseBundle getExtraParams() {
        Bundle params = new Bundle();
        params.putString("g", "");
        params.putString("m", "");
        params.putString("k", "");
        return params;
    }

    public static String getUser() {
        return NotificationEngine.getInstance().getUserIdentity();
    }

    public static String getHash() {
        String password = NotificationEngine.getInstance().getPassword();
        return SHA1.hex(TextUtils.isEmpty(password) ? "" : password);
    }

    public static String getClient() {
        return "android";
    }

    public static String getToken() {
        String token = NotificationEngine.getInstance().getAccessToken();
        return token == null ? "" : token;
    }

    /** A stored file's path on the service, as a URL. */
    public static String resolveRemotePath(String path) {
        return toUrl(path);
    }

    public static String resolveFileUrl(String path) {
        return toUrl(path);
    }

    /** URLs stay as they are; a path is taken relative to the web service; empty stays empty. */
    public static String toUrl(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path == null ? "" : path;
        }
        return HttpUtil.getServiceUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    public void upload(final NgnHistorySMSEvent event, final UploadListener.Callback callback) {
        // the id the upload started under (a sent message gives the event its stanza's id)
        final String id = event.getUniqueId();
        synchronized (running) {
            if (!running.add(id)) {
                return;
            }
        }
        new Thread("upload " + event.getUniqueId()) {
            @Override
            public void run() {
                callback.onStart(event);
                String url = null;
                File file = new File(event.getLocalPath());
                try {
                    url = post(event, file, callback);
                    // a picture's or video's thumbnail goes up too: the message names it, and until it has a
                    // remote copy the chat uploads (and sends) the event again (ChatAdapter.fetchMedia)
                    String thumbnail = event.getImageThumbnail();
                    if (url != null && (event.getImType() == 2 || event.getImType() == 4)
                            && !TextUtils.isEmpty(thumbnail) && new File(thumbnail).isFile()) {
                        event.setImageThumbnailRemote(post(event, new File(thumbnail), callback));
                    }
                } catch (Exception e) {
                    AppLog.info("UPLOADER failed: " + e);
                }
                synchronized (calls) {
                    calls.remove(event.getUniqueId());
                }
                if (url != null) {
                    callback.onSuccess(context, event, url, String.valueOf(file.length()));
                } else {
                    callback.onFailed(context, event);
                }
                // once the event holds its remote address (or its failure), a redraw uploads it no more
                synchronized (running) {
                    running.remove(id);
                }
            }
        }.start();
    }

    private String post(final NgnHistorySMSEvent event, File file, final UploadListener.Callback callback) throws IOException {
        BaseBundle extra = getExtraParams();
        String mime = TextUtils.isEmpty(event.getFileMime()) ? "application/octet-stream" : event.getFileMime();
        final RequestBody fileBody = RequestBody.create(MediaType.parse(mime), file);
        final long total = file.length();
        RequestBody counting = new RequestBody() {
            @Override
            public MediaType contentType() {
                return fileBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return fileBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    long sent;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        sent += byteCount;
                        if (total > 0) {
                            callback.onProgress((int) (sent * 100 / total), event);
                        }
                    }
                });
                fileBody.writeTo(counted);
                counted.flush();
            }
        };
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), counting)
                .addFormDataPart("u", getUser())
                .addFormDataPart("h", getHash())
                .addFormDataPart("c", getClient())
                .addFormDataPart("t", getToken())
                .addFormDataPart("g", extra.getString("g"))
                .addFormDataPart("m", extra.getString("m"))
                .addFormDataPart("k", extra.getString("k"))
                .build();
        Call call = NgnApplication.getHttpClient().newCall(new Request.Builder().url(getUploadUrl()).post(body).build());
        synchronized (calls) {
            calls.put(event.getUniqueId(), call);
        }
        try (Response response = call.execute()) {
            JSONObject json = new JSONObject(response.body().string());
            if (json.optInt("c", -1) == 0 && json.has("f")) {
                return resolveRemotePath(json.getString("f"));
            }
        } catch (org.json.JSONException e) {
            AppLog.info("UPLOADER bad reply: " + e);
        }
        return null;
    }

    public void cancel(NgnHistorySMSEvent event) {
        Call call;
        synchronized (calls) {
            call = (Call) calls.remove(event.getUniqueId());
        }
        if (call != null) {
            call.cancel();
        }
    }

    public void cancelAll() {
        synchronized (calls) {
            for (Object call : calls.values()) {
                ((Call) call).cancel();
            }
            calls.clear();
        }
    }
}
