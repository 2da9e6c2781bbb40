/*
 * Each frame, render updates the scene and the camera's tree and then walks the scene so visible
 * models add themselves with addToPass. renderPasses draws the passes one after another, clears
 * depth after a pass if its flag says so, and empties each pass for the next frame. Passes beyond
 * 0 come from addPass.
 */
package TelviNex;

/**
 * Collects visible models into numbered passes, then renders the passes in index order. Pass 0
 * always exists.
 */
public class Renderer {
    private Node scene;
    private Scene3D camera;
    /**
     * Topmost ancestor of the camera, found once in setCamera; it is updated in render so the
     * camera's world transform and planes are current even when the camera is outside the scene
     * tree.
     */
    private Node cameraRoot;
    private ObjectList[] passes;
    private boolean[] clearDepthAfterPass;
    private SceneGraph target;

    public Renderer(SceneGraph target) {
        this.camera = null;
        this.scene = null;

        this.passes = new ObjectList[1];
        this.passes[0] = new ObjectList();

        this.clearDepthAfterPass = new boolean[1];
        this.clearDepthAfterPass[0] = true;

        this.target = target;
    }

    public void setCamera(Scene3D camera) {
        this.camera = camera;
        this.camera.bindCamera();

        this.cameraRoot = this.camera;
        while (this.cameraRoot.getParent() != null) {
            this.cameraRoot = this.cameraRoot.getParent();
        }
    }

    public void render(Node scene) {
        try {
            if (scene != null && this.passes != null && this.camera != null) {
                // Updates come before enqueue so culling uses this frame's bounds and planes.
                scene.update(false);

                if (this.cameraRoot != null) {
                    this.cameraRoot.update(false);
                } else {
                    this.camera.update(false);
                }

                scene.enqueue(this.camera, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void renderPasses() {
        for (int i = 0; i < this.passes.length; i++) {
            this.passes[i].renderAll();

            // The depth buffer is cleared after a pass's models only when that pass's flag is set.
            if (this.clearDepthAfterPass[i]) {
                this.target.clearDepth();
            }

            // Emptied after drawing, so a model is drawn again next frame only if it enqueues
            // again.
            this.passes[i].clear();
        }
    }

    /**
     * Appends a pass at the next index, so passes are numbered in the order they are added.
     */
    public void addPass(boolean clearDepthAfter) {
        ObjectList[] newPasses = new ObjectList[this.passes.length + 1];
        System.arraycopy(this.passes, 0, newPasses, 0, this.passes.length);
        newPasses[this.passes.length] = new ObjectList();
        this.passes = newPasses;

        boolean[] newClearDepthAfterPass = new boolean[this.clearDepthAfterPass.length + 1];
        System.arraycopy(this.clearDepthAfterPass, 0, newClearDepthAfterPass, 0, this.clearDepthAfterPass.length);
        newClearDepthAfterPass[this.clearDepthAfterPass.length] = clearDepthAfter;
        this.clearDepthAfterPass = newClearDepthAfterPass;
    }

    /**
     * An index with no pass throws ArrayIndexOutOfBoundsException.
     */
    public void addToPass(int pass, Model model) {
        this.passes[pass].add(model);
    }
}
