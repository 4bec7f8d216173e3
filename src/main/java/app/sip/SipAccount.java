package app.sip;

import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnSipSession;

/**
 * The SIP account of the signed-in user, as the call and splash screens use it (implemented by
 * NgnSipService).
 */
public interface SipAccount {
    boolean isRegistered();

    /** Signed in: the account is registered with the SIP server. */
    boolean isLoggedIn();

    NgnSipSession.ConnectionState getConnectionState();

    /** The account's own SIP address (IMPU). */
    String getOwnUri();

    AvCallSession createOutgoingSession(String remoteUri, NgnMediaType mediaType);

    /** Drops the registration of an account that the server signed out, with no retry. */
    void reset();
}
