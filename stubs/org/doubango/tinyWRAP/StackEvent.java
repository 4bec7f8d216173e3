// Stand-in for org.doubango.tinyWRAP.StackEvent (doubango engine, not served): the stack's own state, with the
// codes the app reads (950 starting, 951 started, 952 stopping, 953 stopped, 957 an INVITE came in).
package org.doubango.tinyWRAP;

public class StackEvent extends SipEvent {
    StackEvent(int code, String phrase) {
        super(code, phrase, null, null);
    }
}
