package org.norlevan.ngn.events;

public enum NgnMessagingEventTypes {
    INCOMING,
    SUCCESS,
    FAILURE
}
