import Velrador.GameState;

import ZenmeLix.ImageLoader;
import ZenmeLix.Screen;
import ZenmeLix.Updatable;
import ZenmeLix.LoadingThread;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Holds the current Screen and switches between screens. It also shows a pause screen while
 * paused is true.
 */
public class StateManager {

    public Screen currentState = null;
    private boolean stateChanged = false;
    private LoadingThread dialog;
    public Updatable host;

    public boolean paused;
    private Image resumeImage;

    public String message = "";

    public StateManager(Updatable mainGame, GameCanvas gameCanvas, LoadingThread loadingDialog) {
        host = mainGame;
        dialog = loadingDialog;

        if (dialog != null) {
            dialog.setCanvas(gameCanvas);
        }

        resumeImage = ImageLoader.loadResourceImage("/content/interface/soft_play.png");

        paused = false;
    }

    /**
     * Marks the state by its index in GameSettings.screens, matched with equals. A screen not in that
     * array leaves "no state" with flags 0. The old screen exits now, while the new screen's
     * onEnter is deferred to render.
     */
    public void setState(Screen nextState) {

        GameState.flags = 0;
        GameState.stateName = "no state";

        for (int i = 0; i < GameSettings.screens.length; i++) {
            if (nextState.equals(GameSettings.screens[i])) {
                GameState.stateName = "grh.M_" + i;
                GameState.currentState = i;
            }
        }

        // safely exit any current state and switch to a new one //
        if (currentState != null) {

            // A loading dialog that is still running is asked to stop before the old screen is
            // torn down.
            if ((dialog != null) && (dialog.running)) {
                dialog.requestStop();
            }

            currentState.onExit();
        }

        currentState = nextState;
        stateChanged = true;
    }

    public Screen getState() {
        return currentState;
    }

    public void updateHost() {
        host.update();
    }

    /**
     * Shows the pause screen. The current screen is paused only if it has finished entering.
     */
    public void pause() {
        // show the pause screen //
        paused = true;

        // pause the audio engine //
        if (GameSettings.soundEnabled && GameSettings.audio != null) {
            GameSettings.audio.stop();
        }

        // start the loading dialog //
        if ((dialog != null) && (!dialog.running)) {
            dialog.start();
        }

        // pause the current state if it is active //
        if ((currentState != null) && (currentState.isDone())) {
            currentState.update();
        }
    }

    /**
     * Leaves pause. The screen is resumed only if it has finished entering. Otherwise a black
     * frame is painted and the ready dialog is stopped.
     */
    public void resume() {
        paused = false;

        // start the audio engine //
        if (GameSettings.soundEnabled && GameSettings.audio != null) {
            GameSettings.audio.start();
        }

        // tell the current state if it is active //
        if ((currentState != null) && (currentState.isDone())) {
            currentState.draw();
        }


        if ((dialog != null) && (!currentState.isDone()) && (!dialog.running)) {
            GameSettings.screenGraphics.setColor(0);
            GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            GameView.paintCanvas(GameSettings.gameCanvas, GameSettings.screenGraphics);  // fa update sovrapp grafica //

            dialog.stop();
        }
    }

    /**
     * Called each frame. While paused, only the pause screen and message are drawn.
     */
    public void render(int keys) {

        // do nothing if paused, otherwise pass one game key event to the current state, and render //
        if (paused) {
            drawPauseScreen();

            if (message != "") {
                GameSettings.screenGraphics.setColor(255, 0, 0);
                GameSettings.screenGraphics.drawString(message, 40, 40, 0);
            }
            return;
        }

        // wait, if the dialog is up //
        if (stateChanged) {
            if (!currentState.isDone()) {
                currentState.onEnter();
            } else {
                stateChanged = false;
                if (dialog != null) {
                    dialog.restart();
                }
            }
        } else if ((currentState != null) && (!paused)) {
            currentState.handleKey(keys);
        }

        if (message != "") {
            GameSettings.screenGraphics.setColor(255, 0, 0);
            GameSettings.screenGraphics.drawString(message, 40, 40, 0);
        }
    }

    private void drawPauseScreen() {
        // draw the screen //
        int h = resumeImage.getHeight();
        int w = resumeImage.getWidth();
        GameSettings.screenGraphics.setColor(0);
        GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        GameSettings.screenGraphics.setColor(0xFFFFFF);
        // Language indices 0 to 4 have their own labels. Any other index falls back to "RESUME".
        switch (GameSettings.strings.getLanguage()) {
            case 0:
                GameSettings.screenGraphics.drawString("FORTSETZEN", GameSettings.screenWidth >> 1, GameSettings.screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                GameSettings.screenGraphics.drawString("RESUME", GameSettings.screenWidth >> 1, GameSettings.screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                GameSettings.screenGraphics.drawString("CONTINUER", GameSettings.screenWidth >> 1, GameSettings.screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                GameSettings.screenGraphics.drawString("CONTINUARE", GameSettings.screenWidth >> 1, GameSettings.screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                GameSettings.screenGraphics.drawString("CONTINUAR", GameSettings.screenWidth >> 1, GameSettings.screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                GameSettings.screenGraphics.drawString("RESUME", GameSettings.screenWidth >> 1, GameSettings.screenHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        // The resume icon is centred horizontally, 1 px above the bottom edge.
        GameSettings.screenGraphics.drawImage(resumeImage, (GameSettings.screenWidth >> 1) - (w >> 1), GameSettings.screenHeight - h - 1, Graphics.TOP | Graphics.LEFT);
        GameView.paintCanvas(GameSettings.gameCanvas, GameSettings.screenGraphics);
    }

    public void releaseDialog() {
        if ((dialog != null) && (dialog.running)) {
            dialog.requestStop();
        }
    }
}
