/*
 * Camera node that keeps six frustum plane normals in local space and, when its transform changes,
 * turns them into world-space normals with plane distances that isInFrustum uses to cull bounding
 * spheres. setProjection rebuilds the four side normals from the field of view and marks the node
 * for update. update rebuilds the world transform and planes, then may rotate the world transform
 * for screen orientation, and PerspectiveCamera supplies bindCamera and the M3G projection.
 */
package TelviNex;

public abstract class Scene3D extends TransformNode {
    protected int fov;
    protected int nearClip;
    protected int farClip;
    /**
     * Local normals: 0 near, 1 far, and 2 to 5 the sides, filled by setProjection.
     */
    protected Camera[] frustumPlanes = new Camera[6];
    /**
     * World-space copies of frustumPlanes, rebuilt in update.
     */
    protected Camera[] worldPlanes = new Camera[6];
    protected int[] planeDistances;
    /**
     * Static scratch vectors shared by all cameras and only meaningful during update.
     */
    protected static Camera cameraPosition = new Camera();
    protected static Camera nearPoint = new Camera();
    protected static Camera farPoint = new Camera();
    protected int viewportWidth;
    protected int viewportHeight;

    protected Scene3D(int viewportWidth, int viewportHeight, int fov, int nearClip, int farClip) {
        for (int i = this.worldPlanes.length - 1; i >= 0; i--) {
            this.worldPlanes[i] = new Camera();
        }

        this.planeDistances = new int[6];
        // The near normal faces -z and the far normal +z in camera space.
        this.frustumPlanes[0] = new Camera(0, 0, -(1 << 12));
        this.frustumPlanes[1] = new Camera(0, 0, 1 << 12);
        this.frustumPlanes[2] = new Camera();
        this.frustumPlanes[3] = new Camera();
        this.frustumPlanes[4] = new Camera();
        this.frustumPlanes[5] = new Camera();
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;

        // Calls the subclass override before the subclass constructor body runs; the viewport size
        // is stored just before so the aspect ratio can use it.
        this.setProjection(fov, nearClip, farClip);
    }

    public void update(boolean forceUpdate) {
        // Only transformDirty or forceUpdate triggers work here; dirty alone does not.
        if (this.transformDirty || forceUpdate) {
            if (this.parent != null) {
                this.worldTransform = this.parent.worldTransform.multiplyTo(this.transform, this.worldTransform);
            } else {
                this.worldTransform.copyFrom(this.transform);
            }

            // Each plane distance is a point on that plane dotted with its world normal. The side
            // planes use the camera position. Near and far use that position plus the z axis,
            // scaled by -nearClip and -farClip.
            this.worldPlanes = this.worldTransform.transformVectors(this.frustumPlanes, this.worldPlanes);
            cameraPosition = this.worldTransform.copyTranslationTo(cameraPosition);
            nearPoint = this.worldTransform.copyZAxisTo(nearPoint);
            farPoint.set(nearPoint);
            nearPoint.scale(-nearClip);
            farPoint.scale(-farClip);
            nearPoint.add(cameraPosition);
            farPoint.add(cameraPosition);
            this.planeDistances[0] = nearPoint.dot(this.worldPlanes[0]);
            this.planeDistances[1] = farPoint.dot(this.worldPlanes[1]);
            this.planeDistances[2] = cameraPosition.dot(this.worldPlanes[2]);
            this.planeDistances[3] = cameraPosition.dot(this.worldPlanes[3]);
            this.planeDistances[4] = cameraPosition.dot(this.worldPlanes[4]);
            this.planeDistances[5] = cameraPosition.dot(this.worldPlanes[5]);
            this.transformDirty = false;
            this.dirty = false;

            // Turn the view a quarter turn either way for a rotated screen
            switch (ZenmeLix.Settings.orientation) {
                case 1:
                    scratchTransform.reset();
                    scratchTransform.addAngles(0, 0, 1024);
                    this.worldTransform.multiplyInPlace(scratchTransform);
                    break;
                case 2:
                    scratchTransform.reset();
                    scratchTransform.addAngles(0, 0, -1024);
                    this.worldTransform.multiplyInPlace(scratchTransform);
                    break;
                default:
                    break;
            }
        }
    }

    public void setProjection(int fov, int nearClip, int farClip) {
        this.fov = fov;
        this.nearClip = nearClip;
        this.farClip = farClip;
        // Each side normal tilts from -z by half the field of view, for example (sinHalf, 0,
        // -cosHalf) for one side.
        int cosHalf = FixedMath.cos(fov >> 1);
        int sinHalf = FixedMath.sin(fov >> 1);
        this.frustumPlanes[2].set(sinHalf, 0, -cosHalf);
        this.frustumPlanes[3].set(-sinHalf, 0, -cosHalf);
        this.frustumPlanes[4].set(0, -sinHalf, -cosHalf);
        this.frustumPlanes[5].set(0, sinHalf, -cosHalf);
        // The world planes are rebuilt from these on the next update.
        this.transformDirty = true;
        this.markDirty();
    }

    public void setFov(int fov) {
        this.setProjection(fov, this.nearClip, this.farClip);
    }

    /**
     * Tests a bounding sphere against every world plane: the center's dot with the normal minus
     * planeDistances is its signed distance, and the sphere is outside once that falls below
     * -radius. Example: a dot of 100 and a plane distance of 300 give -200, so radius 150 is
     * culled and radius 250 is kept.
     */
    public boolean isInFrustum(BoundingVolume volume) {
        for (int i = 5; i >= 0; i--) {
            int distance = volume.center.dot(this.worldPlanes[i]) - this.planeDistances[i];

            if (distance < -volume.radius) {
                return false;
            }
        }

        return true;
    }

    /**
     * Cameras add nothing to the render passes.
     */
    public void enqueue(Scene3D camera, Renderer pipeline) {
    }

    public abstract void bindCamera();

    public static Scene3D create(int viewportWidth, int viewportHeight, int fov, int nearClip, int farClip) {
        return new PerspectiveCamera(viewportWidth, viewportHeight, fov, nearClip, farClip);
    }

    private static Matrix scratchTransform = new Matrix();
}
