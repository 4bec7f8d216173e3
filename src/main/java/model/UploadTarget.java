package model;

/**
 * A file to upload before its transfer task: the local file, and the path the server gave it once
 * it is stored (empty until then).
 */
public class UploadTarget {
    public String localPath;
    public String remotePath;

    public UploadTarget(String localPath) {
        this.localPath = localPath;
    }
}
