/*
 * Background loop that, every half second while running is set and no stop is requested, logs
 * progress and flushes the canvas graphics when a canvas is set.
 */
package ZenmeLix;

import javax.microedition.lcdui.game.GameCanvas;

import Velrador.GameState;

public class LoadingThread implements Runnable
{
	public volatile boolean running = false;

	private GameCanvas canvas;
	private Thread thread;
	private volatile boolean stopRequested;

	public LoadingThread() {
	}

	public void setCanvas(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void run() {
		// stop or requestStop ends the loop after the current sleep; an interrupted sleep also
		// ends it.
		while (running && !stopRequested) {
		    logProgress();
			if (canvas != null) {
				canvas.flushGraphics();
			}
			try {
				Thread.sleep(500);
			} catch (Exception exp) {
				running = false;
			}
		}
	}

	public void logProgress() {
	    GameState.log("loading thread ..." + System.currentTimeMillis());
	}

	public void stop() {
		running = false;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public void start() {
		stopRequested = false;
		running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void restart() {
		stopRequested = false;
		running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}
}
