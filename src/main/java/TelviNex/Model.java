/*
 * Base for drawable nodes. enqueue culls against the camera, builds the view transform and hands
 * the model to its render pass, where render and renderBlended later draw it; loadModel builds an
 * M3gModel.
 */
package TelviNex;

public abstract class Model extends TransformNode {
    /**
     * Must be a valid pass index in the Renderer, or addToPass throws. Render catches that
     * exception.
     */
    protected int layer;
    /**
     * Inverse of the camera's world transform times this node's world transform, rebuilt on each
     * enqueue.
     */
    protected Matrix viewTransform;

    public Model() {
        this.viewTransform = new Matrix();
        this.layer = 0;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void enqueue(Scene3D camera, Renderer pipeline) {
        if (this.visible && camera.isInFrustum(this.bounds)) {
            this.viewTransform = camera.worldTransform.invertTo(this.viewTransform);
            this.viewTransform.multiplyInPlace(this.worldTransform);

            pipeline.addToPass(this.layer, this);
        }
    }

    public abstract void render();

    public void renderBlended() {
    }

    public abstract Node copy();

    public static Model loadModel(String resourceName, int scaleFactor) {
        return new M3gModel(resourceName, scaleFactor);
    }

    public abstract void applyTextures(TextureLoader textures);
}
