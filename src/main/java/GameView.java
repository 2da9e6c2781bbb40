/*
 * Runs the game's full-screen canvas: it sets up the shared globals in GameSettings, draws each
 * frame and turns key and touch input into one key bitmask. setupScreen does the setup in stages
 * across landscape frames. The first such frame only switches to full-screen. The second builds
 * the state manager, the options screen, two font slots, the scene graph and the renderer.
 * loadResources must run after that, because it fills screens 0 to 4 of the array created there
 * and adds font slot 2. Key events set and clear bits in keyMask, and latchInput copies the mask
 * into pressedKeys, which the state manager reads when rendering. Touches are routed by
 * GameState.currentState to screen handlers, touch zones or menu hit tests, and these raise
 * synthetic key presses through keyPressed. pointerReleased undoes all of them.
 */
import TelviNex.ModelRegistry;
import TelviNex.SceneGraph;
import TelviNex.Renderer;

import Velrador.GameState;

import ZenmeLix.ImageLoader;
import ZenmeLix.LoadingThread;
import ZenmeLix.Screen;

import Menu.Align;
import Menu.Component;
import Menu.MenuController;
import Menu.MenuItem;
import Menu.PageManager;
import Menu.PointerState;
import Menu.SoftButton;
import Menu.TextBox;
import Menu.TextDrawer;
import Menu.TextItem;

import Physics.MotionController;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * super(false) in the constructor keeps key events flowing, so keyPressed and keyReleased are
 * called for every key. The key-state bits from GameCanvas are only used here as constants for
 * building keyMask.
 */
public class GameView extends GameCanvas {
    /**
     * Both path prefixes hold the same directory. modelIdForPath compares against literal strings
     * that start with this directory, so changing either prefix would stop those lookups from
     * matching.
     */
    private static String meshPath = "/content/3d/";
    private static String jsrModelPath = "/content/3d/";
    private CCMIDlet midlet;
    /**
     * True until the first landscape frame. setupScreen spends that frame switching to full-screen
     * mode and draws nothing else.
     */
    private boolean firstLayout;
    /**
     * Set on the second landscape frame, so the global setup block in setupScreen runs only once.
     */
    private boolean assetsLoaded;
    /**
     * The snapshot of keyMask that the state manager reads in render. It is set only by latchInput
     * and is zeroed when a key press or touch resumes from pause.
     */
    private int pressedKeys;
    /**
     * Live bitmask that keyPressed ORs bits into and keyReleased clears bits from. It can change
     * between frames without touching pressedKeys.
     */
    private int keyMask;
    /**
     * Countdown for an automatic key release, where -1 means idle. Starting from 2, tickKeyHold
     * goes 2→1, then 1→0, then 0→-1, and releases heldKeyCode on the third tick.
     */
    static int keyHoldFrames = -1;
    static int heldKeyCode = 0;
    static Font debugFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Incremented once per drawFrame. Its low bit switches the overlay color on every other frame.
     */
    static int frameCounter = 0;
    /**
     * The pad code whose touch zone is outlined, with 0 meaning none. The values 16384 and 16385
     * are not key codes, and releaseFakePad turns each into two releases.
     */
    static int fakePadKey = 0;
    /**
     * The key code pressed by a touch on a plain soft button, or 0. releaseSoftKey releases it and
     * resets it.
     */
    int softKeyHeld = 0;
    static int debugStep;
    static int selectedMenuIndex;

    /**
     * The language index is read from GameSettings.language, which drawFrame also uses to pick the
     * rotate-handset message. If the BT property is missing the lookup throws, and bluetoothEnabled
     * becomes true; only the exact value "0" makes it false.
     */
    GameView(CCMIDlet midlet) {
        super(false);
        // GameState is reset before anything else is set up, so later code, such as drawFrame's
        // check of GameState.ready, sees freshly reset values.
        GameState.reset();
        this.midlet = midlet;
        this.firstLayout = true;
        this.assetsLoaded = false;
        // The strings object must exist before setLanguage runs on it. The language index itself
        // is not changed here.
        GameSettings.strings = new LanguageStrings();
        GameSettings.strings.setLanguage(GameSettings.language);

        // Only stored here. setupScreen applies it to the screen Graphics once that Graphics
        // exists.
        GameSettings.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        try {
            String btSetting = midlet.getAppProperty("BT");
            if (btSetting.equals("0")) {
                GameSettings.bluetoothEnabled = false;
            } else {
                GameSettings.bluetoothEnabled = true;
            }
        } catch (Exception e) {
            GameSettings.bluetoothEnabled = true;
        }

    }

    // Maps a model path to its resource id, or -1 if unknown.
    public static int modelIdForPath(String path) {
        // Compares the whole string exactly and case-sensitively, and the first match in the chain
        // wins. For example, "/content/3d/d_c_02" gives 158, the same id that loadModels registers
        // for d_c_02. Any other string, including one with a trailing slash, gives -1, and a null
        // path throws NullPointerException.
        return path.equals("/content/3d/d_c_01") ? 110 : (path.equals("/content/3d/d_c_02") ? 158 : (path.equals("/content/3d/d_c_03") ? 111 : (path.equals("/content/3d/d_c_down") ? 112 : (path.equals("/content/3d/d_c_up") ? 113 : (path.equals("/content/3d/d_s_01") ? 114 : (path.equals("/content/3d/d_s_bruecke") ? 115 : (path.equals("/content/3d/d_s_down_01") ? 116 : (path.equals("/content/3d/d_s_down_02") ? 117 : (path.equals("/content/3d/d_s_getdown") ? 118 : (path.equals("/content/3d/d_s_get_up") ? 119 : (path.equals("/content/3d/d_s_j128") ? 120 : (path.equals("/content/3d/d_s_j256") ? 121 : (path.equals("/content/3d/d_s_j512") ? 122 : (path.equals("/content/3d/d_s_schlucht") ? 123 : (path.equals("/content/3d/d_s_schlucht_up") ? 124 : (path.equals("/content/3d/d_s_up") ? 125 : (path.equals("/content/3d/l_c_01") ? 127 : (path.equals("/content/3d/l_c_02") ? 159 : (path.equals("/content/3d/l_c_down") ? 128 : (path.equals("/content/3d/l_c_up02") ? 160 : (path.equals("/content/3d/l_s_bridge") ? 129 : (path.equals("/content/3d/l_s_down_01") ? 130 : (path.equals("/content/3d/l_s_down_02") ? 131 : (path.equals("/content/3d/l_s_get_down") ? 132 : (path.equals("/content/3d/l_s_get_up") ? 133 : (path.equals("/content/3d/l_s_j128") ? 134 : (path.equals("/content/3d/l_s_j256") ? 135 : (path.equals("/content/3d/l_s_j512") ? 136 : (path.equals("/content/3d/l_s_straight_01") ? 137 : (path.equals("/content/3d/l_s_up_01") ? 138 : (path.equals("/content/3d/l_s_up_02") ? 139 : (path.equals("/content/3d/s_c_01") ? 141 : (path.equals("/content/3d/s_c_02") ? 142 : (path.equals("/content/3d/s_c_tunnel") ? 143 : (path.equals("/content/3d/s_c_up") ? 144 : (path.equals("/content/3d/s_s_01") ? 145 : (path.equals("/content/3d/s_s_02") ? 146 : (path.equals("/content/3d/s_s_getup") ? 147 : (path.equals("/content/3d/s_s_j64_bridge") ? 148 : (path.equals("/content/3d/s_s_j128") ? 149 : (path.equals("/content/3d/s_s_j256") ? 150 : (path.equals("/content/3d/s_s_j512") ? 151 : (path.equals("/content/3d/s_s_tportal") ? 152 : (path.equals("/content/3d/s_s_tunnel") ? 153 : (path.equals("/content/3d/s_s_up") ? 154 : (path.equals("/content/3d/s_s_up_j64") ? 155 : (path.equals("/content/3d/start_ziel") ? 162 : (path.equals("/content/3d/l_c_up02") ? 155 : -1))))))))))))))))))))))))))))))))))))))))))))))));
    }

    /**
     * Registers four texture sets, the mesh ids and three backgrounds with ModelRegistry. The
     * fourth argument of registerMesh takes only the values 1, 2 and 3 here, the same numbers used
     * as texture slots in the first calls. Every id used across the three kinds of register calls
     * is distinct.
     */
    private void loadModels() {
        // Texture slots 0 to 3 are registered before any mesh, in a fixed order.
        ModelRegistry.registerTextures(0, new StringBuffer().append(jsrModelPath).append("skybox_jsr").toString());
        ModelRegistry.registerTextures(1, new StringBuffer().append(jsrModelPath).append("cars_jsr").toString());
        ModelRegistry.registerTextures(2, new StringBuffer().append(jsrModelPath).append("terrain_jsr").toString());
        ModelRegistry.registerTextures(3, new StringBuffer().append(jsrModelPath).append("shadow").toString());
        // Ids 106 to 109 and 99 to 105 are registered with size 2000 and the value 1. The track
        // pieces below use 8000 and 2.
        ModelRegistry.registerMesh(106, new StringBuffer().append(meshPath).append("black_w_01").toString(), 2000, 1);
        ModelRegistry.registerMesh(107, new StringBuffer().append(meshPath).append("black_w_small").toString(), 2000, 1);
        ModelRegistry.registerMesh(108, new StringBuffer().append(meshPath).append("blue_w_01").toString(), 2000, 1);
        ModelRegistry.registerMesh(109, new StringBuffer().append(meshPath).append("purple_w_01").toString(), 2000, 1);
        ModelRegistry.registerMesh(99, new StringBuffer().append(meshPath).append("agressor").toString(), 2000, 1);
        ModelRegistry.registerMesh(100, new StringBuffer().append(meshPath).append("badbuggy").toString(), 2000, 1);
        ModelRegistry.registerMesh(101, new StringBuffer().append(meshPath).append("commando").toString(), 2000, 1);
        ModelRegistry.registerMesh(102, new StringBuffer().append(meshPath).append("lizard").toString(), 2000, 1);
        ModelRegistry.registerMesh(103, new StringBuffer().append(meshPath).append("orangeblitz").toString(), 2000, 1);
        ModelRegistry.registerMesh(104, new StringBuffer().append(meshPath).append("redrebel").toString(), 2000, 1);
        ModelRegistry.registerMesh(105, new StringBuffer().append(meshPath).append("rudeboy").toString(), 2000, 1);
        // Track pieces use ids 110 to 155 and 158 to 160, grouped by the name prefixes d_, l_ and
        // s_. The out-of-sequence ids 158, 159 and 160 come from the same numbering as
        // modelIdForPath, so both places must change together.
        ModelRegistry.registerMesh(110, new StringBuffer().append(meshPath).append("d_c_01").toString(), 8000, 2);
        ModelRegistry.registerMesh(158, new StringBuffer().append(meshPath).append("d_c_02").toString(), 8000, 2);
        ModelRegistry.registerMesh(111, new StringBuffer().append(meshPath).append("d_c_03").toString(), 8000, 2);
        ModelRegistry.registerMesh(112, new StringBuffer().append(meshPath).append("d_c_down").toString(), 8000, 2);
        ModelRegistry.registerMesh(113, new StringBuffer().append(meshPath).append("d_c_up").toString(), 8000, 2);
        ModelRegistry.registerMesh(114, new StringBuffer().append(meshPath).append("d_s_01").toString(), 8000, 2);
        ModelRegistry.registerMesh(115, new StringBuffer().append(meshPath).append("d_s_bruecke").toString(), 8000, 2);
        ModelRegistry.registerMesh(116, new StringBuffer().append(meshPath).append("d_s_down01").toString(), 8000, 2);
        ModelRegistry.registerMesh(117, new StringBuffer().append(meshPath).append("d_s_down02").toString(), 8000, 2);
        ModelRegistry.registerMesh(118, new StringBuffer().append(meshPath).append("d_s_getdown").toString(), 8000, 2);
        ModelRegistry.registerMesh(119, new StringBuffer().append(meshPath).append("d_s_get_up").toString(), 8000, 2);
        ModelRegistry.registerMesh(120, new StringBuffer().append(meshPath).append("d_s_j128").toString(), 8000, 2);
        ModelRegistry.registerMesh(121, new StringBuffer().append(meshPath).append("d_s_j256").toString(), 8000, 2);
        ModelRegistry.registerMesh(122, new StringBuffer().append(meshPath).append("d_s_j512").toString(), 8000, 2);
        ModelRegistry.registerMesh(123, new StringBuffer().append(meshPath).append("d_s_schlucht").toString(), 8000, 2);
        ModelRegistry.registerMesh(124, new StringBuffer().append(meshPath).append("d_s_schlucht_up").toString(), 8000, 2);
        ModelRegistry.registerMesh(125, new StringBuffer().append(meshPath).append("d_s_up").toString(), 8000, 2);
        ModelRegistry.registerMesh(127, new StringBuffer().append(meshPath).append("l_c_01").toString(), 8000, 2);
        ModelRegistry.registerMesh(159, new StringBuffer().append(meshPath).append("l_c_02").toString(), 8000, 2);
        ModelRegistry.registerMesh(128, new StringBuffer().append(meshPath).append("l_c_down").toString(), 8000, 2);
        ModelRegistry.registerMesh(160, new StringBuffer().append(meshPath).append("l_c_up02").toString(), 8000, 2);
        ModelRegistry.registerMesh(129, new StringBuffer().append(meshPath).append("l_s_bridge").toString(), 8000, 2);
        ModelRegistry.registerMesh(130, new StringBuffer().append(meshPath).append("l_s_down_01").toString(), 8000, 2);
        ModelRegistry.registerMesh(131, new StringBuffer().append(meshPath).append("l_s_down_02").toString(), 8000, 2);
        ModelRegistry.registerMesh(132, new StringBuffer().append(meshPath).append("l_s_get_down").toString(), 8000, 2);
        ModelRegistry.registerMesh(133, new StringBuffer().append(meshPath).append("l_s_get_up").toString(), 8000, 2);
        ModelRegistry.registerMesh(134, new StringBuffer().append(meshPath).append("l_s_j128").toString(), 8000, 2);
        ModelRegistry.registerMesh(135, new StringBuffer().append(meshPath).append("l_s_j256").toString(), 8000, 2);
        ModelRegistry.registerMesh(136, new StringBuffer().append(meshPath).append("l_s_j512").toString(), 8000, 2);
        ModelRegistry.registerMesh(137, new StringBuffer().append(meshPath).append("l_s_straight_01").toString(), 8000, 2);
        ModelRegistry.registerMesh(138, new StringBuffer().append(meshPath).append("l_s_up_01").toString(), 8000, 2);
        ModelRegistry.registerMesh(139, new StringBuffer().append(meshPath).append("l_s_up_02").toString(), 8000, 2);
        ModelRegistry.registerMesh(141, new StringBuffer().append(meshPath).append("s_c_01").toString(), 8000, 2);
        ModelRegistry.registerMesh(142, new StringBuffer().append(meshPath).append("s_c_02").toString(), 8000, 2);
        ModelRegistry.registerMesh(143, new StringBuffer().append(meshPath).append("s_c_tunnel").toString(), 8000, 2);
        ModelRegistry.registerMesh(144, new StringBuffer().append(meshPath).append("s_c_up").toString(), 8000, 2);
        ModelRegistry.registerMesh(145, new StringBuffer().append(meshPath).append("s_s_01").toString(), 8000, 2);
        ModelRegistry.registerMesh(146, new StringBuffer().append(meshPath).append("s_s_02").toString(), 8000, 2);
        ModelRegistry.registerMesh(147, new StringBuffer().append(meshPath).append("s_s_getup").toString(), 8000, 2);
        ModelRegistry.registerMesh(148, new StringBuffer().append(meshPath).append("s_s_j64_bridge").toString(), 8000, 2);
        ModelRegistry.registerMesh(149, new StringBuffer().append(meshPath).append("s_s_j128").toString(), 8000, 2);
        ModelRegistry.registerMesh(150, new StringBuffer().append(meshPath).append("s_s_j256").toString(), 8000, 2);
        ModelRegistry.registerMesh(151, new StringBuffer().append(meshPath).append("s_s_j512").toString(), 8000, 2);
        ModelRegistry.registerMesh(152, new StringBuffer().append(meshPath).append("s_s_tportal").toString(), 8000, 2);
        ModelRegistry.registerMesh(153, new StringBuffer().append(meshPath).append("s_s_tunnel").toString(), 8000, 2);
        ModelRegistry.registerMesh(154, new StringBuffer().append(meshPath).append("s_s_up").toString(), 8000, 2);
        ModelRegistry.registerMesh(155, new StringBuffer().append(meshPath).append("s_s_up_j64").toString(), 8000, 2);
        ModelRegistry.registerMesh(161, new StringBuffer().append(meshPath).append("shadow").toString(), 2000, 3);
        ModelRegistry.registerMesh(162, new StringBuffer().append(meshPath).append("startziel").toString(), 2000, 2);
        // Ids 126, 140 and 157 fall in the gaps of the mesh ids, so backgrounds and meshes never
        // share an id.
        ModelRegistry.registerBackground(126, new StringBuffer().append(meshPath).append("d_skybox").toString(), 0);
        ModelRegistry.registerBackground(140, new StringBuffer().append(meshPath).append("l_skybox").toString(), 0);
        ModelRegistry.registerBackground(157, new StringBuffer().append(meshPath).append("s_skybox").toString(), 0);
    }

    /**
     * Meant to be called once per tick. It does nothing while keyHoldFrames is -1 and releases the
     * key on the tick where the count drops below zero.
     */
    public void tickKeyHold() {
        if (keyHoldFrames >= 0) {
            --keyHoldFrames;
            if (keyHoldFrames < 0) {
                // The release goes through keyReleased so the matching keyMask bit is cleared as
                // if the user had let go.
                this.keyReleased(heldKeyCode);
            }

        }
    }

    /**
     * All layout works in a fixed 640 by 360 space, whatever the real canvas size. The pad overlay
     * coordinates, the touch thresholds in handleTouchZone (640>>3 = 80) and the resume area in
     * pointerPressed all assume these numbers.
     */
    int logicalWidth() {
        return 640;
    }

    int logicalHeight() {
        return 360;
    }

    /**
     * Clears the TextBox visible and scroll flags before the frame and copies them into
     * scrollShown/scrolled afterward. Hit tests during the next frame therefore see what the last
     * draw actually set. An exception from setupScreen is only printed, so the copy still happens.
     */
    synchronized void updateFrame() {
        TextBox.visible = false;
        TextBox.hasScroll = false;

        try {
            this.setupScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextBox.scrollShown = TextBox.hasScroll;
        TextBox.scrolled = TextBox.visible;
    }

    synchronized void setupScreen() {
        // Only landscape runs the setup and render steps. A portrait canvas goes straight to
        // paintCanvas, where drawFrame shows the rotate message.
        if (this.getWidth() > this.getHeight()) {
            // The same block runs twice with a flush between, and then the method returns before
            // paintCanvas, so this frame draws nothing.
            if (this.firstLayout) {
                this.firstLayout = false;
                GameSettings.screenGraphics = this.getGraphics();
                GameSettings.screenWidth = this.logicalWidth();
                GameSettings.screenHeight = this.logicalHeight();
                this.setFullScreenMode(true);

                this.flushGraphics();
                GameSettings.screenGraphics = this.getGraphics();
                GameSettings.screenWidth = this.logicalWidth();
                GameSettings.screenHeight = this.logicalHeight();
                this.setFullScreenMode(true);

                this.flushGraphics();
                return;
            }

            // Runs once. Its order matters: screenGraphics and the logical size are set before
            // Align.setup and applyOrientation receive them, the screens array exists before slot
            // 6 is filled, and stateManager exists before setState at the end.
            if (!this.assetsLoaded) {
                this.assetsLoaded = true;
                GameSettings.screenGraphics = this.getGraphics();
                GameSettings.screenWidth = this.logicalWidth();
                GameSettings.screenHeight = this.logicalHeight();
                this.setFullScreenMode(true);
                GameSettings.loadingImage = ImageLoader.loadResourceImage("/content/interface/loading_bar.png");
                GameSettings.gameCanvas = this;
                GameSettings.midlet = this.midlet;
                // Copies the vibration setting at this moment. Any later change to
                // vibrationEnabled needs its own assignment.
                MotionController.vibrateEnabled = GameSettings.vibrationEnabled;
                ImageLoader.setScreenSize(this.logicalWidth(), this.logicalHeight());
                Align.setup(GameSettings.screenGraphics, GameSettings.screenWidth, GameSettings.screenHeight);
                GameSettings.applyOrientation(GameSettings.orientation);

                GameSettings.screenGraphics.setFont(GameSettings.menuFont);

                // The loading callback draws a three-cell progress spinner centered in the logical
                // screen. At 640 by 360 the backing box covers x 290..350 and y 176..185, the cell
                // outlines start at x 291, 310 and 329, and the filled bar starts at
                // 293+19*barIndex. It moves one cell per call and wraps from 2 back to 0.
                GameSettings.stateManager = new StateManager(this.midlet, this, new LoadingThread() {
                    int barIndex;

                    {
                        this.barIndex = 0;
                    }

                    public void logProgress() {
                        GameSettings.screenGraphics.setColor(-13948117);
                        // The box is 60 px wide and 9 px tall, centered by halving the logical
                        // width and height.
                        GameSettings.screenGraphics.fillRect(GameSettings.screenWidth / 2 - 30, GameSettings.screenHeight / 2 - 4, 60, 9);
                        GameSettings.screenGraphics.setColor(16497664);

                        for(int segment = 0; segment < 3; ++segment) {
                            GameSettings.screenGraphics.drawRect(GameSettings.screenWidth / 2 - 30 + 1 + 19 * segment, GameSettings.screenHeight / 2 - 3, 19, 6);
                        }

                        // The filled bar is 16 px wide, three px narrower than its 19 px cell. The
                        // barIndex offset of 19 matches the spacing of the cell outlines.
                        GameSettings.screenGraphics.fillRect(GameSettings.screenWidth / 2 - 30 + 3 + 19 * this.barIndex, GameSettings.screenHeight / 2 - 1, 16, 3);
                        ++this.barIndex;
                        if (this.barIndex > 2) {
                            this.barIndex = 0;
                        }

                    }
                });
                // Only slot 6 is filled now. loadResources fills slots 0 to 4 later and depends on
                // this array already existing.
                GameSettings.screens = new Screen[7];
                GameSettings.screens[6] = new OptionsScreen();
                GameSettings.musicPlayer = new MusicPlayer();
                TextDrawer.setGraphics(GameSettings.screenGraphics);
                // Font slots 0 and 1 are added here; slot 2 is added in loadResources. Each
                // setRowHeightAt/setSpacingAt call addresses a slot by its second argument, so the
                // calls must follow the matching addRenderer.
                TextDrawer.addRenderer("/content/interface/font700_2.png");
                TextDrawer.addRenderer("/content/interface/font700.png");
                TextDrawer.setRowHeightAt(30, 0);
                TextDrawer.setRowHeightAt(30, 1);
                TextDrawer.setSpacingAt(0, 0);
                TextDrawer.setSpacingAt(0, 1);
                // The renderer is built on the scene graph created just above, and three passes
                // are added with the argument false.
                GameSettings.sceneGraph = SceneGraph.create();
                GameSettings.renderer = new Renderer(GameSettings.sceneGraph);
                GameSettings.renderer.addPass(false);
                GameSettings.renderer.addPass(false);
                GameSettings.renderer.addPass(false);
                MotionController.manualGearbox = false;
                // The first state shown is the OptionsScreen stored in slot 6.
                GameSettings.stateManager.setState(GameSettings.screens[6]);
            }

            // Every landscape frame after the first, including the setup frame, renders the
            // current state with the latched pressedKeys, not the live keyMask.
            GameSettings.stateManager.render(this.pressedKeys);
        }

        // Reached on every path except the first-layout return. paintCanvas replaces the Graphics
        // it is given, so a screenGraphics that is still null is not used here.
        paintCanvas(this, GameSettings.screenGraphics);
    }

    /**
     * Fills the remaining screen slots, the third font and the models. Zero unlock fields are
     * replaced with defaults: tracks 0 to 2 and the first car are open on a fresh save.
     */
    public void loadResources() {
        LapTimeHud.loadImages();
        GameSettings.isBluetoothAvailable();

        // pointerPressed sends GameState.currentState values 0, 3 and 4 to the static handlers of
        // the classes stored in these same slots. checkMenuButtonsFromPointer and checkFireButton
        // cast slot 1 to GameScreen.
        GameSettings.screens[0] = new RaceScreen2();
        GameSettings.screens[1] = new GameScreen();
        GameSettings.screens[2] = new SplashScreen();
        GameSettings.screens[3] = new MenuScreen();
        GameSettings.screens[4] = new RaceScreen();
        TextBox.scrollIcon = ImageLoader.loadResourceImage("/content/interface/soft_scroll.png");
        TextBox.arrowIcon = ImageLoader.loadResourceImage("/content/interface/soft_back.png");
        // The chained assignment gives TextItem and CarSelectItem the same image object.
        TextItem.arrowImage = CarSelectItem.arrowImage = ImageLoader.loadResourceImage("/content/interface/mini_schloss.png");
        TextDrawer.addRenderer("/content/interface/font700_3.png");
        TextDrawer.setRowHeightAt(30, 2);
        TextDrawer.setSpacingAt(0, 2);
        // Models are registered after all three font slots exist.
        this.loadModels();
        if (GameSettings.lastUnlockedTrack == 0) {
            GameSettings.lastUnlockedTrack = 2;
        }

        if (GameSettings.unlockedCars == 0) {
            GameSettings.unlockedCars = 1;
        }

    }

    void saveAndExit() {
        // Music is stopped only when sound is enabled. The settings are saved before the current
        // state's onExit runs, so anything onExit does happens after the save.
        if (GameSettings.soundEnabled) {
            GameSettings.musicPlayer.stopMusic();
        }

        GameSettings.saveSettings();
        GameSettings.stateManager.getState().onExit();
    }

    public void keyRepeated(int keyCode) {
        // A repeat is handled as a fresh press. ORing a bit that is already set changes nothing,
        // but while paused a repeated resume key still resumes.
        this.keyPressed(keyCode);
    }

    /**
     * Shares the canvas monitor with updateFrame and setupScreen, so a latch cannot happen while
     * one of them is building a frame.
     */
    synchronized void latchInput() {
        this.pressedKeys = this.keyMask;
    }

    protected void hideNotify() {
        // The paused flag set here is what makes keyPressed and pointerPressed take their resume
        // paths.
        GameSettings.stateManager.pause();
    }

    protected void showNotify() {
    }

    public void keyPressed(int keyCode) {
        if (GameSettings.stateManager != null && GameSettings.stateManager.paused) {
            // While paused, only these four codes resume. The press is used up: nothing is added
            // to keyMask, and pressedKeys is zeroed so the resumed state does not see the old
            // snapshot.
            if (keyCode == -5 || keyCode == 53 || keyCode == 71 || keyCode == 103) {
                this.pressedKeys = 0;
                GameSettings.stateManager.resume();
                return;
            }
        }

        // The digit codes 48 to 57 are the MIDP Canvas constants KEY_NUM0 to KEY_NUM9. Each
        // direction and fire accepts one negative code and one digit, and both set the same bit.
        if (keyCode == -1 || keyCode == 50) {
            this.keyMask |= UP_PRESSED;
        }

        if (keyCode == -2 || keyCode == 56) {
            this.keyMask |= DOWN_PRESSED;
        }

        if (keyCode == -3 || keyCode == 52) {
            this.keyMask |= LEFT_PRESSED;
        }

        if (keyCode == -4 || keyCode == 54) {
            this.keyMask |= RIGHT_PRESSED;
        }

        if (keyCode == -5 || keyCode == 53) {
            this.keyMask |= FIRE_PRESSED;
        }

        // The custom bits run from 8192 (1<<13) to 8388608 (1<<23). They sit above every
        // GameCanvas key-state bit, the highest of which is GAME_D_PRESSED at 4096, so the two
        // sets never overlap.
        if (keyCode == -6) {
            this.keyMask |= 16384;
        }

        if (keyCode == -7) {
            this.keyMask |= 8192;
        }

        // Codes 49, 51, 48, 55 and 57 (KEY_NUM1, 3, 0, 7 and 9) each get a bit of their own. A
        // code not listed here changes nothing.
        if (keyCode == 49) {
            this.keyMask |= 32768;
        }

        if (keyCode == 51) {
            this.keyMask |= 65536;
        }

        if (keyCode == 48) {
            this.keyMask |= 131072;
        }

        if (keyCode == -11) {
            this.keyMask |= 262144;
        }

        if (keyCode == -8) {
            this.keyMask |= 524288;
        }

        if (keyCode == -13) {
            this.keyMask |= 1048576;
        }

        if (keyCode == -14) {
            this.keyMask |= 2097152;
        }

        if (keyCode == 55) {
            this.keyMask |= 4194304;
        }

        if (keyCode == 57) {
            this.keyMask |= 8388608;
        }

    }

    /**
     * Each mask is the complement of the bit set in keyPressed. For example, -16385 is ~16384, so it
     * clears only the bit of key -6. A press and its release must stay paired by both code and bit.
     */
    public void keyReleased(int keyCode) {
        // Two codes share one bit, so releasing either one clears it. If both -1 and 50 are held
        // and -1 is released, UP is cleared even though 50 is still down.
        if (keyCode == -1 || keyCode == 50) {
            this.keyMask &= ~UP_PRESSED;
        }

        if (keyCode == -2 || keyCode == 56) {
            this.keyMask &= ~DOWN_PRESSED;
        }

        if (keyCode == -3 || keyCode == 52) {
            this.keyMask &= ~LEFT_PRESSED;
        }

        if (keyCode == -4 || keyCode == 54) {
            this.keyMask &= ~RIGHT_PRESSED;
        }

        if (keyCode == -5 || keyCode == 53) {
            this.keyMask &= ~FIRE_PRESSED;
        }

        if (keyCode == -6) {
            this.keyMask &= -16385;
        }

        if (keyCode == -7) {
            this.keyMask &= -8193;
        }

        if (keyCode == 49) {
            this.keyMask &= -32769;
        }

        if (keyCode == 51) {
            this.keyMask &= -65537;
        }

        if (keyCode == 48) {
            this.keyMask &= -131073;
        }

        if (keyCode == -11) {
            this.keyMask &= -262145;
        }

        if (keyCode == -8) {
            this.keyMask &= -524289;
        }

        if (keyCode == -13) {
            this.keyMask &= -1048577;
        }

        if (keyCode == -14) {
            this.keyMask &= -2097153;
        }

        if (keyCode == 55) {
            this.keyMask &= -4194305;
        }

        if (keyCode == 57) {
            this.keyMask &= -8388609;
        }

    }

    public void clearInput() {
        // Clears only the live mask. pressedKeys keeps its last snapshot until the next
        // latchInput.
        this.keyMask = 0;
    }

    protected void sizeChanged(int width, int height) {
        // Repaints at once. Null is enough here because paintCanvas fetches its own Graphics from
        // a GameView.
        paintCanvas(this, null);
    }

    public Graphics getScreenGraphics() {
        // GameCanvas.getGraphics returns a new Graphics for the off-screen buffer on each call.
        // Settings such as color and font therefore do not carry over between calls.
        return this.getGraphics();
    }

    static void paintCanvas(GameCanvas canvas, Graphics g) {
        // Refreshes debugStep and selectedMenuIndex.
        getActiveMenu();

        try {
            // For a GameView the argument is always replaced. For any other GameCanvas, the
            // ClassCastException is swallowed and the Graphics passed in is used.
            g = ((GameView)canvas).getScreenGraphics();
        } catch (Exception e) {
        }

        drawFrame(g, canvas);

        if (fakePadKey != 0) {
        }

        // Copies the off-screen buffer to the display after drawFrame has drawn into it.
        canvas.flushGraphics();
    }

    static void drawFrame(Graphics g, GameCanvas canvas) {
        ++frameCounter;
        if (canvas.getWidth() < canvas.getHeight()) {
            try {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0);
                // Fills 640 by 640 in black, which covers the logical space in either orientation
                // before the white text is drawn.
                g.fillRect(0, 0, 640, 640);
                g.setFont(debugFont);
                g.setColor(-1);
                // Once GameState.ready is true, a language index of 0 to 4 picks one message,
                // drawn 8 px above the vertical middle. Any other index, or a state that is not
                // ready, falls through to all five messages.
                if (GameSettings.language == 1 && GameState.ready) {
                    g.drawString("Please Reorientate Handset Screen", 2, (canvas.getHeight() >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                    return;
                }

                if (GameSettings.language == 2 && GameState.ready) {
                    g.drawString("Réorientez l’écran s’il vous plaît", 2, (canvas.getHeight() >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                    return;
                }

                if (GameSettings.language == 0 && GameState.ready) {
                    g.drawString("Bitte richte Display neu aus", 2, (canvas.getHeight() >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                    return;
                }

                if (GameSettings.language == 3 && GameState.ready) {
                    g.drawString("Riposiziona Schermo", 2, (canvas.getHeight() >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                    return;
                }

                if (GameSettings.language == 4 && GameState.ready) {
                    g.drawString("Reorienta la pantalla del móvil", 2, (canvas.getHeight() >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                    return;
                }

                // The five lines are spaced 30 px apart, starting from a quarter of the height. At
                // a height of 640, height>>2 is 160, so the lines sit at y 90, 120, 150, 180 and
                // 210.
                g.drawString("Please Reorientate Handset Screen", 2, (canvas.getHeight() >> 2) - 70, Graphics.TOP | Graphics.LEFT);
                g.drawString("Réorientez l’écran s’il vous plaît", 2, (canvas.getHeight() >> 2) - 40, Graphics.TOP | Graphics.LEFT);
                g.drawString("Riposiziona Schermo", 2, (canvas.getHeight() >> 2) - 10, Graphics.TOP | Graphics.LEFT);
                g.drawString("Bitte richte Display neu aus", 2, (canvas.getHeight() >> 2) + 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("Reorienta la pantalla del móvil", 2, (canvas.getHeight() >> 2) + 50, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }
        } else {
            // In landscape the overlay is drawn three times. The first two calls draw in black.
            // The last call uses a color chosen by frameCounter's low bit: -1 on odd frames and
            // pure green (0, 255, 0) on even frames.
            g.setColor(0);
            g.setFont(debugFont);
            drawPadOverlay(g, -1);
            drawPadOverlay(g, 1);
            if ((frameCounter & 1) == 1) {
                g.setColor(-1);
            } else {
                g.setColor(0, 255, 0);
            }

            drawPadOverlay(g, 0);
        }
    }

    // Outlines the touch zone of the fake pad key being held: an arrow of seven points or, for fire, an octagon.
    static void drawPadOverlay(Graphics g, int layer) {
        boolean drawArrow = false;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int x3 = 0;
        int y3 = 0;
        int x4 = 0;
        int y4 = 0;
        int x5 = 0;
        int y5 = 0;
        int x6 = 0;
        int y6 = 0;
        int x7 = 0;
        int y7 = 0;
        boolean drawFire = false;
        int fireLeft = 0;
        int fireRight = 0;
        int fireTop = 0;
        int fireBottom = 0;
        int fireUpperY = 0;
        int fireLowerY = 0;
        int fireOuterLeft = 0;
        int fireOuterRight = 0;
        // Only the four digit-direction cases set a table row (0 to 3). All other cases leave -1,
        // which selects the two status lines in the debug text below.
        int textRow = -1;
        // Any value without a case, including 0, leaves both draw flags false, so no shape is
        // drawn and only the debug text can appear.
        switch(fakePadKey) {
            // Mirrors case -6 across x = 320: each x becomes 640 - x (570 ↔ 70, 630 ↔ 10), and the
            // y values stay the same.
            case -7:
                drawArrow = true;
                x1 = 570;
                y1 = 270;
                x2 = 550;
                y2 = 290;
                x3 = 630;
                y3 = 310;
                x4 = 620;
                y4 = 320;
                x5 = 600;
                y5 = 340;
                x6 = 590;
                y6 = 350;
                x7 = 630;
                y7 = 350;
                break;
            case -6:
                drawArrow = true;
                x1 = 70;
                y1 = 270;
                x2 = 90;
                y2 = 290;
                x3 = 10;
                y3 = 310;
                x4 = 20;
                y4 = 320;
                x5 = 40;
                y5 = 340;
                x6 = 50;
                y6 = 350;
                x7 = 10;
                y7 = 350;
                break;
            // Mirrors case 56 across y = 180: each y becomes 360 - y (90 ↔ 270, 30 ↔ 330, 5 ↔
            // 355), and the x values stay the same.
            case 50:
                drawArrow = true;
                x1 = 280;
                y1 = 90;
                x2 = 360;
                y2 = 90;
                x3 = 160;
                y3 = 30;
                x4 = 280;
                y4 = 30;
                x5 = 360;
                y5 = 30;
                x6 = 480;
                y6 = 30;
                x7 = 320;
                y7 = 5;
                textRow = 0;
                break;
            // Mirrors case 54 across x = 320 (160 ↔ 480, 60 ↔ 580, 5 ↔ 635). x7 is the tip, and
            // the other six points form the body.
            case 52:
                drawArrow = true;
                x1 = 160;
                y1 = 210;
                x2 = 160;
                y2 = 150;
                x3 = 60;
                y3 = 270;
                x4 = 60;
                y4 = 210;
                x5 = 60;
                y5 = 150;
                x6 = 60;
                y6 = 90;
                x7 = 5;
                y7 = 180;
                textRow = 1;
                break;
            // An octagon spanning x 160..480 and y 90..270. Its top and bottom edges run from x
            // 200 to 440, its side edges from y 115 to 245, and four diagonals join them.
            case 53:
                drawFire = true;
                fireLeft = 200;
                fireRight = 440;
                fireTop = 90;
                fireBottom = 270;
                fireUpperY = 115;
                fireLowerY = 245;
                fireOuterLeft = 160;
                fireOuterRight = 480;
                break;
            case 54:
                drawArrow = true;
                x1 = 480;
                y1 = 210;
                x2 = 480;
                y2 = 150;
                x3 = 580;
                y3 = 270;
                x4 = 580;
                y4 = 210;
                x5 = 580;
                y5 = 150;
                x6 = 580;
                y6 = 90;
                x7 = 635;
                y7 = 180;
                textRow = 2;
                break;
            case 56:
                drawArrow = true;
                x1 = 280;
                y1 = 270;
                x2 = 360;
                y2 = 270;
                x3 = 160;
                y3 = 330;
                x4 = 280;
                y4 = 330;
                x5 = 360;
                y5 = 330;
                x6 = 480;
                y6 = 330;
                x7 = 320;
                y7 = 355;
                textRow = 3;
                break;
            // Cases 16384 and 16385 are the top-corner counterparts of -6 and -7. Each y becomes
            // 360 - y (270 ↔ 90, 350 ↔ 10), and the x values stay the same.
            case 16384:
                drawArrow = true;
                x1 = 70;
                y1 = 90;
                x2 = 90;
                y2 = 70;
                x3 = 10;
                y3 = 50;
                x4 = 20;
                y4 = 40;
                x5 = 40;
                y5 = 20;
                x6 = 50;
                y6 = 10;
                x7 = 10;
                y7 = 10;
                break;
            case 16385:
                drawArrow = true;
                x1 = 570;
                y1 = 90;
                x2 = 550;
                y2 = 70;
                x3 = 630;
                y3 = 50;
                x4 = 620;
                y4 = 40;
                x5 = 600;
                y5 = 20;
                x6 = 590;
                y6 = 10;
                x7 = 630;
                y7 = 10;
                break;
            default:
                break;
        }

        // The eight segments connect the octagon's corners in order around the outline.
        if (drawFire) {
            drawSegment(g, fireLeft, fireTop, fireRight, fireTop);
            drawSegment(g, fireRight, fireTop, fireOuterRight, fireUpperY);
            drawSegment(g, fireOuterRight, fireUpperY, fireOuterRight, fireLowerY);
            drawSegment(g, fireOuterRight, fireLowerY, fireRight, fireBottom);
            drawSegment(g, fireLeft, fireBottom, fireRight, fireBottom);
            drawSegment(g, fireOuterLeft, fireLowerY, fireLeft, fireBottom);
            drawSegment(g, fireOuterLeft, fireUpperY, fireOuterLeft, fireLowerY);
            drawSegment(g, fireOuterLeft, fireUpperY, fireLeft, fireTop);
        }

        // The same seven segments are used for every arrow, so each case must give its points the
        // same roles. The mirrored cases keep those roles by mirroring each coordinate rather than
        // reordering the points.
        if (drawArrow) {
            drawSegment(g, x1, y1, x2, y2);
            drawSegment(g, x1, y1, x4, y4);
            drawSegment(g, x3, y3, x4, y4);
            drawSegment(g, x5, y5, x6, y6);
            drawSegment(g, x2, y2, x5, y5);
            drawSegment(g, x3, y3, x7, y7);
            drawSegment(g, x6, y6, x7, y7);
        }

        if (GameState.showDebug) {
            if (textRow < 0) {
                g.drawString(GameState.describeFlags(), 2, 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(RaceScreen2.describeState(), 2, 22, Graphics.TOP | Graphics.LEFT);
            } else {
                String[][] table = GameState.textTable;
                // A missing table, or one with too few rows for textRow, skips the text. The rows
                // present share the 360 px height evenly: a row of 6 lines is drawn 60 px apart,
                // from y 0 to y 300.
                if (table != null && table.length > textRow) {
                    int length = table[textRow].length;
                    int lineHeight = 360 / length;

                    for(int line = 0; line < length; ++line) {
                        g.drawString(table[textRow][line], 2, lineHeight * line, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

    }

    /**
     * All overlay lines go through this one method.
     */
    static void drawSegment(Graphics g, int fromX, int fromY, int toX, int toY) {
        g.drawLine(fromX, fromY, toX, toY);
    }

    void releaseFakePad() {
        if (fakePadKey != 0) {
            GameState.log(new StringBuffer().append("fake pad release : ").append(fakePadKey).toString());
            // keyReleased has no case for 16384 or 16385, so those values are turned into two
            // releases: UP (50) plus LEFT (52) for 16384, or UP plus RIGHT (54) for 16385.
            if (fakePadKey != 16384 && fakePadKey != 16385) {
                this.keyReleased(fakePadKey);
            } else {
                this.keyReleased(50);
                if (fakePadKey == 16384) {
                    this.keyReleased(52);
                }

                if (fakePadKey == 16385) {
                    this.keyReleased(54);
                }
            }
        }

        // Reset even when nothing was held, so a second call does nothing.
        fakePadKey = 0;
    }

    protected void pointerPressed(int x, int y) {
        PointerState.pressed = true;
        boolean screenHandled = false;
        boolean menuVisible = false;
        if (GameSettings.stateManager != null) {
            menuVisible = GameSettings.stateManager.paused;
        }

        if (menuVisible) {
            // While paused, only a touch strictly inside x 261..379 with y above 270 resumes. For
            // example, (300, 300) resumes but (260, 300) does not. Any other touch falls through
            // to the menu hit test, because screenHandled stays false.
            if (x > 260 && x < 380 && y > 270) {
                this.pressedKeys = 0;
                GameSettings.stateManager.resume();
                return;
            }
        } else if (GameState.currentState == 4) {
            screenHandled = true;
            if (RaceScreen.pointerPressed(x, y)) {
                return;
            }
        } else if (GameState.currentState == 3) {
            screenHandled = true;
            if (MenuScreen.pointerPressed(x, y)) {
                return;
            }
        } else if (GameState.currentState == 0 && !RaceScreen2.menuOpen) {
            screenHandled = true;
            if (RaceScreen2.pointerPressed(x, y)) {
                return;
            }
        }

        if (!screenHandled) {
            // handleTouchZone returns false on every path, so a state-1 touch may press a key
            // there and then still goes on to the menu hit test.
            if (GameState.currentState == 1) {
                if (handleTouchZone(x, y)) {
                    return;
                }
            }

            GameState.log("checkButtonsFromPointer");
            boolean hit = this.checkMenuButtonsFromPointer(x, y);
            GameState.log(new StringBuffer().append("checkButtonsFromPointer ").append(hit).toString());
            if (hit) {
                return;
            }
        }

    }

    protected void pointerReleased(int x, int y) {
        // Releases every source of synthetic keys in turn. softKeyHeld, TextBox.heldKey and
        // fakePadKey are each reset after release, so a source that holds nothing does nothing.
        PointerState.pressed = false;
        this.releaseSoftKey();
        RaceScreen.releaseKey();
        MenuScreen.releaseKey();
        RaceScreen2.releaseKey();
        releaseHeldKey();
        this.releaseFakePad();
    }

    boolean checkMenuButtonsFromPointer(int x, int y) {
        // A soft key still held from an earlier touch is released before this touch is tested.
        this.releaseSoftKey();
        MenuController menu = getActiveMenu();
        if (menu == null) {
            return false;
        } else if (this.checkSoftButtons(x, y, menu)) {
            GameState.log("return because of checkSoftButtonsFromPointer");
            return true;
        } else {
            // Items are tested in snapshot order, and the first one whose rectangle contains the
            // point wins.
            Object[] buttons = menu.snapshot();
            if (buttons != null) {
                int index = findButtonAt(buttons, x, y);
                GameState.log(new StringBuffer().append("findbutton = ").append(index).toString());
                if (index >= 0) {
                    MenuItem item = (MenuItem)buttons[index];
                    // A focusable item closes the menu on the first tap. A dirty item sends the
                    // GameScreen menu in slot 1 back to page 0.
                    if (item.focusable) {
                        GameState.log(" mp.pressButton()");
                        menu.requestClose();
                        return true;
                    }

                    if (item.dirty) {
                        ((GameScreen)GameSettings.screens[1]).menu.setNextPage(0);
                        ((GameScreen)GameSettings.screens[1]).menu.setCurrentPage(0);
                        return true;
                    }

                    // A tap on the highlighted item closes the menu. A tap on another item only
                    // moves the highlight. For example, with item 0 highlighted, a tap on item 2
                    // highlights it, and a second tap on item 2 closes the menu.
                    if (item.equals(menu.current)) {
                        GameState.log(" mp.pressButton() 2");
                        menu.requestClose();
                    } else {
                        GameState.log(" btn.select();");
                        menu.current.unhighlight();
                        menu.current = item;
                        item.highlight();
                    }

                    GameState.log(new StringBuffer().append("pointer hit on menuItem ").append(index).toString());
                    return true;
                }
            }

            return false;
        }
    }

    static int findButtonAt(Object[] buttons, int x, int y) {
        try {
            for(int index = 0; index < buttons.length; ++index) {
                // An element that is not a MenuItem throws ClassCastException at the cast. The
                // catch then ends the search with -1, even if a later element would have matched.
                if (pointInRect(x, y, (MenuItem)buttons[index])) {
                    return index;
                }
            }
        } catch (Exception e) {
        }

        return -1;
    }

    boolean checkSoftButtons(int x, int y, MenuController menu) {
        GameState.log("checkSoftButtonsFromPointer");
        SoftButton[] buttons = menu.softButtons;
        // All three buttons are first tried as fire buttons in the order 0, 2, 1, then as plain
        // buttons in the same order. A plain hit maps 0 to -6, 2 to -7 and 1 to 53.
        if (checkFireButton(menu, x, y, buttons, 0)) {
            this.softKeyHeld = 0;
        } else if (checkFireButton(menu, x, y, buttons, 2)) {
            this.softKeyHeld = 0;
        } else if (checkFireButton(menu, x, y, buttons, 1)) {
            this.softKeyHeld = 0;
        } else if (checkSoftButton(x, y, buttons, 0)) {
            this.softKeyHeld = -6;
        } else if (checkSoftButton(x, y, buttons, 2)) {
            this.softKeyHeld = -7;
        } else if (checkSoftButton(x, y, buttons, 1)) {
            this.softKeyHeld = 53;
        }

        GameState.log("DONE checkSoftButtonsFromPointer");
        // A hit in checkFireButton leaves softKeyHeld at 0, so this method returns false and the
        // caller goes on to the item hit test. Only a plain hit presses a key and returns true.
        // For example, an inactive, non-main-menu button 2 presses -7.
        if (this.softKeyHeld != 0) {
            this.keyPressed(this.softKeyHeld);
            return true;
        } else {
            return false;
        }
    }

    void releaseSoftKey() {
        if (this.softKeyHeld != 0) {
            this.keyReleased(this.softKeyHeld);
        }

        this.softKeyHeld = 0;
    }

    static boolean checkFireButton(MenuController menu, int x, int y, SoftButton[] buttons, int index) {
        GameState.log("checkSoftButtonFireFromPointer");

        try {
            SoftButton button = buttons[index];
            // An active button that is hit closes the menu. An inactive button that is flagged as
            // a main menu button instead sends the GameScreen menu in slot 1 back to page 0.
            if (button.active && pointInRect(x, y, button)) {
                menu.requestClose();
                GameState.log(new StringBuffer().append("fire pointer hit on soft button ").append(index).toString());
                return true;
            } else if (!button.mainMenuButton || !pointInRect(x, y, button)) {
                return false;
            } else {
                GameState.log("pointer hit on isMainMenuButton");
                ((GameScreen)GameSettings.screens[1]).menu.setNextPage(0);
                ((GameScreen)GameSettings.screens[1]).menu.setCurrentPage(0);
                return true;
            }
        } catch (Exception e) {
            GameState.log(new StringBuffer().append("ex ").append(e).toString());
            return false;
        }
    }

    static boolean checkSoftButton(int x, int y, SoftButton[] buttons, int index) {
        GameState.log("checkSoftButtonFromPointer");

        try {
            // Only the rectangle is tested here. The active flag is ignored.
            if (!pointInRect(x, y, buttons[index])) {
                return false;
            } else {
                GameState.log(new StringBuffer().append("pointer hit on soft button ").append(index).toString());
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * TextBox.heldKey is the key code held by handleTouchZone. It is released through
     * the shared canvas and then zeroed, so a repeat call does nothing.
     */
    public static void releaseHeldKey() {
        if (TextBox.heldKey != 0) {
            // The method is static, so the release goes through CCMIDlet.canvas instead of this.
            CCMIDlet.canvas.keyReleased(TextBox.heldKey);
        }

        TextBox.heldKey = 0;
    }

    public static boolean handleTouchZone(int x, int y) {
        releaseHeldKey();
        // A visible scroll icon takes priority. With iconY = 100 and iconHeight = 40, y from 121
        // to 139 presses 56 (KEY_NUM8) and y from 101 to 120 presses 50 (KEY_NUM2).
        if (TextBox.scrollShown && x > TextBox.iconX && x < TextBox.iconX + TextBox.iconWidth && y > TextBox.iconY && y < TextBox.iconY + TextBox.iconHeight) {
            if (y > TextBox.iconY + (TextBox.iconHeight >> 1)) {
                TextBox.heldKey = 56;
            } else {
                TextBox.heldKey = 50;
            }
        }

        if (TextBox.heldKey == 0) {
            // Multiplication binds before the shift, so the thresholds are (7*640)>>3 = 560 and
            // 640>>3 = 80. x > 560 presses 54, x < 80 presses 52, and the middle band presses
            // nothing.
            if (x > 7 * 640 >> 3) {
                TextBox.heldKey = 54;
            }

            if (x < 640 >> 3) {
                TextBox.heldKey = 52;
            }
        }

        if (TextBox.heldKey != 0) {
            // The key stays down until releaseHeldKey, which pointerReleased calls and which also
            // runs at the start of the next touch here.
            CCMIDlet.canvas.keyPressed(TextBox.heldKey);
        }

        return false;
    }

    static boolean pointInRect(int x, int y, Component component) {
        try {
            int left = component.getX();
            int width = component.getWidth();
            // Every bound is strict, so edges miss. A component at x = 10 with width 20 accepts x
            // from 11 to 29 only, and the same holds for y.
            if (x > left && x < left + width) {
                int top = component.getY();
                int height = component.getHeight();
                return y > top && y < top + height;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks stateManager, its current state, the page manager and the current page, and returns null
     * at the first missing link. debugStep records how far the walk got (0..7), and
     * selectedMenuIndex keeps the current page number; paintCanvas calls this every frame just to
     * refresh both. An out-of-range page index is caught and also gives null.
     */
    static MenuController getActiveMenu() {
        try {
            debugStep = 0;
            if (GameSettings.stateManager == null) {
                debugStep = 1;
                return null;
            } else if (GameSettings.stateManager.currentState == null) {
                debugStep = 2;
                return null;
            } else {
                debugStep = 3;
                PageManager pages = GameSettings.stateManager.currentState.menu;
                debugStep = 4;
                if (pages == null) {
                    return null;
                } else {
                    debugStep = 5;
                    selectedMenuIndex = pages.currentPage;
                    debugStep = 6;
                    MenuController menu = pages.pages[selectedMenuIndex];
                    debugStep = 7;
                    return menu;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }
}
