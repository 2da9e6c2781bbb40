// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public class Group extends Node {
    public int getChildCount() {
        // Always 0 here, unlike JSR-184.
        return 0;
    }

    public Node getChild(int index) {
        return null;
    }

    public void removeChild(Node child) {
    }
}
