// Stand-in for org.doubango.tinyWRAP.CallSession (doubango engine, not served): an audio or audio/video call.
// Calling (r audio, s audio/video, t into a meeting, u and v the audio and audio/video reconnects, whose INVITE
// carries "reason: reconnect") gives this side 900 with the INVITE; then, through SipServer: a meeting's focus
// answers (tsip_ao_request 200, 901); a callee registered in this process gets 957 and tsip_i_newcall, and once
// it has taken the call (q) the caller gets tsip_ao_request 180, then 200 and 901 when it is accepted; with no
// callee the caller gets 903 with 480.
// The engine's media session of a call starts when the call is made and when the app takes an incoming call: on a
// stack with its media layer set up (a STUN server, which the app sets once registered; a plain SIP peer sets none
// and carries signalling only), the engine makes the call's org.webrtc.PeerConnectionFactory, the app's own class,
// as its native side does through JNI, with the session's id as the peer call's handle. It runs one call's media at
// a time: a call that comes while another call of the stack has its media running gets none, and a reconnect keeps
// the factory there is. No media flows.
package org.doubango.tinyWRAP;

import org.webrtc.PeerConnectionFactory;

public class CallSession extends InviteSession {
    private boolean taken;
    private boolean w;
    private boolean media;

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
        incoming.startMedia(false);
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
        }
        // the INVITE's offer comes from the call's media session; the factory calls into the app, so not under LOCK
        startMedia(reconnect);
        synchronized (SipServer.LOCK) {
            post(900, "Dialog connecting", invite);
            SipServer.invite(this, invite, meeting);
            return true;
        }
    }

    private void startMedia(boolean reconnect) {
        synchronized (SipServer.LOCK) {
            if (!stack.hasMedia()) {
                return;
            }
            for (SipSession s : stack.sessions.values()) {
                if (s instanceof CallSession && ((CallSession) s).media && ((CallSession) s).state != TERMINATED) {
                    return;
                }
            }
            media = true;
        }
        if (!reconnect || PeerConnectionFactory.getPCFactory() == null) {
            new PeerConnectionFactory(e());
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
