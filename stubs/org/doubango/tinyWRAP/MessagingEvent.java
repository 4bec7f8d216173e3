// Stand-in for org.doubango.tinyWRAP.MessagingEvent (doubango engine, not served): a SIP MESSAGE that came in, or
// the answer to one this stack sent.
package org.doubango.tinyWRAP;

public class MessagingEvent extends SipEvent {
    private final tsip_message_event_type_t type;

    MessagingEvent(tsip_message_event_type_t type, int code, String phrase, MessagingSession session, SipMessage message) {
        super(code, phrase, session, message);
        this.type = type;
    }

    public MessagingSession h() {
        return (MessagingSession) b();
    }

    public tsip_message_event_type_t i() {
        return type;
    }
}
