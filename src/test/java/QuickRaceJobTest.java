import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * Job 7: quick race. Main menu "quick race" -> class page -> track select [4] (preview flight, name, difficulty,
 * best time; a locked track is refused) -> car select [3] (left/right through the cars; a locked car is refused)
 * -> race [0] on the chosen track with the chosen car. A fresh save unlocks tracks 0-2 and car 0 only.
 */
public class QuickRaceJobTest {
    private static void awaitReady(int slot) throws Exception {
        GameDriver.awaitSlot(slot, 20000);
        // Both the slot and the end of loading must be reached, each within 20 seconds.
        GameDriver.awaitLoaded(20000);
    }

    private static Object settings(String field) throws Exception {
        return GameDriver.get("GameSettings", field);
    }

    private static int carX() throws Exception {
        return (Integer) GameDriver.call(GameDriver.get("Engine", "car"), "getWorldX");
    }

    @Test
    public void classTrackCarRace() throws Exception {
        GameDriver.toMainMenu();
        awaitReady(1);
        // Best times are in ms, and the HUD splits 83450 into minutes, seconds and hundredths: [1,
        // 23, 45].
        Array.setLong(settings("bestTimes"), 1, 83450L); // a best time on track 1: 1:23.45
        GameDriver.press(GameDriver.FIRE); // "quick race", the highlighted item
        GameDriver.press(GameDriver.DOWN); // easy -> medium
        GameDriver.key(GameDriver.FIRE);
        awaitReady(4);
        // The value is compared as an int because its boxed type need not be Integer.
        assertEquals(1, ((Number) settings("raceClass")).intValue());
        assertEquals(1, settings("selectedTrack")); // medium: the first track of the medium column
        String name = (String) GameDriver.get("Level", "name");
        assertEquals(1, GameDriver.get("Level", "difficulty"));
        assertEquals("[1, 23, 45]", java.util.Arrays.toString((int[]) GameDriver.get("LapTimeHud", "bestTimeParts")));
        int x = carX();
        Thread.sleep(500);
        // Two reads 500 ms apart must differ while the preview flies.
        assertNotEquals("the preview flies along the track", x, carX());

        GameDriver.press(GameDriver.RIGHT); // track 4: locked
        assertEquals(4, settings("selectedTrack"));
        assertNotEquals(name, GameDriver.get("Level", "name"));
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(600);
        // A refused choice leaves the track select in place as the current screen.
        assertSame("a locked track is refused", GameDriver.slot(4), GameDriver.screen());
        GameDriver.press(GameDriver.LEFT); // back to track 1
        assertEquals(1, settings("selectedTrack"));
        GameDriver.press(GameDriver.FIRE);
        awaitReady(3);

        assertEquals(0, settings("selectedCar"));
        GameDriver.press(GameDriver.RIGHT); // car 1: locked
        assertEquals(1, settings("selectedCar"));
        assertFalse((Boolean) GameDriver.field(GameDriver.screen(), "canContinue"));
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(600);
        assertSame("a locked car is refused", GameDriver.slot(3), GameDriver.screen());
        GameDriver.set("GameSettings", "unlockedCars", (short) 3); // as if trophies had unlocked cars 1 and 2
        // One press right from car 1 goes to car 2.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, settings("selectedCar"));
        assertTrue((Boolean) GameDriver.field(GameDriver.screen(), "canContinue"));
        GameDriver.press(GameDriver.FIRE);

        awaitReady(0);
        assertEquals(1, settings("selectedTrack"));
        assertEquals(name, GameDriver.get("Level", "name"));
        assertEquals(2, settings("selectedCar"));
        assertEquals((byte) 2, Array.get(settings("racerCars"), 0)); // the player's car in the race
    }
}
