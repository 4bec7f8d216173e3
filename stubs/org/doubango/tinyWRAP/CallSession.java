// Stand-in for org.doubango.tinyWRAP.CallSession (doubango engine, not served): an audio or audio/video call.
// Calling (r audio, s audio/video, t into a meeting, u and v the audio and audio/video reconnects, whose INVITE
// carries "reason: reconnect") gives this side 900 with the INVITE; then, through SipServer: a meeting's focus
// answers (tsip_ao_request 200, 901); a callee registered in this process gets 957 and tsip_i_newcall, and once
// it has taken the call (q) the caller gets tsip_ao_request 180, then 200 and 901 when it is accepted; with no
// callee the caller gets 903 with 480.
package org.doubango.tinyWRAP;

public class CallSession extends InviteSession {
    private boolean taken;
    private boolean w;

    CallSession(SipStack stack) {
        super(stack);
    }

    CallSession(SipStack callee, CallSession caller, SipMessage invite) {
        super(callee);
        state = INCOMING;
        peer = caller;
        caller.peer = this;
        this.invite = invite;
        mediaType = caller.mediaType;
        this.callee = true;
    }

    /** A new outgoing call on the stack, or, given the call of a tsip_i_newcall event, that call, taken. */
    public static CallSession q(SipStack stack, CallSession incoming) {
        if (incoming == null) {
            return new CallSession(stack);
        }
        incoming.taken = true;
        return incoming;
    }

    public boolean r(String uri, ActionConfig config) {
        return call(uri, config, twrap_media_type_t.twrap_media_audio, false, false);
    }

    public boolean s(String uri, ActionConfig config) {
        return call(uri, config, twrap_media_type_t.twrap_media_audiovideo, false, false);
    }

    public boolean t(String uri, ActionConfig config) {
        return call(uri, config, twrap_media_type_t.twrap_media_audiovideo, true, false);
    }

    public boolean u(String uri, ActionConfig config) {
        return call(uri, config, twrap_media_type_t.twrap_media_audio, false, true);
    }

    public boolean v(String uri, ActionConfig config) {
        return call(uri, config, twrap_media_type_t.twrap_media_audiovideo, false, true);
    }

    /** A session option the app turns on for every call; nothing in the stand-in depends on it. */
    public boolean w(boolean enabled) {
        w = enabled;
        return true;
    }

    private boolean call(String uri, ActionConfig config, twrap_media_type_t media, boolean meeting, boolean reconnect) {
        synchronized (SipServer.LOCK) {
            if (!stack.isStarted() || state != NONE || uri == null || uri.isEmpty()) {
                return false;
            }
            toUri = uri;
            mediaType = media;
            invite = SipMessage.request(tsip_request_type_t.tsip_INVITE, from(), uri, SipMessage.newId())
                    .header("Contact", "<" + from() + ">").headers(headers);
            if (config != null) {
                invite.headers(config.headers);
            }
            if (reconnect) {
                invite.header("reason", "reconnect");
            }
            state = CALLING;
            post(900, "Dialog connecting", invite);
            SipServer.invite(this, invite, meeting);
            return true;
        }
    }

    /** The callee's app has seen the new call: ringing if it took the call, else refused. */
    void offered() {
        synchronized (SipServer.LOCK) {
            if (state != INCOMING) {
                return;
            }
            if (taken) {
                peer.ringing(invite.response(180, "Ringing"));
            } else {
                o();
            }
        }
    }
}
