/*
 * Loads level files through `Level.load` and checks the fields the race code reads: name,
 * difficulty, start pose, track spline, terrain, checkpoints and sky. `registerModels` runs once
 * before any test, because loading a level and building cars look models up by id. For every level
 * the track must form a closed loop that leaves the start along +x, with each spline point at
 * terrain height and each checkpoint near the spline. `startRace` repeats the race setup order:
 * terrain attached to physics, three opponents loaded, the player optionally initialised, physics
 * started, then cars placed. Two tests build on it, one checking that cars rest on the ground and
 * one that all three opponents finish three laps.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import Physics.Visitor;
import TelviNex.ModelRegistry;
import ZenmeLix.SplinePath;

public class LevelTest {
	static final String[] LEVELS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "splash" };

	/** The ids Engine, CarLoader and the level files take from GameView.loadModels (empty models here). */
	@BeforeClass
	public static void registerModels() {
		int[] ids = { 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 114, 126, 127, 137, 140, 141, 145, 157, 161, 162 };
		// Every id gets the same empty model path and the same two numeric arguments, so no level
		// depends on real mesh data.
		for (int i = 0; i < ids.length; i++)
			ModelRegistry.registerMesh(ids[i], "/content/3d/none", 2000, 1);
	}

	@Test
	public void levelFileGivesWhatCallersRead() {
		Level.load("/content/level/1.wb1", false);
		assertEquals("DUNE RUN", Level.name);
		assertEquals(0, Level.difficulty);
		assertEquals(-90f, Level.startPose[3], 0f);
		SplinePath t = Level.track;
		// The spline's first point lies exactly on the start pose's x and z.
		assertEquals(Level.startPose[0], t.getCoord(0, 0), 0f);
		assertEquals(Level.startPose[2], t.getCoord(0, 2), 0f);
		assertTrue(t.getLength() > 0);
		assertEquals(3, Level.cameraPosition.length);
		assertNotNull(Level.sky);
		assertNotNull(Level.getView(0, 0));
		Level.unload();
		assertNull(Level.track);
		assertNull(Level.terrain);
	}

	@Test
	public void everyTrackIsAClosedLoopOnTheGround() {
		for (int l = 0; l < LEVELS.length; l++) {
			Level.load("/content/level/" + LEVELS[l] + ".wb1", false);
			SplinePath t = Level.track;
			int n = t.getPointCount();
			assertTrue(LEVELS[l], n > 8);
			// The first and last points match on all three axes, which closes the loop.
			for (int a = 0; a < 3; a++)
				assertEquals(LEVELS[l], t.getCoord(0, a), t.getCoord(n - 1, a), 0f);
			// The start grid lies behind the start along -x, so the track leaves the start along +x.
			assertTrue(LEVELS[l], t.getCoord(1, 0) > t.getCoord(0, 0));
			// Points 0 and 1 differ by less than 1 in z, so the first segment runs along x only.
			assertEquals(LEVELS[l], t.getCoord(0, 2), t.getCoord(1, 2), 1f);
			// Each point's height, truncated to int, must equal the terrain height at its
			// truncated x and z.
			for (int i = 0; i < n; i++)
				assertEquals(LEVELS[l], (int) t.getCoord(i, 1), Level.terrain.getHeight((int) t.getCoord(i, 0), (int) t.getCoord(i, 2)));
			int[] c = Level.checkpoints;
			assertTrue(c.length >= 6);
			// Checkpoints are flat x,z pairs; the first pair starts at the start x and the last
			// pair is the start itself. For example, with 8 entries, c[6] and c[7] hold the start
			// x and z.
			assertEquals((int) Level.startPose[0], c[0]);
			assertEquals((int) Level.startPose[0], c[c.length - 2]);
			assertEquals((int) Level.startPose[2], c[c.length - 1]);
			for (int k = 0; k < c.length; k += 2) {
				boolean onTrack = false;
				// A pair counts as on the track when any spline point lies within 1000 of it on
				// both x and z. For example, a checkpoint (5000, 0) matches a point (5999, 500).
				for (int i = 0; i < n; i++)
					onTrack |= Math.abs(t.getCoord(i, 0) - c[k]) < 1000 && Math.abs(t.getCoord(i, 2) - c[k + 1]) < 1000;
				assertTrue(LEVELS[l] + " checkpoint " + k / 2, onTrack);
			}
			// The twelve numbered levels cycle difficulty 0, 1, 2, so level "5" at l = 4 has
			// difficulty 1; the splash level is not checked.
			if (l < 12)
				assertEquals(l % 3, Level.difficulty);
		}
	}

	/** RaceScreen2's setup steps 6 and 5: three opponents, and the player's car when player is set. */
	static CarLoader[] startRace(Visitor physics, boolean player) {
		physics.attach(Level.terrain);
		CarLoader[] cars = new CarLoader[3];
		for (int i = 0; i < 3; i++) {
			cars[i] = new CarLoader();
			cars[i].load(i + 1, physics);
		}
		if (player) {
			GameSettings.selectedCar = 0;
			Engine.init(false);
			Engine.motion.attach(physics);
		}
		physics.start();
		// Opponents are staggered along x at -253, -517 and -766 and alternate sides in y; the
		// third argument is the same for all three.
		cars[0].setStartOffset(-253, -190, 1024);
		cars[1].setStartOffset(-517, 198, 1024);
		cars[2].setStartOffset(-766, -195, 1024);
		if (player) {
			float[] s = Level.startPose;
			// The heading turns degrees into 4096 units per turn and flips the sign. For example,
			// -90 gives -(int)(-90 / 360 * 4096) = 1024. The player spawns 1029 behind the start
			// on x, 50 up and 192 across.
			Engine.motion.applyTransform((int) s[0] - 1029, (int) s[1] + 50, (int) s[2] + 192, -(int) (s[3] / 360f * 4096f));
			Engine.motion.reset();
			Level.placeAtStart(Engine.car, Engine.motion);
		}
		return cars;
	}

	@Test
	public void carsPutAtTheStartRestOnTheGround() {
		for (int l = 0; l < 12; l++) {
			Level.load("/content/level/" + LEVELS[l] + ".wb1", false);
			Visitor physics = new Visitor();
			CarLoader[] cars = startRace(physics, true);
			// Spawned 50 above the track with a box 100 high: the bottom (the node origin) is on the ground.
			int ground = Level.terrain.getHeight((int) Level.startPose[0], (int) Level.startPose[2]);
			// Right after placement the player and every opponent must sit within 1 of the terrain
			// height under the start.
			assertEquals(ground, Engine.car.getTranslation().y, 1);
			for (int i = 0; i < 3; i++)
				assertEquals(ground, cars[i].scene.getWorldY(), 1);
			for (int step = 0; step < 20; step++) {
				Engine.motion.step(50L);
				physics.step(50L);
			}
			// After 20 steps of 50 ms (one simulated second), the player must still be within 3 of
			// the ground and within 200 of its spawn x.
			assertEquals(ground, Engine.car.getWorldY(), 3);
			assertEquals(Level.startPose[0] - 1029, Engine.car.getWorldX(), 200);
			// Resets the player's engine state before the next level calls `Engine.init` again.
			Engine.reset();
		}
	}

	@Test
	public void opponentsDriveThreeLaps() {
		for (int l = 0; l < 12; l++) {
			Level.load("/content/level/" + LEVELS[l] + ".wb1", false);
			Visitor physics = new Visitor();
			CarLoader[] cars = startRace(physics, false);
			WaypointTracker[] trackers = new WaypointTracker[3];
			for (int i = 0; i < 3; i++)
				trackers[i] = new WaypointTracker(Level.checkpoints, 3, cars[i]);
			// Stops once all three trackers report finished, or after 4000 steps of 50 ms (200
			// simulated seconds) as an upper bound.
			for (int step = 0; step < 4000 && !(trackers[0].isFinished() && trackers[1].isFinished() && trackers[2].isFinished()); step++) {
				for (int i = 0; i < 3; i++) {
					cars[i].update();
					// Each tracker's clock is the step count times 50 ms, the same step that
					// physics advances below.
					trackers[i].update(step * 50L);
				}
				physics.step(50L);
			}
			for (int i = 0; i < 3; i++)
				assertTrue(LEVELS[l] + " opponent " + i, trackers[i].isFinished());
		}
	}
}
