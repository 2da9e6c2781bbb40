import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class ProgressJobTest {
    private static String state() throws Exception {
        Object m = GameDriver.field(GameDriver.screen(), "menu");
        Object cur = GameDriver.field(m, "currentPage");
        Object page = Array.get(GameDriver.field(m, "pages"), (Integer) cur);
        Object item = GameDriver.field(page, "current");
        return "page " + cur + " item " + (item == null ? null : GameDriver.field(item, "index"));
    }

    /** Starts the MIDlet again in the same emulator (same record store), as a player restarts the game. */
    private static void restart() throws Exception {
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameDriver.await("no new MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != old
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CCMIDlet"));
        Field f = GameDriver.class.getDeclaredField("midlet");
        f.setAccessible(true);
        f.set(null, MIDletBridge.getCurrentMIDlet());
        GameDriver.await("no canvas", 20000, () -> GameDriver.get("CCMIDlet", "canvas") != null);
    }

    @Test
    public void explore() throws Exception {
        GameDriver.start();
        GameDriver.awaitSlot(6, 15000);
        Thread.sleep(2200);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        Thread.sleep(2200);
        System.out.println("lang " + GameDriver.get("GameSettings", "coinCount"));
        GameDriver.key(GameDriver.FIRE); // sound
        GameDriver.awaitSlot(1, 45000);
        System.out.println("sound " + GameDriver.get("GameSettings", "soundEnabled"));
        Thread.sleep(1500);
        System.out.println(state());
        for (int i = 0; i < 5; i++) {
            GameDriver.key(GameDriver.DOWN);
            Thread.sleep(300);
        }
        System.out.println(state());
        GameDriver.key(GameDriver.FIRE);
        Thread.sleep(1500);
        System.out.println(state());
        Object mid = GameDriver.start();
        GameDriver.key(GameDriver.DOWN);
        Thread.sleep(300);
        System.out.println(state());
        org.microemu.DisplayAccess d = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        d.keyPressed(GameDriver.FIRE);
        Thread.sleep(120);
        d.keyReleased(GameDriver.FIRE);
        Thread.sleep(2000);
        System.out.println("current midlet " + MIDletBridge.getCurrentMIDlet() + " was " + mid);
        restart();
        System.out.println("restarted; lang " + GameDriver.get("GameSettings", "coinCount") + " tut " + GameDriver.get("GameSettings", "tutorialDone"));
        GameDriver.awaitSlot(6, 15000);
        Thread.sleep(2200);
        System.out.println(state());
        Object m = GameDriver.field(GameDriver.screen(), "menu");
        System.out.println("pages " + Array.getLength(GameDriver.field(m, "pages")));
    }
}
