// Part of the doubango stand-in: the SIP server that the stacks reach (the real one is a remote server that can't be
// had), for the stacks of this process. As registrar it keeps one registration per account; a second device that
// registers the account takes it over, and the first gets an OPTIONS with X-Replace and X-Replace-ID (its
// registration's Call-ID#the new one's). As proxy it hands an INVITE or MESSAGE to the stack where the target is
// registered, or answers 480 (INVITE) or 404 (MESSAGE) when nobody is. As the meetings' conference focus it takes
// every call into a meeting (CallSession.t) with 200 OK.
package org.doubango.tinyWRAP;

import java.util.HashMap;
import java.util.Map;

final class SipServer {
    static final Object LOCK = new Object();
    private static final Map<String, RegistrationSession> bindings = new HashMap<>();

    private SipServer() {
    }

    /**
     * The address of record of a URI: "user@host" in lower case, without scheme, brackets or parameters. A user
     * of digits is the same account with or without the leading zero the app's user ids carry ("01002", "1002").
     */
    static String aor(String uri) {
        String u = uri.trim().toLowerCase();
        if (u.indexOf('<') >= 0) {
            u = u.substring(u.indexOf('<') + 1, u.indexOf('>'));
        }
        for (String scheme : new String[]{"sips:", "sip:", "tel:"}) {
            if (u.startsWith(scheme)) {
                u = u.substring(scheme.length());
            }
        }
        u = u.split("[;?]")[0];
        return u.matches("0+\\d+@.*") ? u.replaceFirst("^0+", "") : u;
    }

    static SipMessage register(RegistrationSession registration, SipMessage request) {
        String aor = aor(registration.from());
        RegistrationSession before = bindings.put(aor, registration);
        if (before != null && before != registration) {
            before.replaced();
            if (before.stack != registration.stack && before.stack.isStarted()) {
                OptionsSession session = new OptionsSession(before.stack);
                SipMessage options = SipMessage.request(tsip_request_type_t.tsip_OPTIONS, "sip:" + aor.substring(aor.indexOf('@') + 1),
                                before.from(), SipMessage.newId())
                        .header("X-Replace", aor)
                        .header("X-Replace-ID", before.callId + "#" + registration.callId);
                before.stack.post(cb -> cb.OnOptionsEvent(new OptionsEvent(tsip_options_event_type_t.tsip_i_options,
                        800, "Incoming request", session, options)));
            }
        }
        return request.response(200, "OK").header("Contact", request.g("Contact"));
    }

    static void unregister(RegistrationSession registration) {
        bindings.remove(aor(registration.from()), registration);
    }

    /** The registration of the account a URI names, on a running stack, or null. */
    static RegistrationSession find(String uri) {
        RegistrationSession r = bindings.get(aor(uri));
        return r != null && r.stack.isStarted() ? r : null;
    }

    static void invite(CallSession caller, SipMessage invite, boolean meeting) {
        if (meeting) {
            caller.answered(invite.response(200, "OK"));
            return;
        }
        RegistrationSession callee = find(caller.toUri);
        if (callee == null) {
            caller.ended(invite.response(480, "Temporarily Unavailable"));
            return;
        }
        CallSession incoming = new CallSession(callee.stack, caller, invite);
        callee.stack.post(cb -> cb.OnStackEvent(new StackEvent(957, "INVITE received")));
        callee.stack.post(cb -> cb.OnInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_i_newcall, 800,
                "Incoming call", null, invite, caller.mediaType, incoming)), result -> incoming.offered());
    }

    static void message(MessagingSession sender, SipMessage message) {
        RegistrationSession target = find(sender.toUri);
        if (target == null) {
            sender.answeredWith(message.response(404, "Not Found"));
            return;
        }
        MessagingSession incoming = new MessagingSession(target.stack, sender, message);
        target.stack.post(cb -> cb.OnMessagingEvent(new MessagingEvent(tsip_message_event_type_t.tsip_i_message, 800,
                "Incoming request", incoming, message)), result -> incoming.delivered(result));
    }
}
