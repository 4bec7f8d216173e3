/*
 * Callback the bus invokes on its handler thread with the payload of each message addressed to the
 * implementing class.
 */
package com.selvovel.glass3.core.lcd;

interface EventListener {
    public void handleEvent(Object event);
}
