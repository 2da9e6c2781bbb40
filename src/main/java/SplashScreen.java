/*
 * Runs the startup splash. A staged loader first builds a small 3D scene with two cars on the
 * splash track. A timed sequence then moves the cars along the track, overlays the logos, shows a
 * second logo screen and finally switches to screens[1]. onEnter is called repeatedly and runs one
 * loading stage per call; once isDone turns true, each handleKey call advances the timeline by the
 * real time since the previous call and draws the frame. update and draw pause and resume that
 * timeline, while onExit frees the scene, images, level and second car.
 */
import TelviNex.Camera;
import TelviNex.ChaseCamera;
import TelviNex.Matrix;
import TelviNex.Scene3D;
import TelviNex.SceneRoot;
import TelviNex.Vector3;

import ZenmeLix.ImageLoader;
import ZenmeLix.Screen;

import Menu.Align;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Screen {

    private Image logoPlaceholder;
    private Image fishlabsLogo;
    private Image logo;
    private Image textImage;
    private Image abyssLogo;
    private Image topBarImage;
    private Image bottomBarImage;
    /**
     * Static length, in milliseconds, of the opening white phase. The constructor sets it to 0, so
     * the timeline starts straight in the 3D phase and every later boundary is measured from 0.
     */
    private static int delayMs = 4000;
    private boolean paused = false;
    private long lastTime;
    private long prevTime;
    private long frameDelta;
    private long elapsed = 0;
    private SceneRoot sceneRoot;
    private Vector3 chaseCamera;
    private Scene3D scene3D;
    /**
     * Position of the first car along the track as a fraction from 0 to 1, passed to sampleMatrix.
     * The second car is placed 0.557 ahead of it.
     */
    private float progress;
    private Matrix matrix;
    private Camera carPosition;
    private Camera secondCarPosition;
    private int savedCar;
    int prevX ;
    int prevY  ;
    private CarLoader carLoader;
    private boolean running;
    /**
     * Stage number run by the next onEnter call.
     */
    private int setupStep= 10;

    public SplashScreen() {
        elapsed = 0;
        delayMs = 0;
    }

    @Override
    public void onEnter() {
        // Loads one stage per call, counting down from 10
        switch(setupStep) {
            case 10:
                // Car number 4 is used while the splash runs, and the previous choice is kept in
                // savedCar.
                savedCar= GameSettings.selectedCar;
                GameSettings.selectedCar= 4;
                prevY = 0;
                prevX = 0;
                // progress starts at 0.23, so the first car's opening run up to 0.323 covers 0.093
                // of the track.
                progress = 0.23f;
                matrix = new Matrix();
                matrix.reset();
                carPosition = new Camera();
                secondCarPosition = new Camera();
                Engine.reset();
                Engine.init(false);
                break;

            case 9:
                // The splash track is loaded only after any earlier level is unloaded. Its
                // difficulty value sets the background colour, and a second car is loaded through
                // CarLoader with argument 1 and no start offset.
                Level.unload();
                Level.load("/content/level/splash.wb1", false);
                GameSettings.setBackgroundColor(Level.difficulty);
                carLoader = new CarLoader();
                carLoader.load(1, null);
                carLoader.setStartOffset(0, 0, 0);
                break;

            case 8:
                scene3D = Scene3D.create(GameSettings.screenWidth, GameSettings.screenHeight, 796,
                        5, 8192);
                sceneRoot = new SceneRoot();
                sceneRoot.addChild(scene3D);
                chaseCamera = new ChaseCamera(Engine.car,
                        scene3D);
                sceneRoot.addUpdatable(chaseCamera);
                GameSettings.renderer.setCamera(scene3D);
                // The car is placed at the start pose's x and z with height 0. Its yaw is the pose
                // angle in degrees converted to 4096 units per full turn and negated, so 90
                // degrees gives -1024.
                Engine.car.setPosition((int) Level.startPose[0], 0,
                        (int) Level.startPose[2]);
                Engine.car.setRotation(0,
                        -(int) (Level.startPose[3] / 360.0F * 4096.0F), 0);
                Engine.motion.reset();
                Level.placeAtStart(Engine.car, Engine.motion);
                break;

            case 7:
                try {
                    logo = ImageLoader.loadResourceImage("/content/interface/logo.png");
                    fishlabsLogo = ImageLoader.loadResourceImage("/content/interface/splash/fishlabs_logo.png");
                    textImage = ImageLoader.loadResourceImage("/content/interface/splash/text.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }                break;

            case 6:
                try {
                    abyssLogo = ImageLoader.loadResourceImage("/content/interface/splash/abyss_logo.png");
                    topBarImage = ImageLoader.loadImage("/content/interface/balken_oben.png");
                    bottomBarImage = ImageLoader.loadResourceImage("/content/interface/balken_unten.png");
                    topBarImage = ImageLoader.loadImageSized("/content/interface/balken_oben.png", GameSettings.screenWidth, topBarImage.getHeight());
                    bottomBarImage = ImageLoader.loadImageSized("/content/interface/balken_unten.png", GameSettings.screenWidth, bottomBarImage.getHeight());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 5:
                // The camera scene is rebuilt from the track matrix at 0.323, the point where the
                // first car stops in its opening run. It replaces the scene3D made in stage 8 and
                // is handed to the renderer.
                matrix = Level.track.sampleMatrix( 0.323f, matrix);
                scene3D = Level.createScene(matrix.getTranslation(), matrix.getAngles());
                scene3D.translate(0, 0, 0);
                scene3D.setFov(800);
                GameSettings.renderer.setCamera(scene3D);
                elapsed= 0;
                break;

            case 4:
                if (GameSettings.soundEnabled) {
                    // Music starts only when sound is on. currentMusic is stored so the game loop
                    // in CCMIDlet can restart it after an interruption.
                    GameSettings.currentMusic = "/content/sound/speed_spirit.mid";
                    GameSettings.musicPlayer.playMusic(GameSettings.currentMusic);
                }
                break;

            default:
                break;
        }

        // Stages 3 and below do nothing, so the call that starts at stage 3 brings setupStep to 2;
        // that is the eighth call. Later calls keep counting down and restart the timers each
        // time.
        setupStep--;

        System.gc();

        // isDone becomes true once setupStep reaches 2 or below, and the timers start there so the
        // animation begins from that moment.
        if(setupStep <= 2) {
            lastTime = prevTime = System.currentTimeMillis();
            running = true;
        }
    }

    @Override
    public void onExit() {
        // The screen is filled white and the canvas painted before GameSettings.init runs and the
        // splash resources are released.
        GameSettings.screenGraphics.setColor(0xffffff);
        GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        GameView.paintCanvas(GameSettings.gameCanvas, GameSettings.screenGraphics);
        GameSettings.init();
        chaseCamera = null;
        sceneRoot = null;
        logoPlaceholder = null;
        fishlabsLogo = null;
        logo = null;
        abyssLogo = null;
        bottomBarImage = null;
        topBarImage = null;
        Engine.reset();
        Level.unload();
        if (carLoader != null) carLoader.release();
        carLoader = null;
        // Restores the car chosen before the splash and resets setupStep to 10 so the screen can be
        // loaded again from scratch.
        GameSettings.selectedCar = savedCar;
        setupStep= 10;
        System.gc();
        running = false;
    }

    public boolean isDone() {
        return running;
    }

    public void updateScene() {

        // Both cars clamp their track position at 1, the end of the track.
        if (progress > 1.0f) {
            progress = 1.0f;
        }

        matrix = Level.track.sampleMatrix( progress, matrix);
        Engine.car.getTransform().copyFrom(matrix);
        Engine.car.translate(0, 0, 0);

        // The shadow copies the car's transform, then its height is replaced by the terrain height
        // under the car's x and z. This keeps it on the ground instead of at the car's height.
        Engine.car.update(false);
        Engine.shadow.getTransform().copyFrom(Engine.car.getTransform());
        Engine.shadow.translate(0, 0, 0);

        Engine.shadow.setPosition( Engine.car.getWorldX(), Level.terrain.getHeight(Engine.car.getWorldX(), Engine.car.getWorldZ()), Engine.car.getWorldZ());

        // prevX and prevY are written for both cars in turn, so after this method they hold the
        // second car's previous x and y.
        prevX = carPosition.x;
        prevY = carPosition.y;
        carPosition = Engine.car.copyWorldTranslationTo( carPosition );

        // Example: at progress 0.323 the second car sits at 0.88; from progress 0.443 onward it
        // stays clamped at 1.
        float secondCarProgress = progress + 0.557f;
        if (secondCarProgress > 1.0f) {
            secondCarProgress = 1.0f;
        }

        // matrix is reused as the output of each sampleMatrix call, so the first car's pose must
        // be copied out before this call overwrites it.
        matrix = Level.track.sampleMatrix( secondCarProgress, matrix);
        carLoader.scene.getTransform().copyFrom(matrix);
        carLoader.scene.translate(0, 0, 0);
        carLoader.scene.update(false);



        prevX = secondCarPosition.x;
        prevY= secondCarPosition.y;
        secondCarPosition = carLoader.chassisMesh.copyWorldTranslationTo( secondCarPosition) ;

        // Level.update receives the milliseconds measured by the latest handleKey call.
        carLoader.physics.update();
        Level.update( frameDelta);
    }

    /**
     * Draws the sky, terrain, shadow, first car, second car body and second car scene in that
     * order, then renders the queued passes between sceneGraph begin and end. Any exception
     * silently drops the rest of the frame.
     */
    private void drawScene() {
        try {
            Graphics g = GameSettings.screenGraphics;
            if(Level.sky != null) {
                GameSettings.renderer.render(Level.sky);
            }
            Level.terrain.render(scene3D, GameSettings.renderer);

            GameSettings.renderer.render(Engine.shadow);
            GameSettings.renderer.render(Engine.car);
            GameSettings.renderer.render(carLoader.bodyMesh);
            GameSettings.renderer.render(carLoader.scene);

            GameSettings.sceneGraph.begin(g);

            GameSettings.renderer.renderPasses();

            GameSettings.sceneGraph.end(g);

        } catch (Exception ex) {
        }
    }

    public void handleKey(int key) {
        // frameDelta is the wall time since the previous call. While paused it is measured but not
        // added to elapsed, so the timeline stands still.
        prevTime = lastTime;
        lastTime = System.currentTimeMillis();
        frameDelta = (lastTime - prevTime);

        if (paused) {
            prevTime = lastTime;
        } else {
            elapsed += frameDelta;

            // With delayMs at 0, the phases run as follows. From 0 to 7500 ms the 3D scene is
            // shown with the logos, from 7500 to 11500 ms a white screen shows the second logo,
            // and after that the state switches to screens[1].
            if (elapsed < delayMs) {
                GameSettings.screenGraphics.setColor(0xffffff);
                GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                Align.drawImage(logoPlaceholder, 0, 0, 16773120);
            } else if (elapsed < (delayMs + 7500)) {
                GameSettings.screenGraphics.setColor(GameSettings.backgroundColor);
                GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);

                if (elapsed < (delayMs + 4000)) {
                    // Starting from 0.23, the first car reaches the 0.323 cap after about 1395 ms
                    // of frames. The cap makes the logo check below exact.
                    if (progress < 0.323f) {
                        // Progress grows by 1 per 15000 ms; moving from 0 to 0.323 takes about 4.8 s,
                        // but this step stops after 4 s.
                        progress += frameDelta / 15000.0f;
                        if (progress > 0.323f) {
                            progress = 0.323f;
                        }
                        updateScene();
                    }
                }

                // After a hold from 4000 to 5000 ms, the car moves again until progress reaches
                // 0.43, about 1.6 s later. The check comes before the addition, so the last step
                // may pass 0.43 slightly.
                if (elapsed > (delayMs + 4000 + 1000)) {
                    if (progress < 0.43f) {
                        progress += frameDelta / 15000.0f;
                        updateScene();
                    }
                }

                drawScene();

                Align.drawImage(topBarImage, 0, 0, 5591040);
                Align.drawImage(bottomBarImage, 0, 0, 10063872);

                // The logos appear once the first car has reached 0.323. The text image is left
                // out on screens narrower than 176 pixels.
                if (progress >= 0.323f) {
                    Align.drawImage(logo, ImageLoader.scaleWidth(10), ImageLoader.scaleHeight(10), 6709248);
                    Align.drawImage(fishlabsLogo, ImageLoader.scaleWidth(5), ImageLoader.scaleHeight(5), 11182080);

                    if (GameSettings.screenWidth >= 176) {
                        Align.drawImage(textImage, ImageLoader.scaleWidth(5), ImageLoader.scaleHeight(5), 10063872);
                    }
                }
            } else if (elapsed < (delayMs + 7500 + 4000)) {
                GameSettings.screenGraphics.setColor(0xffffff);
                GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                Align.drawImage(abyssLogo, 0, 0, 16773120);
            } else {
                GameSettings.selectedCar = 0;
                GameSettings.stateManager.setState(GameSettings.screens[1]);
            }
        }


    }

    public void update() {
        // update pauses the timeline and mutes music; draw resumes the timeline, the timer and
        // the music.
        paused = true;
        GameSettings.musicPlayer.pauseMusic();
    }

    public void draw() {
        paused = false;
        lastTime = System.currentTimeMillis();
        GameSettings.musicPlayer.resumeMusic();
    }
}
