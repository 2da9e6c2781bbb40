/*
 * Builds each of the seven cars through Engine.init, checks its car, shadow and rig half-extents
 * against the table, then checks that Engine.reset clears all three.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import TelviNex.Camera;

public class EngineTest {
	/** BBOX of car_K_setup.txt, halved. */
	static final int[][] HALF_SIZES = { { 75, 50, 150 }, { 80, 50, 160 }, { 80, 50, 160 }, { 85, 50, 150 }, { 80, 50, 160 },
			{ 85, 50, 170 }, { 90, 50, 170 } };

	@Test
	public void buildsAndReleasesEachCar() {
		// This must come first: init copies shadow model 161 from ModelRegistry, and an
		// unregistered id fails there.
		LevelTest.registerModels();
		for (int k = 0; k < 7; k++) {
			GameSettings.selectedCar = k;
			Engine.init(false);
			assertNotNull(Engine.car);
			assertNotNull(Engine.shadow);
			Camera half = Engine.motion.getBounds();
			assertEquals("car " + k, HALF_SIZES[k][0], half.x);
			assertEquals("car " + k, HALF_SIZES[k][1], half.y);
			assertEquals("car " + k, HALF_SIZES[k][2], half.z);
			Engine.reset();
			assertNull(Engine.car);
			assertNull(Engine.shadow);
			assertNull(Engine.motion);
		}
	}
}
