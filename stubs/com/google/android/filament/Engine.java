// Stand-in for Filament's com.google.android.filament.Engine (no registry serves filament-android, a native rendering engine): it creates and destroys the
// engine's objects; nothing is drawn.
package com.google.android.filament;

public class Engine {

    public Renderer createRenderer() {
        return new Renderer();
    }

    public Scene createScene() {
        return new Scene();
    }

    public View createView() {
        return new View();
    }

    public Camera createCamera(int entity) {
        return new Camera();
    }

    public SwapChain createSwapChain(Object surface) {
        return new SwapChain();
    }

    public void destroyRenderer(Renderer renderer) {
    }

    public void destroyScene(Scene scene) {
    }

    public void destroyView(View view) {
    }

    public void destroyCamera(Camera camera) {
    }

    public void destroySwapChain(SwapChain swapChain) {
    }

    public void destroyStream(Stream stream) {
    }

    public void destroyTexture(Texture texture) {
    }

    public void destroyMaterial(Material material) {
    }

    public void destroyMaterialInstance(MaterialInstance instance) {
    }

    public void destroyVertexBuffer(VertexBuffer buffer) {
    }

    public void destroyIndexBuffer(IndexBuffer buffer) {
    }

    public void destroyEntity(int entity) {
    }

    public void flushAndWait() {
    }
}
