package upload;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The attachment uploaders, one per conversation (remote party). */
public class UploadManager {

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

    public synchronized Uploader forParty(String party) {
        Uploader uploader = (Uploader) uploaders.get(party);
        if (uploader == null) {
            uploader = new Uploader(context);
            uploaders.put(party, uploader);
        }
        return uploader;
    }
}
