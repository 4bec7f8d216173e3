package org.norlevan.ngn.sip;

import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.SipStack;

/**
 * The SIP stack of one login: the doubango stack plus the state that the service follows from the
 * stack events (OnStackEvent codes 950 to 957).
 */
public class NgnSipStack extends SipStack {
    public enum STACK_STATE {
        NONE, STARTING, STARTED, STOPPING, STOPPED, DISCONNECTED
    }

    private STACK_STATE mState = STACK_STATE.NONE;
    private boolean mInvalid;

    public NgnSipStack(SipCallback callback, String realmUri, String impiUri, String impuUri) {
        super(callback, realmUri, impiUri, impuUri);
    }

    public STACK_STATE getState() {
        return mState;
    }

    public void setState(STACK_STATE state) {
        mState = state;
    }

    /**
     * A disposed stack is stopped and may not be started again.
     */
    public void dispose() {
        if (mState == STACK_STATE.STARTING || mState == STACK_STATE.STARTED) {
            stop();
        }
        mInvalid = true;
    }

    public boolean isInvalid() {
        return mInvalid;
    }

    public void reset() {
        mState = STACK_STATE.NONE;
        mInvalid = true;
    }

    @Override
    public boolean isValid() {
        return !mInvalid && super.isValid();
    }

    @Override
    public boolean start() {
        return !mInvalid && super.start();
    }

    /**
     * host:port, one server a part, parts split by ";". The stack takes the first server.
     */
    public boolean setStunServer(String servers) {
        String first = servers.split(";")[0];
        int idx = first.lastIndexOf(':');
        if (idx <= 0) {
            return setSTUNServer(first, 3478);
        }
        try {
            return setSTUNServer(first.substring(0, idx), Integer.parseInt(first.substring(idx + 1)));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean setProxyCSCF(String host, int port) {
        return setProxyCSCF(host, port, "udp", "ipv4");
    }
}
