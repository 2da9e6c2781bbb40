/*
 * Loads each named PNG resource into an M3G texture that replaces the surface colour and repeats
 * in both directions, indexed like the names array.
 */
package TelviNex;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public class TextureSet extends TextureLoader {
    private Texture2D[] textures;

    public TextureSet(String[] resourceNames) {
        if (resourceNames != null) {
            // Null names leave textures null.
            textures = new Texture2D[resourceNames.length];

            for (int i = 0; i < resourceNames.length; i++) {
                try {
                    // The ".png" suffix is added here.
                    byte[] imageData = ZenmeLix.ImageLoader.readResourceBytes(resourceNames[i] + ".png");
                    Image image = Image.createImage(imageData, 0, imageData.length);
                    Image2D image2D = new Image2D(Image2D.RGBA, image);

                    textures[i] = new Texture2D(image2D);
                    textures[i].setBlending(Texture2D.FUNC_REPLACE);
                    textures[i].setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
                } catch (Exception e) {
                    // Once any load fails the array is null, later iterations throw on it and are
                    // caught, so getTextures returns null for the whole set.
                    textures = null;
                }
            }
        }
    }

    public Texture2D[] getTextures() {
        return textures;
    }
}
