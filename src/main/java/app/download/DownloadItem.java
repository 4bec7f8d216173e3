/*
 * Holds one pending download: the message event it belongs to, the file name and byte size found
 * for it, and the listener told of progress, completion or failure. The downloader fills these
 * fields while probing the URL, then reads them back when the transfer starts.
 */
package app.download;

import android.content.Context;

import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.NgnStringUtils;

public class DownloadItem {

    private NgnHistorySMSEvent event;
    private String filename;
    /**
     * -1 marks an unknown size; the downloader treats any value of zero or below as missing and
     * then falls back to the event's own size.
     */
    private long size = -1;
    private DownloadListener listener;

    public NgnHistorySMSEvent getEvent() {
        return event;
    }

    public String getFilename() {
        return filename;
    }

    public long getSize() {
        return size;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setEvent(NgnHistorySMSEvent event) {
        this.event = event;
    }

    public void setFilename(String filename) {
        // The filename may be surrounded with quotes
        this.filename = NgnStringUtils.removeSurrounding(filename, "\"");
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public interface DownloadListener {
        void onProgress(int progress, NgnHistorySMSEvent e);
        void onComplete(Context c, NgnHistorySMSEvent e, String filename);
        void onFailure(Context c, NgnHistorySMSEvent e);
    }
}
