// Stand-in for Filament's com.google.android.filament.Scene (no registry serves filament-android, a native rendering engine): the entities to draw.
package com.google.android.filament;

public class Scene {

    public void addEntity(int entity) {
    }
}
