/*
 * Singleton that delivers messages to listeners asynchronously on one background handler thread.
 * Listeners are grouped by their exact runtime class, and a message's serviceClass selects which
 * group receives its payload. Register, unregister and lookups all synchronize on the bus
 * instance. The per-class lists are copy-on-write, so delivery can iterate a snapshot while
 * listeners are added or removed. post returns at once, and handleEvent runs later on the handler
 * thread in registration order.
 */
package com.selvovel.glass3.core.lcd;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class EventBus {
    /**
     * volatile makes the double-checked locking in getInstance see a fully constructed bus.
     */
    private static volatile EventBus instance;

    private Handler handler;
    private Map listenerMap;

    // private constructor
    private EventBus()
    {
        // The thread is started here and never quit, so every post shares this one looper for the
        // life of the process.
        HandlerThread handlerThread = new HandlerThread("SelvoVelHandleEvent", -10);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.listenerMap = new HashMap();
    }


    // Factory method
    public static EventBus getInstance()
    {
        // The first check skips the lock once the bus exists. The second check, inside the lock,
        // stops two racing callers from each creating a bus.
        if (instance == null)
            synchronized (EventBus.class) {
                if (instance == null)
                    instance = new EventBus();
            }
        return instance;
    }

    public void post(EventMessage message) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Lookup is by exact class, so listeners registered under a subclass or interface
                // of serviceClass are not reached.
                Class observerClass = message.serviceClass;
                CopyOnWriteArrayList<EventListener> listeners;
                synchronized (EventBus.this) {
                    // The HashMap is read under the same monitor that register and unregister use
                    // for writes.
                    listeners = (CopyOnWriteArrayList)listenerMap.get(observerClass);
                }

                if (listeners != null) {
                    // Notify all event listeners that are registered under the target class
                    for (Object listener : listeners) {
                        // Registered objects that do not implement EventListener are skipped
                        // silently.
                        if (listener instanceof EventListener) {
                            ((EventListener)listener).handleEvent(message.payload);
                        }
                    }
                }
            }
        });
    }

    /**
     * Membership uses equals within the list for the listener's own runtime class.
     */
    public synchronized boolean isRegistered(Object listener) {
        Class observerClass = listener.getClass();
        CopyOnWriteArrayList listeners = (CopyOnWriteArrayList)listenerMap.get(observerClass);
        if (listeners == null) {
            return false;
        }
        boolean containKey = listeners.contains(listener);
        return containKey;
    }

    public void register(Object listener) {
        // This early check runs outside the critical section. The contains test below repeats it
        // under the lock, so concurrent duplicate registrations still add the listener only once.
        if (isRegistered(listener)) {
            return;
        }
        synchronized (this) {
            Class observerClass = listener.getClass();
            CopyOnWriteArrayList listeners = (CopyOnWriteArrayList)listenerMap.get(observerClass);
            if (listeners == null)
            {
                listeners = new CopyOnWriteArrayList();
                // Lists are created lazily on first registration for a class and stay in the map
                // afterwards, even when empty.
                listenerMap.put(observerClass, listeners);
            }
            if (listeners.contains(listener) == false)
            {
                listeners.add(listener);
            }
        }
    }

    /**
     * Unregister the given listener from the event bus.
     * @param listener Listener to unregister.
     */
    public void unregister(Object listener) {
        if (isRegistered(listener) == false) {
            return;
        }
        synchronized (this) {
            Class observerClass = listener.getClass();
            CopyOnWriteArrayList listeners = (CopyOnWriteArrayList)listenerMap.get(observerClass);
            // Removing the last listener leaves an empty list mapped to the class.
            if (listeners != null && !listeners.isEmpty()) {
                listeners.remove(listener);
            }
        }
    }

}
