/*
 * Checks SceneGroup transforms. setPosition replaces the position, rotate adds to the angles, and
 * setRotation replaces the angles but keeps the position. After update(false) on a parent, a
 * child's world position includes the parent's position and rotation. A TargetFollower with a null
 * source or target stays inactive.
 */
package TelviNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NodeTest {
    @Test
    public void setPositionPlacesAndRotateTurns() {
        SceneGroup node = new SceneGroup();
        node.setPosition(10, 20, 30);
        node.setPosition(1, 2, 3);
        Camera position = node.getTranslation();
        assertEquals(1, position.x);
        assertEquals(3, position.z);

        node.rotate(0, 100, 0);
        node.rotate(0, 100, 0);
        assertEquals(200, node.getTransform().getAngles().y);
        node.setRotation(0, 50, 0);
        assertEquals(50, node.getTransform().getAngles().y);
        assertEquals(1, node.getTranslation().x);
    }

    @Test
    public void childFollowsItsParentsMoveAndRotation() {
        SceneGroup parent = new SceneGroup();
        SceneGroup child = new SceneGroup();
        parent.addChild(child);
        parent.setPosition(1000, 0, 0);
        child.setPosition(0, 0, -500);
        // World positions are read only after the parent's update.
        parent.update(false);
        assertEquals(1000, child.getWorldX());
        assertEquals(-500, child.getWorldZ());

        // A quarter turn about y carries the child's offset (0,0,-500) to (-500,0,0).
        parent.rotate(0, 1024, 0);
        parent.translate(0, 0, 200);
        parent.update(false);
        // The parent's z move of 200 is not turned by its rotation: x = 1000 − 500 = 500 and z = 0
        // + 200 = 200.
        assertEquals(500, child.getWorldX());
        assertEquals(200, child.getWorldZ());
        Camera world = child.copyWorldTranslationTo(new Camera());
        assertEquals(500, world.x);
        // Only the world position changes; the child's local offset stays −500.
        assertEquals(-500, child.getTranslation().z);

        // Moving only the child still reaches it through the parent's dirty flag.
        child.translate(0, 0, -100);
        parent.update(false);
        // The child's offset is now −600, which the quarter turn maps to x −600, so 1000 − 600 =
        // 400.
        assertEquals(400, child.getWorldX());
    }

    @Test
    public void followerWithoutSourceOrTargetIsInactive() {
        SceneGroup node = new SceneGroup();
        TargetFollower noSource = new TargetFollower(null, node, new Camera(0, 0, 100));
        noSource.apply();
        assertFalse(noSource.isActive());
        // With no source, apply leaves the node at z 0 instead of moving it to the offset of 100.
        assertEquals(0, node.getTranslation().z);
        assertFalse(new TargetFollower(node, null, null).isActive());
    }
}
