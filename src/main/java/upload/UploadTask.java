package upload;

import java.util.Map;

/**
 * One file of the inspection pages' uploads (UploadManager.enqueue): the file at path, sent as
 * name to the URL in folder with the form fields in headers, reported under itemId.
 */
public class UploadTask {

    final String fileName;
    final String path;
    final String mime;
    final String itemId;
    String code;
    String task;
    String item;
    public String folder;
    public Map<String, String> headers;

    public UploadTask(String fileName, String path, String mime, String itemId) {
        this.fileName = fileName;
        this.path = path;
        this.mime = mime;
        this.itemId = itemId;
    }

    public void setMetadata(String code, String task, String item) {
        this.code = code;
        this.task = task;
        this.item = item;
    }
}
