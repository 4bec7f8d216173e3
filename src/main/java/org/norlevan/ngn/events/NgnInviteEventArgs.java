package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.norlevan.ngn.media.NgnMediaType;

/**
 * A change of a call session (INVITE dialog).
 */
public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "org.norlevan.ngn.events.NgnInviteEventArgs.ACTION_INVITE_EVENT";
    public static final String EXTRA_INVITE = EXTRA_EMBEDDED;
    public static final String EXTRA_INVITE_ARGS = EXTRA_EMBEDDED;

    private final long sessionId;
    private final NgnInviteEventTypes eventType;
    private final NgnMediaType mediaType;
    private final String phrase;

    public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes eventType, NgnMediaType mediaType, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.phrase = phrase;
    }

    protected NgnInviteEventArgs(Parcel in) {
        sessionId = in.readLong();
        eventType = NgnInviteEventTypes.valueOf(in.readString());
        String media = in.readString();
        mediaType = media == null ? null : NgnMediaType.valueOf(media);
        phrase = in.readString();
    }

    public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            return new NgnInviteEventArgs(in);
        }

        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };

    public long getSessionId() {
        return sessionId;
    }

    public NgnInviteEventTypes getEventType() {
        return eventType;
    }

    public NgnMediaType getMediaType() {
        return mediaType;
    }

    public String getPhrase() {
        return phrase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeString(mediaType == null ? null : mediaType.name());
        dest.writeString(phrase);
    }
}
