package org.norlevan.ngn.sip;

import org.doubango.tinyWRAP.SipSession;
import org.norlevan.ngn.utils.ManagerBase;
import org.norlevan.ngn.utils.NameFormatter;

/**
 * One SIP dialog (registration, call or message) on a stack, with the state the service follows
 * from its dialog events. Observers hear of every state change.
 */
public abstract class NgnSipSession extends ManagerBase {
    public enum ConnectionState {
        NONE, CONNECTING, CONNECTED, TERMINATING, TERMINATED
    }

    protected final NgnSipStack mSipStack;
    protected boolean mOutgoing;
    protected String mRemotePartyUri;
    protected int mRefCount = 1;
    /** Set when a transport error ended the dialog. */
    protected boolean mBroken;
    private long mId = -1;
    private ConnectionState mConnectionState = ConnectionState.NONE;

    protected NgnSipSession(NgnSipStack sipStack) {
        mSipStack = sipStack;
    }

    protected abstract SipSession getSession();

    /**
     * Called by subclasses once their native session exists.
     */
    protected void init() {
        mId = getSession().e();
    }

    public long getId() {
        return mId;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(ConnectionState state) {
        mConnectionState = state;
        setChangedAndNotifyObservers(this);
    }

    public boolean isConnected() {
        return mConnectionState == ConnectionState.CONNECTED;
    }

    public void setTransportError(boolean error) {
        mBroken = error;
    }

    public boolean isBroken() {
        return mBroken;
    }

    /** Ending or ended. */
    public boolean isDisconnected() {
        return mConnectionState == ConnectionState.TERMINATING || mConnectionState == ConnectionState.TERMINATED;
    }

    public boolean addHeader(String name, String value) {
        return getSession().addHeader(name, value);
    }

    public boolean removeHeader(String name) {
        return getSession().removeHeader(name);
    }

    public boolean setFromUri(String uri) {
        return getSession().setFromUri(uri);
    }

    public boolean setToUri(String uri) {
        return getSession().setToUri(uri);
    }

    public String getRemotePartyUri() {
        return mRemotePartyUri;
    }

    /**
     * The remote user's id, the user part of the remote address ("sip:0123@host" gives "0123"):
     * the form the call screens compare and look contacts up by.
     */
    public String getRemoteParty() {
        return NameFormatter.getUserName(mRemotePartyUri);
    }

    public void setRemotePartyUri(String uri) {
        mRemotePartyUri = uri;
    }

    public int decRef() {
        if (--mRefCount <= 0) {
            delete();
        }
        return mRefCount;
    }

    /**
     * Releases the native session; the session may not be used afterwards.
     */
    public void delete() {
        getSession().delete();
    }
}
