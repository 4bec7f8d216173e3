package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of the SIP registration. For a failure that happens before any SIP answer the service
 * sends the failure code as the session id and as the phrase, with a SIP code of -1.
 */
public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.norlevan.ngn.events.NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT";

    private final long sessionId;
    private final NgnRegistrationEventTypes eventType;
    private final short sipCode;
    private final String phrase;

    public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes eventType, short sipCode, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }

    protected NgnRegistrationEventArgs(Parcel in) {
        sessionId = in.readLong();
        eventType = NgnRegistrationEventTypes.valueOf(in.readString());
        sipCode = (short) in.readInt();
        phrase = in.readString();
    }

    public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(in);
        }

        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };

    public long getSessionId() {
        return sessionId;
    }

    public NgnRegistrationEventTypes getEventType() {
        return eventType;
    }

    public short getSipCode() {
        return sipCode;
    }

    public String getPhrase() {
        return phrase;
    }

    /**
     * The failure code: the number the phrase carries, else the SIP code.
     */
    public int getErrorCode() {
        try {
            return Integer.parseInt(phrase);
        } catch (Exception e) {
            return sipCode;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeInt(sipCode);
        dest.writeString(phrase);
    }
}
