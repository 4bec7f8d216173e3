package sipsession;

import org.doubango.tinyWRAP.ActionConfig;
import org.doubango.tinyWRAP.SipSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.sip.NgnSipStack;

/**
 * The REGISTER dialog of the signed-in account on a stack. It is invalid once deleted or
 * released.
 */
public class RegistrationSession extends NgnSipSession {
    /** Set when the app itself ends the registration, so its termination is not a failure. */
    public boolean unregisterRequested;
    private final org.doubango.tinyWRAP.RegistrationSession session;
    private boolean invalid;

    public RegistrationSession(NgnSipStack sipStack) {
        super(sipStack);
        session = new org.doubango.tinyWRAP.RegistrationSession(sipStack);
        mOutgoing = true;
        init();
    }

    @Override
    protected SipSession getSession() {
        return session;
    }

    public boolean register() {
        return !invalid && session.register();
    }

    public boolean unregister() {
        return !invalid && session.unRegister();
    }

    public boolean applyConfig(ActionConfig config) {
        return !invalid && session.applyConfig(config);
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * The dialog's Call-ID reaches the service with the dialog events; the session does not keep
     * it.
     */
    public String getCallId() {
        return null;
    }

    @Override
    public void delete() {
        if (!invalid) {
            invalid = true;
            session.delete();
        }
    }

    /** Gives up this reference; the dialog is deleted with the last one. */
    public void release() {
        decRef();
        invalid = true;
    }
}
