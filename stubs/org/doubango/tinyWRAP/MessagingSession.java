// Stand-in for org.doubango.tinyWRAP.MessagingSession (doubango engine, not served): a SIP MESSAGE. send() takes the
// body to the session's To URI through SipServer: the target's stack gets tsip_i_message (with a session that
// answers it), and the sender gets tsip_ao_message with the answer: 200 when accepted (or handled without
// refusal), 603 when refused, 404 when nobody is registered there.
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;

public class MessagingSession extends SipSession {
    private MessagingSession sender;
    private SipMessage received;
    private boolean answered;

    MessagingSession(SipStack stack) {
        super(stack);
    }

    MessagingSession(SipStack stack, MessagingSession sender, SipMessage received) {
        super(stack);
        this.sender = sender;
        this.received = received;
    }

    public static MessagingSession j(SipStack stack) {
        return new MessagingSession(stack);
    }

    /** Sends a MESSAGE with this body (of the session's Content-Type header, else text/plain) to the To URI. */
    public boolean send(byte[] payload) {
        synchronized (SipServer.LOCK) {
            if (!stack.isStarted() || toUri == null) {
                return false;
            }
            String type = "text/plain";
            List<String[]> others = new ArrayList<>();
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase("Content-Type")) {
                    type = h[1];
                } else {
                    others.add(h);
                }
            }
            SipServer.message(this, SipMessage.request(tsip_request_type_t.tsip_MESSAGE, from(), toUri, SipMessage.newId())
                    .headers(others).content(type, payload));
            return true;
        }
    }

    /** Accepts the MESSAGE that came in. */
    public boolean accept() {
        return answer(200, "OK");
    }

    /** Refuses the MESSAGE that came in. */
    public boolean l() {
        return answer(603, "Decline");
    }

    private boolean answer(int code, String phrase) {
        synchronized (SipServer.LOCK) {
            if (received == null || answered) {
                return false;
            }
            answered = true;
            if (sender != null) { // null: the meeting focus's own MESSAGE
                sender.answeredWith(received.response(code, phrase));
            }
            return true;
        }
    }

    /** The app has seen the MESSAGE; one it left unanswered is accepted unless it returned an error. */
    void delivered(int result) {
        answer(result == 0 ? 200 : 603, result == 0 ? "OK" : "Decline");
    }

    void answeredWith(SipMessage answer) {
        stack.post(cb -> cb.OnMessagingEvent(new MessagingEvent(tsip_message_event_type_t.tsip_ao_message,
                answer.c(), answer.phrase(), this, answer)));
    }
}
