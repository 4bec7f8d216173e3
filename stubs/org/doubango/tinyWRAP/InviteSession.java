// Stand-in for org.doubango.tinyWRAP.InviteSession (doubango engine, not served): an INVITE dialog between this
// stack and a peer (another stack of this process, reached through SipServer) or a meeting's focus.
// k() answers an incoming call: both sides get 901, the caller first tsip_ao_request 200. Ending a call takes the
// state into account, whichever of l, m, n, o, p is used: a connected call sends BYE (this side 902 and 903, the
// peer 903 with the BYE, which carries the config's headers; a meeting's focus hears it); a call still ringing out
// is cancelled (this side 902 and 903 with 487, the peer tsip_i_request with the CANCEL, then 903); a call ringing
// in is refused with the config's response line, else 603 Decline (both sides 903 with that response).
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;

public class InviteSession extends SipSession {
    static final int NONE = 0;
    static final int CALLING = 1;
    static final int INCOMING = 2;
    static final int CONNECTED = 3;
    static final int TERMINATED = 4;

    private static volatile boolean permanentHangup;

    int state = NONE;
    InviteSession peer;
    SipMessage invite;
    boolean callee;
    twrap_media_type_t mediaType;

    InviteSession(SipStack stack) {
        super(stack);
    }

    /** Marks the next hangup as permanent: the call is not to be resumed. */
    public static boolean j() {
        permanentHangup = true;
        return true;
    }

    /** Accepts an incoming call. */
    public boolean k() {
        synchronized (SipServer.LOCK) {
            if (state != INCOMING) {
                return false;
            }
            SipMessage ok = invite.response(200, "OK");
            state = CONNECTED;
            post(901, "Dialog connected", ok);
            if (peer != null) {
                peer.answered(ok);
            }
            return true;
        }
    }

    /** Hangs up. */
    public boolean l() {
        return end(null);
    }

    /** Hangs up with the config's headers. */
    public boolean m(ActionConfig config) {
        return end(config);
    }

    /** Hangs up the dialog and keeps the media for a recall; no media runs here. */
    public boolean n() {
        return end(null);
    }

    /** Refuses (or cancels) a call that is not connected. */
    public boolean o() {
        return end(null);
    }

    /** Refuses (or cancels) with the config's response line and headers. */
    public boolean p(ActionConfig config) {
        return end(config);
    }

    private boolean end(ActionConfig config) {
        synchronized (SipServer.LOCK) {
            List<String[]> extra = config == null ? new ArrayList<>() : new ArrayList<>(config.headers);
            permanentHangup = false;
            switch (state) {
                case CONNECTED: {
                    SipMessage bye = invite.inDialog(tsip_request_type_t.tsip_BYE, callee).headers(extra);
                    state = TERMINATED;
                    post(902, "Dialog terminating", bye);
                    post(903, "Dialog terminated", bye.response(200, "OK"));
                    if (peer != null && peer.state == CONNECTED) {
                        peer.state = TERMINATED;
                        peer.post(903, "Call terminated", bye);
                    } else if (peer == null) {
                        SipServer.hungUp(this);
                    }
                    return true;
                }
                case CALLING: {
                    SipMessage cancel = invite.inDialog(tsip_request_type_t.tsip_CANCEL, false).headers(extra);
                    state = TERMINATED;
                    post(902, "Dialog terminating", cancel);
                    post(903, "Request cancelled", invite.response(487, "Request Terminated"));
                    if (peer != null && peer.state == INCOMING) {
                        InviteSession other = peer;
                        other.state = TERMINATED;
                        other.stack.post(cb -> cb.OnInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_i_request, 800,
                                "Incoming request", other, cancel, mediaType, null)));
                        other.post(903, "Call cancelled", cancel);
                    }
                    return true;
                }
                case INCOMING: {
                    boolean line = config != null && config.code > 0;
                    SipMessage answer = invite.response(line ? config.code : 603, line ? config.phrase : "Decline").headers(extra);
                    state = TERMINATED;
                    post(903, answer.phrase(), answer);
                    if (peer != null) {
                        peer.ended(answer);
                    }
                    return true;
                }
                default:
                    return false;
            }
        }
    }

    /** The caller's side of a 200 OK. */
    void answered(SipMessage ok) {
        if (state == CALLING) {
            state = CONNECTED;
            stack.post(cb -> cb.OnInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_ao_request, 200, "OK", this, ok, mediaType, null)));
            post(901, "Dialog connected", ok);
        }
    }

    /** The meeting's focus ends this connected call: a BYE from the focus. */
    void endedByFocus() {
        if (state == CONNECTED) {
            state = TERMINATED;
            post(903, "Call terminated", invite.inDialog(tsip_request_type_t.tsip_BYE, true));
        }
    }

    /** The caller's side of 180 Ringing. */
    void ringing(SipMessage ringing) {
        if (state == CALLING) {
            stack.post(cb -> cb.OnInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_ao_request, 180, "Ringing", this, ringing, mediaType, null)));
        }
    }

    /** The caller's side of a final error response. */
    void ended(SipMessage answer) {
        if (state == CALLING) {
            state = TERMINATED;
            post(903, answer.phrase(), answer);
        }
    }

    @Override
    void stackStopping() {
        end(null);
    }

    void post(int code, String phrase, SipMessage message) {
        stack.post(cb -> cb.OnDialogEvent(new DialogEvent(code, phrase, this, message)));
    }
}
