import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 9: in a race the soft key opens the pause menu (resume, sound and vibration toggles, back to the
 * menu); losing the display shows the pause screen, which fire or a touch on its bottom centre leaves.
 */
public class PauseJobTest {
    /**
     * Slot 0 holds the race screen while a race is on.
     */
    private static Object race() throws Exception {
        return GameDriver.slot(0);
    }

    private static boolean menuOpen() throws Exception {
        return (Boolean) GameDriver.get("RaceScreen2", "menuOpen");
    }

    private static boolean pauseScreen() throws Exception {
        return (Boolean) GameDriver.field(GameDriver.get("GameSettings", "stateManager"), "paused");
    }

    private static long raceTime() throws Exception {
        return (Long) GameDriver.field(race(), "raceTime");
    }

    private static boolean setting(String name) throws Exception {
        return (Boolean) GameDriver.get("GameSettings", name);
    }

    /** The label of the highlighted item of the screen's menu page. */
    private static int item() throws Exception {
        Object menu = GameDriver.field(GameDriver.screen(), "menu");
        Object page = Array.get(GameDriver.field(menu, "pages"), (Integer) GameDriver.field(menu, "currentPage"));
        Object item = GameDriver.field(page, "current");
        // A LabelItem keeps its label in "currentIndex" and every other item type keeps it in
        // "index"; either one is returned as the label number.
        return (Integer) GameDriver.field(item, item.getClass().getSimpleName().equals("LabelItem") ? "currentIndex" : "index");
    }

    /** Presses down until the item with one of the labels is highlighted (the race menu takes a key a second). */
    private static void select(int label, int other) throws Exception {
        // Either label counts because a toggle's label can be one of two values. After at most
        // eight presses the assert below reports the label that was reached.
        for (int i = 0; i < 8 && item() != label && item() != other; i++) {
            GameDriver.key(GameDriver.DOWN);
            Thread.sleep(800);
        }
        int now = item();
        assertTrue("item " + label + " not reached: " + now, now == label || now == other);
    }

    private static void fire() throws Exception {
        // The race menu takes only one key a second, so a fire sent straight after the last press
        // could be lost.
        Thread.sleep(700);
        GameDriver.key(GameDriver.FIRE);
    }

    private static void assertStopped() throws Exception {
        // Two reads of the clock 400 ms apart must be equal. A clock that kept running would
        // differ by about 400.
        long t = raceTime();
        Thread.sleep(400);
        assertEquals("race clock runs while paused", t, raceTime());
    }

    private static void openPauseMenu() throws Exception {
        Thread.sleep(1000); // the race takes a key a second
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.await("pause menu not opened", 3000, PauseJobTest::menuOpen);
    }

    private static void awaitRunning() throws Exception {
        final long t = raceTime();
        // The race counts as running only when the menu and the pause screen are both gone and the
        // clock is more than 300 ms past its value on entry. A clock that stays stopped fails
        // after five seconds.
        GameDriver.await("race not running", 5000, () -> !menuOpen() && !pauseScreen() && raceTime() > t + 300);
    }

    /** Main menu -> quick race -> first class -> first track -> first car -> race [0], countdown started. */
    private static void startRace() throws Exception {
        GameDriver.toMainMenu();
        Thread.sleep(1500);
        GameDriver.key(GameDriver.FIRE); // quick race
        // Any of the three class labels may be highlighted when the class page appears.
        GameDriver.await("class page not shown", 5000, () -> item() == 31 || item() == 32 || item() == 33);
        Thread.sleep(500);
        GameDriver.key(GameDriver.FIRE); // first class
        GameDriver.awaitSlot(4, 10000);
        Thread.sleep(1500);
        GameDriver.key(GameDriver.FIRE); // first track
        GameDriver.awaitSlot(3, 10000);
        Thread.sleep(1500);
        GameDriver.key(GameDriver.FIRE); // first car
        GameDriver.awaitSlot(0, 20000);
        // The race slot is filled before its set-up finishes, so the countdown key waits for
        // isDone.
        GameDriver.await("race not set up", 30000, () -> (Boolean) GameDriver.call(race(), "isDone"));
        Thread.sleep(1500);
        GameDriver.key(GameDriver.FIRE); // countdown
        awaitRunning();
    }

    @Test
    public void pauseMenuAndLostDisplay() throws Exception {
        startRace();

        // the soft key opens the pause menu; "resume" (56, highlighted first) goes on racing
        openPauseMenu();
        assertStopped();
        assertEquals(56, item());
        fire();
        awaitRunning();

        // the pause menu's sound and vibration toggles
        openPauseMenu();
        select(7, 6);
        fire();
        GameDriver.await("sound not turned off", 3000, () -> !setting("soundEnabled"));
        select(6, 7);
        fire();
        GameDriver.await("sound not turned on", 3000, () -> setting("soundEnabled"));
        // Turning sound back on during a race must leave the race music as the current track.
        assertEquals("/content/sound/ingame.mid", GameDriver.get("GameSettings", "currentMusic"));
        boolean vibration = setting("vibrationEnabled");
        select(9, 10);
        fire();
        GameDriver.await("vibration not toggled", 3000, () -> setting("vibrationEnabled") != vibration);
        // The setting is also copied into a static flag of the physics controller, and both must
        // change together.
        assertEquals(!vibration, GameDriver.get("Physics.MotionController", "vibrateEnabled"));
        select(56, 56);
        fire();
        awaitRunning();

        // another displayable takes the display: hideNotify shows the pause screen; fire leaves it for
        // the race's pause menu, and "resume" goes on racing
        Display display = Display.getDisplay(GameDriver.start());
        display.setCurrent(new Form("call"));
        GameDriver.await("pause screen not shown", 3000, PauseJobTest::pauseScreen);
        assertStopped();
        // Giving the display back to the canvas must not leave the pause screen by itself; only
        // the fire key below does that.
        display.setCurrent((javax.microedition.lcdui.Displayable) GameDriver.get("CCMIDlet", "canvas"));
        Thread.sleep(500);
        assertTrue(pauseScreen());
        GameDriver.key(GameDriver.FIRE);
        GameDriver.await("pause screen not left", 3000, () -> !pauseScreen());
        assertTrue(menuOpen());
        Thread.sleep(1500);
        fire();
        awaitRunning();

        // the platform pauses the MIDlet (pauseApp): a touch at the bottom centre leaves the pause screen
        MIDletBridge.getMIDletAccess(GameDriver.start()).pauseApp();
        GameDriver.await("pause screen not shown", 3000, PauseJobTest::pauseScreen);
        // Both touches are at y 340. Only the one at x 320 lies on the resume icon.
        GameDriver.touch(100, 340);
        assertTrue("a touch off the resume icon resumed", pauseScreen());
        GameDriver.touch(320, 340);
        GameDriver.await("pause screen not left", 3000, () -> !pauseScreen());

        // back to the menu (58) and its confirm (64) go to the main menu
        Thread.sleep(1500);
        select(58, 58);
        fire();
        GameDriver.await("confirm page not shown", 3000, () -> item() == 65); // "no" comes first
        select(64, 64);
        fire();
        // Slot 1 is the main menu screen.
        GameDriver.awaitSlot(1, 10000);
    }
}
