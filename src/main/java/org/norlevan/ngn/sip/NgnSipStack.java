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
     * A disposed stack is stopped for good: it is invalid from then on.
     */
    @Override
    public void dispose() {
        mInvalid = true;
        super.dispose();
    }

    public boolean isInvalid() {
        return mInvalid;
    }

    /**
     * Forgets the state of a stack that will not be used again.
     */
    public void reset() {
        mState = STACK_STATE.NONE;
        mInvalid = true;
    }
}
