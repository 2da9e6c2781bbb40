/*
 * Checks view culling in Renderer with CountingModel nodes that count how often they are drawn.
 * Each model sits at height 0 with scaleFactor 100. The camera is 240 by 240, with a field of view
 * of 1024 units (a quarter turn), near 10 and far 5000. render followed by renderPasses draws the
 * models that pass culling, and the counts add up across frames.
 */
package TelviNex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Scene3DTest {
    /** Counts how often the renderer draws it. */
    static class CountingModel extends Model {
        int drawn;

        CountingModel(int x, int z) {
            scaleFactor = 100;
            setPosition(x, 0, z);
        }

        public void render() {
            drawn++;
        }

        public Node copy() {
            return null;
        }

        public void applyTextures(TextureLoader textures) {
        }
    }

    @Test
    public void modelsOutsideTheViewAreCulled() {
        SceneGroup scene = new SceneGroup();
        CountingModel front = new CountingModel(0, -1000);
        CountingModel behind = new CountingModel(0, 1000);
        // Three times farther to the side than in front, so well outside the 45-degree half-angle.
        CountingModel aside = new CountingModel(3000, -1000);
        // Its centre lies 50 past the edge at x 1000, yet it is drawn, so the edge test leaves
        // room around the centre.
        CountingModel nearEdge = new CountingModel(1050, -1000);
        scene.addChild(front);
        scene.addChild(behind);
        scene.addChild(aside);
        scene.addChild(nearEdge);

        // A quarter-turn field of view looking down -z.
        Scene3D camera = Scene3D.create(240, 240, 1024, 10, 5000);
        Renderer renderer = new Renderer(SceneGraph.create());
        renderer.setCamera(camera);
        renderer.render(scene);
        renderer.renderPasses();
        assertEquals(1, front.drawn);
        assertEquals(0, behind.drawn);
        assertEquals(0, aside.drawn);
        assertEquals(1, nearEdge.drawn);

        // Turned round, the camera sees only the model that was behind it.
        camera.rotate(0, 2048, 0);
        renderer.render(scene);
        renderer.renderPasses();
        // The counts add up across frames, so front staying at 1 means it was not drawn after the
        // turn.
        assertEquals(1, front.drawn);
        assertEquals(1, behind.drawn);
    }

    @Test
    public void setFovCullsLikeACameraMadeWithThatFov() {
        SceneGroup scene = new SceneGroup();
        CountingModel nearEdge = new CountingModel(1050, -1000);
        scene.addChild(nearEdge);
        Renderer renderer = new Renderer(SceneGraph.create());
        renderer.setCamera(Scene3D.create(240, 240, 1536, 10, 5000));
        renderer.render(scene);
        renderer.renderPasses();
        // Holds 0 or 1, depending on whether a camera made with a 1536-unit field of view draws
        // the edge model.
        int madeDrew = nearEdge.drawn;

        // The quarter-turn camera draws it, as above; then only its field of view changes.
        Scene3D camera = Scene3D.create(240, 240, 1024, 10, 5000);
        renderer.setCamera(camera);
        renderer.render(scene);
        renderer.renderPasses();
        camera.setFov(1536);
        renderer.render(scene);
        renderer.renderPasses();
        // The total is madeDrew from the first camera, plus 1 from the quarter-turn camera, plus
        // madeDrew again after setFov(1536).
        assertEquals(madeDrew + 1 + madeDrew, nearEdge.drawn);
    }
}
