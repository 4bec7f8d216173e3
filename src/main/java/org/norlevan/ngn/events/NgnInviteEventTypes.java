package org.norlevan.ngn.events;

public enum NgnInviteEventTypes {
    INCOMING,
    INPROGRESS,
    RINGING,
    PREPARING_FOR_CONNECTED,
    CONNECTED,
    WAITING_ROOM,
    ROOM_UPDATE,
    TERMWAIT,
    TERMINATED
}
