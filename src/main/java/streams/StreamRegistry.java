package streams;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the streams that are enabled in the call, for the whole process. The call screen
 * passes true as the second argument; the registry keeps no other state for it.
 */
public final class StreamRegistry {
    public static final StreamRegistry INSTANCE = new StreamRegistry();

    private final Set<String> enabled = new LinkedHashSet<>();

    private StreamRegistry() {
    }

    public synchronized void add(String streamId, boolean enabledByCall) {
        enabled.add(streamId);
    }

    public synchronized void remove(String streamId, boolean enabledByCall) {
        enabled.remove(streamId);
    }
}
