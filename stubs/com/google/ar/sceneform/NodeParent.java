// Stand-in for Sceneform's com.google.ar.sceneform.NodeParent (no registry serves Sceneform, a 3D engine): what holds nodes: the scene or a
// node.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public abstract class NodeParent {

    private final List<Node> children = new ArrayList<>();

    public final List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public final void addChild(Node child) {
        child.setParent(this);
    }

    public final void removeChild(Node child) {
        if (children.contains(child)) {
            child.setParent(null);
        }
    }

    void addToChildren(Node child) {
        children.add(child);
    }

    void removeFromChildren(Node child) {
        children.remove(child);
    }

    /** The first node below this one (depth first) that the condition accepts, or null. */
    public Node findInHierarchy(Predicate<Node> condition) {
        for (Node child : new ArrayList<>(children)) {
            if (condition.test(child)) {
                return child;
            }
            Node found = child.findInHierarchy(condition);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Calls the consumer on every node below this one. */
    public void callOnHierarchy(Consumer<Node> consumer) {
        for (Node child : new ArrayList<>(children)) {
            consumer.accept(child);
            child.callOnHierarchy(consumer);
        }
    }
}
