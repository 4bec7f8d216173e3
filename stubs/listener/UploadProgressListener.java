// Stand-in for Fast-Android-Networking's upload progress listener (no registry serves that library),
// under the name the code imports.
package listener;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
