// Stand-in for org.doubango.tinyWRAP.RegistrationSession (doubango engine, not served): the REGISTER dialog of a
// stack with the SIP server stand-in. register() gives 900 (the REGISTER), then tsip_ao_register 200 and 901 (the
// 200 OK, with the dialog's Call-ID); a later register() refreshes with tsip_ao_register alone. unRegister() gives
// 902 then 903. applyConfig takes KeepAlivesInterval (seconds between tsip_option_keep_alives ticks) and
// registerimmediately (seconds until the registration is refreshed).
package org.doubango.tinyWRAP;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RegistrationSession extends SipSession {
    final String callId = SipMessage.newId();
    private volatile boolean registered;
    private ScheduledFuture<?> keepAlives;

    public RegistrationSession(SipStack stack) {
        super(stack);
    }

    public boolean register() {
        synchronized (SipServer.LOCK) {
            if (!stack.isStarted()) {
                return false;
            }
            SipMessage request = request("3600");
            boolean first = !registered;
            if (first) {
                stack.post(cb -> cb.OnDialogEvent(new DialogEvent(900, "Dialog connecting", this, request)));
            }
            SipMessage answer = SipServer.register(this, request);
            registered = true;
            stack.post(cb -> cb.OnRegistrationEvent(new RegistrationEvent(tsip_register_event_type_t.tsip_ao_register,
                    answer.c(), answer.phrase(), this, answer)));
            if (first) {
                stack.post(cb -> cb.OnDialogEvent(new DialogEvent(901, "Dialog connected", this, answer)));
            }
            return true;
        }
    }

    public boolean unRegister() {
        synchronized (SipServer.LOCK) {
            if (!registered || !stack.isStarted()) {
                return false;
            }
            SipMessage request = request("0");
            stack.post(cb -> cb.OnDialogEvent(new DialogEvent(902, "Dialog terminating", this, request)));
            unbind();
            SipMessage answer = request.response(200, "OK");
            stack.post(cb -> cb.OnDialogEvent(new DialogEvent(903, "Dialog terminated", this, answer)));
            return true;
        }
    }

    public boolean applyConfig(ActionConfig config) {
        String interval = config.get("KeepAlivesInterval");
        String refresh = config.get("registerimmediately");
        try {
            synchronized (SipServer.LOCK) {
                if (interval != null) {
                    stopKeepAlives();
                    long seconds = Long.parseLong(interval);
                    if (seconds > 0) {
                        keepAlives = stack.thread.scheduleAtFixedRate(() -> {
                            if (registered) {
                                stack.post(cb -> cb.OnRegistrationEvent(new RegistrationEvent(
                                        tsip_register_event_type_t.tsip_option_keep_alives, 0, "Keep alive", this, null)));
                            }
                        }, seconds, seconds, TimeUnit.SECONDS);
                    }
                }
                if (refresh != null) {
                    stack.thread.schedule(this::register, Long.parseLong(refresh), TimeUnit.SECONDS);
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public boolean delete() {
        synchronized (SipServer.LOCK) {
            unbind();
            return super.delete();
        }
    }

    @Override
    void stackStopping() {
        if (registered) {
            SipMessage request = request("0");
            unbind();
            stack.post(cb -> cb.OnDialogEvent(new DialogEvent(903, "Stack stopped", this, request)));
        }
    }

    /** Another registration took this account over at the server. */
    void replaced() {
        registered = false;
        stopKeepAlives();
    }

    private void unbind() {
        SipServer.unregister(this);
        replaced();
    }

    private void stopKeepAlives() {
        if (keepAlives != null) {
            keepAlives.cancel(false);
            keepAlives = null;
        }
    }

    private SipMessage request(String expires) {
        return SipMessage.request(tsip_request_type_t.tsip_REGISTER, from(), from(), callId)
                .header("Contact", "<" + from() + ">;expires=" + expires).headers(headers);
    }
}
