import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1-4: the game starts on the options screen, takes a language and the sound choice, plays the splash and opens the main menu. */
public class StartJobTest {
    @Test
    public void startLanguageSoundSplashMainMenu() throws Exception {
        GameDriver.start();
        // Slot 6 is the options screen, drawn at 640x360.
        GameDriver.awaitSlot(6, 15000);
        assertEquals(640, GameDriver.get("GameSettings", "screenWidth"));
        assertEquals(360, GameDriver.get("GameSettings", "screenHeight"));

        Thread.sleep(2200); // the options screen locks input for two seconds after it is drawn
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE); // the second language from the top
        // Waits until language is no longer 1.
        GameDriver.await("language not chosen", 5000, () -> !Integer.valueOf(1).equals(GameDriver.get("GameSettings", "language")));
        System.out.println("language " + GameDriver.get("GameSettings", "language"));

        Thread.sleep(2200);
        GameDriver.key(GameDriver.FIRE); // sound on
        // Slot 2 is the splash, then slot 1 is the main menu within 30 s.
        GameDriver.awaitSlot(2, 15000);
        assertTrue((Boolean) GameDriver.get("GameSettings", "soundEnabled"));
        GameDriver.awaitSlot(1, 30000);
    }
}
