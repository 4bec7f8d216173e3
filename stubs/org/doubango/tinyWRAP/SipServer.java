// Part of the doubango stand-in: the SIP server that the stacks reach (the real one is a remote server that can't be
// had), for the stacks of this process. As registrar it keeps one registration per account; a second device that
// registers the account takes it over, and the first gets an OPTIONS with X-Replace and X-Replace-ID (its
// registration's Call-ID#the new one's). As proxy it hands an INVITE or MESSAGE to the stack where the target is
// registered, or answers 480 (INVITE) or 404 (MESSAGE) when nobody is. As the meetings' conference focus (an MCU)
// it takes every call into a meeting (CallSession.t) with 200 OK and keeps the meeting's calls by its focus address
// (the meeting's mcu id). It tells each participant who joins who chairs the meeting, from the meeting the app server
// holds (setMeetings): a MESSAGE from the focus with the app's in-call command change_role (role chairman) for the
// whole meeting. As anyone joins, hangs up (BYE) or is removed, it tells every participant the room's state (the app's
// sync command: the members, each in the meeting or with the call ended, a member's last call standing for him). Of
// the commands the participants send one another it carries out a kick, and a ban, of another participant of the
// sender's meeting itself: that participant's call ends with a BYE from the focus.
package org.doubango.tinyWRAP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SipServer {
    static final Object LOCK = new Object();
    private static final Map<String, RegistrationSession> bindings = new HashMap<>();
    /** The calls in each meeting, by the focus address's address of record. */
    private static final Map<String, List<InviteSession>> meetings = new HashMap<>();
    /** Who chairs the meeting of a focus user ("mcu100001"): the app server's user id, or null. */
    private static Function<String, String> chairmen = focus -> null;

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

    /** The app server that holds the meetings tells the focus where to find who chairs each one. */
    public static void setMeetings(Function<String, String> chairmanOfFocus) {
        synchronized (LOCK) {
            chairmen = chairmanOfFocus;
        }
    }

    static void invite(CallSession caller, SipMessage invite, boolean meeting) {
        if (meeting) {
            caller.answered(invite.response(200, "OK"));
            String focus = aor(caller.toUri);
            List<InviteSession> calls = meetings.computeIfAbsent(focus, f -> new ArrayList<>());
            calls.removeIf(call -> aor(call.from()).equals(aor(caller.from())));
            calls.add(caller);
            String chairman = chairmen.apply(focus.substring(0, focus.indexOf('@')));
            if (chairman != null) {
                tell(caller, "change_role", "mode", "broadcast", "target", userId(chairman), "role", "chairman");
            }
            sync(calls);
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

    /** A participant hung up his call into a meeting: the others hear the room's state with him left. */
    static void hungUp(InviteSession call) {
        List<InviteSession> calls = meetings.get(aor(call.toUri));
        if (calls != null && calls.contains(call)) {
            sync(calls);
        }
    }

    static void message(MessagingSession sender, SipMessage message) {
        InviteSession removed = removal(sender, message);
        if (removed != null) {
            removed.endedByFocus();
            sync(meetings.get(aor(removed.toUri)));
            sender.answeredWith(message.response(200, "OK"));
            return;
        }
        RegistrationSession target = find(sender.toUri);
        if (target == null) {
            sender.answeredWith(message.response(404, "Not Found"));
            return;
        }
        MessagingSession incoming = new MessagingSession(target.stack, sender, message);
        target.stack.post(cb -> cb.OnMessagingEvent(new MessagingEvent(tsip_message_event_type_t.tsip_i_message, 800,
                "Incoming request", incoming, message)), result -> incoming.delivered(result));
    }

    /** A MESSAGE of the meeting's focus to the participant of this call: an in-call command with these names and values. */
    private static void tell(InviteSession participant, String command, Object... pairs) {
        String focus = aor(participant.toUri);
        JSONObject json = new JSONObject();
        try {
            json.put("id", SipMessage.newId()).put("sender", focus.substring(0, focus.indexOf('@'))).put("category", "meeting")
                    .put("command", command);
            for (int i = 0; i + 1 < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        SipMessage message = SipMessage.request(tsip_request_type_t.tsip_MESSAGE, participant.toUri, participant.from(), SipMessage.newId())
                .content("application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        MessagingSession incoming = new MessagingSession(participant.stack, null, message);
        participant.stack.post(cb -> cb.OnMessagingEvent(new MessagingEvent(tsip_message_event_type_t.tsip_i_message, 800,
                "Incoming request", incoming, message)));
    }

    /**
     * The room's state (the app's sync command) to each participant still in this meeting: its members, each in it
     * (status 1) or with the call ended (2).
     */
    private static void sync(List<InviteSession> calls) {
        JSONArray members = new JSONArray();
        for (InviteSession call : calls) {
            String user = aor(call.from());
            members.put(new JSONObject(Map.of("target", userId(user.substring(0, user.indexOf('@'))), "user_group", "member",
                    "status", call.state == InviteSession.TERMINATED ? 2 : 1)));
        }
        for (InviteSession call : calls) {
            if (call.state != InviteSession.TERMINATED) tell(call, "sync", "member_states", members);
        }
    }

    /** The app's user id of a SIP user: its user ids carry a leading zero ("1002": "01002"). */
    private static String userId(String user) {
        return user.matches("[1-9]\\d*") ? "0" + user : user;
    }

    /** The call that a participant's kick or ban (a meetingcontrol command) removes from the sender's meeting, or null. */
    private static InviteSession removal(MessagingSession sender, SipMessage message) {
        JSONObject command;
        try {
            command = new JSONObject(new String(message.e(), StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException notACommand) {
            return null;
        }
        String type = command.optString("type");
        if (!"application/json".equals(message.g("Content-Type")) || !"meetingcontrol".equals(command.optString("category"))
                || !("kick".equals(type) || "ban".equals(type) && "1".equals(command.optString("state")))) {
            return null;
        }
        for (List<InviteSession> calls : meetings.values()) {
            InviteSession from = null, target = null;
            for (InviteSession call : calls) {
                if (call.state == InviteSession.TERMINATED) continue;
                if (aor(call.from()).equals(aor(sender.from()))) from = call;
                if (aor(call.from()).equals(aor(sender.toUri))) target = call;
            }
            if (from != null && target != null) {
                return target;
            }
        }
        return null;
    }
}
