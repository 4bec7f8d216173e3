package app.json;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the field names written in one JSON object, so that WriteContext can refuse a name
 * written twice. Each nested object gets its own child detector with the same source.
 */
public class DuplicateDetector {
    /** The generator (or other object) that errors are reported against. */
    private final Object source;
    private final Set<String> seen = new HashSet<>();

    public DuplicateDetector(Object source) {
        this.source = source;
    }

    public DuplicateDetector createChild() {
        return new DuplicateDetector(source);
    }

    public void reset() {
        seen.clear();
    }

    public Object getSource() {
        return source;
    }

    /** Records the name; true when it was already recorded. */
    public boolean contains(String name) {
        return !seen.add(name);
    }
}
