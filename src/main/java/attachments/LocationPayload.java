package attachments;

/**
 * One outgoing chat attachment as the chat screen fills it in: a file with its message type, or a
 * location (type 5) with its coordinates and map picture, or a voice message (type 3) with its
 * length in seconds. ChatSession.createEventFromPacket turns it into the message event.
 */
public class LocationPayload {
    public int type;
    public String path;
    public String mime;
    public String text;
    public String thumb;
    public String picturePath;
    public String latLng;
    public String title;
    public String address;
    public int duration;

    public String describe() {
        return "type=" + type + ", path=" + path + ", mime=" + mime + ", text=" + text + ", thumb=" + thumb
                + ", picture=" + picturePath + ", latlng=" + latLng + ", title=" + title + ", address=" + address
                + ", duration=" + duration;
    }
}
