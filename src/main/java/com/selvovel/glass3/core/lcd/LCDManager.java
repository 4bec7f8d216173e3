/*
 * Process-wide registry of LCD objects keyed by integer id, created eagerly as a singleton. add
 * creates an entry once per id, and remove destroys it and drops it. Index-based accessors let
 * callers iterate with size, keyAt and valueAt. Map access in most methods goes through a single
 * fair lock.
 */
package com.selvovel.glass3.core.lcd;

import android.util.SparseArray;

import com.selvovel.glass3.library.lcd.LCD;

import java.util.concurrent.locks.ReentrantLock;

public class LCDManager {

    private static LCDManager instance = new LCDManager();
    private SparseArray<LCD> lcds;
    private ReentrantLock lock;
    private LCDManager() {
        lcds = new SparseArray<>();
        // A fair lock grants waiting threads access in arrival order.
        lock = new ReentrantLock(true);
    }

    //此类有公有的静态方法getInstance()
    public static synchronized LCDManager getInstance() {
        return instance;
    }

    public void add(int id) {
        try {
            lock.lock();
            LCD lcd = lcds.get(id);
            // Adding an id that already exists keeps the existing LCD untouched.
            if (lcd == null) {
                lcd = new LCD();
                // New entries start with status 4.
                lcd.setStatus(4);
                lcds.put(id, lcd);
            }
        } finally {
            lock.unlock();
        }
    }

    public void remove(int id) {
        try {
            lock.lock();
            LCD lcd = lcds.get(id);
            if (lcd != null) {
                lcd.lcdDestroy();
            }
            // Removing an absent id does nothing.
            lcds.remove(id);
        } finally {
            lock.unlock();
        }
    }

    public void release() {
        // Walks backwards so that removeAt never shifts indices still to be visited. With 3
        // entries it removes index 2, then 1, then 0.
        for (int i = lcds.size() - 1; i >= 0; i--) {
            LCD lcd = valueAt(i);
            if (lcd != null) {
                lcd.lcdDestroy();
            }
            lcds.removeAt(i);
        }
        lcds.clear();
    }

    /**
     * Valid indices are 0 to size() - 1, paired with valueAt for ordered iteration.
     */
    public int keyAt(int index) {
        try {
            lock.lock();
            return lcds.keyAt(index);
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        return lcds.size();
    }

    public LCD valueAt(int index) {
        try {
            lock.lock();
            return lcds.valueAt(index);
        } finally {
            lock.unlock();
        }
    }

    public LCD get(int id) {
        try {
            lock.lock();
            return lcds.get(id);
        } finally {
            lock.unlock();
        }
    }
}
