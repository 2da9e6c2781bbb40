/*
 * Updatable that moves a target node to a source node's world position plus an optional fixed
 * offset each time apply runs. With an offset, the constructor also turns the target once to face
 * along it. isActive and apply let it sit in SceneRoot's updatable list.
 */
package TelviNex;

public class TargetFollower implements Vector3 {
    /**
     * root is the source's tree root when that tree differs from the target's, and null otherwise.
     */
    protected Node source, root, target;
    protected Camera offset;
    protected boolean valid;
    private Camera scratch;

    public TargetFollower(Node source, Node target, Camera offset) {
        this.source = source;
        this.target = target;

        // With either node null, the follower stays inactive, offset stays null and apply does
        // nothing.
        this.valid = source != null && target != null;
        if (!this.valid) {
            return;
        }

        this.root = source;
        while (this.root.getParent() != null) {
            this.root = this.root.getParent();
        }

        Node targetRoot = target;
        while (targetRoot.getParent() != null) {
            targetRoot = targetRoot.getParent();
        }

        // Both nodes share one tree: the target's update already covers the source
        if (targetRoot == this.root) {
            this.root = null;
        }

        this.offset = offset;
        this.scratch = new Camera();

        if (offset != null) {
            // Builds a basis: forward is the normalized offset, right is world up crossed with
            // forward, and up is forward crossed with right, written back into worldUp.
            Camera worldUp = new Camera(0, 1 << 12, 0);
            Camera forward = new Camera(offset);

            forward.normalize();
            Camera right = worldUp.cross(forward, new Camera());

            target.setBasis(right, forward.cross(right, worldUp), forward);
        }
    }

    public void apply() {
        if (this.valid) {
            // Updates the source's separate tree first so its world position is current before it
            // is read.
            if (this.root != null) {
                this.root.update(false);
            }

            if (this.offset == null) {
                target.setPosition(source.getWorldX(), source.getWorldY(), source.getWorldZ());
            } else {
                // The offset is added in world axes and is not turned with the source.
                target.setPosition(source.getWorldX() + offset.x, source.getWorldY() + offset.y, source.getWorldZ() + offset.z);
            }
        }
    }

    public boolean isActive() {
        return this.valid;
    }
}
