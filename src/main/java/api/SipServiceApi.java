package api;

import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.sip.NgnSipStack;

import sipsession.ImMessageSession;

/**
 * What the SIP service offers the app: the account's registration, its sessions and the push
 * tokens it registers (implemented by NgnSipService).
 */
public interface SipServiceApi {
    boolean isEnabled();

    boolean isRegistered();

    NgnSipSession.ConnectionState getRegistrationState();

    String getIdentity();

    NgnSipStack getSipStack();

    AvCallSession createAvSession(String remoteUri, NgnMediaType mediaType);

    ImMessageSession createMessagingSession(String remoteUri);

    String getToken();

    String getTokenType();

    void setFirebaseToken(String token);

    void setBaiduToken(String token);

    void setXiaomiToken(String token);

    void setHuaweiToken(String token);

    void setXmppToken(String token);

    void submitTokenIfChanged();
}
