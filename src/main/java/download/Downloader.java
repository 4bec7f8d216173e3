package download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.AppLog;

import app.ar.ChatUtils;
import app.notification.AppContext;

/**
 * Downloads the attachments of one conversation from their remote URL into the chat directory,
 * each on its own thread, reporting progress, the file, or failure from there.
 */
public class Downloader {

    private final Context context;
    private final Map calls = new HashMap();

    Downloader(Context context) {
        this.context = context;
    }

    public void download(final NgnHistorySMSEvent event, final AttachmentDownload.Callback callback) {
        new Thread("download " + event.getUniqueId()) {
            @Override
            public void run() {
                File target = null;
                try {
                    target = fetch(event, callback);
                } catch (Exception e) {
                    AppLog.info("DOWNLOADER failed: " + e);
                }
                synchronized (calls) {
                    calls.remove(event.getUniqueId());
                }
                if (target != null) {
                    callback.onCompleted(context, event, target.getAbsolutePath());
                } else {
                    callback.onFailed(context, event);
                }
            }
        }.start();
    }

    private File fetch(NgnHistorySMSEvent event, AttachmentDownload.Callback callback) throws Exception {
        String url = event.getRemoteUrl();
        String name = !TextUtils.isEmpty(event.getFileName()) ? event.getFileName() : ChatUtils.getLastSegment(url);
        File dir = AppContext.getChatDir();
        dir.mkdirs();
        File target = new File(dir, event.getUniqueId() + "_" + name);
        Call call = NgnApplication.getHttpClient().newCall(new Request.Builder().url(url).build());
        synchronized (calls) {
            calls.put(event.getUniqueId(), call);
        }
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            long total = response.body().contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        callback.onProgress((int) (done * 100 / total), event);
                    }
                }
            }
        }
        return target;
    }

    public void cancelDownload(NgnHistorySMSEvent event) {
        Call call;
        synchronized (calls) {
            call = (Call) calls.remove(event.getUniqueId());
        }
        if (call != null) {
            call.cancel();
        }
    }
}
