/*
 * Inner node that keeps its children in a singly linked list through each child's next field.
 * update rebuilds world transforms only along dirty paths and grows the bounds to enclose all
 * children, and enqueue culls whole subtrees by those bounds.
 */
package TelviNex;

public class SceneGroup extends Node {
    protected Node firstChild = null;

    public SceneGroup() {}

    /**
     * Prepends, so traversal visits children newest first; null is ignored.
     */
    public void addChild(Node child) {
        if (child != null) {
            child.parent = this;
            child.next = this.firstChild;
            this.firstChild = child;
        }
    }

    public void enqueue(Scene3D camera, Renderer pipeline) {
        if (this.visible && camera.isInFrustum(this.bounds)) {
            for (Node child = this.firstChild; child != null; child = child.next) {
                child.enqueue(camera, pipeline);
            }
        }
    }

    public void update(boolean forceUpdate) {
        if (this.dirty || forceUpdate) {
            if (this.transformDirty || forceUpdate) {
                if (this.parent != null) {
                    this.worldTransform = this.parent.worldTransform.multiplyTo(this.transform, this.worldTransform);
                } else {
                    this.worldTransform.copyFrom(this.transform);
                }
            }

            for (Node child = this.firstChild; child != null; child = child.next) {
                // A child is forced when this group's world transform changed, since the child's
                // world transform depends on it.
                child.update(this.transformDirty || forceUpdate);
            }

            // Starts as a zero-radius sphere at the group's position and then grows to include
            // every child's bounds, so the children must be updated first.
            this.bounds.setBounds(
                    this.worldTransform.getTranslationX(),
                    this.worldTransform.getTranslationY(),
                    this.worldTransform.getTranslationZ(),
                    0
            );

            for (Node child = this.firstChild; child != null; child = child.next) {
                this.bounds.include(child.bounds);
            }

            this.dirty = false;
            this.transformDirty = false;
        }
    }

    /**
     * Adds one line per node, indented two spaces per level, with the bounds center and radius,
     * then recurses into the children.
     */
    protected String appendTree(String accumulated, int level) {
        for (int i = 0; i < level; i++) {
            accumulated = accumulated + "  ";
        }

        String line = accumulated + " |\t" + this.bounds.center.x + "\t\t" + this.bounds.center.y + "\t\t" + this.bounds.center.z + "\t\t" + this.bounds.radius + "\n";

        for (Node child = this.firstChild; child != null; child = child.next) {
            line = child.appendTree(line, level + 1);
        }

        return line;
    }
}
