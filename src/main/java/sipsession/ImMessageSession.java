package sipsession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.sip.NgnSipStack;

/**
 * A SIP MESSAGE, sent or received; the live ones are found by session id.
 */
public class ImMessageSession extends NgnSipSession {
    private static final Map<Long, ImMessageSession> sessions = new ConcurrentHashMap<>();
    private final MessagingSession session;

    private ImMessageSession(NgnSipStack sipStack, MessagingSession session, boolean outgoing) {
        super(sipStack);
        this.session = session;
        mOutgoing = outgoing;
        init();
        sessions.put(getId(), this);
    }

    /** A MESSAGE to send to the address. */
    public static ImMessageSession createSession(NgnSipStack sipStack, String toUri) {
        ImMessageSession session = new ImMessageSession(sipStack, MessagingSession.j(sipStack), true);
        session.setToUri(toUri);
        session.setRemotePartyUri(toUri);
        return session;
    }

    /** The MESSAGE that came in on the native session, from its From header. */
    public static ImMessageSession takeIncomingSession(NgnSipStack sipStack, MessagingSession incoming, SipMessage message) {
        ImMessageSession session = new ImMessageSession(sipStack, incoming, false);
        session.setRemotePartyUri(message.g("f"));
        return session;
    }

    public static ImMessageSession getSession(long id) {
        return sessions.get(id);
    }

    @Override
    protected SipSession getSession() {
        return session;
    }

    /** Sends the MESSAGE with this body of this type; the session is let go afterwards. */
    public boolean send(String content, String contentType) {
        addHeader("Content-Type", contentType);
        boolean sent = session.send(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        dispose();
        return sent;
    }

    public boolean accept() {
        return session.accept();
    }

    public boolean reject() {
        return session.l();
    }

    public void dispose() {
        sessions.remove(getId());
        delete();
    }
}
