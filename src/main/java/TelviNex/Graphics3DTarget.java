/*
 * Drives the M3G Graphics3D singleton for one pass of 3D drawing over a 2D Graphics. begin binds
 * it and applies a stored viewport, clearDepth clears, and end releases. All state is static and
 * shared by every instance.
 */
package TelviNex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public class Graphics3DTarget extends SceneGraph {
    public static Graphics3D graphics3D;
    private static Background background;
    private static int viewportX;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;

    public Graphics3DTarget() {
        Graphics3DTarget.graphics3D = Graphics3D.getInstance();
        if (Graphics3DTarget.background == null) {
            Graphics3DTarget.background = new Background();
            // With color clearing off and depth clearing on, clear keeps what is already drawn and
            // resets only depth.
            Graphics3DTarget.background.setColorClearEnable(false);
            Graphics3DTarget.background.setDepthClearEnable(true);
        }
        // -1 in viewportX means no viewport is stored, so begin skips setViewport; each new
        // instance resets it.
        Graphics3DTarget.viewportWidth = Graphics3DTarget.viewportHeight = Graphics3DTarget.viewportY = Graphics3DTarget.viewportX = -1;
    }

    public void begin(Graphics g) {
        try {
            Graphics3DTarget.graphics3D.bindTarget(g);
            if (Graphics3DTarget.viewportX != -1) {
                Graphics3DTarget.graphics3D.setViewport(Graphics3DTarget.viewportX, Graphics3DTarget.viewportY, Graphics3DTarget.viewportWidth, Graphics3DTarget.viewportHeight);
            }
        } catch (Exception e) {
            // A failure while binding or setting the viewport releases the target and is otherwise
            // dropped.
            Graphics3DTarget.graphics3D.releaseTarget();
        }
    }

    public void clearDepth() {
        try {
            // clear needs a bound target, so it belongs between begin and end; any exception is
            // dropped.
            Graphics3DTarget.graphics3D.clear(Graphics3DTarget.background);
        } catch (Exception e) {
        }
    }

    public void end(Graphics g) {
        // Releases the binding made in begin; this must run before the next bindTarget.
        graphics3D.releaseTarget();
    }
}
