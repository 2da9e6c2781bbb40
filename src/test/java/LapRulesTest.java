import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import TelviNex.Node;
import TelviNex.SceneGroup;

/** Lap counting of the player (LapProgress, via Engine.car) and of an opponent (WaypointTracker, via its CarLoader). */
public class LapRulesTest {

	/** Pair 0 is the start line, which is never required. */
	private static final int[] CHECKPOINTS = { 0, 0, 5000, 0, 5000, 5000, 0, 5000 };

	private long time;

	private void driveTo(GameStatsSource laps, Node car, int x, int z) {
		car.setPosition(x, 0, z);
		// Node first, tracker second, each move: the tracker reads the car after it has been
		// placed.
		car.update(false);
		// Every move advances the clock 100 ms.
		time += 100;
		laps.update(time);
	}

	/** Two laps over three checkpoints; checks the counting along the way. */
	private void raceTwoLaps(GameStatsSource laps, Node car) {
		time = 1000;
		driveTo(laps, car, 0, 0); // the start pair counts for nothing; first call only starts the clock
		assertEquals(0, laps.getTime());
		driveTo(laps, car, 5000, 5000); // pair 2 before pair 1: ignored
		driveTo(laps, car, 5999, 0); // 999 off: reached
		driveTo(laps, car, 5000, 4000); // exactly 1000 off: not reached
		driveTo(laps, car, 3000, 3000); // pair 1 again, pair 3 not yet reached
		assertEquals(1, laps.getLap());
		driveTo(laps, car, 5000, 5000);
		driveTo(laps, car, 0, 5000); // last pair: next lap, back to pair 1
		assertEquals(2, laps.getLap());
		assertFalse(laps.isFinished());
		driveTo(laps, car, 0, 5000); // pair 3 again does not skip ahead
		driveTo(laps, car, 5000, 0);
		driveTo(laps, car, 5000, 5000);
		driveTo(laps, car, 200, 5200); // last pair of the last lap: finished
		assertTrue(laps.isFinished());
		assertEquals(2, laps.getLap());
		// The clock starts at the first call (1100), and the finish comes ten moves later (2100):
		// 2100 − 1100 = 1000.
		assertEquals(1000, laps.getTime());
		driveTo(laps, car, 5000, 0); // after the finish neither time nor laps move on
		assertEquals(1000, laps.getTime());
		assertEquals(2, laps.getLap());
	}

	@Test
	public void playerLapsAndFinish() {
		Engine.car = new SceneGroup();
		raceTwoLaps(new LapProgress(CHECKPOINTS, 2), Engine.car);
	}

	@Test
	public void opponentLapsAndFinish() {
		CarLoader opponent = new CarLoader();
		opponent.chassisMesh = new SceneGroup();
		// The opponent is tracked through its chassisMesh, so the same helper drives both
		// trackers.
		raceTwoLaps(new WaypointTracker(CHECKPOINTS, 2, opponent), opponent.chassisMesh);
	}

	@Test
	public void singleLapRaceEndsAtTheLastPair() {
		Engine.car = new SceneGroup();
		LapProgress laps = new LapProgress(CHECKPOINTS, 1);
		time = 0;
		// With a single lap, pairs 1 to 3 finish the race in one pass.
		driveTo(laps, Engine.car, 5000, 0);
		driveTo(laps, Engine.car, 5000, 5000);
		assertFalse(laps.isFinished());
		driveTo(laps, Engine.car, 0, 5000);
		assertTrue(laps.isFinished());
		assertEquals(1, laps.getLap());
	}
}
