package download;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The attachment downloaders, one per conversation (remote party). */
public class DownloadManager {

    private static DownloadManager instance;
    private final Context context;
    private final Map downloaders = new HashMap();

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public static DownloadManager from(Context context) {
        return getInstance(context);
    }

    public synchronized Downloader getDownloader(String party) {
        Downloader downloader = (Downloader) downloaders.get(party);
        if (downloader == null) {
            downloader = new Downloader(context);
            downloaders.put(party, downloader);
        }
        return downloader;
    }

    public Downloader forParty(String party) {
        return getDownloader(party);
    }
}
