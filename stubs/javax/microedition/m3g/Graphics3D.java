// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void releaseTarget() {
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /**
     * Draws nothing, unlike JSR-184.
     */
    public void render(Node node, Transform transform) {
    }
}
