// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    /**
     * Ignores both arguments; M3G throws NullPointerException when image is null.
     */
    public Image2D(int format, Object image) {
    }
}
