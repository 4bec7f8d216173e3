// Stand-in for org.doubango.tinyWRAP.SipEvent, the base of the doubango engine's events (a native library that no
// registry serves): a code, a phrase, the session it belongs to and the SIP message that raised it.
package org.doubango.tinyWRAP;

public class SipEvent {
    private final short code;
    private final String phrase;
    private final SipSession session;
    private final SipMessage message;

    SipEvent(int code, String phrase, SipSession session, SipMessage message) {
        this.code = (short) code;
        this.phrase = phrase;
        this.session = session;
        this.message = message;
    }

    /** The session the event belongs to, or null. */
    public SipSession b() {
        return session;
    }

    public short c() {
        return code;
    }

    public String d() {
        return phrase;
    }

    /** The SIP message that raised the event, or null (stack events). */
    public SipMessage e() {
        return message;
    }
}
