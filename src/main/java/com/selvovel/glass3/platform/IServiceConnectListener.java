package com.selvovel.glass3.platform;

import java.beans.PropertyChangeListener;

/**
 * Told when the platform's services become bound (old value false, new value true) or lost (true
 * to false).
 */
public interface IServiceConnectListener extends PropertyChangeListener {
}
