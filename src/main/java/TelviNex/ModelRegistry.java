package TelviNex;

import java.util.Hashtable;

/**
 * Loads texture sets and models once, by id, and hands out copies. A model's group is both the
 * texture set it takes and the Renderer pass it is drawn in (0 background, 1 cars, 2 terrain,
 * 3 shadow).
 */
public class ModelRegistry {
    private static Hashtable textureSets = new Hashtable();
    private static Hashtable models = new Hashtable();

    public static void registerTextures(int id, String resourceName) {
        // Ids are keys; registering an id again replaces its entry.
        textureSets.put(new Integer(id), TextureLoader.loadTextures(new String[] { resourceName }));
    }

    public static void registerMesh(int id, String resourceName, int scaleFactor, int group) {
        Model model = Model.loadModel(resourceName, scaleFactor);
        // The group's texture set must be registered before its meshes.
        model.applyTextures((TextureLoader) textureSets.get(new Integer(group)));
        model.setLayer(group);
        models.put(new Integer(id), model);
    }

    /**
     * A background is drawn first, ignoring and keeping depth. Its radius is a track piece's, because
     * a zero-radius sphere centred on the camera lies behind the near plane and would be culled.
     */
    public static void registerBackground(int id, String resourceName, int group) {
        registerMesh(id, resourceName, 8000, group);
        ((M3gModel) models.get(new Integer(id))).disableDepthTestAll();
    }

    /**
     * A fresh copy each call, so the same id can be added to the scene more than once.
     */
    public static Node getModel(int id) {
        // For an id never registered, get returns null and copy then throws NullPointerException.
        return ((Model) models.get(new Integer(id))).copy();
    }
}
