import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Jobs 12 and 2: a first run (French, sound off, vibration off, progress) is quit from the main
 * menu's exit page; the game is started again in the same emulator (same record store) and finds
 * it all again, and its options screen shows only the sound page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressJobTest {
    /**
     * The settings get clones of these arrays, so these expected values stay as they are until the
     * check after the restart.
     */
    private static final long[] BEST = {95000L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 123456L};
    private static final short[] TROPHIES = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0};

    private static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameDriver.key(code);
            // The menu gets 300 ms to take each press separately.
            Thread.sleep(300);
        }
    }

    @BeforeClass
    public static void firstRunQuitAndStartAgain() throws Exception {
        GameDriver.start();
        GameDriver.awaitSlot(6, 15000);
        Thread.sleep(2200); // the options screen ignores keys for two seconds
        keys(GameDriver.DOWN, 2);
        GameDriver.key(GameDriver.FIRE); // English, Deutsch, Francais: French (2)
        Thread.sleep(2200);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE); // sound off
        GameDriver.awaitSlot(1, 45000);
        assertEquals(2, GameDriver.get("GameSettings", "language"));
        assertFalse((Boolean) GameDriver.get("GameSettings", "soundEnabled"));
        GameDriver.awaitLoaded(45000);
        Thread.sleep(1500);

        keys(GameDriver.DOWN, 2);
        GameDriver.key(GameDriver.FIRE); // settings page: sound, vibration
        // Items are written as page:label.
        GameDriver.awaitItem("1:7");
        GameDriver.key(GameDriver.DOWN);
        GameDriver.awaitItem("1:9");
        GameDriver.key(GameDriver.FIRE); // vibration off
        GameDriver.await("vibration still on", 5000, () -> !(Boolean) GameDriver.get("GameSettings", "vibrationEnabled"));
        GameDriver.key(GameDriver.SOFT_LEFT); // back
        GameDriver.awaitItem("0:0");

        // Progress a player earns in races and cups (those are driven in RaceJobTest/CupJobTest):
        // best times, tracks and cars unlocked by a gold in the first cup, trophies.
        GameDriver.set("GameSettings", "bestTimes", BEST.clone());
        GameDriver.set("GameSettings", "lastUnlockedTrack", (short) 5);
        GameDriver.set("GameSettings", "unlockedCars", (short) 3);
        GameDriver.set("GameSettings", "trophies", TROPHIES.clone());

        keys(GameDriver.DOWN, 5);
        GameDriver.key(GameDriver.FIRE); // exit page
        GameDriver.awaitItem("17:65");
        GameDriver.key(GameDriver.DOWN);
        GameDriver.awaitItem("17:64");
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess(first).getDisplayAccess();
        display.keyPressed(GameDriver.FIRE); // "yes" quits; the MIDlet is gone before the key is released
        // The release goes to the same display access after a short hold, even though the MIDlet
        // quits on the press.
        Thread.sleep(120);
        display.keyReleased(GameDriver.FIRE);
        GameDriver.await("the game did not quit", 10000, () -> MIDletBridge.getCurrentMIDlet() != first);

        // Start the game again: a new MIDlet (new class loader, fresh statics), same record store.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        MIDlet second = MIDletBridge.getCurrentMIDlet();
        assertEquals("CCMIDlet", second.getClass().getName());
        assertNotSame(first.getClass(), second.getClass()); // nothing kept in memory
        // GameDriver's static midlet is pointed at the second run so that its later lookups reach
        // the new class loader.
        Field f = GameDriver.class.getDeclaredField("midlet");
        f.setAccessible(true);
        f.set(null, second);
        GameDriver.awaitSlot(6, 15000);
        GameDriver.awaitLoaded(10000);
    }

    @Test
    public void a_secondStartShowsOnlyTheSoundPageAndKeepsTheLanguage() throws Exception {
        assertTrue((Boolean) GameDriver.get("GameSettings", "tutorialDone"));
        assertEquals(2, GameDriver.get("GameSettings", "language"));
        // The loaded strings must be in language 2 as well, not only the setting.
        assertEquals(2, GameDriver.call(GameDriver.get("GameSettings", "strings"), "getLanguage"));
        assertEquals(1, Array.getLength(GameDriver.field(GameDriver.field(GameDriver.screen(), "menu"), "pages")));
        assertEquals("0:6", GameDriver.item()); // sound on / off, no language list
        // The options screen ignores keys for its first two seconds.
        Thread.sleep(2200);
        GameDriver.key(GameDriver.FIRE); // sound on
        GameDriver.awaitSlot(1, 45000);
        assertTrue((Boolean) GameDriver.get("GameSettings", "soundEnabled"));
        assertEquals(2, GameDriver.get("GameSettings", "language"));
    }

    @Test
    public void b_progressAndSettingsAreThereAfterTheRestart() throws Exception {
        // Name order runs this after test a, which has already left the options screen.
        GameDriver.awaitSlot(1, 45000);
        assertArrayEquals(BEST, (long[]) GameDriver.get("GameSettings", "bestTimes"));
        assertEquals((short) 5, GameDriver.get("GameSettings", "lastUnlockedTrack"));
        assertEquals((short) 3, GameDriver.get("GameSettings", "unlockedCars"));
        assertArrayEquals(TROPHIES, (short[]) GameDriver.get("GameSettings", "trophies"));
        assertFalse((Boolean) GameDriver.get("GameSettings", "vibrationEnabled"));

        // The unlocked second cup can be chosen; the first cup's trophies are shown.
        GameDriver.awaitLoaded(45000);
        Thread.sleep(1500);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE); // cups
        GameDriver.awaitItem("13:50");
        assertEquals(0, GameDriver.field(GameDriver.screen(), "cupStart"));
        GameDriver.key(GameDriver.DOWN);
        GameDriver.awaitItem("13:51");
        GameDriver.key(GameDriver.DOWN);
        // Down from the second cup wraps to the first, so only two cups can be chosen.
        GameDriver.awaitItem("13:50"); // the third and fourth cups stay locked
    }
}
