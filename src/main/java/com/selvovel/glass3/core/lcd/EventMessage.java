/*
 * Pairs the class used to select EventBus listeners with the payload that each of those listeners
 * receives.
 */
package com.selvovel.glass3.core.lcd;

class EventMessage {
    public Class serviceClass;
    public Object payload;

    public EventMessage(Class sender, Class serviceClass, Object payload) {
        this.serviceClass = serviceClass;
        this.payload = payload;
    }
}
