// Stand-in for Sceneform's com.google.ar.sceneform.Node (no registry serves Sceneform, a 3D engine): a node of the scene graph with its
// real transforms (position, rotation and scale, local and in the world), its renderable and its children.
// Nothing is drawn.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;
import com.google.ar.sceneform.rendering.RenderableInstance;

public class Node extends NodeParent {

    private String name = "Node";
    private NodeParent parent;
    private final Vector3 localPosition = new Vector3();
    private final Quaternion localRotation = new Quaternion();
    private final Vector3 localScale = Vector3.one();
    private Renderable renderable;
    private RenderableInstance renderableInstance;
    private boolean enabled = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Moves this node under the scene or another node; null takes it out of the scene. */
    public void setParent(NodeParent newParent) {
        if (newParent == parent) {
            return;
        }
        Scene oldScene = getScene();
        if (parent != null) {
            parent.removeFromChildren(this);
        }
        parent = newParent;
        if (newParent != null) {
            newParent.addToChildren(this);
        }
        if (oldScene != getScene()) {
            if (getScene() != null) {
                onActivate();
            } else {
                onDeactivate();
            }
        }
    }

    /** The parent node, or null when the parent is the scene or there is none. */
    public final Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public Scene getScene() {
        if (parent instanceof Scene) {
            return (Scene) parent;
        }
        return parent instanceof Node ? ((Node) parent).getScene() : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Enabled, with every parent enabled, in a scene. */
    public boolean isActive() {
        Node node = this;
        while (node != null) {
            if (!node.enabled) {
                return false;
            }
            node = node.getParent();
        }
        return getScene() != null;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
        renderableInstance = renderable == null ? null : new RenderableInstance(renderable);
    }

    public RenderableInstance getRenderableInstance() {
        return renderableInstance;
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition.set(position);
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(localRotation);
    }

    public void setLocalRotation(Quaternion rotation) {
        Quaternion q = rotation.normalized();
        localRotation.set(q.x, q.y, q.z, q.w);
    }

    public Vector3 getLocalScale() {
        return new Vector3(localScale);
    }

    public void setLocalScale(Vector3 scale) {
        localScale.set(scale);
    }

    public Vector3 getWorldPosition() {
        Node parentNode = getParent();
        return parentNode == null ? getLocalPosition() : parentNode.localToWorldPoint(localPosition);
    }

    public void setWorldPosition(Vector3 position) {
        Node parentNode = getParent();
        setLocalPosition(parentNode == null ? position : parentNode.worldToLocalPoint(position));
    }

    public Quaternion getWorldRotation() {
        Node parentNode = getParent();
        return parentNode == null ? getLocalRotation() : Quaternion.multiply(parentNode.getWorldRotation(), localRotation);
    }

    public void setWorldRotation(Quaternion rotation) {
        Node parentNode = getParent();
        setLocalRotation(parentNode == null ? rotation
                : Quaternion.multiply(parentNode.getWorldRotation().inverted(), rotation));
    }

    public Vector3 getWorldScale() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return getLocalScale();
        }
        Vector3 scale = parentNode.getWorldScale();
        return new Vector3(scale.x * localScale.x, scale.y * localScale.y, scale.z * localScale.z);
    }

    /** A point in this node's space, in the world's. */
    public Vector3 localToWorldPoint(Vector3 point) {
        Vector3 scale = getWorldScale();
        Vector3 scaled = new Vector3(point.x * scale.x, point.y * scale.y, point.z * scale.z);
        return Vector3.add(getWorldPosition(), Quaternion.rotateVector(getWorldRotation(), scaled));
    }

    /** A point of the world, in this node's space. */
    public Vector3 worldToLocalPoint(Vector3 point) {
        Vector3 scale = getWorldScale();
        Vector3 turned = Quaternion.rotateVector(getWorldRotation().inverted(), Vector3.subtract(point, getWorldPosition()));
        return new Vector3(divide(turned.x, scale.x), divide(turned.y, scale.y), divide(turned.z, scale.z));
    }

    private static float divide(float value, float by) {
        return by == 0 ? 0 : value / by;
    }

    /** The direction this node looks in (its -z) in the world. */
    public Vector3 getForward() {
        return Quaternion.rotateVector(getWorldRotation(), Vector3.forward());
    }

    @Override
    public Node findInHierarchy(java.util.function.Predicate<Node> condition) {
        return condition.test(this) ? this : super.findInHierarchy(condition);
    }

    /** Called when the node comes into a scene. */
    public void onActivate() {
    }

    /** Called when the node leaves the scene. */
    public void onDeactivate() {
    }

    /** Called each frame while the node is active. */
    public void onUpdate(FrameTime frameTime) {
    }

    void dispatchUpdate(FrameTime frameTime) {
        if (!enabled) {
            return;
        }
        onUpdate(frameTime);
        for (Node child : new java.util.ArrayList<>(getChildren())) {
            child.dispatchUpdate(frameTime);
        }
    }
}
