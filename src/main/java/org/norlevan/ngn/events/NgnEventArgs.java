package org.norlevan.ngn.events;

import android.os.Parcelable;

/**
 * Base of the event arguments that the SIP service broadcasts inside an Intent. Every sender and
 * receiver uses one extra key; its three names stand for the same key.
 */
public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "EXTRA_EMBEDDED";
    public static final String EXTRA_EVENT_ARGS = EXTRA_EMBEDDED;
    public static final String EXTRA_ARGS = EXTRA_EMBEDDED;

    @Override
    public int describeContents() {
        return 0;
    }
}
