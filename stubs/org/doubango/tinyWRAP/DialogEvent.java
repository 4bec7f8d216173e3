// Stand-in for org.doubango.tinyWRAP.DialogEvent (doubango engine, not served): a dialog's state, with the codes
// the app reads (900 connecting, 901 connected, 902 terminating, 903 terminated).
package org.doubango.tinyWRAP;

public class DialogEvent extends SipEvent {
    DialogEvent(int code, String phrase, SipSession session, SipMessage message) {
        super(code, phrase, session, message);
    }
}
