/*
 * Builds and runs a paged settings menu: a language page, added only while
 * GameSettings.tutorialDone is false, followed by a sound page. onEnter loads the bar images,
 * builds the pages and starts the menu. Each later handleKey call reads the key bits and moves or
 * closes the menu under a time-based key lock. It then repaints the background and bars and lets
 * the menu update. Picking a sound choice sets GameSettings.soundEnabled, calls updateHost,
 * reloads the canvas resources and switches to screens[2]. onExit drops the menu and images and
 * sets tutorialDone, so the language page is left out of every later entry.
 */
import ZenmeLix.ImageLoader;
import ZenmeLix.Screen;

import Menu.Component;
import Menu.MenuCallback;
import Menu.MenuController;
import Menu.MenuLayout;
import Menu.PageManager;
import Menu.SoftButtonIcon;
import Menu.TextItem;

import javax.microedition.lcdui.Image;

public class OptionsScreen extends Screen {

    /**
     * Milliseconds left before another key is accepted. It is lowered by real elapsed time in
     * handleKey, set to 200 after an accepted key and raised to 2000 by draw.
     */
    private int cooldown;
    /**
     * lastTime and prevTime are the wall-clock readings of the two most recent handleKey calls,
     * and elapsed is their difference in milliseconds.
     */
    private long lastTime;
    private long prevTime;
    private long elapsed;
    private Image topBar;
    private Image bottomBar;
    /**
     * True from the end of onEnter until onExit; isDone reports it, and handleKey does nothing
     * while it is false.
     */
    private boolean active = false;

    
    public void onEnter() {
        // Each bar is first loaded at its own size only to read its height, then loaded again
        // scaled to the screen width at that height. A failure here is swallowed and leaves the
        // bar as it was.
        try {
            topBar = ImageLoader.loadImage("/content/interface/balken_oben.png");
            bottomBar = ImageLoader.loadResourceImage("/content/interface/balken_unten.png");
            topBar = ImageLoader.loadImageSized("/content/interface/balken_oben.png", GameSettings.screenWidth, topBar.getHeight());
            bottomBar = ImageLoader.loadImageSized("/content/interface/balken_unten.png", GameSettings.screenWidth, bottomBar.getHeight());
        }
        catch (Exception e) {
        }
        menu = new PageManager();
        final MenuController languagePage = new MenuController();
        final MenuController soundPage = new MenuController();

        Menu.Component languageItems = new MenuLayout(GameSettings.menuMargin, 10, GameSettings.screenWidth, GameSettings.screenHeight , GameSettings.screenGraphics);


        // The soft button on the language page picks language 1, the same number the English entry
        // uses, so confirming from this page without choosing an entry behaves like choosing
        // English.
        languagePage.push( new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_play.png", GameSettings.screenWidth-15, GameSettings.screenHeight-19,  2,  new MenuCallback() {
            int language = 1;
            public void onAction() {
                // Each language entry stores its number in GameSettings.language as well as passing it
                // to the strings, so the two must stay in step when numbers change.
                GameSettings.language = language;
                GameSettings.strings.setLanguage(language);
                menu.setNextPage(1);
            }

            public boolean canAct() {
                return true;
            }
        }));

        // The entries are listed in the order added, with their numbers: Español 4, Italiano 3,
        // Français 2, Deutsch 0, English 1. Each one sets the language and then asks the menu for
        // page 1.
        languageItems.add( new TextItem("Español", GameSettings.screenGraphics, new MenuCallback() {

            int language = 4;

            public void onAction() {
                GameSettings.language = language;
                GameSettings.strings.setLanguage(language);
                menu.setNextPage(1);
            }

            public boolean canAct() {
                return true;
            }
        }));

        languageItems.add( new TextItem("Italiano", GameSettings.screenGraphics, new MenuCallback() {

            int language = 3;

            public void onAction() {
                GameSettings.language = language;
                GameSettings.strings.setLanguage(language);
                menu.setNextPage(1);
            }

            public boolean canAct() {
                return true;
            }
        }));

        languageItems.add( new TextItem("Français", GameSettings.screenGraphics, new MenuCallback() {
            int language = 2;

            public void onAction() {
                GameSettings.language = language;
                GameSettings.strings.setLanguage(language);
                menu.setNextPage(1);
            }

            public boolean canAct() {
                return true;
            }
        }));

        languageItems.add( new TextItem("Deutsch", GameSettings.screenGraphics, new MenuCallback() {

            int language = 0;

            public void onAction() {
                GameSettings.language = language;
                GameSettings.strings.setLanguage(language);
                menu.setNextPage(1);
            }

            public boolean canAct() {
                return true;
            }
        }));


        languageItems.add( new TextItem("English", GameSettings.screenGraphics, new MenuCallback() {
            int language = 1;

            public void onAction() {
                GameSettings.language = language;
                GameSettings.strings.setLanguage(language);
                menu.setNextPage(1);
            }

            public boolean canAct() {
                return true;
            }
        }));


        languagePage.push(languageItems);


        // The sound page soft button turns sound on, like the entry labelled by string 6. Every
        // sound choice runs the same steps: store the flag, call updateHost, reload the canvas
        // resources, then switch to screens[2].
        soundPage.push( new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_play.png", GameSettings.screenWidth-15, GameSettings.screenHeight-19,  2,  new MenuCallback() {
            private boolean enabled = true;
            public void onAction() {
                GameSettings.soundEnabled = enabled;
                GameSettings.stateManager.updateHost();
                ((GameView) GameSettings.gameCanvas).loadResources();
                GameSettings.stateManager.setState(GameSettings.screens[2]);
            }

            public boolean canAct() {
                return true;
            }
        }));



        Component soundItems = new MenuLayout(GameSettings.menuMargin, 10, GameSettings.screenWidth, GameSettings.screenHeight , GameSettings.screenGraphics);

        // String 7 turns sound off and string 6 turns it on. The value to store is kept in each
        // callback's own enabled field.
        soundItems.add( new TextItem(GameSettings.strings, 7 ,GameSettings.screenGraphics, new MenuCallback() {

            private boolean enabled = false;

            public void onAction() {
                GameSettings.soundEnabled = enabled;
                GameSettings.stateManager.updateHost();
                ((GameView) GameSettings.gameCanvas).loadResources();
                GameSettings.stateManager.setState(GameSettings.screens[2]);
            }

            public boolean canAct() {
                return true;
            }
        }));

        soundItems.add( new TextItem(GameSettings.strings, 6 ,GameSettings.screenGraphics, new MenuCallback() {

            private boolean enabled = true;

            public void onAction() {
                GameSettings.soundEnabled = enabled;
                GameSettings.stateManager.updateHost();
                ((GameView) GameSettings.gameCanvas).loadResources();
                GameSettings.stateManager.setState(GameSettings.screens[2]);
            }

            public boolean canAct() {
                return true;
            }
        }));

        soundPage.push(soundItems);

        // While the tutorial is not done, the language page is added first, so the player picks a
        // language and then the sound setting. Otherwise only the sound page is added.
        if(!GameSettings.tutorialDone) {
            menu.addPage(languagePage);
        }
        menu.addPage(soundPage);
        menu.start();
        // cooldown starts at 0, so the first key is accepted as soon as at least 1 ms has passed
        // between calls. A draw call raises it to 2000.
        cooldown = 0;

        elapsed = 0;
        lastTime = prevTime =  System.currentTimeMillis();
        active = true;


    }

    public boolean isDone() {
        return active;
    }

    public void handleKey(int key) {
        if(active) {
            prevTime = lastTime;
            lastTime = System.currentTimeMillis();
            elapsed = (lastTime - prevTime);
            // cooldown acts as a key-repeat lock: after an accepted key it is set to 200 ms and
            // counts down by real elapsed time. draw resets it to 2000 ms, which blocks input for
            // two seconds after the screen is redrawn.
            cooldown -= elapsed;

            // Only one action is taken per call: once a key is accepted, cooldown becomes 200 and
            // the later checks fail. Down wins over up, and up wins over the close mask 0x2100.
            // Example with 50 ms frames: after draw sets 2000, it takes 41 calls to get below
            // zero. From then on a held key fires every 5 calls, about every 250 ms.
            if (cooldown < 0 &&  (key & GameSettings.downKey) != 0) {
                cooldown = 200;
                menu.moveDown();
            }

            if (cooldown < 0 &&  (key & GameSettings.upKey) != 0) {
                cooldown = 200;
                menu.moveUp();
            }


            if (cooldown < 0 &&  (key & 0x2100) != 0) {
                cooldown = 200;
                menu.requestClose();
            }
            // On every active call the screen is cleared to black and both bars are redrawn before
            // menu.update draws over them. The colour is left white for what the menu draws.
            GameSettings.screenGraphics.setColor(0);
            GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            GameSettings.screenGraphics.setColor(0xffffff);
            
            GameSettings.screenGraphics.drawImage(topBar, 0, 0,  0);
            GameSettings.screenGraphics.drawImage(bottomBar, 0, GameSettings.screenHeight-bottomBar.getHeight(),  0);
            
            menu.update();

            
        }
    }

    /**
     * Setting tutorialDone here means the language page is offered only until the first time this
     * screen is left.
     */
    public void onExit() {
        menu = null;
        GameSettings.tutorialDone = true;
        bottomBar = null;
        topBar = null;
        active = false;
        
    }

    /**
     * Does nothing; the timing of this screen is carried by draw and handleKey.
     */
    public void update() {
    }

    /**
     * Only lastTime is refreshed here. The first handleKey after draw therefore measures elapsed
     * from this moment, not across the time the screen was away.
     */
    public void draw() {
        cooldown = 2000;
        lastTime = System.currentTimeMillis();
    }
}
