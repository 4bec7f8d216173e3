package org.norlevan.ngn.sip;

/**
 * A contact's presence, as the contact list shows it.
 */
public enum NgnPresenceStatus {
    None,
    Offline,
    Online,
    Away,
    Busy,
    BeRightBack,
    OnThePhone,
    OutToLunch,
    PhoneOnline,
    Invisible
}
