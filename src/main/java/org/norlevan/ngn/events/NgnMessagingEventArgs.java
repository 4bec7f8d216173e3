package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A SIP MESSAGE received, or the answer to one sent. The sender, date and content type travel as
 * extras of the same Intent.
 */
public class NgnMessagingEventArgs extends NgnEventArgs {
    public static final String ACTION_MESSAGING_EVENT = "org.norlevan.ngn.events.NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";
    public static final String EXTRA_REMOTE_PARTY = "from";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_CONTENT_TYPE = "content-type";

    private final long sessionId;
    private final NgnMessagingEventTypes eventType;
    private final String phrase;
    private final byte[] payload;

    public NgnMessagingEventArgs(long sessionId, NgnMessagingEventTypes eventType, String phrase, byte[] payload) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.phrase = phrase;
        this.payload = payload;
    }

    protected NgnMessagingEventArgs(Parcel in) {
        sessionId = in.readLong();
        eventType = NgnMessagingEventTypes.valueOf(in.readString());
        phrase = in.readString();
        payload = in.createByteArray();
    }

    public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
        public NgnMessagingEventArgs createFromParcel(Parcel in) {
            return new NgnMessagingEventArgs(in);
        }

        public NgnMessagingEventArgs[] newArray(int size) {
            return new NgnMessagingEventArgs[size];
        }
    };

    public NgnMessagingEventTypes getEventType() {
        return eventType;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeString(phrase);
        dest.writeByteArray(payload);
    }
}
