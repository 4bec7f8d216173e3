// Stand-in for Fast-Android-Networking's download progress listener (no registry serves that library),
// under the name the code imports. totalBytes is -1 when the server gives no length.
package listener;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
