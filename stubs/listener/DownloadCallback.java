// Stand-in for Fast-Android-Networking's download listener (no registry serves that library), under the
// name the code imports: the file is complete, or the download failed.
package listener;

import com.androidnetworking.error.ANError;

public interface DownloadCallback {
    void onDownloadComplete();

    void onError(ANError error);
}
