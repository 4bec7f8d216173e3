// Stand-in for Sceneform's com.google.ar.sceneform.rendering.EngineInstance (no registry serves Sceneform, a 3D engine): the one Filament
// engine that Sceneform shares.
package com.google.ar.sceneform.rendering;

import com.google.android.filament.Engine;

public final class EngineInstance {

    private static final EngineInstance INSTANCE = new EngineInstance();
    private final Engine engine = new Engine();

    private EngineInstance() {
    }

    public static EngineInstance getEngine() {
        return INSTANCE;
    }

    public Engine getFilamentEngine() {
        return engine;
    }
}
