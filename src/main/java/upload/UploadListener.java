package upload;

import android.content.Context;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

/** What an attachment upload reports: started, progress in percent, the file's URL and size, or failure. */
public class UploadListener {

    public interface Callback {
        void onStart(NgnHistorySMSEvent event);

        void onProgress(int percent, NgnHistorySMSEvent event);

        void onSuccess(Context context, NgnHistorySMSEvent event, String url, String size);

        void onFailed(Context context, NgnHistorySMSEvent event);
    }
}
