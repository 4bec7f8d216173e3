package org.norlevan.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The push token that the SIP service now registers, and its push service type.
 */
public class NgnTokenEventArgs extends NgnEventArgs {
    public static final String ACTION_TOKEN_EVENT = "org.norlevan.ngn.events.NgnTokenEventArgs.ACTION_TOKEN_EVENT";

    private final String token;
    private final String tokenType;

    public NgnTokenEventArgs(String token, String tokenType) {
        this.token = token;
        this.tokenType = tokenType;
    }

    protected NgnTokenEventArgs(Parcel in) {
        token = in.readString();
        tokenType = in.readString();
    }

    public static final Parcelable.Creator<NgnTokenEventArgs> CREATOR = new Parcelable.Creator<NgnTokenEventArgs>() {
        public NgnTokenEventArgs createFromParcel(Parcel in) {
            return new NgnTokenEventArgs(in);
        }

        public NgnTokenEventArgs[] newArray(int size) {
            return new NgnTokenEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(tokenType);
    }
}
