/*
 * Keeps at most one Key object per int device key in a single process-wide instance that is built
 * when the class loads. add creates a Key only when none exists for that key, so a repeated add
 * keeps the first one. release destroys every stored Key and then empties the map. keyAt and
 * valueAt index the entries in ascending key order.
 */
package com.selvovel.glass3.core.key;

import android.util.SparseArray;

import com.selvovel.glass3.library.key.Key;

public class KeyManager {
    private static KeyManager instance = new KeyManager();

    public static synchronized KeyManager getInstance() {
        return instance;
    }

    private SparseArray<Key> keys;

    private KeyManager() {
        this.keys = new SparseArray<>();
    }

    public void add(int key) {
        if (keys.get(key) == null) {
            keys.put(key, new Key());
        }
    }

    public Key get(int key) {
        return keys.get(key);
    }

    public int keyAt(int index) {
        return keys.keyAt(index);
    }

    public void release() {
        for (int i = 0; i < keys.size(); i++) {
            Key key = keys.valueAt(i);
            if (key != null) {
                key.destroy();
            }
        }
        keys.clear();
    }

    /**
     * Drops the entry without calling destroy, so callers must destroy the Key themselves first,
     * as KeyService does.
     */
    public void remove(int key) {
        keys.remove(key);
    }

    public int size() {
        return keys.size();
    }

    public Key valueAt(int index) {
        return keys.valueAt(index);
    }
}
