// Stand-in for org.doubango.tinyWRAP.RegistrationEvent (doubango engine, not served): the answer to a REGISTER,
// or a keep-alive tick of a registration.
package org.doubango.tinyWRAP;

public class RegistrationEvent extends SipEvent {
    private final tsip_register_event_type_t type;

    RegistrationEvent(tsip_register_event_type_t type, int code, String phrase, RegistrationSession session, SipMessage message) {
        super(code, phrase, session, message);
        this.type = type;
    }

    public SipSession h() {
        return b();
    }

    public tsip_register_event_type_t i() {
        return type;
    }
}
