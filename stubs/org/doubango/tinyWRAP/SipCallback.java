// Stand-in for org.doubango.tinyWRAP.SipCallback (doubango engine, not served): the app extends it and hands it to
// its SipStack, which calls it on the stack's own thread. Each method returns 0 when the event is handled.
package org.doubango.tinyWRAP;

public class SipCallback {
    public int OnDialogEvent(DialogEvent e) {
        return 0;
    }

    public int OnInviteEvent(InviteEvent e) {
        return 0;
    }

    public int OnMessagingEvent(MessagingEvent e) {
        return 0;
    }

    public int OnOptionsEvent(OptionsEvent e) {
        return 0;
    }

    public int OnRegistrationEvent(RegistrationEvent e) {
        return 0;
    }

    public int OnStackEvent(StackEvent e) {
        return 0;
    }
}
