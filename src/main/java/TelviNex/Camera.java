package TelviNex;

/**
 * Integer 3D vector. Directions and unit vectors use 4096 = 1.0; positions are plain world units.
 */
public class Camera {
    public int x;
    public int y;
    public int z;

    public Camera() {
    }

    public Camera(int x, int y, int z) {
        this.set(x, y, z);
    }

    public Camera(Camera other) {
        this.set(other);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Camera other) {
        this.set(other.x, other.y, other.z);
    }

    public void add(Camera other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }

    public void subtract(Camera other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }

    /**
     * Dot product >> 12, summed in long so world positions times unit normals do not overflow.
     */
    public int dot(Camera other) {
        // Example: the position (10000, 0, 0) dotted with the unit x (4096, 0, 0) gives 10000.
        return (int) (((long) this.x * other.x + (long) this.y * other.y + (long) this.z * other.z) >> 12);
    }

    /**
     * Writes this x other (each component >> 12) into out and returns it; out must not be this or other.
     */
    public Camera cross(Camera other, Camera out) {
        // Example: unit x (4096, 0, 0) cross unit y (0, 4096, 0) gives (0, 0, 4096).
        out.x = (int) (((long) this.y * other.z - (long) this.z * other.y) >> 12);
        out.y = (int) (((long) this.z * other.x - (long) this.x * other.z) >> 12);
        out.z = (int) (((long) this.x * other.y - (long) this.y * other.x) >> 12);
        return out;
    }

    /**
     * Scales to length 4096; a zero vector stays zero.
     */
    public void normalize() {
        double length = Math.sqrt((double) this.x * this.x + (double) this.y * this.y + (double) this.z * this.z);
        if (length > 0) {
            // Truncates toward zero: (3, 4, 0) becomes (2457, 3276, 0), a length just under 4096.
            this.x = (int) (this.x * 4096 / length);
            this.y = (int) (this.y * 4096 / length);
            this.z = (int) (this.z * 4096 / length);
        }
    }

    /**
     * Multiplies every component by factor / 4096: a unit vector scaled by d gets length d.
     */
    public void scale(int factor) {
        // The shift rounds toward negative infinity, so -1 scaled by 2048 gives -1, not 0.
        this.x = (int) ((long) this.x * factor >> 12);
        this.y = (int) ((long) this.y * factor >> 12);
        this.z = (int) ((long) this.z * factor >> 12);
    }
}
