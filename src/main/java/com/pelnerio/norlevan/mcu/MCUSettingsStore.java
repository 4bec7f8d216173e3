/*
 * Process-wide string settings store, created eagerly as a single instance and reached through
 * getInstance. Entries sit in a raw TreeMap, so keys stay sorted and a null key fails. put and
 * remove each call notifyChanged after changing the map.
 */
package com.pelnerio.norlevan.mcu;

import java.util.Map;
import java.util.TreeMap;

public class MCUSettingsStore {
    private Map entries;

    private static MCUSettingsStore instance = new MCUSettingsStore();

    private MCUSettingsStore() {
        entries = new TreeMap();
    }

    public static MCUSettingsStore getInstance() { return instance; }

    public void put(String key, String value) {
        entries.put(key, value);
        notifyChanged();
    }

    public void remove(String key) {
        entries.remove(key);
        notifyChanged();
    }

    public String get(String key) {
        // A missing key returns null. The cast is needed because the map is raw.
        return (String)entries.get(key);
    }

    public void notifyChanged() {

    }
}
