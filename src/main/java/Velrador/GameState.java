/*
 * Static state shared across the program: debug, readiness and settings flags, the canvas, the
 * current state number and name, a flag bit set and a text table.
 */
package Velrador;

import javax.microedition.lcdui.game.GameCanvas;

public class GameState
{
    public static boolean showDebug = false;

    public static boolean ready = false;

    /** Set once loadSettings has read a stored record up to the language; only written. */
    public static boolean settingsLoaded = false;

    public static GameCanvas canvas;

    public static int currentState = -1;

	public static String stateName = "no state";

    public static int flags = 0;

    public static String[][] textTable = null;

    public static void log(String aLogString) {}

    /**
     * Appends the index of each set bit from 0 to 30 after the state name, e.g. stateName "menu"
     * with flags 5 gives "menu,0,2"; bit 31 is never checked.
     */
    public static String describeFlags() {
        StringBuffer result = new StringBuffer(stateName);
        for (int i = 0; i < 31; i++) {
            if ((flags & (1 << i)) > 0) {
                result.append(',');
                result.append(i);
            }
        }
        return result.toString();
    }

	public static void reset()
	{
	}
}
