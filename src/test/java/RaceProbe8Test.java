import java.lang.reflect.Array;
import org.junit.Test;
public class RaceProbe8Test {
    @Test
    public void probe() throws Exception {
        GameDriver.start();
        GameDriver.awaitSlot(6, 15000);
        Thread.sleep(2200); GameDriver.key(GameDriver.FIRE); Thread.sleep(2200); GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(1, 45000);
        GameDriver.await("menu", 20000, () -> (Boolean) GameDriver.call(GameDriver.slot(1), "isDone"));
        Thread.sleep(1100); GameDriver.key(GameDriver.FIRE);
        Thread.sleep(1100); GameDriver.key(0);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(4, 10000);
        System.out.println("fc " + GameDriver.get("GameSettings", "frameCounter"));
        Thread.sleep(1100); GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(3, 10000);
        Thread.sleep(1100); GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(0, 10000);
        Object race0 = GameDriver.slot(0);
        GameDriver.await("loaded", 20000, () -> (Boolean) GameDriver.call(race0, "isDone"));
        GameDriver.key(GameDriver.FIRE);
        GameDriver.await("go0", 6000, () -> (Long) GameDriver.field(race0, "countdownMillis") < 0);
        GameDriver.driveRace(150000);
        Thread.sleep(3000); GameDriver.key(GameDriver.FIRE); Thread.sleep(3000); GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(1, 10000);
        GameDriver.await("menu2", 20000, () -> (Boolean) GameDriver.call(GameDriver.slot(1), "isDone"));
        System.out.println("page " + GameDriver.field(GameDriver.field(GameDriver.slot(1), "menu"), "currentPage"));
        Thread.sleep(1100); GameDriver.key(GameDriver.FIRE);
        Thread.sleep(1100); GameDriver.key(Integer.getInteger("down", 1) > 0 ? GameDriver.DOWN : 0);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(4, 10000);
        System.out.println("fc " + GameDriver.get("GameSettings", "frameCounter"));
        Thread.sleep(1100); GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(3, 10000);
        Thread.sleep(1100); GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(0, 10000);
        Object race = GameDriver.slot(0);
        GameDriver.await("loaded", 20000, () -> (Boolean) GameDriver.call(race, "isDone"));
        GameDriver.key(GameDriver.FIRE);
        Thread t = new Thread(() -> { try { for (int i = 0; ; i++) {
            Object motion = GameDriver.get("Engine", "motion");
            Object parts = GameDriver.field(GameDriver.field(motion, "rig"), "particles");
            float[] c = (float[]) GameDriver.field(parts, "coords");
            boolean[] p = (boolean[]) GameDriver.field(parts, "pinned");
            String s = "";
            for (int k = 0; k < 9; k++) s += String.format(" %d:(%.0f,%.0f,%.0f)%s", k, c[10*k+4], c[10*k+5], c[10*k+6], p[k] ? "P" : "");
            System.out.println(i + " cd=" + GameDriver.field(race, "countdownMillis") + " tilt=" + GameDriver.call(motion, "getTilt") + " ti=" + GameDriver.call(motion, "getTrackIndex") + s);
            Thread.sleep(1000); } } catch (Exception e) { System.out.println(e); } });
        t.setDaemon(true); t.start();
        GameDriver.await("go", 6000, () -> (Long) GameDriver.field(race, "countdownMillis") < 0);
        try { GameDriver.driveRace(Long.getLong("drive", 15000)); } catch (AssertionError e) { System.out.println(e); }
    }
}
