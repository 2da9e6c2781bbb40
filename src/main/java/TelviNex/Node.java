/*
 * Base scene-graph node with a local transform, a world transform and a bounding volume, linked
 * into its parent's child list through next. Every local change sets transformDirty and calls
 * markDirty, which flags this node and each ancestor up to the root, so the next update from the
 * root reaches it. Subclasses rebuild world transforms and bounds in update and add themselves to
 * the renderer in enqueue.
 */
package TelviNex;

public abstract class Node {
    protected SceneGroup parent;
    /**
     * Next sibling in the parent's singly linked child list.
     */
    protected Node next;
    protected boolean visible;
    /**
     * Set when the local transform changed and the world transform must be rebuilt.
     */
    protected boolean transformDirty;
    /**
     * Set on this node and every ancestor when anything below changed, so update can skip clean
     * subtrees.
     */
    protected boolean dirty;
    protected Matrix transform;
    protected Matrix worldTransform;
    protected BoundingVolume bounds;

    public Node() {
        this.parent = null;
        this.visible = true;
        this.transform = new Matrix();
        this.worldTransform = new Matrix();
        this.bounds = new BoundingVolume();
        this.transformDirty = true;
        this.dirty = true;
    }

    public SceneGroup getParent() {
        return this.parent;
    }

    public abstract void enqueue(Scene3D camera, Renderer pipeline);

    public abstract void update(boolean forceUpdate);

    /**
     * Ancestors only get dirty, not transformDirty, so their own world transforms are not
     * recomputed because of this.
     */
    protected void markDirty() {
        this.dirty = true;

        if (this.parent != null) {
            this.parent.markDirty();
        }
    }

    public String toString() {
        return this.appendTree("", 0);
    }

    protected abstract String appendTree(String accumulated, int level);

    public void translate(int x, int y, int z) {
        this.transform.translate(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public void setPosition(int x, int y, int z) {
        this.transform.setTranslation(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public Camera copyTranslationTo(Camera vector) {
        return this.transform.copyTranslationTo(vector);
    }

    public Camera copyWorldTranslationTo(Camera vector) {
        return this.worldTransform.copyTranslationTo(vector);
    }

    public Camera getWorldTranslation() {
        return this.worldTransform.getTranslation();
    }

    public int getWorldX() {
        return this.worldTransform.getTranslationX();
    }

    public int getWorldY() {
        return this.worldTransform.getTranslationY();
    }

    public int getWorldZ() {
        return this.worldTransform.getTranslationZ();
    }

    public int getWorldZAxisX() {
        return this.worldTransform.getZAxisX();
    }

    public int getWorldZAxisY() {
        return this.worldTransform.getZAxisY();
    }

    public int getWorldZAxisZ() {
        return this.worldTransform.getZAxisZ();
    }

    public void setRotationOrder(short order) {
        this.transform.setRotationOrder(order);
        this.worldTransform.setRotationOrder(order);
    }

    public void rotate(int x, int y, int z) {
        this.transform.addAngles(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public void setRotation(int x, int y, int z) {
        this.transform.setAngles(x, y, z);
        this.transformDirty = true;
        this.markDirty();
    }

    public Camera getTranslation() {
        return this.transform.getTranslation();
    }

    /**
     * Returns the live matrix; changing it directly sets no dirty flags, so update will not pick
     * up the change.
     */
    public Matrix getTransform() {
        return this.transform;
    }

    public Matrix getWorldTransform() {
        return this.worldTransform;
    }

    public void setTransform(Matrix matrix) {
        this.transform.copyFrom(matrix);
        this.transformDirty = true;
        this.markDirty();
    }

    public void setBasis(Camera right, Camera up, Camera forward) {
        this.transform.setBasis(right, up, forward);
        this.transformDirty = true;
        this.markDirty();
    }
}
