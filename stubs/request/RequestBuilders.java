// Part of the stand-in for Fast-Android-Networking (no registry serves that library): the request
// builders that app.net.AppSetup hands out, and the request they build, which runs on OkHttp through
// transport.RequestQueue and answers its listener on the main thread.
package request;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import callbacks.JsonArrayListener;
import listener.ApiCallback;
import listener.DownloadCallback;
import listener.DownloadProgressListener;
import listener.UploadProgressListener;
import listener.UploadResponseListener;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import transport.ClientConfig;
import transport.RequestQueue;

public final class RequestBuilders {
    private RequestBuilders() {
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        final String url;
        final Map<String, String> headers = new LinkedHashMap<>();
        Object tag;
        Priority priority = Priority.MEDIUM;

        Builder(String url) {
            this.url = url;
        }

        public B setTag(Object tag) {
            this.tag = tag;
            return (B) this;
        }

        public B setPriority(Priority priority) {
            this.priority = priority;
            return (B) this;
        }

        public B addHeaders(String key, String value) {
            headers.put(key, value);
            return (B) this;
        }

        abstract RequestBody body();

        public Request build() {
            return new Request(this);
        }
    }

    /** A download of url into dirPath/fileName. */
    public static class ParamsBuilder extends Builder<ParamsBuilder> {
        final File target;

        public ParamsBuilder(String url, String dirPath, String fileName) {
            super(url);
            this.target = new File(dirPath, fileName);
        }

        @Override
        RequestBody body() {
            return null;
        }
    }

    /** A GET request. */
    public static class KeyParamsBuilder extends Builder<KeyParamsBuilder> {
        public KeyParamsBuilder(String url) {
            super(url);
        }

        @Override
        RequestBody body() {
            return null;
        }
    }

    /** A POST request: form fields, or a JSON body. */
    public static class QueryBuilder extends Builder<QueryBuilder> {
        private final FormBody.Builder form = new FormBody.Builder();
        private boolean hasForm;
        private JSONObject json;

        public QueryBuilder(String url) {
            super(url);
        }

        public QueryBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            hasForm = true;
            return this;
        }

        public QueryBuilder addJsonBody(JSONObject body) {
            json = body;
            return this;
        }

        @Override
        RequestBody body() {
            if (json != null) {
                return RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
            }
            return hasForm ? form.build() : RequestBody.create(new byte[0], null);
        }
    }

    /** A multipart POST: files and text fields. */
    public static class UploadRequestBuilder extends Builder<UploadRequestBuilder> {
        private final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public UploadRequestBuilder(String url) {
            super(url);
        }

        public UploadRequestBuilder addMultipartFile(String key, File file, String contentType, String charset) {
            MediaType type = MediaType.parse(contentType + "; charset=" + charset);
            multipart.addFormDataPart(key, file.getName(), RequestBody.create(file, type));
            return this;
        }

        public UploadRequestBuilder addMultipartParameter(String key, String value) {
            multipart.addFormDataPart(key, value);
            return this;
        }

        @Override
        RequestBody body() {
            return multipart.build();
        }
    }

    /** One request: it starts when a get or start method names its listener, and answers it once. */
    public static final class Request {
        private static final Handler mainThread = new Handler(Looper.getMainLooper());
        private static final long PROGRESS_INTERVAL_MS = 100;

        private final Builder<?> builder;
        private DownloadProgressListener downloadProgressListener;
        private UploadProgressListener uploadProgressListener;
        private Object listener;
        private volatile Call call;
        private volatile boolean cancelled;
        private volatile boolean delivering;

        Request(Builder<?> builder) {
            this.builder = builder;
        }

        public Object getTag() {
            return builder.tag;
        }

        public Priority getPriority() {
            return builder.priority;
        }

        public Request setDownloadProgressListener(DownloadProgressListener listener) {
            downloadProgressListener = listener;
            return this;
        }

        public Request setUploadProgressListener(UploadProgressListener listener) {
            uploadProgressListener = listener;
            return this;
        }

        public void getAsJSONObject(ApiCallback callback) {
            start(callback);
        }

        public void getAsJSONArray(JsonArrayListener callback) {
            start(callback);
        }

        public void getAsString(UploadResponseListener callback) {
            start(callback);
        }

        public void startDownload(DownloadCallback callback) {
            start(callback);
        }

        private void start(Object callback) {
            listener = callback;
            RequestQueue.getInstance().add(this);
        }

        /**
         * Cancels the request: its listener gets an error "requestCancelledError". A request whose
         * answer has already arrived keeps it unless forceCancel is set.
         */
        public synchronized void cancel(boolean forceCancel) {
            if (delivering && !forceCancel) {
                return;
            }
            cancelled = true;
            Call running = call;
            if (running != null) {
                running.cancel();
            }
        }

        /** Runs on a worker thread of the queue. */
        public void execute() {
            try {
                if (cancelled) {
                    fail(null);
                    return;
                }
                okhttp3.Request.Builder http = new okhttp3.Request.Builder().url(builder.url);
                String agent = ClientConfig.getUserAgent();
                if (agent != null) {
                    http.header("User-Agent", agent);
                }
                for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                    http.addHeader(header.getKey(), header.getValue());
                }
                RequestBody body = builder.body();
                if (body != null) {
                    http.post(uploadProgressListener == null ? body : new CountingBody(body));
                }
                call = ClientConfig.getClient().newCall(http.build());
                if (cancelled) {
                    call.cancel();
                }
                try (Response response = call.execute()) {
                    if (!response.isSuccessful()) {
                        String text = response.body() != null ? response.body().string() : null;
                        fail(new ANError(response.code(), text, "responseFromServerError"));
                    } else if (builder instanceof ParamsBuilder) {
                        save(response.body(), ((ParamsBuilder) builder).target);
                        deliver(() -> ((DownloadCallback) listener).onDownloadComplete());
                    } else {
                        answer(response.code(), response.body().string());
                    }
                }
            } catch (IOException | RuntimeException e) {
                fail(new ANError(e));
            } finally {
                RequestQueue.getInstance().finish(this);
            }
        }

        private void answer(int code, String text) {
            try {
                if (listener instanceof ApiCallback) {
                    JSONObject json = new JSONObject(text);
                    deliver(() -> ((ApiCallback) listener).onResponse(json));
                } else if (listener instanceof JsonArrayListener) {
                    JSONArray json = new JSONArray(text);
                    deliver(() -> ((JsonArrayListener) listener).onResponse(json));
                } else {
                    deliver(() -> ((UploadResponseListener) listener).onResponse(text));
                }
            } catch (JSONException e) {
                fail(new ANError(code, text, "parseError"));
            }
        }

        private void save(ResponseBody body, File target) throws IOException {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            long total = body.contentLength();
            long done = 0;
            long last = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (downloadProgressListener != null && (now - last >= PROGRESS_INTERVAL_MS || done == total)) {
                        last = now;
                        long bytes = done;
                        mainThread.post(() -> downloadProgressListener.onProgress(bytes, total));
                    }
                }
            } catch (IOException e) {
                target.delete();
                throw e;
            }
        }

        private synchronized void deliver(Runnable result) {
            if (cancelled) {
                fail(null);
                return;
            }
            delivering = true;
            mainThread.post(() -> {
                if (cancelled) {
                    report(new ANError(0, null, "requestCancelledError"));
                } else {
                    result.run();
                }
            });
        }

        /** A null error, or any error of a cancelled request, is told as "requestCancelledError". */
        private void fail(ANError error) {
            ANError told = cancelled || error == null ? new ANError(0, null, "requestCancelledError") : error;
            mainThread.post(() -> report(told));
        }

        private void report(ANError error) {
            if (listener instanceof ApiCallback) {
                ((ApiCallback) listener).onError(error);
            } else if (listener instanceof JsonArrayListener) {
                ((JsonArrayListener) listener).onError(error);
            } else if (listener instanceof UploadResponseListener) {
                ((UploadResponseListener) listener).onError(error);
            } else if (listener instanceof DownloadCallback) {
                ((DownloadCallback) listener).onError(error);
            }
        }

        /** Tells the upload progress listener how much of the body has been written. */
        private final class CountingBody extends RequestBody {
            private final RequestBody body;

            CountingBody(RequestBody body) {
                this.body = body;
            }

            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long done;
                    private long last;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        done += byteCount;
                        long now = System.currentTimeMillis();
                        if (now - last >= PROGRESS_INTERVAL_MS || done == total) {
                            last = now;
                            long bytes = done;
                            mainThread.post(() -> uploadProgressListener.onProgress(bytes, total));
                        }
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        }
    }
}
