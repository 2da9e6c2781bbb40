// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;

    /**
     * Ignores mode; M3G throws IllegalArgumentException for an unknown value.
     */
    public void setCulling(int mode) {
    }

    public void setShading(int mode) {
    }
}
