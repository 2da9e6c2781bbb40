/*
 * Loads a .m3g resource into two lists of scene nodes, opaque and blended, and draws them with the
 * model's view transform through Graphics3DTarget.graphics3D. loadFile walks every World and
 * top-level Group in the file. Groups without keyframe animation are broken up so each Mesh stands
 * alone with its composite transform baked in. Animated groups and loose meshes are kept whole,
 * and the longest track duration is recorded. applyTextures sets polygon and compositing modes and
 * swaps in textures, and render and renderBlended draw each list, animating nodes to currentTime
 * when the file had animation.
 */
package TelviNex;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class M3gModel extends Model {
    /**
     * Longest keyframe sequence duration found in the file; zero means nothing is animated and the
     * draw loops make no animate calls.
     */
    private int maxDuration;
    private int startTime;
    private int endTime;
    /**
     * Time passed to animate on every node just before it is drawn.
     */
    private int currentTime;
    private long lastUpdateTime;
    private boolean animated;
    private byte loopMode;
    /**
     * Shared by every instance and overwritten on each render call, so its value only holds inside
     * that call.
     */
    private static Transform renderTransform = new Transform();
    private static float[] matrixBuffer = new float[16];
    /**
     * Nodes with no submesh marked as blended; null until the first one is added, and shared by
     * reference with every copy.
     */
    private Node[] opaqueMeshes;
    /**
     * Nodes with a submesh whose material specular colour equals 65280; drawn only by
     * renderBlended.
     */
    private Node[] blendedMeshes;
    /**
     * Created by the first instance and reused by all, so changing one of these modes affects
     * every model.
     */
    private static PolygonMode opaquePolygonMode;
    private static PolygonMode blendedPolygonMode;
    private static CompositingMode blendedCompositingMode;

    public M3gModel(String resourceName, int scaleFactor) {
        // Makes sure the shared modes exist before applyTextures hands them to appearances.
        this.initSharedState();
        // If reading or parsing fails, both lists stay null and render draws nothing.
        this.loadFile(resourceName);
        this.scaleFactor = scaleFactor;
    }

    /**
     * The copy takes the same mesh arrays, so nodes and their appearances are shared; layer,
     * visibility and animation state are copied, while the local transform and bounds start fresh
     * from the Node constructor.
     */
    public M3gModel(M3gModel other) {
        this.initSharedState();
        this.scaleFactor = other.scaleFactor;
        this.opaqueMeshes = other.opaqueMeshes;
        this.blendedMeshes = other.blendedMeshes;
        this.layer = other.layer;
        this.visible = other.visible;

        this.maxDuration = other.maxDuration;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.currentTime = other.currentTime;
        this.lastUpdateTime = other.lastUpdateTime;
        this.animated = other.animated;
        this.loopMode = other.loopMode;
    }

    /**
     * Lazily builds the three shared modes: opaque back-face culled, blended two-sided, and
     * blended compositing with alpha, depth test on and depth write off, so blended surfaces do
     * not block what is drawn after them.
     */
    private void initSharedState() {
        if (opaquePolygonMode == null) {
            opaquePolygonMode = new PolygonMode();
            opaquePolygonMode.setCulling(PolygonMode.CULL_BACK);
            opaquePolygonMode.setShading(PolygonMode.SHADE_FLAT);
        }

        if (blendedPolygonMode == null) {
            blendedPolygonMode = new PolygonMode();
            blendedPolygonMode.setCulling(PolygonMode.CULL_NONE);
            blendedPolygonMode.setShading(PolygonMode.SHADE_FLAT);
        }

        if (blendedCompositingMode == null) {
            blendedCompositingMode = new CompositingMode();
            blendedCompositingMode.setBlending(CompositingMode.ALPHA);
            blendedCompositingMode.setDepthTestEnable(true);
            blendedCompositingMode.setDepthWriteEnable(false);
        }
    }

    private void loadFile(String resourceName) {
        try {
            // The ".m3g" suffix is added here, so resourceName is given without it.
            byte[] resourceData = ZenmeLix.ImageLoader.readResourceBytes(resourceName + ".m3g");
            Object3D[] objects = Loader.load(resourceData, 0);

            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof World) {
                    World world = (World) objects[i];

                    for (int j = 0; j < world.getChildCount(); j++) {
                        Node childNode = world.getChild(j);
                        // The duration is found before the group is split, and it decides whether
                        // the group is kept whole.
                        int duration = this.findMaxDuration(childNode, 0);

                        if (childNode instanceof Group) {
                            Group group = (Group) childNode;

                            // A static group is flattened: each Mesh child is detached with its
                            // composite transform set as its own, so it keeps its placement;
                            // non-Mesh children stay in the group and are never added to a list.
                            if (duration == 0) {
                                for (int k = 0; k < group.getChildCount(); k++) {
                                    Node child = group.getChild(k);

                                    if (child instanceof Mesh) {
                                        Transform transform = new Transform();
                                        // Read before removeChild, while the parent still takes
                                        // part in the composite.
                                        child.getCompositeTransform(transform);
                                        group.removeChild(child);
                                        // The later children move down one index, so this index is read again.
                                        k--;
                                        child.setTransform(transform);
                                        this.addMesh(child);
                                    }
                                }
                            } else {
                                // An animated group is added whole so that animate on it reaches
                                // the tracks of its children.
                                this.addMesh(childNode);
                                this.maxDuration = this.maxDuration < duration ? duration : this.maxDuration;
                            }
                        } else if (childNode instanceof Mesh) {
                            // A Mesh directly under the World is kept as is, with its own
                            // transform.
                            this.addMesh(childNode);
                            this.maxDuration = this.maxDuration < duration ? duration : this.maxDuration;
                        }
                    }
                } else if (objects[i] instanceof Group) {
                    // A Group at the top level of the loaded objects gets the same treatment as a
                    // group under a World.
                    Group group = (Group) objects[i];
                    int duration = this.findMaxDuration(group, 0);

                    if (duration == 0) {
                        for (int j = 0; j < group.getChildCount(); j++) {
                            Node child = group.getChild(j);

                            if (child instanceof Mesh) {
                                Transform transform = new Transform();
                                child.getCompositeTransform(transform);
                                group.removeChild(child);
                                // The later children move down one index, so this index is read again.
                                j--;
                                child.setTransform(transform);
                                this.addMesh(child);
                            }
                        }
                    } else {
                        this.addMesh(group);
                        this.maxDuration = this.maxDuration < duration ? duration : this.maxDuration;
                    }
                }
            }

            // Example: a file whose longest track is 2000 plays the range 0 to 2000, starting at
            // 0.
            if (this.maxDuration != 0) {
                this.startTime = 0;
                this.endTime = this.maxDuration;
                this.currentTime = 0;
                this.lastUpdateTime = -1L;
                this.animated = true;
                this.loopMode = 2;
            }
        } catch (Exception e) {
            // Any failure drops both lists, including meshes added before it.
            this.opaqueMeshes = null;
            this.blendedMeshes = null;
        }
    }

    /**
     * Grows the chosen list by one element per call; the order in which nodes are added is the
     * order in which they are drawn.
     */
    private void addMesh(Node mesh) {
        if (this.hasTransparentMaterial(mesh)) {
            if (this.blendedMeshes == null) {
                this.blendedMeshes = new Node[1];
                this.blendedMeshes[0] = mesh;
            } else {
                Node[] expandedMeshes = new Node[this.blendedMeshes.length + 1];
                System.arraycopy(this.blendedMeshes, 0, expandedMeshes, 0, this.blendedMeshes.length);
                expandedMeshes[this.blendedMeshes.length] = mesh;
                this.blendedMeshes = expandedMeshes;
            }
        } else if (this.opaqueMeshes == null) {
            this.opaqueMeshes = new Node[1];
            this.opaqueMeshes[0] = mesh;
        } else {
            Node[] expandedMeshes = new Node[this.opaqueMeshes.length + 1];
            System.arraycopy(this.opaqueMeshes, 0, expandedMeshes, 0, this.opaqueMeshes.length);
            expandedMeshes[this.opaqueMeshes.length] = mesh;
            this.opaqueMeshes = expandedMeshes;
        }
    }

    /**
     * A Group counts as blended when any direct Mesh child has a submesh whose material specular
     * colour equals 65280; deeper meshes are not checked. A Mesh is checked over its own
     * submeshes, and any other node counts as opaque.
     */
    private boolean hasTransparentMaterial(Node node) {
        if (node instanceof Group) {
            Group group = (Group) node;

            for (int i = 0; i < group.getChildCount(); i++) {
                Node child = group.getChild(i);

                if (child instanceof Mesh) {
                    Mesh mesh = (Mesh) child;

                    for (int j = 0; j < mesh.getSubmeshCount(); j++) {
                        Material material = mesh.getAppearance(j).getMaterial();

                        if (material != null && material.getColor(Material.SPECULAR) == 65280) {
                            return true;
                        }
                    }
                }
            }
        } else if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;

            for (int i = 0; i < mesh.getSubmeshCount(); i++) {
                Material material = mesh.getAppearance(i).getMaterial();

                if (material != null && material.getColor(Material.SPECULAR) == 65280) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the running maximum over the node's tracks, its direct children's tracks and, by
     * recursion, the tracks below nested groups, starting from the given value. Example: node
     * tracks up to 500, a child Mesh track of 800 and a grandchild track of 1200 inside a child
     * group give 1200.
     */
    private int findMaxDuration(Node node, int duration) {
        for (int i = 0; i < node.getAnimationTrackCount(); i++) {
            KeyframeSequence sequence = node.getAnimationTrack(i).getKeyframeSequence();

            if (sequence.getDuration() > duration) {
                duration = sequence.getDuration();
            }
        }

        if (node instanceof Group) {
            Group group = (Group) node;

            for (int i = 0; i < group.getChildCount(); i++) {
                Object3D child = group.getChild(i);

                for (int j = 0; j < child.getAnimationTrackCount(); j++) {
                    KeyframeSequence sequence = child.getAnimationTrack(j).getKeyframeSequence();

                    if (sequence.getDuration() > duration) {
                        duration = sequence.getDuration();
                    }
                }

                if (child instanceof Group) {
                    duration = this.findMaxDuration((Group) child, duration);
                }
            }
        }

        return duration;
    }

    public void render() {
        if (this.opaqueMeshes != null) {
            // The view matrix built in enqueue reaches the shared M3G transform through the float
            // buffer.
            this.viewTransform.toFloatArray(matrixBuffer);
            renderTransform.set(matrixBuffer);

            if (this.maxDuration > 0) {
                for (int i = 0; i < this.opaqueMeshes.length; i++) {
                    // Sets every animated property of the node to currentTime right before
                    // drawing; this loop only runs when maxDuration is above zero.
                    this.opaqueMeshes[i].animate(this.currentTime);
                    Graphics3DTarget.graphics3D.render(this.opaqueMeshes[i], renderTransform);
                }
            } else {
                for (int i = 0; i < this.opaqueMeshes.length; i++) {
                    Graphics3DTarget.graphics3D.render(this.opaqueMeshes[i], renderTransform);
                }
            }
        }
    }

    /**
     * Draws the blended list the same way render draws the opaque one.
     */
    public void renderBlended() {
        if (this.blendedMeshes != null) {
            this.viewTransform.toFloatArray(matrixBuffer);
            renderTransform.set(matrixBuffer);

            if (this.maxDuration > 0) {
                for (int i = 0; i < this.blendedMeshes.length; i++) {
                    this.blendedMeshes[i].animate(this.currentTime);
                    Graphics3DTarget.graphics3D.render(this.blendedMeshes[i], renderTransform);
                }
            } else {
                for (int i = 0; i < this.blendedMeshes.length; i++) {
                    Graphics3DTarget.graphics3D.render(this.blendedMeshes[i], renderTransform);
                }
            }
        }
    }

    /**
     * The copy shares the loaded nodes; see the copy constructor.
     */
    public TelviNex.Node copy() {
        return new M3gModel(this);
    }

    /**
     * The argument must be a TextureSet, or the cast throws ClassCastException. Opaque nodes get
     * the shared opaque modes, and blended nodes get the shared blended modes.
     */
    public void applyTextures(TextureLoader textures) {
        if (this.opaqueMeshes != null) {
            for (int i = 0; i < this.opaqueMeshes.length; i++) {
                this.applyAppearance(this.opaqueMeshes[i], ((TextureSet) textures).getTextures(), false);
            }
        }

        if (this.blendedMeshes != null) {
            for (int i = 0; i < this.blendedMeshes.length; i++) {
                this.applyAppearance(this.blendedMeshes[i], ((TextureSet) textures).getTextures(), true);
            }
        }
    }

    /**
     * Recurses through groups down to meshes. For each submesh it sets the modes, drops the
     * material and swaps the unit-0 texture for textures[userID], falling back to textures[0] when
     * the user ID is past the end. Example: user ID 3 with two textures picks textures[0]. A
     * submesh with no unit-0 texture, or a null texture array, leaves the texture as loaded.
     */
    private void applyAppearance(Node node, Texture2D[] textures, boolean blended) {
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            int textureIndex = mesh.getUserID();

            for (int i = 0; i < mesh.getSubmeshCount(); i++) {
                Appearance appearance = mesh.getAppearance(i);

                if (blended) {
                    appearance.setCompositingMode(blendedCompositingMode);
                    appearance.setPolygonMode(blendedPolygonMode);
                } else {
                    // A null compositing mode lets M3G use its default for opaque meshes.
                    appearance.setCompositingMode(null);
                    appearance.setPolygonMode(opaquePolygonMode);
                }

                // Without a material the submesh is drawn unlit, and the specular marker is gone,
                // but the lists were already sorted at load time.
                appearance.setMaterial(null);

                if (appearance.getTexture(0) != null && textures != null) {
                    if (textureIndex < textures.length) {
                        appearance.setTexture(0, textures[textureIndex]);
                    } else {
                        appearance.setTexture(0, textures[0]);
                    }
                }

                mesh.setAppearance(i, appearance);
            }
        } else if (node instanceof Group) {
            Group group = (Group) node;

            for (int i = 0; i < group.getChildCount(); i++) {
                this.applyAppearance(group.getChild(i), textures, blended);
            }
        }
    }

    /**
     * Builds a fresh compositing mode per submesh that keeps its blending but neither tests nor
     * writes depth. Shared modes such as blendedCompositingMode are left untouched. A submesh with
     * no mode gets blending REPLACE.
     */
    private void disableDepthTest(Node node) {
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;

            for (int i = 0; i < mesh.getSubmeshCount(); i++) {
                Appearance appearance = mesh.getAppearance(i);
                CompositingMode mode = appearance.getCompositingMode();
                // REPLACE is used when the submesh had no mode of its own.
                int blending = CompositingMode.REPLACE;

                if (mode != null) {
                    blending = mode.getBlending();
                }

                mode = new CompositingMode();
                mode.setBlending(blending);
                mode.setDepthTestEnable(false);
                mode.setDepthWriteEnable(false);
                appearance.setCompositingMode(mode);
            }
        }

        if (node instanceof Group) {
            Group group = (Group) node;

            for (int i = 0; i < group.getChildCount(); i++) {
                this.disableDepthTest(group.getChild(i));
            }
        }
    }

    /**
     * Covers every node in both lists, and the loop condition skips a null list. Afterwards every
     * submesh is drawn over earlier geometry, whatever its depth.
     */
    public void disableDepthTestAll() {
        for (int i = 0; this.opaqueMeshes != null && i < this.opaqueMeshes.length; i++) {
            this.disableDepthTest(this.opaqueMeshes[i]);
        }

        for (int i = 0; this.blendedMeshes != null && i < this.blendedMeshes.length; i++) {
            this.disableDepthTest(this.blendedMeshes[i]);
        }
    }
}
