/*
 * Camera node backed by an M3G Camera whose perspective follows the field of view and clip
 * distances set through Scene3D.
 */
package TelviNex;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class PerspectiveCamera extends Scene3D {
    public Camera camera;
    private static Transform cameraTransform = new Transform();

    public PerspectiveCamera(int viewportWidth, int viewportHeight, int fov, int nearClip, int farClip) {
        super(viewportWidth, viewportHeight, fov, nearClip, farClip);
    }

    /**
     * Also runs from the Scene3D constructor, so the M3G camera is created here on the first call.
     * Aspect is width over height, for example 240 by 320 gives 0.75, and 0.8 is used when either
     * side is zero.
     */
    public void setProjection(int fov, int nearClip, int farClip) {
        super.setProjection(fov, nearClip, farClip);

        if (this.camera == null) {
            this.camera = new Camera();
        }

        float aspectRatio = 0.8f;

        if (this.viewportWidth != 0 && this.viewportHeight != 0) {
            aspectRatio = (float) this.viewportWidth / this.viewportHeight;
        }

        // Fixed-point angle (4096 units per turn) to degrees
        this.camera.setPerspective(fov * 0.087890625F, aspectRatio, nearClip, farClip);
    }

    public void bindCamera() {
        if (Graphics3DTarget.graphics3D != null) {
            // cameraTransform is private and not changed in this class, so the M3G camera keeps an
            // identity transform and each model's viewTransform carries the camera placement.
            Graphics3DTarget.graphics3D.setCamera(this.camera, cameraTransform);
        }
    }
}
