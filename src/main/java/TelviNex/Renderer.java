package TelviNex;

/**
 * Collects visible models into numbered passes, then ticks the passes in index order. Pass 0
 * always exists.
 */
public class Renderer {
    private Node scene;
    private Scene3D camera;
    private Node cameraRoot;
    private ObjectList[] passes;
    private boolean[] passFlags;
    private SceneGraph screen;

    public Renderer(SceneGraph screen) {
        this.camera = null;
        this.scene = null;

        this.passes = new ObjectList[1];
        this.passes[0] = new ObjectList();

        this.passFlags = new boolean[1];
        this.passFlags[0] = true;

        this.screen = screen;
    }

    public void setCamera(Scene3D camera) {
        this.camera = camera;
        this.camera.bindCamera();

        // cameraRoot is the top of the camera's tree, so render updates the camera together with
        // its ancestors.
        this.cameraRoot = this.camera;
        while (this.cameraRoot.getParent() != null) {
            this.cameraRoot = this.cameraRoot.getParent();
        }
    }

    public void render(Node scene) {
        try {
            if (scene != null && this.passes != null && this.camera != null) {
                // Scene and camera tree are both updated before enqueue, which culls model bounds
                // against the camera's world planes.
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
            this.passes[i].tickAll();

            // screen.update runs after a pass's models only when that pass's flag is set.
            if (this.passFlags[i]) {
                this.screen.update();
            }

            // Passes are emptied every frame, so models must be enqueued again by render.
            this.passes[i].clear();
        }
    }

    public void addPass(boolean clearBeforeRender) {
        // The new pass's index is the old pass count, and that index is what a model's layer must
        // name.
        ObjectList[] newPasses = new ObjectList[this.passes.length + 1];
        System.arraycopy(this.passes, 0, newPasses, 0, this.passes.length);
        newPasses[this.passes.length] = new ObjectList();
        this.passes = newPasses;

        boolean[] newPassFlags = new boolean[this.passFlags.length + 1];
        System.arraycopy(this.passFlags, 0, newPassFlags, 0, this.passFlags.length);
        newPassFlags[this.passFlags.length] = clearBeforeRender;
        this.passFlags = newPassFlags;
    }

    public void setPassModel(int pass, Model model) {
        this.passes[pass].add(model);
    }
}
