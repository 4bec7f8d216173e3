// Stand-in for org.doubango.tinyWRAP.OptionsEvent (doubango engine, not served): an OPTIONS request that came in,
// or the answer to one this stack sent.
package org.doubango.tinyWRAP;

public class OptionsEvent extends SipEvent {
    private final tsip_options_event_type_t type;

    OptionsEvent(tsip_options_event_type_t type, int code, String phrase, OptionsSession session, SipMessage message) {
        super(code, phrase, session, message);
        this.type = type;
    }

    public tsip_options_event_type_t h() {
        return type;
    }
}
