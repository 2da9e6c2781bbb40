/*
 * Root group that also runs a list of updatables after updating the tree. Updatables may move
 * nodes, which marks the tree dirty, so update runs the tree pass again afterwards to bring world
 * transforms and bounds up to date within the same call.
 */
package TelviNex;

public class SceneRoot extends SceneGroup {
    /**
     * Grown by one element per addUpdatable; null until the first is added.
     */
    protected Vector3[] updatables = null;

    public void addUpdatable(Vector3 updatable) {
        if (this.updatables == null) {
            this.updatables = new Vector3[1];
            this.updatables[0] = updatable;
        } else {
            Vector3[] expandedList = new Vector3[this.updatables.length + 1];
            System.arraycopy(this.updatables, 0, expandedList, 0, this.updatables.length);
            expandedList[this.updatables.length] = updatable;
            this.updatables = expandedList;
        }
    }

    public void update(boolean forceUpdate) {
        // Without updatables, only the tree pass at the end runs.
        if (this.updatables != null) {
            if (this.dirty || forceUpdate) {
                if (this.transformDirty || forceUpdate) {
                    if (this.parent != null) {
                        this.worldTransform = this.parent.worldTransform.multiplyTo(this.transform, this.worldTransform);
                    } else {
                        this.worldTransform.copyFrom(this.transform);
                    }
                }

                for (Node child = this.firstChild; child != null; child = child.next) {
                    child.update(this.transformDirty || forceUpdate);
                }

                this.bounds.setBounds(this.worldTransform.getTranslationX(), this.worldTransform.getTranslationY(), this.worldTransform.getTranslationZ(), 0);

                for (Node child = this.firstChild; child != null; child = child.next) {
                    this.bounds.include(child.bounds);
                }

                this.dirty = false;
                this.transformDirty = false;
            }

            // Runs newest first and skips the inactive ones.
            for (int i = this.updatables.length - 1; i >= 0; i--) {
                if (this.updatables[i].isActive()) {
                    this.updatables[i].apply();
                }
            }
        }

        // When updatables ran, the flags were cleared above, so this pass does work only if an
        // updatable marked a node in this tree dirty or forceUpdate is true.
        if (this.dirty || forceUpdate) {
            if (this.transformDirty || forceUpdate) {
                if (this.parent != null) {
                    this.worldTransform = this.parent.worldTransform.multiplyTo(this.transform, this.worldTransform);
                } else {
                    this.worldTransform.copyFrom(this.transform);
                }
            }

            for (Node child = this.firstChild; child != null; child = child.next) {
                child.update(this.transformDirty || forceUpdate);
            }

            this.bounds.setBounds(this.worldTransform.getTranslationX(), this.worldTransform.getTranslationY(), this.worldTransform.getTranslationZ(), 0);

            for (Node child = this.firstChild; child != null; child = child.next) {
                this.bounds.include(child.bounds);
            }

            this.dirty = false;
            this.transformDirty = false;
        }
    }
}
