package editor;

import java.io.Serializable;

/**
 * The photo-editor (freeze) session that a participant started: the frozen frame's id, who owns
 * it, and the type and layout it was sent with.
 */
public class PhotoEditorInfo implements Serializable {
    private final String freezeId;
    private final String ownerId;
    private final String type;
    private final String layout;

    public PhotoEditorInfo(String freezeId, String ownerId, String type, String layout) {
        this.freezeId = freezeId;
        this.ownerId = ownerId;
        this.type = type;
        this.layout = layout;
    }

    public String getFreezeId() {
        return freezeId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }
}
