package sipsession;

import java.util.Map;
import java.util.WeakHashMap;

import org.doubango.tinyWRAP.OptionsSession;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.sip.NgnSipStack;
import org.norlevan.ngn.utils.NameFormatter;

/**
 * The keep-alive of a stack's registration: an OPTIONS from the account to its server at each
 * tick of the registration's keep-alive interval.
 */
public class KeepAliveSession {
    private static final Map<NgnSipStack, KeepAliveSession> instances = new WeakHashMap<>();
    private final NgnSipStack sipStack;

    private KeepAliveSession(NgnSipStack sipStack) {
        this.sipStack = sipStack;
    }

    public static synchronized KeepAliveSession getInstance(NgnSipStack sipStack) {
        KeepAliveSession session = instances.get(sipStack);
        if (session == null) {
            session = new KeepAliveSession(sipStack);
            instances.put(sipStack, session);
        }
        return session;
    }

    public boolean sendKeepAlive() {
        OptionsSession options = OptionsSession.j(sipStack);
        options.setFromUri(NameFormatter.toUri(ConfigurationStore.getInstance().getString("IDENTITY_IMPI", "")));
        boolean sent = options.send();
        options.delete();
        return sent;
    }
}
