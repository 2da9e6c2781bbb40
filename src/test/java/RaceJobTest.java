import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Jobs 8 and 10: a quick race on track 1 with the first car, from the start of the game: countdown 3-2-1-GO, the
 * player's car steered by GameDriver.driveRace (left/right, automatic throttle) for three laps against three
 * opponents that drive the track, the finish and the standings, then the replay, where fire stores the best time and
 * goes back to the main menu [1].
 */
public class RaceJobTest {
    /**
     * Reads a field of the screen in slot 0, which holds the race once it has loaded.
     */
    private static Object race(String field) throws Exception {
        return GameDriver.field(GameDriver.slot(0), field);
    }

    private static Object racer(int i) throws Exception {
        return Array.get(race("racers"), i);
    }

    /**
     * World x and z of the chassis of cars 0-2, packed as x0,z0,x1,z1,x2,z2, so two snapshots can
     * be compared as strings.
     */
    private static int[] opponentPositions() throws Exception {
        int[] xz = new int[6];
        for (int i = 0; i < 3; i++) {
            Object chassis = GameDriver.field(Array.get(race("cars"), i), "chassisMesh");
            xz[2 * i] = (Integer) GameDriver.call(chassis, "getWorldX");
            xz[2 * i + 1] = (Integer) GameDriver.call(chassis, "getWorldZ");
        }
        return xz;
    }

    private static int carX() throws Exception {
        return (Integer) GameDriver.call(GameDriver.get("Engine", "car"), "getWorldX");
    }

    @Test
    public void quickRaceFinishReplayToMenu() throws Exception {
        GameDriver.toMainMenu();
        // Fire is pressed only after the menu screen in slot 1 reports isDone.
        GameDriver.await("menu not loaded", 20000, () -> (Boolean) GameDriver.call(GameDriver.slot(1), "isDone"));
        GameDriver.press(GameDriver.FIRE); // quick race
        GameDriver.press(GameDriver.FIRE); // easy
        GameDriver.awaitSlot(4, 10000);
        assertEquals(0, GameDriver.get("GameSettings", "selectedTrack")); // track 1
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitSlot(3, 10000);
        GameDriver.press(GameDriver.FIRE); // the first car
        GameDriver.awaitSlot(0, 10000);
        assertEquals(0, GameDriver.get("GameSettings", "selectedCar"));
        GameDriver.await("race not loaded", 20000, () -> (Boolean) GameDriver.call(GameDriver.slot(0), "isDone"));
        // Entry 0 must start at 0 so that the check at the end shows the replay's fire stored the
        // time.
        assertEquals("no best time yet", 0L, Array.getLong(GameDriver.get("GameSettings", "bestTimes"), 0));

        // Countdown: nothing moves until fire, then 3-2-1 for three seconds, then GO starts the clock.
        assertTrue((Boolean) race("introActive"));
        GameDriver.key(GameDriver.FIRE);
        // A countdownMillis below 3000 shows that fire started the three-second countdown.
        GameDriver.await("countdown not started", 3000, () -> (Long) race("countdownMillis") < 3000);
        int x = carX();
        int[] grid = opponentPositions();
        // 1.5 s is inside the countdown, so the clock and the car must both still be at rest.
        Thread.sleep(1500);
        assertEquals("the clock waits for GO", 0L, race("raceTime"));
        assertEquals("the car waits for GO", x, carX());
        // A negative countdownMillis marks GO.
        GameDriver.await("no GO", 4000, () -> (Long) race("countdownMillis") < 0);

        // The race: three laps. The opponents drive along the track.
        // A watcher records what the HUD shows: the player's lap, position (1-4) and speed.
        Set<String> seen = Collections.synchronizedSet(new TreeSet<>());
        // Samples the player's racer every 200 ms until it finishes. An exception is added to seen
        // as text, so the pattern check below fails and prints it.
        Thread hud = new Thread(() -> {
            try {
                while (!(Boolean) GameDriver.call(racer(0), "isFinished")) {
                    seen.add("lap " + GameDriver.field(racer(0), "currentLap"));
                    seen.add("position " + GameDriver.field(racer(0), "position"));
                    seen.add((Float) race("speed") > 0.5f ? "moving" : "slow");
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                seen.add(e.toString());
            }
        });
        // As a daemon, a watcher that never sees the finish cannot keep the JVM alive; join waits
        // at most one second.
        hud.setDaemon(true);
        hud.start();
        long start = System.currentTimeMillis();
        GameDriver.driveRace(180000);
        hud.join(1000);
        System.out.println("HUD showed " + seen);
        // All three laps must have been shown, and the speed must have exceeded 0.5 at least once.
        assertTrue(seen.containsAll(Arrays.asList("lap 1", "lap 2", "lap 3", "moving")));
        for (String shown : seen) {
            assertTrue(shown, shown.matches("lap [123]|position [1-4]|moving|slow"));
        }
        System.out.println("race driven in " + (System.currentTimeMillis() - start) + " ms, race time " + GameDriver.call(racer(0), "getTime"));
        Object player = racer(0);
        assertTrue((Boolean) GameDriver.call(player, "isFinished"));
        assertEquals(3, GameDriver.field(player, "currentLap"));
        assertEquals(3, GameDriver.field(player, "lapCount"));
        for (int i = 1; i < 4; i++) {
            // Opponents need only have reached lap 2 by the time the player finishes.
            assertTrue("opponent " + i + " drives laps", (Integer) GameDriver.field(racer(i), "currentLap") >= 2);
        }
        assertNotEquals(Arrays.toString(grid), Arrays.toString(opponentPositions()));

        // The finish image, then the standings: the four places of this track.
        Thread.sleep(2500);
        // Phase 0 is the finish and standings; phase 1 is the replay.
        assertEquals(0, GameDriver.get("RaceScreen2", "phase"));
        int[] places = new int[4];
        places[0] = Array.getByte(GameDriver.get("GameSettings", "playerPlaces"), 0);
        for (int i = 0; i < 3; i++) {
            // Each opponent has a row of 12 entries, and offset 0 in the row is this track,
            // matching index 0 of playerPlaces.
            places[i + 1] = Array.getByte(GameDriver.get("GameSettings", "opponentPlaces"), 12 * i);
        }
        System.out.println("places " + Arrays.toString(places));
        int[] sorted = places.clone();
        Arrays.sort(sorted);
        // Places are 0-based.
        assertEquals(0, sorted[0]); // a winner; two racers may share a place if they finish in the same frame
        // Every place is within 0-3 for four racers.
        assertTrue(sorted[3] <= 3);

        // Fire: the replay of the race plays.
        long time = (Long) GameDriver.call(racer(0), "getTime"); // the player's race time, stopped at the finish
        // Three laps take over 30 s, so a clock that never ran fails here.
        assertTrue(time > 30000);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.await("no replay", 3000, () -> Integer.valueOf(1).equals(GameDriver.get("RaceScreen2", "phase")));
        // The replay counts as playing once replayTime passes 1.5 s and the car has left the grid
        // x taken before GO.
        GameDriver.await("the replay does not play", 5000, () -> (Long) race("replayTime") > 1500 && carX() != x);

        // Fire in the replay: the best time is stored and the main menu comes back.
        Thread.sleep(1000);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(1, 10000);
        // With no earlier best time (0), the player's time becomes the stored best.
        assertEquals(time, Array.getLong(GameDriver.get("GameSettings", "bestTimes"), 0));
    }
}
