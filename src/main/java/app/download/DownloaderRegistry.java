/*
 * Keeps one Downloader per session id, so all downloads of a session share one queue and one
 * current item. getInstance builds a single registry on the first call and keeps that call's
 * Context, which every Downloader it creates receives; Contexts passed later are ignored.
 */
package app.download;

import android.content.Context;

import java.util.HashMap;

public class DownloaderRegistry {

    private static DownloaderRegistry instance;
    private HashMap downloaders;
    private Context c;

    public DownloaderRegistry(Context context){
        c = context;
        downloaders = new HashMap();
    }

    public static DownloaderRegistry getInstance(Context c) {
        if(instance == null) {
            instance = new DownloaderRegistry(c);
        }
        return instance;
    }

    public Downloader getDownloader(String sessionId) {
        if(downloaders.get(sessionId) == null) {
            Downloader d = new Downloader(c);
            downloaders.put(sessionId, d);
        }
        return (Downloader) downloaders.get(sessionId);
    }
}
