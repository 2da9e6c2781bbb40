// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public class Background extends Object3D {
    /**
     * The flag is ignored, unlike JSR-184.
     */
    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }
}
