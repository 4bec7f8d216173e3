package download;

import android.content.Context;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

/** What an attachment download reports: progress in percent, the downloaded file, or failure. */
public class AttachmentDownload {

    public interface Callback {
        void onFailed(Context context, NgnHistorySMSEvent event);

        void onCompleted(Context context, NgnHistorySMSEvent event, String downloadedFile);

        void onProgress(int percent, NgnHistorySMSEvent event);
    }
}
