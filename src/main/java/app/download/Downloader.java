/*
 * Downloads the remote files of chat message events into the chat directory, one at a time.
 * enqueue drops events that are already current or queued. It then probes the URL's headers on a
 * background task, up to three tries, to learn the size and file name. Back on the main thread it
 * falls back to the event's own values and either queues the item or reports failure. startNext
 * sorts the queue by event start time, takes the earliest, picks a free name in the directory and
 * hands the transfer to the networking library; its callbacks clear the current item and start the
 * next.
 */
package app.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;

import listener.DownloadCallback;
import listener.DownloadProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

import app.net.AppSetup;
import app.notification.AppContext;
import app.util.AsyncTaskHelper;

public class Downloader {

    final String contentDispositionHeader = "Content-Disposition";
    /**
     * X-Content-Length is preferred over Content-Length; the plain header is read only when this
     * one is absent.
     */
    final String contentLengthExtHeader = "X-Content-Length";
    final String contentLengthHeader = "Content-Length";
    final String filenamePrefix = "filename=";
    /**
     * Upper bound on header probes in enqueue; the loop also ends as soon as a filename is set.
     */
    final int maxRetries = 3;
    final int timeoutMillis = 90000;

    File directory;
    private Context c;
    /**
     * The item being transferred, or null when idle; startNext starts nothing while it is set, and
     * every callback first checks that current is still its own item.
     */
    private DownloadItem current = null;

    /**
     * Raw list of DownloadItem waiting for transfer; enqueue adds to it, startNext removes from
     * the front after sorting, and cancel removes by unique id.
     */
    private ArrayList queue = new ArrayList();

    public Downloader(Context c) {
        this.c = c;

        // The networking library's user agent is a fixed prefix followed by the manufacturer and
        // model from getDeviceName.
        AppSetup.setUserAgent("Acmechat@Android-"+getDeviceName());

        directory = AppContext.getChatDir();
    }

    /**
     * Returns at once, without calling the listener, when the event is current, already queued, or
     * has an empty remote URL. Otherwise the outcome arrives later in onPostExecute, which either
     * queues the item or calls onFailure, and in both cases calls startNext.
     */
    public synchronized void enqueue(final NgnHistorySMSEvent e, DownloadItem.DownloadListener l) {
        // Check that the item isn't already being downloaded
        if(getCurrent() != null && getCurrent().getEvent().getUniqueId().equals(e.getUniqueId())) {
            return;
        }
        // Check that the item isn't already enqueued
        for(Object o : queue) {
            DownloadItem item = (DownloadItem) o;
            if(item.getEvent().getUniqueId().equals(e.getUniqueId())) {
                return;
            }
        }
        // Check the item has a URL
        final String urlString = e.getRemoteUrl();
        if(TextUtils.isEmpty(urlString)) return;

        final DownloadItem downloadItem = new DownloadItem();
        downloadItem.setListener(l);

        AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Void>() {
            // Set only in onPostExecute when the item is queued; it decides whether onFailure is
            // called.
            boolean finished = false;

            @Override
            protected Void doInBackground(Void... voids) {
                finished = false;
                // Each try repeats the whole header request, and a try that throws or leaves the
                // filename empty leads to another, so at most three requests are made.
                for (int i = 0; i < maxRetries && TextUtils.isEmpty(downloadItem.getFilename()); i++) {
                    try {
                        int filesize;

                        URL url = new URL(urlString);

                        Map<String, List<String>> map = null;
                        if(!urlString.startsWith("https://")) {
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            // Redirects are not followed, so the headers read are those of the
                            // first response.
                            connection.setInstanceFollowRedirects(false);
                            connection.connect();
                            map = connection.getHeaderFields();
                        } else {
                            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                            trusted.load(null, null);
                            SSLContext sc = SSLContext.getInstance("TLS");
                            // Null arguments give the default key managers, trust managers and
                            // random source.
                            sc.init(null, null, null);
                            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                            connection.setInstanceFollowRedirects(false);
                            connection.setSSLSocketFactory(sc.getSocketFactory());
                            connection.connect();
                            map = connection.getHeaderFields();
                        }

                        // Check for an alternative file size header
                        List<String> contentLengthExts = map.get(contentLengthExtHeader);
                        // Only the first value is used. A value that does not parse as an int is
                        // logged and leaves the size unchanged, and Content-Length is then not
                        // read; sizes of 2147483648 or more fail to parse.
                        if (contentLengthExts != null && contentLengthExts.size() > 0) {
                            try {
                                filesize = Integer.parseInt(contentLengthExts.get(0));
                                downloadItem.setSize(filesize);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            List<String> contentLengths = map.get(contentLengthHeader);
                            if (contentLengths != null && contentLengths.size() > 0) {
                                try {
                                    filesize = Integer.parseInt(contentLengths.get(0));
                                    downloadItem.setSize(filesize);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // Get the filename from the header
                        List<String> headers = map.get(contentDispositionHeader);
                        if (headers != null) {
                            for (String s : headers) {
                                if (s.contains(filenamePrefix)) {
                                    // Everything after the first filename= is kept, and HTML
                                    // entities are decoded. For example, attachment;
                                    // filename="a.jpg" yields "a.jpg" with quotes, which
                                    // setFilename strips. When several headers carry a filename,
                                    // the last one wins.
                                    String base = s.substring(s.indexOf(filenamePrefix) + filenamePrefix.length());
                                    downloadItem.setFilename(Html.fromHtml(base).toString());
                                }
                            }
                        } else {
                            // Without a Content-Disposition header, the event's own file name is
                            // used; if that is empty, the loop tries again.
                            downloadItem.setFilename(e.getFileName());
                        }
                    } catch (final MalformedURLException ex) {
                        ex.printStackTrace();
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Fall back to the size and filename reported by the event
                if(downloadItem.getSize() <= 0) {
                    downloadItem.setSize(e.getFileSize());
                }
                if(TextUtils.isEmpty(downloadItem.getFilename())) {
                    downloadItem.setFilename(e.getFileName());
                }

                // Queue the item when its size and filename are known, or when the URL matches the x.php?f= pattern
                if((downloadItem.getSize() > 0 && !TextUtils.isEmpty(downloadItem.getFilename()))
                        || urlString.contains("x.php?f=http")) {
                    downloadItem.setEvent(e);
                    queue.add(downloadItem);
                    finished = true;
                }

                if (!finished) {
                    l.onFailure(c, e);
                }

                // Called whether or not the item was queued, so a failed enqueue still lets
                // waiting items start.
                startNext();
            }
        }, new Void[0]);
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }

    public DownloadItem getCurrent() {
        return current;
    }

    /**
     * True only when the file's canonical parent equals the canonical download directory, so a
     * name that resolves elsewhere is refused; an I/O error counts as outside.
     */
    private boolean isInDirectory(File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(directory.getCanonicalFile());
        } catch (IOException ex) {
            return false;
        }
    }

    public boolean hasCurrent() {
        return current != null;
    }

    /**
     * Removes the first match found from the end of the queue and returns true. If the event is
     * not queued but is current, only the current reference is dropped and the next item started;
     * callbacks from that transfer then fail their current check and do nothing. Also returns true
     * when the event was neither queued nor current, and returns false only on an exception, such
     * as when nothing is current.
     */
    public boolean cancel(NgnHistorySMSEvent e) {
        try {
            for(int i = queue.size() - 1; i >= 0; i--) {
                if(((DownloadItem) queue.get(i)).getEvent().getUniqueId().equals(e.getUniqueId())) {
                    queue.remove(i);
                    return true;
                }
            }
            if(getCurrent().getEvent().getUniqueId().equals(e.getUniqueId())) {
                current = null;
                startNext();
            }
            return true;
        } catch (Exception ex) {
            // IGNORE
        }
        return false;
    }

    public void sortQueue() {
        Collections.sort(queue, new Comparator<DownloadItem>() {
            @Override
            public int compare(DownloadItem e1, DownloadItem e2) {
                // Ascending start time, so startNext takes the earliest event first.
                return (int) (e1.getEvent().getStartTime() - e2.getEvent().getStartTime());
            }
        });
    }

    public void startNext() {
        // Does nothing while an item is current, which keeps transfers to one at a time.
        if(queue == null || queue.size() <= 0 || hasCurrent()) return;

        sortQueue();

        current = (DownloadItem) queue.remove(0);

        // Only the last name component is used, so the file stays in the chat directory
        final String filename = new File(current.getFilename()).getName();

        File tempFile = new File(directory, filename);

        // A file with the same name already exists, so add a unique suffix
        if(tempFile.exists()) {
            String newFilename;
            final int lastDot = filename.lastIndexOf(".");
            // The millisecond timestamp goes before the last dot, so a.b.jpg becomes
            // a.b-<millis>.jpg; a name with no dot gets it at the end.
            if(lastDot != -1) {
                newFilename = filename.substring(0, lastDot) + "-" + (System.currentTimeMillis()) + filename.substring(lastDot, filename.length());
            } else {
                newFilename = filename + "-" + (System.currentTimeMillis());
            }
            tempFile = new File(directory, newFilename);
        }

        // A name outside the directory fails the item: onFailure is called and the next item is
        // tried, so one bad name does not stall the queue.
        if(!isInDirectory(tempFile)) {
            final DownloadItem rejected = current;
            current = null;
            rejected.getListener().onFailure(c, rejected.getEvent());
            startNext();
            return;
        }

        final File target = tempFile;

        final String url = current.getEvent().getRemoteUrl();
        final File file = target;
        final long size = current.getSize();
        // Captured so each callback can compare its own item with whatever is current when it
        // fires.
        final DownloadItem item = current;
        AppSetup
                .createParams(url, directory.getAbsolutePath(), file.getName())
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long r, long max) {
                        // Uses the size found in enqueue rather than max; for example, 512 of 2048
                        // bytes gives 25.
                        final int percentage = (int) (((float) r / (float)size) * 100);
                        // Progress is reported only while this item is still current, so it goes
                        // silent after cancel.
                        if(current != null && current.getEvent().getUniqueId().equals(item.getEvent().getUniqueId())) {
                            item.getListener().onProgress(percentage, item.getEvent());
                        }
                    }
                })
                .startDownload(new DownloadCallback() {
                    @Override
                    public void onError(ANError anError) {
                        // Failure clears current and starts the next item, but only if this item
                        // is still current.
                        if(current != null && current.getEvent().getUniqueId().equals(item.getEvent().getUniqueId())) {
                            item.getListener().onFailure(c, item.getEvent());
                            current = null;
                            startNext();
                        }
                    }

                    @Override
                    public void onDownloadComplete() {
                        if(current != null && current.getEvent().getUniqueId().equals(item.getEvent().getUniqueId())) {
                            // Complete!
                            item.getListener().onComplete(c, item.getEvent(), target.getAbsolutePath());
                            current = null;
                            startNext();
                        }
                    }
                });
    }
}
