/*
 * Drawing target that wraps a frame between begin and end and clears depth between passes; create
 * returns a Graphics3DTarget.
 */
package TelviNex;

import javax.microedition.lcdui.Graphics;

public abstract class SceneGraph {
    public static SceneGraph create() {
        return new Graphics3DTarget();
    }

    public abstract void begin(Graphics g);

    public abstract void clearDepth();

    public abstract void end(Graphics g);
}
