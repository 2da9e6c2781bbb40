/*
 * Shows the selected car in a 3D scene, lets the player step through seven cars and then move on
 * to another screen. onEnter builds the engine, scene, camera, images and a one-page menu. Each
 * frame, StateManager.render calls handleKey, which measures elapsed time, advances a small phase
 * machine, draws the scene and the HUD, and reads keys. update and draw pause and resume the
 * screen. drawHud fills the static button arrays, which the static pointerPressed reads to turn
 * touches into key presses on the canvas.
 */
import TelviNex.Camera;
import TelviNex.ChaseCamera;
import TelviNex.FixedMath;
import TelviNex.Scene3D;
import TelviNex.SceneRoot;
import TelviNex.Vector3;

import ZenmeLix.ImageLoader;
import ZenmeLix.Screen;

import Menu.MenuCallback;
import Menu.PageManager;
import Menu.MenuController;
import Menu.SoftButtonIcon;
import Menu.MenuLayout;
import Menu.TextItem;
import Menu.TextDrawer;
import Menu.Align;
import Menu.Component;

import Physics.MotionController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MenuScreen extends Screen {

	/**
	 * Phase machine: 0 accepts input, 2 and 3 rebuild the car after a change, 1 returns to 0, 4
	 * marks leaving, and 5 switches screens at once.
	 */
	private short phase = 0;
	private Camera camera;
	private Scene3D renderTarget;
	private Vector3 chaseCamera;

	private Image scrollHImage;
	private Image backImage;

	private Image playImage;
	private Image topBarImage;
	private Image bottomBarImage;
	private Image lockImage;

	private long prevTime;
	private long lastTime;
	/**
	 * Milliseconds between the last two handleKey calls; it drives the motion update, the cooldown
	 * and the hint timer.
	 */
	private long frameDelta;
	private long idleTime;
	private long accumulator;

	private boolean active;
	/**
	 * Input is read only once this falls below 0. At 50 ms per frame, 1000 takes 21 frames, since
	 * 20 frames leave exactly 0.
	 */
	private long cooldown;

	private boolean exitRequested;
	private String titleText;

	private boolean canContinue;
	/**
	 * Counts down only in frames where the hint is drawn, so 2000 ms at 50 ms per frame shows the
	 * hint for 40 frames.
	 */
	private long hintTimer;

	private SceneRoot world;

	private boolean paused = false;

	public void onEnter() {

		frameDelta = 0;
		// Both times start at now, so the first frameDelta covers only the time since entry.
		prevTime = lastTime = System.currentTimeMillis();
		phase = 0;
		accumulator = 0;
		idleTime = 0;

		camera = new Camera();

		titleText = GameSettings.strings.getLabel(37).toUpperCase();
		// A car can be played only when its index is below GameSettings.unlockedCars. A locked car
		// shows the hint overlay for 2000 ms.
		if (GameSettings.selectedCar < GameSettings.unlockedCars) {
			canContinue = true;
			hintTimer = 0;
		} else {
			canContinue = false;
			hintTimer = 2000;
		}

		try {

			Engine.init(false);

			Engine.car.setPosition(0, 0, -110);
			renderTarget = Scene3D.create(GameSettings.screenWidth, GameSettings.screenHeight, 512, 5, 8192);

			world = new SceneRoot();
			world.addChild(renderTarget);

			chaseCamera = new ChaseCamera(Engine.car, renderTarget);

			world.addUpdatable(chaseCamera);
			GameSettings.renderer.setCamera(renderTarget);

			scrollHImage = ImageLoader.loadResourceImage("/content/interface/soft_scroll_h.png");

			backImage = ImageLoader.loadResourceImage("/content/interface/soft_back.png");

			playImage = ImageLoader.loadResourceImage("/content/interface/soft_play.png");

			lockImage = ImageLoader.loadResourceImage("/content/interface/schloss.png");

			topBarImage = ImageLoader.loadImage("/content/interface/balken_oben.png");
			bottomBarImage = ImageLoader.loadResourceImage("/content/interface/balken_unten.png");
			// The first load only gives the bar's height. The reload stretches the bar to screen
			// width at that height.
			topBarImage = ImageLoader.loadImageSized("/content/interface/balken_oben.png", GameSettings.screenWidth, topBarImage.getHeight());
			bottomBarImage = ImageLoader.loadImageSized("/content/interface/balken_unten.png", GameSettings.screenWidth, bottomBarImage.getHeight());

		} catch (Exception ex) {
			// A failure in any step above is printed and onEnter goes on, so fields assigned after
			// it keep their earlier values.
			ex.printStackTrace();
		}

        menu = new PageManager();

		// PRIMA PAGINA MENU
		MenuController accelerationPage = new MenuController();
		accelerationPage.push(new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_back.png", 5, GameSettings.screenHeight - 19, 0, new MenuCallback() {
                public void onAction() {
					exitRequested = false;
                }

                public boolean canAct() {
                    return true;
				}
			}));


		Component accelerationItems = new MenuLayout(GameSettings.menuMargin, 10, GameSettings.screenWidth, GameSettings.screenHeight, GameSettings.screenGraphics);
		// Label 28 turns automatic acceleration off and label 27 turns it on; both set phase 4.
		accelerationItems.add(new TextItem(GameSettings.strings, 28, GameSettings.screenGraphics, new MenuCallback() {

						private boolean autoAccelerate = false;

						public void onAction() {
							MotionController.autoAccelerate = autoAccelerate;
							phase = 4;
						}

						public boolean canAct() {
							return true;
						}
					}));
		accelerationItems.add(new TextItem(GameSettings.strings, 27, GameSettings.screenGraphics, new MenuCallback() {

						private boolean autoAccelerate = true;

						public void onAction() {
							MotionController.autoAccelerate = autoAccelerate;
							phase = 4;
						}

						public boolean canAct() {
							return true;
						}
					}));
		accelerationPage.push(accelerationItems);
		menu.addPage(accelerationPage);

		menu.start();

		exitRequested = false;
		// Blocks input for the first second so a key still held from the previous screen does
		// nothing here.
		cooldown = 1000;

		MotionController.manualGearbox = false;

		active = true;
	}

	/**
	 * Rebuilds the engine for the newly selected car and re-checks the lock. A locked car gets the
	 * full 2000 ms hint again.
	 */
	public void reset() {
		Engine.reset();
		Engine.init(false);
		// init builds a new car node; put it where onEnter put the first one, where the camera aims.
		Engine.car.setPosition(0, 0, -110);
		Engine.motion.reset();

		if (GameSettings.selectedCar < GameSettings.unlockedCars) {
			canContinue = true;
			hintTimer = 0;
		} else {
			canContinue = false;
			hintTimer = 2000;
		}
	}

	/**
	 * active becomes false, so isDone returns false. StateManager.render calls onEnter again on a
	 * later entry while isDone is false.
	 */
	public void onExit() {

		// shut down the engine //
		Engine.reset();

		camera = null;
		playImage = null;
		backImage = null;
		scrollHImage = null;
		lockImage = null;
		bottomBarImage = null;
		topBarImage = null;

		System.gc();

		active = false;
	}

	public boolean isDone() {
		return active;
	}

	public void handleKey(int keys) {
		// update the animation //
		prevTime = lastTime;
		lastTime = System.currentTimeMillis();
		frameDelta = lastTime - prevTime;

		// While paused, prevTime follows lastTime so that no paused time builds up.
		if (paused) {
			prevTime = lastTime;
		}

		if (active && !paused) {
			cooldown = cooldown - frameDelta;

			// A car change moves through phases 2, 3 and 1 back to 0 within this one call, so the
			// rebuild happens in the same frame as the key press.
			if (phase == 2) {
				phase = 3;
			}

			if (phase == 3) {
				reset();
				Engine.motion.reset();
				phase = 1;
			}

			if (phase == 1) {
				phase = 0;
			}

			drawScene();
			drawHud();

			// Leaving turns automatic acceleration on and the manual gearbox off. The next screen
			// is screens[0] or screens[5], chosen by startState; any other startState stays here.
			if (exitRequested) {
				menu.requestClose();
				MotionController.autoAccelerate = true;
				MotionController.manualGearbox = false;
				phase = 4;

				if (phase == 4) {
					if (GameSettings.startState == 0) {
						GameSettings.stateManager.setState(GameSettings.screens[0]);
					} else if (GameSettings.startState == 1) {
						GameSettings.stateManager.setState(GameSettings.screens[5]);
					}
					return;
				}
			} else {
				// get a input key (if present) //
				if (((keys & GameSettings.leftKey) != 0) && (cooldown < 0) && (phase == 0)) {
					cooldown = 1000;
					phase = 2;

					// Wraps around from index 0 to 6.
					GameSettings.selectedCar--;
					if (GameSettings.selectedCar < 0) GameSettings.selectedCar = 6;
				}

				if (((keys & GameSettings.rightKey) != 0) && (cooldown < 0) && (phase == 0)) {
					cooldown = 1000;
					phase = 2;

					GameSettings.selectedCar++;
					// Wraps around from index 6 to 0.
					if (GameSettings.selectedCar >= 7 ) GameSettings.selectedCar = 0;
				}

				if (!exitRequested) {
					// Fire or bit 0x2000 continues, but only after the cooldown and only with an
					// unlocked car.
					if (((keys & GameCanvas.FIRE_PRESSED) != 0 || (keys & 0x2000) != 0) && (cooldown < 0) && canContinue) {
						exitRequested = true;
						menu.setCurrentPage(1);
					}
				}

				// Unlike left and right, this ignores the phase and only needs the cooldown to
				// have passed.
				if (((keys & 0x4000) != 0) && (cooldown < 0)) {
					phase = 5;
				}

				if (phase == 5) {
					if (GameSettings.startState == 0) {
						GameSettings.stateManager.setState(GameSettings.screens[4]);
					} else {
						GameSettings.stateManager.setState(GameSettings.screens[1]);
					}
					return;
				}
			}
		}
	}

	private void drawScene() {
		GameSettings.screenGraphics.setColor(0x222222);
		GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);

		Engine.motion.updateNode(frameDelta);
		// x and z come from FixedMath.sin and FixedMath.cos of the millisecond clock, shifted
		// right by 3, with y fixed at 100. The camera's position therefore circles over time.
		renderTarget.setPosition(FixedMath.sin((int)lastTime) >> 3, 100, FixedMath.cos((int)lastTime) >> 3);
		GameSettings.renderer.render(Engine.car);

		GameSettings.sceneGraph.begin(GameSettings.screenGraphics);

		GameSettings.renderer.renderPasses();
		GameSettings.sceneGraph.end(GameSettings.screenGraphics);
	}

	private void drawHud() {

		// print the header //
		TextDrawer.select(2);
		int titleWidth = TextDrawer.stringWidth(titleText);

		GameSettings.screenGraphics.setColor(0xFFFFFF);
        GameSettings.screenGraphics.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameSettings.screenGraphics.drawImage(bottomBarImage, 0, GameSettings.screenHeight - bottomBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);

		// The title is hidden in phase 4.
		if (phase != 4) {
			// Centred: with a screen 240 wide and a title 100 wide, x = 120 - 50 = 70.
			TextDrawer.drawLeft(titleText, (GameSettings.screenWidth >> 1) - (titleWidth >> 1), (GameSettings.defaultMargin >> 1) + 5 - (TextDrawer.currentHeight() >> 1));
			GameSettings.screenGraphics.setColor(0x888888);
		}

		//Disegna i soft button//
		if (!exitRequested) {

			// Button geometry is computed once and kept in static fields. pointerPressed hit-tests these
			// arrays, so before the first HUD draw every width is 0 and no touch can match.
			if (buttonsInitialized==false) {

				buttonWidths[0] = backImage.getWidth();
				buttonX[0] = SoftButtonIcon.computeX(buttonWidths[0], 0);
				buttonHeights[0] = backImage.getHeight();
				buttonY[0] = SoftButtonIcon.computeY(buttonHeights[0], 0);

				buttonWidths[1] = scrollHImage.getWidth();
				buttonX[1] = SoftButtonIcon.computeX(buttonWidths[1], 1);
				buttonHeights[1] = scrollHImage.getHeight();
				buttonY[1] = SoftButtonIcon.computeY(buttonHeights[1], 1);

				buttonWidths[2] = playImage.getWidth();
				buttonX[2] = SoftButtonIcon.computeX(buttonWidths[2], 2);
				buttonHeights[2] = playImage.getHeight();
				buttonY[2] = SoftButtonIcon.computeY(buttonHeights[2], 2);

				buttonsInitialized = true;
			}

			//Disegna il pulsante BACK
			SoftButtonIcon.drawIcon(GameSettings.screenGraphics, backImage, buttonX[0], buttonY[0], buttonWidths[0], buttonHeights[0]);

			//Disegna il pulsante SCROLL_H
            SoftButtonIcon.drawIcon(GameSettings.screenGraphics, scrollHImage, buttonX[1], buttonY[1], buttonWidths[1], buttonHeights[1], true);

			//Disegna il pulsante PLAY (disabilitato se macchina bloccata)
			if (canContinue) {
				SoftButtonIcon.drawIcon(GameSettings.screenGraphics, playImage, buttonX[2], buttonY[2], buttonWidths[2], buttonHeights[2]);
			} else {
				// A locked car shows the lock image centred on screen in place of the play button.
				GameSettings.screenGraphics.drawImage(lockImage, (GameSettings.screenWidth >> 1) - (lockImage.getWidth() >> 1) , (GameSettings.screenHeight >> 1) - (lockImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			}

			//Disegna il nome della macchina corrente
			TextDrawer.select(1);
			// GameSettings.carNames must have at least 7 entries, one per car index.
			TextDrawer.drawLeft(GameSettings.carNames[GameSettings.selectedCar], 10, GameSettings.screenHeight - 24 - 24);
		}

		//Disegna i messaggi di istruzioni in sovrimpressione//
		if ((!exitRequested || phase == 4) && hintTimer > 0) {
			Align.drawText(GameSettings.strings.getLabel(38), 0, (-(TextDrawer.currentHeight() >> 1)), 0xFFF000);
			Align.drawText(GameSettings.strings.getLabel(39), 0, (TextDrawer.currentHeight() >> 1), 0xFFF000);
			hintTimer = hintTimer - frameDelta;
		}
	}

	/**
	 * Called by StateManager.pause: pauses the screen and the audio.
	 */
	public void update() {

		paused = true;
		GameSettings.audio.pause();
	}

	/**
	 * Called by StateManager.resume when resuming. Resetting lastTime keeps the paused time
	 * out of the next frameDelta. The 2000 ms cooldown stops the resume press from also acting on
	 * the menu.
	 */
	public void draw() {
		cooldown = 2000;
		lastTime = System.currentTimeMillis();
		paused = false;
	}

	/**
	 * Index 0 is the back button, 1 the horizontal scroll button and 2 the play button.
	 */
	static int[] buttonWidths = new int[3];
	static int[] buttonX = new int[3];
	static int[] buttonHeights = new int[3];
	static int[] buttonY = new int[3];
	static boolean buttonsInitialized = false;

	/**
	 * Key code currently pressed on the canvas for a touch; 0 means none.
	 */
	static int heldKey = 0;

	/**
	 * Releases the pending synthetic key so that at most one is down at a time.
	 */
	public static void releaseKey() {
		if (heldKey != 0) {
			CCMIDlet.canvas.keyReleased(heldKey);
		}
		heldKey = 0;
	}

	/**
	 * Tests the point strictly inside each button. Back gives key -6 and play gives -7. The scroll
	 * button splits at its middle: with buttonX 100 and width 40, x = 125 gives '6' and x = 110
	 * gives '4'. The return value is always false.
	 */
	public static boolean pointerPressed(int x, int y) {

		releaseKey();

		for (int i = 0; i < 3; i++) {

			if (x > buttonX[i] && x < buttonX[i] + buttonWidths[i] && y > buttonY[i] && y < buttonY[i] + buttonHeights[i]) {
				if (i == 0) {
					heldKey = -6;
				} else if (i == 2) {
					heldKey = -7;
				} else if (x > buttonX[i] + (buttonWidths[i] >> 1)) {
					heldKey = '6';
				} else {
					heldKey = '4';
				}
			}
		}

		// Sends the press only when a button matched; a miss leaves no key held after the release
		// above.
		if (heldKey != 0) {
			CCMIDlet.canvas.keyPressed(heldKey);
		}

		return false;
	}
}
