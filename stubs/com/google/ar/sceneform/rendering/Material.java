// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Material (no registry serves Sceneform, a 3D engine): a material and the
// parameters set on it; nothing is drawn with them.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

import java.util.HashMap;
import java.util.Map;

public class Material {

    private final Map<String, Object> parameters = new HashMap<>();

    Material() {
    }

    public Material makeCopy() {
        Material copy = new Material();
        copy.parameters.putAll(parameters);
        return copy;
    }

    public void setFloat(String name, float value) {
        parameters.put(name, value);
    }

    public void setFloat3(String name, Vector3 value) {
        parameters.put(name, new Vector3(value));
    }

    public void setFloat4(String name, Color value) {
        parameters.put(name, new Color(value.r, value.g, value.b, value.a));
    }

    public void setTexture(String name, Texture texture) {
        parameters.put(name, texture);
    }
}
