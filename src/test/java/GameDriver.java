import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts CCMIDlet the way a player does, under MicroEmulator's headless launcher on a
 * 640x360 screen with RMS in memory and the JAD's attributes (built into target/), then presses keys and touches the screen through the emulator's
 * display. The game's classes live in the emulator's MIDlet class loader, so their statics are read
 * by reflection.
 */
public final class GameDriver {
    /**
     * Raw key codes handed to DisplayAccess unchanged. driveRace uses 0 to mean no key is held, so
     * none of these may be 0.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * One game per JVM. Later tests find it in whatever state earlier tests left it.
     */
    private static MIDlet midlet;

    private GameDriver() {
    }

    /** Starts the game (once a JVM) and waits for the canvas. */
    public static MIDlet start() throws Exception {
        if (midlet == null) {
            // The loop below waits up to 20 s for both the MIDlet and CCMIDlet.canvas. Keys sent
            // before the canvas exists have nowhere to go.
            Headless.main(new String[] {"--resizableDevice", "640", "360", "CCMIDlet", "--propertiesjad", "target/ccmidlet.jad"});
            long end = System.currentTimeMillis() + 20000;
            // midlet is assigned before get() runs, and || skips get() while it is null. type()
            // needs midlet set.
            while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || get("CCMIDlet", "canvas") == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the MIDlet did not start");
                }
                Thread.sleep(50);
            }
        }
        return midlet;
    }

    public static Class<?> type(String name) throws Exception {
        // The test's own loader would load a second copy of the class with separate statics.
        // initialize=true runs its static initialisers.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of a game class, e.g. get("GameSettings", "language"). */
    public static Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        // A null target works only for static fields. An instance field throws
        // NullPointerException here.
        return f.get(null);
    }

    public static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of an object, looked up through its class and superclasses. */
    public static Object field(Object target, String field) throws Exception {
        // The first class that declares the name wins, so a subclass field hides a superclass
        // field of the same name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(field);
    }

    public static Object call(Object target, String method) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            // Only methods with no parameters match, so overloads that take arguments are skipped.
            // A void method returns null.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == 0) {
                    m.setAccessible(true);
                    return m.invoke(target);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The screen in slot i of GameSettings.screens. */
    public static Object slot(int i) throws Exception {
        Object slots = get("GameSettings", "screens");
        // Null until GameSettings.screens is built.
        return slots == null ? null : Array.get(slots, i);
    }

    /** The screen StateManager runs now. */
    public static Object screen() throws Exception {
        Object manager = get("GameSettings", "stateManager");
        // Null until the state manager exists.
        return manager == null ? null : field(manager, "currentState");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, holding it over a few frames as a player does. */
    public static void key(int code) throws Exception {
        // The key is held for 120 ms, then there is a 250 ms pause so the game can act on it
        // before the next input.
        display().keyPressed(code);
        Thread.sleep(120);
        display().keyReleased(code);
        Thread.sleep(250);
    }

    public static void touch(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(100);
        display().pointerReleased(x, y);
        Thread.sleep(250);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, failing with the message after the timeout. */
    public static void await(String message, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so it may still pass on the last poll. An
        // exception from it ends the wait at once, with no retry.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(message);
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the screen in the given slot to be the running one. */
    public static void awaitSlot(final int i, long timeoutMs) throws Exception {
        await("screen slot " + i + " not reached", timeoutMs, new Condition() {
            public boolean holds() throws Exception {
                Object s = slot(i);
                // Compared by identity. A slot that is not built yet never matches.
                return s != null && s == screen();
            }
        });
    }

    /**
     * Autopilot for the running race [0]: like a player it holds LEFT or RIGHT to steer the car
     * (throttle is automatic) toward the next track point, until the player has finished.
     */
    public static void driveRace(long timeoutMs) throws Exception {
        Object race = slot(0);
        Method point = type("ZenmeLix.SplinePath").getMethod("getCoord", int.class, int.class);
        long end = System.currentTimeMillis() + timeoutMs;
        int held = 0;
        try {
            while (!(Boolean) call(Array.get(field(race, "racers"), 0), "isFinished")) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("race not finished in " + timeoutMs + " ms");
                }
                Object motion = get("Engine", "motion"), track = get("Level", "track");
                float[] c = (float[]) field(field(field(motion, "rig"), "particles"), "coords");
                int n = (Integer) call(track, "getPointCount"), i = (Integer) call(motion, "getTrackIndex");
                float tx = (Float) point.invoke(track, i, 0) - c[4], tz = (Float) point.invoke(track, i, 2) - c[6];
                // Within 1500 on both axes the current point is as good as reached. (i + 1) % n
                // wraps from the last point back to point 0.
                if (Math.abs(tx) < 1500 && Math.abs(tz) < 1500) { // nearly there: aim at the point after it
                    tx = (Float) point.invoke(track, (i + 1) % n, 0) - c[4];
                    tz = (Float) point.invoke(track, (i + 1) % n, 2) - c[6];
                }
                float hx = c[34] - c[4], hz = c[36] - c[6]; // heading: front corner minus rear corner
                // Normalised cross product, i.e. the sine of the angle from heading to target. A
                // zero-length vector gives NaN, and every comparison below is then false.
                double cross = (hx * tz - hz * tx) / Math.sqrt((hx * hx + hz * hz) * (tx * tx + tz * tz));
                // A negative dot product means the target is behind, so the car always turns RIGHT
                // to come about. The ±0.05 dead band (about 3°) keeps the key from flipping every
                // frame.
                int want = hx * tx + hz * tz < 0 ? RIGHT : cross > 0.05 ? RIGHT : cross < -0.05 ? LEFT : 0;
                // Only changes are sent, so a key stays held across iterations the way a player
                // holds it.
                if (want != held) {
                    if (held != 0) {
                        display().keyReleased(held);
                    }
                    if (want != 0) {
                        display().keyPressed(want);
                    }
                    held = want;
                }
                Thread.sleep(40);
            }
        } finally {
            // Released even when the race fails, so no key stays down for the next test.
            if (held != 0) {
                display().keyReleased(held);
            }
        }
    }

    /** The running screen's menu page and the label index of its highlighted item. */
    public static String item() throws Exception {
        Object menu = field(screen(), "menu");
        if (menu == null) {
            // The screen has no menu until loading is done.
            return "loading";
        }
        int page = (Integer) field(menu, "currentPage");
        Object cur = field(Array.get(field(menu, "pages"), page), "current");
        // Item types keep their label under different field names. The first name found is used.
        for (String f : new String[] {"index", "labelIndex", "currentIndex"}) {
            try {
                return page + ":" + field(cur, f);
            } catch (NoSuchFieldException e) {
                // other item type
            }
        }
        return page + ":?";
    }

    public static void awaitItem(String want) throws Exception {
        await("menu item " + want + " not reached", 5000, () -> want.equals(item()));
    }

    /** A first run as a player makes it: English by the soft key, sound on, the splash, up to the main menu [1]. */
    public static void toMainMenu() throws Exception {
        start();
        awaitSlot(6, 15000);
        Thread.sleep(2200); // the options screen locks input for two seconds after it is drawn
        key(SOFT_RIGHT); // English
        Thread.sleep(2200);
        key(FIRE); // sound on
        awaitSlot(1, 45000);
        awaitLoaded(45000);
    }

    /** Waits until the running screen has finished loading; keys pressed before then are lost. */
    public static void awaitLoaded(long timeoutMs) throws Exception {
        await("screen not loaded", timeoutMs, () -> (Boolean) call(screen(), "isDone"));
    }

    /** Presses a key once the screen's input guard (a second after entering it or after a change) has run out. */
    public static void press(int code) throws Exception {
        // 1100 ms is just over the one-second input guard.
        Thread.sleep(1100);
        key(code);
    }
}
