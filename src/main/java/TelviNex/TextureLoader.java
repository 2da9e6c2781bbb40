/*
 * Factory base; loadTextures builds a TextureSet from resource names.
 */
package TelviNex;

public abstract class TextureLoader {
    public static TextureLoader loadTextures(String[] resourceNames) {
        return new TextureSet(resourceNames);
    }
}
