// Stand-in for org.doubango.tinyWRAP.ActionConfig (doubango engine, not served): what goes with one SIP action —
// headers (and stack parameters such as KeepAlivesInterval) and, for a refusal, the response line.
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;

public class ActionConfig {
    final List<String[]> headers = new ArrayList<>();
    short code;
    String phrase;

    /** Adds a header (or a stack parameter) to the action. */
    public boolean a(String name, String value) {
        headers.add(new String[]{name, value});
        return true;
    }

    /** Releases the config; the action it went with keeps its own copy. */
    public void b() {
        headers.clear();
    }

    /** The response line of a refusal, as setResponseLine. */
    public ActionConfig d(short code, String phrase) {
        return setResponseLine(code, phrase);
    }

    public ActionConfig setResponseLine(short code, String phrase) {
        this.code = code;
        this.phrase = phrase;
        return this;
    }

    String get(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return null;
    }
}
