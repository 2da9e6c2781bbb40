import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: only the first cup is open on a fresh game; its tracks are raced in turn (car select
 * before the first only), with placings and standings after each and, at the end, the trophy for
 * the points rank (saved to RMS), the medal dialog, the replay and the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupJobTest {
    private static Object stat(String field) throws Exception {
        return GameDriver.get("GameSettings", field);
    }

    /** Presses FIRE (one press a step; the race ignores presses for a second after each step) until the condition holds. */
    private static void fireUntil(String message, GameDriver.Condition c) throws Exception {
        // One FIRE per poll for at most 8 seconds; the condition is read right after each press.
        GameDriver.await(message, 8000, () -> {
            GameDriver.key(GameDriver.FIRE);
            return c.holds();
        });
    }

    private static int phase() throws Exception {
        return (Integer) GameDriver.get("RaceScreen2", "phase");
    }

    private static void race() throws Exception {
        Object race = GameDriver.slot(0);
        // Loading gets 20 seconds before the countdown is started.
        GameDriver.await("race not loaded", 20000, () -> (Boolean) GameDriver.call(race, "isDone"));
        fireUntil("countdown not started", () -> !(Boolean) GameDriver.field(race, "introActive"));
        GameDriver.driveRace(200000);
    }

    /** Points of racer r (0 the player, 1-3 the opponents) over the cup's first three tracks. */
    private static int points(int r) throws Exception {
        byte[] places = (byte[]) stat(r == 0 ? "playerPlaces" : "opponentPlaces");
        byte[] factor = (byte[]) stat("placePoints");
        int sum = 0;
        for (int t = 0; t < 3; t++) {
            // Opponents' places are packed 12 per opponent: opponent r's track t is at 12 * (r -
            // 1) + t, so opponent 2's first track is at 12.
            sum += factor[places[t + (r == 0 ? 0 : 12 * (r - 1))]];
        }
        return sum;
    }

    @Test
    public void firstCupRacedToItsTrophy() throws Exception {
        GameDriver.toMainMenu();
        Thread.sleep(1500);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE); // cups
        GameDriver.awaitItem("13:50");
        assertEquals(0, GameDriver.field(GameDriver.screen(), "cupStart")); // the first cup's trophies are shown
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.UP);
        GameDriver.awaitItem("13:50"); // lastUnlockedTrack 2: the other cups are locked

        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(4, 10000);
        assertEquals((short) 3, stat("raceClass"));
        assertEquals(0, stat("selectedTrack"));
        Thread.sleep(1500);
        GameDriver.key(GameDriver.FIRE); // the cup's first track goes to the car select
        GameDriver.awaitSlot(3, 10000);
        Thread.sleep(1500);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(0, 10000);
        race();
        fireUntil("no standings", () -> phase() == 2); // the places are stored each race frame until then
        // Slots 0, 12 and 24 are each opponent's first track; sorting ignores who came where and
        // checks the places are 0 to 3 once each.
        byte[] places = {((byte[]) stat("playerPlaces"))[0], ((byte[]) stat("opponentPlaces"))[0], ((byte[]) stat("opponentPlaces"))[12], ((byte[]) stat("opponentPlaces"))[24]};
        java.util.Arrays.sort(places);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, places); // each racer's place on track 1 is kept
        fireUntil("no replay", () -> phase() == 1);
        fireUntil("not on to the next track", () -> GameDriver.screen() == GameDriver.slot(4));
        assertEquals(1, stat("selectedTrack"));
        assertTrue(((long[]) stat("bestTimes"))[0] > 0); // best time of track 1

        // To keep the test short the second track is not raced: the cup goes on at its last track.
        GameDriver.set("GameSettings", "selectedTrack", 2);
        Thread.sleep(1500);
        GameDriver.key(GameDriver.FIRE); // a later cup track starts the race at once
        GameDriver.awaitSlot(0, 10000);
        race();
        fireUntil("no standings", () -> phase() == 2);

        // rank counts opponents with at least the player's points: 25 against 25, 18 and 30 gives
        // rank 2, bronze.
        int player = points(0), rank = 0;
        for (int r = 1; r <= 3; r++) {
            rank += points(r) >= player ? 1 : 0; // a tie goes against the player
        }
        short[] trophies = new short[12];
        // Rank 3 wins nothing, so all twelve trophies stay 0.
        if (rank < 3) {
            trophies[rank] = 1; // gold, silver, bronze of cup 1 at 0, 1, 2
        }
        System.out.println("cup 1: player " + player + " points, rank " + rank);
        assertArrayEquals(trophies, (short[]) stat("trophies"));
        assertEquals((short) (rank == 0 ? 5 : 2), stat("lastUnlockedTrack")); // gold opens the next cup
        // Ranks 0 and 1 expect 3 cars, rank 2 expects 2, rank 3 expects 1.
        assertEquals((short) (rank < 2 ? 3 : rank == 2 ? 2 : 1), stat("unlockedCars")); // cars
        RecordStore store = RecordStore.openRecordStore("burningtires", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The trophies are read from the last 24 bytes of record 1 as twelve big-endian shorts.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record, record.length - 24, 24));
        for (int i = 0; i < 12; i++) {
            assertEquals("saved trophy " + i, trophies[i], saved.readShort());
        }

        fireUntil("no medal dialog", () -> phase() == 3);
        assertNotNull(GameDriver.get("RaceScreen2", "dialog"));
        fireUntil("no replay", () -> phase() == 1);
        fireUntil("not back at the menu", () -> GameDriver.screen() == GameDriver.slot(1));
        assertEquals(3, stat("selectedTrack"));

        GameDriver.awaitLoaded(20000);
        GameDriver.awaitItem("13:50"); // the main menu opens again on its cups page
        Thread.sleep(1500);
        GameDriver.key(GameDriver.DOWN);
        // DOWN reaches the next cup's item only if gold opened it.
        GameDriver.awaitItem(rank == 0 ? "13:51" : "13:50");
    }

    /** After the medal dialog, quitting the cup's last race from the pause menu keeps the medal counted once. */
    @Test
    public void secondRunQuitAfterTheMedal() throws Exception {
        // Relies on firstCupRacedToItsTrophy running first by name order: the menu is on the cups
        // page and the cup's medal is already won.
        GameDriver.await("menu not on the cups page", 5000, () -> GameDriver.item().startsWith("13:"));
        Thread.sleep(1500);
        GameDriver.key(GameDriver.UP);
        GameDriver.awaitItem("13:50");
        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(4, 10000);
        GameDriver.set("GameSettings", "selectedTrack", 2);
        Thread.sleep(1500);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(0, 10000);
        race();
        fireUntil("no standings", () -> phase() == 2);
        fireUntil("no medal dialog", () -> phase() == 3);
        // A clone, so a later change to the live array still shows up as a difference.
        short[] trophies = ((short[]) stat("trophies")).clone();
        // bestTime holds unlockedCars, checked unchanged after the quit.
        Object bestTime = stat("unlockedCars");
        Thread.sleep(1000);
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.await("pause menu not opened", 3000, () -> (Boolean) GameDriver.get("RaceScreen2", "menuOpen"));
        for (int want : new int[] {58, 64}) { // quit race, then "yes" (below "no") on its confirm page
            GameDriver.await("item " + want + " not reached", 10000, () -> {
                // One DOWN per poll, with 800 ms for the menu to move before it is read again.
                if (!GameDriver.item().endsWith(":" + want)) {
                    GameDriver.key(GameDriver.DOWN);
                    Thread.sleep(800);
                }
                return GameDriver.item().endsWith(":" + want);
            });
            Thread.sleep(700);
            GameDriver.key(GameDriver.FIRE);
            Thread.sleep(300);
        }
        GameDriver.awaitSlot(1, 10000);
        assertArrayEquals("the medal is counted again", trophies, (short[]) stat("trophies"));
        assertEquals(bestTime, stat("unlockedCars"));
    }
}
