package TelviNex;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    /**
     * Always hands out a new Graphics3DTarget.
     */
    public static Screen create() {
        return new Graphics3DTarget();
    }

    public abstract void paint(Graphics g);

    public abstract void update();

    public abstract void paintOverlay(Graphics g);
}
