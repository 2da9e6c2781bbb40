// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private int blending = REPLACE;

    public int getBlending() {
        return blending;
    }

    /**
     * Accepts any value; JSR-184 throws on an unknown mode.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
