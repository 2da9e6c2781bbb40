package TelviNex;

/**
 * Bounding sphere in world units, tested by Scene3D.isInFrustum.
 */
public class BoundingVolume {
    public Camera center = new Camera();
    public int radius;

    public void setBounds(int x, int y, int z, int radius) {
        this.center.set(x, y, z);
        this.radius = radius;
    }

    /**
     * Grows this sphere to the smallest sphere enclosing both itself and other.
     */
    public void include(BoundingVolume other) {
        double dx = other.center.x - this.center.x;
        double dy = other.center.y - this.center.y;
        double dz = other.center.z - this.center.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // other already lies inside this sphere.
        if (distance + other.radius <= this.radius) {
            return;
        }
        if (distance + this.radius <= other.radius) {
            this.setBounds(other.center.x, other.center.y, other.center.z, other.radius);
            return;
        }
        // Example: spheres of radius 10 and 20 with centres 50 apart give radius 40, and the
        // centre moves 30 of the 50 toward other. distance is never 0 here, since equal centres
        // meet one of the checks above.
        double newRadius = (distance + this.radius + other.radius) / 2;
        // The center moves toward other by the growth of the radius; the radius is rounded up past
        // the truncation of the center.
        double t = (newRadius - this.radius) / distance;
        this.setBounds(this.center.x + (int) (dx * t), this.center.y + (int) (dy * t), this.center.z + (int) (dz * t),
                (int) newRadius + 2);
    }
}
