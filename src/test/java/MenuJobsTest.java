/*
 * Drives a running game through `GameDriver` and reads menu state by reflection. `menu()` takes
 * slot 1's menu, `page()` its current page index, `controller()` that page's controller, and
 * `item()` the highlighted label id. `press` and `tap` first wait 300 ms, then send one key or
 * touch and wait for a condition, using the given text as the failure message. Each job first
 * calls `toMainMenu`, which starts the game, reaches the main menu if it is not already shown, and
 * waits until the menu is built and on page 0. Later jobs depend on state left by earlier ones:
 * the settings saved at exit are read back and compared with the toggles job 6 changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5, 6 and 13 on the main menu [1]: pages by keys and touch, the settings toggles, and the exit page.
 * One game runs them in name order; the exit job quits it, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    private static Object menu() throws Exception {
        return GameDriver.field(GameDriver.slot(1), "menu");
    }

    private static int page() throws Exception {
        return (Integer) GameDriver.field(menu(), "currentPage");
    }

    private static Object controller() throws Exception {
        return Array.get(GameDriver.field(menu(), "pages"), page());
    }

    /** The label id of the highlighted item (TextItem index, LabelItem currentIndex), -1 if none. */
    private static int item() throws Exception {
        Object c = GameDriver.field(controller(), "current");
        // `LabelItem` keeps its shown id in `currentIndex` and other items in `index`; a page with
        // no highlighted item gives -1.
        return c == null ? -1 : (Integer) GameDriver.field(c, c.getClass().getSimpleName().equals("LabelItem") ? "currentIndex" : "index");
    }

    private static int firstLine() throws Exception {
        return (Integer) GameDriver.field(GameDriver.field(controller(), "textBox"), "firstLine");
    }

    private static boolean sound() throws Exception {
        return (Boolean) GameDriver.get("GameSettings", "soundEnabled");
    }

    private static boolean playing() throws Exception {
        return (Boolean) GameDriver.call(GameDriver.get("GameSettings", "musicPlayer"), "isPlaying");
    }

    /** Presses a key after the menus' input lock and waits for its result. */
    private static void press(int code, String result, GameDriver.Condition c) throws Exception {
        // The 300 ms pause comes before the key, since an input during the lock would be lost and
        // the condition would never hold.
        Thread.sleep(300);
        GameDriver.key(code);
        GameDriver.await(result, 4000, c);
    }

    /** Touches the centre of a menu item or soft button. */
    private static void tap(Object component, String result, GameDriver.Condition c) throws Exception {
        Thread.sleep(300);
        int x = (Integer) GameDriver.call(component, "getX"), y = (Integer) GameDriver.call(component, "getY");
        // Integer division puts the touch at the item's centre; for example, x 35 and width 100
        // touch at x 85.
        GameDriver.touch(x + (Integer) GameDriver.call(component, "getWidth") / 2, y + (Integer) GameDriver.call(component, "getHeight") / 2);
        GameDriver.await(result, 4000, c);
    }

    private static Object softButton(int slot) throws Exception {
        return Array.get(GameDriver.field(controller(), "softButtons"), slot);
    }

    private static Object menuItem(int label) throws Exception {
        // Only items in `snapshot()`, the ones offered for touch, are searched. `equals` on a
        // boxed label also covers items whose `index` is null.
        for (Object o : (Object[]) GameDriver.call(controller(), "snapshot")) {
            if (Integer.valueOf(label).equals(GameDriver.field(o, "index"))) {
                return o;
            }
        }
        throw new AssertionError("no item " + label + " on page " + page());
    }

    /** First run (English by soft key, sound on, splash) up to the main menu's first page. */
    private static void toMainMenu() throws Exception {
        GameDriver.start();
        // The game is steered to the main menu only when slot 1 is missing or is not the screen
        // shown, so a game already there is reused.
        if (GameDriver.slot(1) == null || GameDriver.slot(1) != GameDriver.screen()) {
            GameDriver.toMainMenu();
        }
        // Building the menu can take longer than one input, hence the 10-second limit before the
        // first page is checked.
        GameDriver.await("main menu not built", 10000, () -> (Boolean) GameDriver.call(GameDriver.slot(1), "isDone"));
        GameDriver.await("main menu not on its first page", 5000, () -> page() == 0);
    }

    @Test
    public void job05MainMenuKeysTouchHelpAbout() throws Exception {
        toMainMenu();
        assertEquals(0, item()); // quick race is highlighted first
        // Up from the first item wraps to exit (5), then reaches about (18).
        press(GameDriver.UP, "up does not wrap to exit", () -> item() == 5);
        press(GameDriver.UP, "up does not reach about", () -> item() == 18);
        press(GameDriver.FIRE, "fire does not open about", () -> page() == 6);
        // The last line of the about text must be "v." followed by the platform's `MIDlet-Version`
        // property.
        String[] lines = (String[]) GameDriver.field(GameDriver.field(controller(), "textBox"), "lines");
        // the version is what the platform reports: 1.0.0 from the jar's manifest, null when started by class name
        String version = GameDriver.start().getAppProperty("MIDlet-Version");
        assertEquals("v." + version, lines[lines.length - 1]);
        press(GameDriver.SOFT_LEFT, "soft left does not leave about", () -> page() == 0);

        // Down from quick race goes to 1 and then straight to 3, passing over label 2.
        press(GameDriver.DOWN, "down does not move", () -> item() == 1);
        press(GameDriver.DOWN, "down does not reach settings", () -> item() == 3);
        press(GameDriver.DOWN, "down does not reach help", () -> item() == 4);
        press(GameDriver.SOFT_RIGHT, "soft right does not open help", () -> page() == 2);
        press(GameDriver.FIRE, "fire does not open the help text", () -> page() == 3);
        // One press of down scrolls a whole page, so the first shown line becomes `linesPerPage`.
        int pageLines = (Integer) GameDriver.field(GameDriver.field(controller(), "textBox"), "linesPerPage");
        GameDriver.await("no scroll icon", 2000, () -> (Boolean) GameDriver.get("Menu.TextBox", "scrollShown"));
        press(GameDriver.DOWN, "down does not scroll", () -> firstLine() == pageLines);
        press(GameDriver.UP, "up does not scroll back", () -> firstLine() == 0);
        // Touches 5 pixels inside the scroll icon. y + h - 5 lies in its lower half and scrolls
        // down; y + 5 lies in its upper half and scrolls up.
        int x = (Integer) GameDriver.get("Menu.TextBox", "iconX") + 5;
        int y = (Integer) GameDriver.get("Menu.TextBox", "iconY"), h = (Integer) GameDriver.get("Menu.TextBox", "iconHeight");
        GameDriver.touch(x, y + h - 5);
        GameDriver.await("touching the scroll icon's lower half does not scroll", 4000, () -> firstLine() == pageLines);
        // The same pause `press` uses, so the second touch is not swallowed by the input lock.
        Thread.sleep(300);
        GameDriver.touch(x, y + 5);
        GameDriver.await("touching the scroll icon's upper half does not scroll back", 4000, () -> firstLine() == 0);
        press(GameDriver.SOFT_LEFT, "soft left does not leave the help text", () -> page() == 2);
        press(GameDriver.SOFT_LEFT, "soft left does not leave help", () -> page() == 0);

        // The first tap only highlights settings and leaves the page at 0; the second tap on the
        // same item opens page 1.
        Object settings = menuItem(3);
        tap(settings, "a tap does not highlight", () -> item() == 3);
        assertEquals(0, page());
        tap(settings, "a second tap does not activate", () -> page() == 1);
        // Soft button slot 0 goes back, and slot 2 activates whatever item is highlighted.
        tap(softButton(0), "the back icon does not go back", () -> page() == 0);
        tap(menuItem(4), "a tap does not highlight help", () -> item() == 4);
        tap(softButton(2), "the play icon does not activate help", () -> page() == 2);
        tap(softButton(0), "the back icon does not leave help", () -> page() == 0);
    }

    @Test
    public void job06SettingsVibrationAndSound() throws Exception {
        toMainMenu();
        assertTrue(sound());
        GameDriver.await("music not playing", 4000, MenuJobsTest::playing);
        // the audio device came back: the game loop plays the music again and releases the old player
        Object music = GameDriver.get("GameSettings", "musicPlayer"), old = GameDriver.field(music, "player");
        // Setting the flag stands for the audio device returning: the game must build a new player
        // and play it.
        GameDriver.set("GameSettings", "musicInterrupted", true);
        GameDriver.await("music not restarted", 4000, () -> GameDriver.field(music, "player") != old && playing());
        // State 0 is `Player.CLOSED` in the mobile media API, so the replaced player has been
        // released.
        assertEquals("the old player is not closed", 0, GameDriver.call(old, "getState"));
        press(GameDriver.DOWN, "down does not move", () -> item() == 1);
        press(GameDriver.DOWN, "down does not reach settings", () -> item() == 3);
        // The settings page opens on label 6; each fire toggles sound and switches the label
        // between 6 and 7, stopping or restarting the music.
        press(GameDriver.FIRE, "fire does not open settings", () -> page() == 1 && item() == 6);
        press(GameDriver.FIRE, "sound not turned off", () -> !sound() && item() == 7);
        assertFalse("music still playing", playing());
        press(GameDriver.FIRE, "sound not turned on", () -> sound() && item() == 6);
        assertTrue("music not started again", playing());
        assertTrue((Boolean) GameDriver.get("GameSettings", "vibrationEnabled"));
        press(GameDriver.DOWN, "down does not reach vibration", () -> item() == 9);
        // Turning vibration off is also pushed to the motion controller's own flag.
        press(GameDriver.FIRE, "vibration not turned off", () -> !(Boolean) GameDriver.get("GameSettings", "vibrationEnabled"));
        assertFalse((Boolean) GameDriver.get("Physics.MotionController", "vibrateEnabled"));
        press(GameDriver.SOFT_LEFT, "soft left does not leave settings", () -> page() == 0);
    }

    @Test
    public void job13ExitNoThenYes() throws Exception {
        toMainMenu();
        press(GameDriver.UP, "up does not reach exit", () -> item() == 5);
        // The exit question is page 17 and opens on label 65; fire there returns to page 0 without
        // quitting.
        press(GameDriver.FIRE, "fire does not ask", () -> page() == 17 && item() == 65);
        press(GameDriver.FIRE, "no does not go back", () -> page() == 0);
        press(GameDriver.UP, "up does not reach exit", () -> item() == 5);
        press(GameDriver.FIRE, "fire does not ask", () -> page() == 17);
        press(GameDriver.DOWN, "down does not reach yes", () -> item() == 64);
        // Opening without creation throws `RecordStoreNotFoundException` while nothing has been
        // saved, which proves saving waits for the exit.
        try {
            RecordStore.openRecordStore("burningtires", false);
            throw new AssertionError("settings saved before the exit");
        } catch (RecordStoreNotFoundException expected) {
            // nothing saved yet
        }
        assertTrue(playing());
        // The MIDlet is fetched before the key is sent, because that key ends it.
        MIDlet midlet = GameDriver.start();
        try {
            GameDriver.key(GameDriver.FIRE);
        } catch (NullPointerException e) {
            // the key's release can arrive after the MIDlet is gone
        }
        // The quit shows up as the MIDlet's `destroyRequested` flag.
        GameDriver.await("yes does not quit", 5000, () -> (Boolean) GameDriver.field(midlet, "destroyRequested"));
        assertFalse("music not stopped", playing());
        RecordStore store = RecordStore.openRecordStore("burningtires", false);
        // Record 1 holds two UTF strings and then three booleans (music, sound, vibration). After
        // those come 8 bytes per best time plus 4 bytes, then the language as an int.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        in.readUTF();
        in.readUTF();
        in.readBoolean(); // music
        assertEquals(sound(), in.readBoolean());
        assertEquals(GameDriver.get("GameSettings", "vibrationEnabled"), in.readBoolean());
        // For n best times this skips 8n + 4 bytes; for example, 3 entries skip 28 bytes.
        in.skipBytes(8 * Array.getLength(GameDriver.get("GameSettings", "bestTimes")) + 4);
        assertEquals(1, in.readInt()); // English, chosen on the first run
        store.closeRecordStore();
    }
}
