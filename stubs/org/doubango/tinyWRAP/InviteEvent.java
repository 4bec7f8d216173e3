// Stand-in for org.doubango.tinyWRAP.InviteEvent (doubango engine, not served): an INVITE-dialog event. For a new
// incoming call the event has no session yet; f() hands over the new call, which CallSession.q takes.
package org.doubango.tinyWRAP;

public class InviteEvent extends SipEvent {
    private final tsip_invite_event_type_t type;
    private final twrap_media_type_t mediaType;
    private final CallSession incoming;

    InviteEvent(tsip_invite_event_type_t type, int code, String phrase, InviteSession session, SipMessage message,
                twrap_media_type_t mediaType, CallSession incoming) {
        super(code, phrase, session, message);
        this.type = type;
        this.mediaType = mediaType;
        this.incoming = incoming;
    }

    /** The new incoming call of a tsip_i_newcall event, for CallSession.q; null otherwise. */
    public CallSession f() {
        return incoming;
    }

    public twrap_media_type_t h() {
        return mediaType;
    }

    /** The peer's media report of a tsip_m_report_peer event; no media layer runs here, so there is none. */
    public String i() {
        return null;
    }

    public InviteSession j() {
        return (InviteSession) b();
    }

    public tsip_invite_event_type_t k() {
        return type;
    }
}
