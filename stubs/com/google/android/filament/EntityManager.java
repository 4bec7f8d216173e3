// Stand-in for Filament's com.google.android.filament.EntityManager (no registry serves filament-android, a native rendering engine): hands out entity numbers.
package com.google.android.filament;

public class EntityManager {

    private static final EntityManager INSTANCE = new EntityManager();
    private int next = 1;

    public static EntityManager get() {
        return INSTANCE;
    }

    public synchronized int create() {
        return next++;
    }

    public void destroy(int entity) {
    }
}
