/*
 * Holds what is recorded for one anchor tap: the sender, the tap event, a color as an int, and a
 * text description.
 */
package org.webrtc.ar.core.common.helpers;

import android.view.MotionEvent;

public class AnchorInfor {
    public int color;
    public String description;
    public String sender;
    public MotionEvent tapPosition;

    /**
     * Without a description argument the field holds an empty string rather than null.
     */
    public AnchorInfor(String sender, MotionEvent tapPosition, int color) {
        this.tapPosition = tapPosition;
        this.color = color;
        this.description = "";
        this.sender = sender;
    }

    public AnchorInfor(String sender, MotionEvent tapPosition, int color, String description) {
        this.tapPosition = tapPosition;
        this.color = color;
        this.description = description;
        this.sender = sender;
    }
}
