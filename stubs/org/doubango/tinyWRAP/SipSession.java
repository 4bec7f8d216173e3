// Stand-in for org.doubango.tinyWRAP.SipSession, the base of the doubango engine's sessions (a native library that
// no registry serves): an id, the stack it lives on, the headers every request of the session carries, and its
// From and To URIs.
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class SipSession {
    private static final AtomicLong ids = new AtomicLong();

    final SipStack stack;
    private final long id = ids.incrementAndGet();
    final List<String[]> headers = new ArrayList<>();
    String fromUri;
    String toUri;

    SipSession(SipStack stack) {
        this.stack = stack;
        synchronized (SipServer.LOCK) {
            stack.sessions.put(id, this);
        }
    }

    /** The session id. */
    public long e() {
        return id;
    }

    /** Deletes the session: the stack forgets it. */
    public boolean delete() {
        synchronized (SipServer.LOCK) {
            stack.sessions.remove(id);
        }
        return true;
    }

    /** As delete(). */
    public boolean d() {
        return delete();
    }

    /** Sets a header that every request of this session carries. */
    public boolean addHeader(String name, String value) {
        removeHeader(name);
        headers.add(new String[]{name, value});
        return true;
    }

    public boolean removeHeader(String name) {
        return headers.removeIf(h -> h[0].equalsIgnoreCase(name));
    }

    public boolean setFromUri(String uri) {
        fromUri = uri;
        return true;
    }

    public boolean setToUri(String uri) {
        toUri = uri;
        return true;
    }

    String from() {
        return fromUri != null ? fromUri : stack.impu();
    }

    /** The stack stops: a session with a dialog up ends it. Called under SipServer.LOCK. */
    void stackStopping() {
    }
}
