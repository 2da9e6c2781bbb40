import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class CupJobTest {
    private static String state() throws Exception {
        Object m = GameDriver.field(GameDriver.screen(), "menu");
        Object cur = GameDriver.field(m, "currentPage");
        Object page = Array.get(GameDriver.field(m, "pages"), (Integer) cur);
        Object item = GameDriver.field(page, "current");
        Object idx = null;
        try { idx = GameDriver.field(item, "index"); } catch (Exception e) { try { idx = GameDriver.field(item, "itemIndex"); } catch (Exception e2) { idx = item; } }
        return "page " + cur + " item " + idx;
    }

    private static String race() throws Exception {
        return "fc=" + GameDriver.get("GameSettings", "frameCounter") + " phase=" + GameDriver.get("RaceScreen2", "phase")
            + " menuOpen=" + GameDriver.get("RaceScreen2", "menuOpen") + " bm=" + GameDriver.get("GameSettings", "bestTimeMinutes")
            + " bs=" + GameDriver.get("GameSettings", "bestTimeSeconds") + " lf=" + java.util.Arrays.toString((byte[]) GameDriver.get("GameSettings", "levelFlags"))
            + " cf=" + java.util.Arrays.toString((byte[]) GameDriver.get("GameSettings", "carFlags"))
            + " ls=" + java.util.Arrays.toString((short[]) GameDriver.get("GameSettings", "levelScores"))
            + " ul=" + java.util.Arrays.toString((long[]) GameDriver.get("GameSettings", "unlockedLevels"));
    }

    @Test
    public void explore() throws Exception {
        GameDriver.start();
        GameDriver.awaitSlot(6, 15000);
        Thread.sleep(2200);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        Thread.sleep(2200);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(1, 45000);
        GameDriver.await("menu", 10000, () -> (Boolean) GameDriver.call(GameDriver.slot(1), "isDone"));
        Thread.sleep(1500);
        GameDriver.key(GameDriver.DOWN);
        System.out.println(state());
        GameDriver.key(GameDriver.FIRE);
        Thread.sleep(1500);
        System.out.println(state() + " gold " + GameDriver.field(GameDriver.slot(1), "goldCount"));
        GameDriver.key(GameDriver.DOWN);
        System.out.println(state());
        GameDriver.key(GameDriver.DOWN);
        System.out.println(state());
        GameDriver.key(GameDriver.FIRE);
        GameDriver.awaitSlot(4, 10000);
        System.out.println("class " + GameDriver.get("GameSettings", "carClass") + " track " + GameDriver.get("GameSettings", "frameCounter"));
        for (int r = 0; r < 3; r++) {
            Thread.sleep(1500);
            GameDriver.key(GameDriver.FIRE);
            if (r == 0) {
                GameDriver.awaitSlot(3, 10000);
                Thread.sleep(1500);
                GameDriver.key(GameDriver.FIRE);
            }
            GameDriver.awaitSlot(0, 10000);
            Object race = GameDriver.slot(0);
            GameDriver.await("race loaded", 20000, () -> (Boolean) GameDriver.call(race, "isDone"));
            GameDriver.key(GameDriver.FIRE);
            long t0 = System.currentTimeMillis();
            Thread t = new Thread(() -> { try { for (int i = 0; ; i++) {
                Object car = GameDriver.get("Engine", "car");
                Object[] rr = (Object[]) GameDriver.field(race, "racers");
                String o = "";
                for (Object w : rr) o += " [" + GameDriver.field(w, w == rr[0] ? "checkpointIndex" : "nextIndex") + " lap" + (w == rr[0] ? GameDriver.field(w, "currentLap") : "") + " s" + GameDriver.call(w, "getScore") + "]";
                System.out.println(i + " x=" + GameDriver.call(car, "getWorldX") + " z=" + GameDriver.call(car, "getWorldZ") + " ti=" + GameDriver.call(GameDriver.get("Engine", "motion"), "getTrackIndex")
                    + " t=" + GameDriver.field(race, "raceTime") + o);
                Thread.sleep(10000); } } catch (Exception e) { System.out.println(e); } });
            t.setDaemon(true);
            t.start();
            GameDriver.driveRace(150000);
            System.out.println("finished after " + (System.currentTimeMillis() - t0) + " " + race());
            for (int k = 0; k < 8 && GameDriver.screen() == race; k++) {
                Thread.sleep(1500);
                GameDriver.key(GameDriver.FIRE);
                System.out.println("fire " + race() + " dialog " + GameDriver.get("RaceScreen2", "dialog") + " boost " + GameDriver.get("Physics.MotionController", "boosting"));
            }
            System.out.println("slot now " + GameDriver.screen());
        }
    }
}
