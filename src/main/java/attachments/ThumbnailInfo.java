package attachments;

/**
 * A media file with its thumbnail: the thumbnail's local path, its URL once uploaded, and its size
 * in pixels.
 */
public class ThumbnailInfo {
    public String path;
    public String thumbnailPath;
    public String thumbnailUrl;
    public int width;
    public int height;

    public ThumbnailInfo(String path, String thumbnailPath, int width, int height) {
        this.path = path;
        this.thumbnailPath = thumbnailPath;
        this.width = width;
        this.height = height;
    }
}
