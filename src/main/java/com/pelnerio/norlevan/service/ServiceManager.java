package com.pelnerio.norlevan.service;

import app.notification.NotificationEngine;

/**
 * The user's chat input choices, read from the engine's settings (ScreenSetting writes them).
 */
public class ServiceManager {
    /** Settings key: the Enter key sends the message instead of starting a new line. */
    public static final String KEY_ENTER_KEY_SEND = "CHAT_ENTER_KEY_SEND";

    private static final ServiceManager INSTANCE = new ServiceManager();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public boolean isEnterKeySend() {
        return NotificationEngine.getInstance().getPreferences().getBoolean(KEY_ENTER_KEY_SEND, false);
    }
}
