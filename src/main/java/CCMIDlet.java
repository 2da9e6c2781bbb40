import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import Velrador.GameState;
import ZenmeLix.Updatable;
import Physics.MotionController;

/**
 * Game MIDlet that owns the canvas and a single game-loop thread; the loop runs until destroyApp
 * sets destroyRequested.
 */
public class CCMIDlet extends MIDlet implements Runnable, Updatable {
    public static GameView canvas;
    private Display display;
    public boolean paused;
    public boolean threadStarted;
    private volatile boolean destroyRequested;   /* requested to destroy */
    private volatile boolean finished;
    public Thread gameThread;
    private Vector pendingEvents;

    private int counter;
    
    /**
     * Creates a new MIDlet object
     */
    public CCMIDlet() {
        paused= false;
        finished= false;
        threadStarted= false;
        destroyRequested= false;
        pendingEvents= new Vector();
        // The orientation is applied before loadSettings, so any stored settings loaded afterwards take
        // precedence over this default.
        GameSettings.applyOrientation((short) 0);
        GameSettings.loadSettings();
        display = Display.getDisplay(this);
        // The canvas is static and handed to Debug right after creation, so it must exist before
        // anything logs through GameState.
        canvas = new GameView(this);
        GameState.canvas= canvas;
        MotionController.display= Display.getDisplay(this);
        counter= 0;
    }

    public void startApp() {
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        // destroyRequested is only set by destroyApp; this branch clears it and restarts the loop
        // thread only if none was ever created, instead of starting a second one.
        if(destroyRequested) {
            destroyRequested= false;
            paused= false;
            if(GameSettings.stateManager != null) {
                if(GameSettings.stateManager.getState() != null) {
                    GameSettings.stateManager.getState().draw();
                }
            }
            if(gameThread == null){
                gameThread= new Thread(this);
                gameThread.start();
            }
            return;
        }
        // threadStarted guards against a second game thread when the platform calls startApp again
        // after a pause.
        if(!threadStarted) {
            gameThread= new Thread(this);
            gameThread.start();
            threadStarted= true;
            
        }
    }
    public void pauseApp() {
        GameSettings.stateManager.pause();
    }
    
    /**
     * Shuts the game down and notifies the platform that the MIDlet is destroyed
     */
    public void destroyApp(boolean force) {
        // finished makes the loop return on its next pass and destroyRequested ends the while
        // condition, so the thread stops even if it is mid-frame.
        paused= true;
        destroyRequested= true;
        finished= true;
        if(canvas != null) {
            // Before notifyDestroyed the canvas stops the music, saves the settings and lets the
            // current screen exit.
            canvas.saveAndExit();
        }
        notifyDestroyed();
    }
    
    public void run() {
        while(!destroyRequested) {
            try {
                if(!finished) {
                    // Restarts the current music file when the music was interrupted but the
                    // MIDlet itself is not paused, for example after the audio device came back.
                    if (GameSettings.musicInterrupted && !paused) {
                        if (GameSettings.currentMusic != null) {
                            GameSettings.musicPlayer.playMusic(GameSettings.currentMusic);
                        }
                    }
                    canvas.tickKeyHold();
                    canvas.updateFrame();
                    try {
                        // The 10 ms sleep per frame yields the CPU; frame timing is measured
                        // elsewhere from wall-clock time, not from this delay.
                        Thread.sleep(10L);  
                    } catch(InterruptedException e) {}
                    // Input is latched only while not paused, so keys pressed while paused do not
                    // carry into the next frame.
                    if(!paused) {
                        canvas.latchInput();
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void quit() {
        destroyApp(false);
    }
    
    /** Updatable hook, reached only through StateManager.updateHost; a frame is driven by run(). */
    public void update() {
    }
    
}
