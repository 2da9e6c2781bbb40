// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public class Mesh extends Node {
    /**
     * Always 0 here, while a real M3G Mesh has at least one submesh.
     */
    public int getSubmeshCount() {
        return 0;
    }

    public Appearance getAppearance(int index) {
        return null;
    }

    public void setAppearance(int index, Appearance appearance) {
    }
}
