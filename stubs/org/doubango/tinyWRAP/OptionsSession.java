// Stand-in for org.doubango.tinyWRAP.OptionsSession (doubango engine, not served): OPTIONS between a stack and the
// SIP server stand-in. The server sends one when another device takes the account over (see SipServer); send() is
// a keep-alive to the server, answered (tsip_ao_options) 200 while this stack holds the account's registration,
// 404 otherwise.
package org.doubango.tinyWRAP;

public class OptionsSession extends SipSession {
    OptionsSession(SipStack stack) {
        super(stack);
    }

    public static OptionsSession j(SipStack stack) {
        return new OptionsSession(stack);
    }

    /** Accepts the server's OPTIONS (a 200 OK the server waits for nothing on). */
    public boolean k() {
        return stack.isStarted();
    }

    public boolean send() {
        synchronized (SipServer.LOCK) {
            if (!stack.isStarted()) {
                return false;
            }
            String aor = SipServer.aor(from());
            SipMessage options = SipMessage.request(tsip_request_type_t.tsip_OPTIONS, from(),
                    "sip:" + aor.substring(aor.indexOf('@') + 1), SipMessage.newId()).headers(headers);
            RegistrationSession registration = SipServer.find(from());
            SipMessage answer = registration != null && registration.stack == stack
                    ? options.response(200, "OK") : options.response(404, "Not Found");
            stack.post(cb -> cb.OnOptionsEvent(new OptionsEvent(tsip_options_event_type_t.tsip_ao_options,
                    answer.c(), answer.phrase(), this, answer)));
            return true;
        }
    }
}
