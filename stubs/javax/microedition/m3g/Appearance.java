// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public Material getMaterial() {
        // Always null, even after setMaterial.
        return null;
    }

    public void setMaterial(Material material) {
    }

    public CompositingMode getCompositingMode() {
        return null;
    }

    public void setCompositingMode(CompositingMode mode) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    public Texture2D getTexture(int index) {
        return null;
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
