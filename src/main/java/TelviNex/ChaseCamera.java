/*
 * Aims one node at another and can drag it along behind the first. apply reads source's world
 * position and passes it through the world transform of target's parent. It then takes the
 * normalized direction from that point to target's translation as the new z axis, rebuilds x and y
 * from an up vector with two cross products, and hands all three to setBasis. The three static
 * scratch vectors are shared by every instance, so their contents last only within one call.
 * follow moves target by an offset worked out from source's world position and z axis.
 */
package TelviNex;

/**
 * Turns target so its z axis points from source toward target. Up is the given up vector, or +y at
 * 4096 when there is none.
 */
public class ChaseCamera implements Vector3 {

    protected Node source;
    protected Node target;
    protected static Camera tmpSource;
    protected static Camera tmpTarget;
    protected static Camera tmpUp;
    /**
     * Topmost ancestor of source, or null when target hangs in the same tree.
     */
    protected Node sourceRoot;
    protected Camera up;
    protected boolean active;
    protected int mode;

    public ChaseCamera(Node source, Node target) {
        this(source, target, null);
    }

    public ChaseCamera(Node source, Node target, Camera up) {
        this.source = source;
        this.target = target;
        this.active = true;
        this.up = up;
        if (up != null) {
            // The caller's own object is stored and normalized, so the caller sees the change.
            this.up.normalize();
        }
        if (ChaseCamera.tmpSource == null) {
            ChaseCamera.tmpSource = new Camera();
        }
        if (ChaseCamera.tmpTarget == null) {
            ChaseCamera.tmpTarget = new Camera();
        }
        if (ChaseCamera.tmpUp == null) {
            ChaseCamera.tmpUp = new Camera();
        }
        this.sourceRoot = source;
        while (this.sourceRoot.getParent() != null) {
            this.sourceRoot = this.sourceRoot.getParent();
        }
        Node node = target;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        // Only a separate hierarchy needs its own update before aiming.
        if (node == this.sourceRoot) {
            this.sourceRoot = null;
        }
        this.mode = 0;
    }

    public void apply() {
        if (this.active) {
            if (this.sourceRoot != null) {
                this.sourceRoot.update(false);
            }
            ChaseCamera.tmpSource = this.source.copyWorldTranslationTo(ChaseCamera.tmpSource);
            // Brings source's position into the same terms as target's own translation so the two
            // can be subtracted; target must have a parent here.
            ChaseCamera.tmpSource = this.target.getParent().getWorldTransform().transformVector(ChaseCamera.tmpSource);
            ChaseCamera.tmpTarget = this.target.copyTranslationTo(ChaseCamera.tmpTarget);
            ChaseCamera.tmpTarget.subtract(ChaseCamera.tmpSource);
            ChaseCamera.tmpTarget.normalize();
            if (this.up != null) {
                ChaseCamera.tmpUp.set(this.up);
            } else {
                ChaseCamera.tmpUp.set(0, 4096, 0);
            }
            // Up cross direction gives the new x axis, perpendicular to both; when the direction
            // is parallel to up this product is zero. tmpSource is free to reuse because the
            // source position is no longer needed.
            ChaseCamera.tmpSource = ChaseCamera.tmpUp.cross(ChaseCamera.tmpTarget, ChaseCamera.tmpSource);
            ChaseCamera.tmpSource.normalize();
            // With an up vector, it stays exactly the y axis and z is rebuilt perpendicular
            // to it. Without one, the direction stays z and y is rebuilt.
            if (this.up != null) {
                ChaseCamera.tmpTarget = ChaseCamera.tmpSource.cross(ChaseCamera.tmpUp, ChaseCamera.tmpTarget);
            } else {
                ChaseCamera.tmpUp = ChaseCamera.tmpTarget.cross(ChaseCamera.tmpSource, ChaseCamera.tmpUp);
            }
            // The three vectors become the x, y and z columns of target's rotation.
            this.target.setBasis(ChaseCamera.tmpSource, ChaseCamera.tmpUp, ChaseCamera.tmpTarget);
        }
    }

    public void follow() {
        // mode is 0 after construction; a value other than 0 or 1 does nothing.
        switch (this.mode) {
            case 0: {
                // Case 0 eases target toward source's world position minus a twelfth of its world
                // z axis, raised 180 in y. Each call covers a third of the remaining gap,
                // truncated toward zero: a gap of 300 moves 100, then 66, then 44, and a gap under
                // 3 on an axis stops moving. A z axis x component of 4096 puts the point 341 back
                // on x.
                int x = this.source.getWorldX() - this.source.getWorldZAxisX() / 12 - this.target.getWorldX();
                int y = this.source.getWorldY() - this.source.getWorldZAxisY() / 12 + 180 - this.target.getWorldY();
                int z = this.source.getWorldZ() - this.source.getWorldZAxisZ() / 12 - this.target.getWorldZ();
                this.target.translate(x / 3, y / 3, z / 3);
                break;
            }
            case 1: {
                int x = this.source.getWorldX() - this.source.getWorldZAxisX() / 12;
                int y = this.source.getWorldY() - this.source.getWorldZAxisY() / 12 + 180;
                int z = this.source.getWorldZ() - this.source.getWorldZAxisZ() / 12;
                this.target.translate(x, y, z);
                break;
            }
        }
    }

    public boolean isActive() {
        return this.active;
    }
}
