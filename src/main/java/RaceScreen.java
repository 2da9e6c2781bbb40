/*
 * Shows a preview of the selected track and lets the player scroll between tracks before starting.
 * onEnter builds everything over several calls, then each handleKey call measures the time since
 * the previous call, renders a frame and acts on keys. Each frame moves the car along the track
 * path as a camera, then draws the HUD, a timed sliding panel and the soft buttons. Left and right
 * reload the level, and fire starts the race or is refused for a locked track. update pauses this
 * loop and draw resumes it. pointerPressed turns touches on the soft buttons into key events.
 */
import TelviNex.Camera;
import TelviNex.Matrix;
import TelviNex.Scene3D;

import ZenmeLix.ImageLoader;
import ZenmeLix.Screen;

import Menu.Align;
import Menu.SoftButtonIcon;
import Menu.TextDrawer;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class RaceScreen extends Screen
{
	/**
	 * Set once setup finishes and cleared by onExit. handleKey does nothing while it is false.
	 */
	private boolean running;
	private long currentTime;
	private long lastTime;
	/**
	 * Milliseconds between the last two handleKey calls. It drives progress, cooldown, hintTimer
	 * and the panel timers.
	 */
	private long frameTime;

	/**
	 * Milliseconds left before keys act again. It is set to 1000 after each action and to 2000 on
	 * resume, and keys act only once it is below zero.
	 */
	private long cooldown;

	private Scene3D renderTarget;

	private Image scrollImage;
	private Image backImage;
	private Image playImage;
	private Image trackImage;
	private Image lockImage;

	private Image topBarImage;
	private Image bottomBarImage;

	/**
	 * Position along the track as a fraction from 0 to 1. A full loop takes 120000 ms.
	 */
	private float progress;
	Matrix cameraState;
	Camera carPosition;
	int prevX;
	int prevY;

	/**
	 * State of the sliding panel, 0 to 6, stepped once per frame in renderHud. slideX is the
	 * panel's x offset and phaseTimer counts the hold time in ms.
	 */
	private short phase;
	private int slideX;
	private int phaseTimer;

	private String labelDifficulty;
	private String labelTip;
	private String labelEasy;
	private String labelMedium;
	private String labelHard;

	private String hintEasy;
	private String hintMedium;
	private String hintHard;

	/**
	 * Milliseconds the locked-track message stays on screen.
	 */
	private long hintTimer;

	private boolean paused = false;

	private int setupStep = 10;

	/**
	 * Loading is split over several calls. Each call does one stage, counting down from 10 to 7,
	 * and the screen runs only once setupStep reaches 5 or less.
	 */
	public void onEnter()
	{
		// Each call runs at most one stage: 10, then 9, 8 and 7. Stage 7 needs the level that
		// stage 9 loads. The fifth call, with 6, matches no case and only lowers the step to 5,
		// which starts the screen.
		switch (setupStep)
		{
		case 7:
			Engine.car.setPosition((int) Level.startPose[0], (int) Level.startPose[1], (int) Level.startPose[2]);
			// Scales the start heading from 360 per turn to 4096 per turn and negates it, so a
			// heading of 90 becomes -1024.
			Engine.car.setRotation(0, -(int) (Level.startPose[3] / 360 * 4096), 0);
			Engine.motion.reset();
			Level.placeAtStart(Engine.car, Engine.motion);
			LapTimeHud.updateBestTime();
			hintTimer = 0;
			// Input is ignored until the cooldown drops below zero, so a held key does not act at
			// once.
			cooldown = 1000;
			break;

		case 8:
			try
			{
				// Any exception ends this stage and leaves the remaining images as they were.
				scrollImage = ImageLoader.loadResourceImage("/content/interface/soft_scroll_h.png");
				backImage = ImageLoader.loadResourceImage("/content/interface/soft_back.png");
				playImage = ImageLoader.loadResourceImage("/content/interface/soft_play.png");

				trackImage = ImageLoader.loadResourceImage("/content/interface/track_" + (GameSettings.selectedTrack + 1) + ".png");
				lockImage = ImageLoader.loadResourceImage("/content/interface/schloss.png");

				// The top bar is loaded once only to read its height. It is then loaded again,
				// stretched to the screen width at that height.
				topBarImage = ImageLoader.loadImage("/content/interface/balken_oben.png");
				bottomBarImage = ImageLoader.loadResourceImage("/content/interface/balken_unten.png");

				topBarImage = ImageLoader.loadImageSized("/content/interface/balken_oben.png", GameSettings.screenWidth, topBarImage.getHeight());
				bottomBarImage = ImageLoader.loadImageSized("/content/interface/balken_unten.png", GameSettings.screenWidth, bottomBarImage
						.getHeight());
			}
			catch (Exception e)
			{
			}
			break;

		case 9:
			// This view covers the whole screen. render later replaces it every frame with the
			// level's view for the car's position.
			renderTarget = Scene3D.create(GameSettings.screenWidth, GameSettings.screenHeight, 576, 10, 8192);
			GameSettings.renderer.setCamera(renderTarget);

			Engine.reset();
			Engine.init(false);
			Level.unload();
			// Level files are numbered from 1, so track 0 loads "/content/level/1.wb1".
			Level.load("/content/level/" + (GameSettings.selectedTrack + 1) + ".wb1", false);
			GameSettings.applyPhysicsSettings();
			break;

		case 10:
			frameTime = 0;
			progress = 0.f;
			cameraState = new Matrix();
			cameraState.reset();
			carPosition = new Camera();
			phase = 0;
			// The panel starts a full screen width to the right and slides in during phase 0.
			slideX = GameSettings.screenWidth;
			phaseTimer = 3000;

			labelDifficulty = GameSettings.strings.getLabel(29).toUpperCase();
			labelTip = GameSettings.strings.getLabel(30).toUpperCase();
			labelEasy = GameSettings.strings.getLabel(31).toUpperCase();
			labelMedium = GameSettings.strings.getLabel(32).toUpperCase();
			labelHard = GameSettings.strings.getLabel(33).toUpperCase();

			hintEasy = GameSettings.strings.getLabel(34).toUpperCase();
			hintMedium = GameSettings.strings.getLabel(35).toUpperCase();
			hintHard = GameSettings.strings.getLabel(36).toUpperCase();
			break;
		}

		setupStep--;

		System.gc();
		if (setupStep <= 5)
		{
			// Resets both timestamps so the first frameTime after setup is small and not the whole
			// loading time.
			currentTime = lastTime = System.currentTimeMillis();
			running = true;
		}
	}

	public void onExit()
	{
		renderTarget = null;
		GameSettings.init();
		Engine.reset();
		Level.unload();

		lockImage = playImage = backImage = scrollImage = null;
		trackImage = null;
		carPosition = null;

		bottomBarImage = topBarImage = null;
		cameraState = null;
		// Rewinding the step makes the next onEnter start again from stage 10.
		setupStep = 10;

		System.gc();
		running = false;
	}

	public boolean isDone()
	{
		return running;
	}

	public void handleKey(int keyMask)
	{
		// Paused calls still update the timestamps, so the time spent paused never turns into one
		// large frameTime.
		lastTime = currentTime;
		currentTime = System.currentTimeMillis();
		frameTime = currentTime - lastTime;
		if (paused)
		{
			lastTime = currentTime;
		}

		if (!running || paused)
			return;

		cooldown -= frameTime;

		render();
		renderHud();
		// Steps back through tracks 3 at a time within the race class column. From 0, 1 or 2 it
		// wraps to 9 + raceClass. For example, raceClass 1 goes from 1 to 10.
		if ((keyMask & GameSettings.leftKey) != 0 && cooldown < 0 && GameSettings.raceClass < 3)
		{
			if (GameSettings.selectedTrack > 2)
			{
				GameSettings.selectedTrack -= 3;
			}
			else
			{
				GameSettings.selectedTrack = 9 + GameSettings.raceClass;
			}

			// Clears the centred message, then reloads the track the same way onEnter stage 9
			// does, without recreating the view or resetting the engine.
			GameSettings.drawCenteredMessage("");

			Level.unload();
			GameSettings.init();
			Level.load("/content/level/" + (GameSettings.selectedTrack + 1) + ".wb1", false);
			GameSettings.applyPhysicsSettings();

			// Tracks beyond lastUnlockedTrack are locked, and hintTimer shows the locked message for
			// 2 seconds.
			if (GameSettings.selectedTrack > GameSettings.lastUnlockedTrack)
			{
				hintTimer = 2000;
			}

			// Places the car as onEnter stage 7 does, on the newly loaded level.
			Engine.car.setPosition((int) Level.startPose[0], (int) Level.startPose[1], (int) Level.startPose[2]);
			Engine.car.setRotation(0, -(int) (Level.startPose[3] / 360 * 4096), 0);
			Engine.motion.reset();
			Level.placeAtStart(Engine.car, Engine.motion);

			progress = 0.f;
			LapTimeHud.updateBestTime();
			try
			{
				trackImage = ImageLoader.loadResourceImage("/content/interface/track_" + (GameSettings.selectedTrack + 1) + ".png");

			}
			catch (Exception e)
			{
			}
			System.gc();
			// Limits scrolling to one track per second while the key is held.
			cooldown = 1000;
		}
		if ((keyMask & GameSettings.rightKey) != 0 && cooldown < 0 && GameSettings.raceClass < 3)
		{
			// Steps forward 3 at a time. From 9 or more it wraps back to raceClass, the first track
			// of the column.
			if (GameSettings.selectedTrack < 9)
			{
				// With raceClass 2 this cycles 2, 5, 8, 11 and back to 2. Left goes the reverse
				// way, 2 to 11.
				GameSettings.selectedTrack += 3;
			}
			else
			{
				GameSettings.selectedTrack = GameSettings.raceClass;
			}
			GameSettings.drawCenteredMessage("");
			Level.unload();
			GameSettings.init();
			Level.load("/content/level/" + (GameSettings.selectedTrack + 1) + ".wb1", false);
			GameSettings.applyPhysicsSettings();

			if (GameSettings.selectedTrack > GameSettings.lastUnlockedTrack)
			{
				hintTimer = 2000;
			}

			Engine.car.setPosition((int) Level.startPose[0], (int) Level.startPose[1], (int) Level.startPose[2]);
			Engine.car.setRotation(0, -(int) (Level.startPose[3] / 360 * 4096), 0);
			Engine.motion.reset();
			Level.placeAtStart(Engine.car, Engine.motion);

			progress = 0.f;
			LapTimeHud.updateBestTime();
			try
			{
				trackImage = ImageLoader.loadResourceImage("/content/interface/track_" + (GameSettings.selectedTrack + 1) + ".png");

			}
			catch (Exception e)
			{
			}
			System.gc();
			cooldown = 1000;
		}

		// Either FIRE_PRESSED or the 0x2000 bit starts the race. The cooldown is reset even when
		// nothing happens.
		if (((keyMask & GameCanvas.FIRE_PRESSED) != 0 || (keyMask & 0x2000) != 0) && cooldown < 0)
		{
			cooldown = 1000;
			if (GameSettings.raceClass < 3)
			{
				// A locked track does not start. The cooldown is still reset, so the key is
				// swallowed.
				if (GameSettings.selectedTrack <= GameSettings.lastUnlockedTrack)
				{
					GameSettings.stateManager.setState(GameSettings.screens[3]);
				}
			}
			else
			{
				// From raceClass 3 up, tracks 0, 3, 6 and 9 lead to screens[3] and every other
				// track to screens[0].
				if (GameSettings.selectedTrack == 0 || GameSettings.selectedTrack == 3 || GameSettings.selectedTrack == 6
						|| GameSettings.selectedTrack == 9)
				{
					
					GameSettings.stateManager.setState(GameSettings.screens[3]);
				}
				else
				{
					GameSettings.stateManager.setState(GameSettings.screens[0]);
				}
			}

			return;
		}
		// This key does not wait for the cooldown.
		if ((keyMask & 0x4000) != 0)
		{
			GameSettings.stateManager.setState(GameSettings.screens[1]);
			return;
		}
	}

	private void render()
	{
		// With a frame of 50 ms progress grows by about 0.000417 and wraps to 0 after passing 1.
		progress += frameTime / 120000.f;
		if (progress > 1.f)
		{
			progress = 0.f;
		}
		// The car's transform is replaced by the track matrix at this progress, so the car follows
		// the path and no input steers it.
		cameraState = Level.track.sampleMatrix(progress, cameraState);
		Engine.car.getTransform().copyFrom(cameraState);
		Engine.car.translate(0, 0, 0);

		prevX = carPosition.x;
		prevY = carPosition.y;
		carPosition = Engine.car.copyWorldTranslationTo(carPosition);
		Level.update(frameTime);
		// Picks the view for the car's x and z each frame. carPosition must be refreshed first.
		renderTarget = Level.getView(carPosition.x, carPosition.z);
		GameSettings.renderer.setCamera(renderTarget);
		Engine.motion.updateNode(50L);

		prevX = carPosition.x;
		prevY = carPosition.y;

		GameSettings.screenGraphics.setColor(GameSettings.backgroundColor);
		GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);

		Engine.shadow.getTransform().copyFrom(Engine.car.getTransform());
		Engine.shadow.translate(0, 0, 0);
		// place the shadow on the terrain below the car
		Engine.shadow.setPosition(Engine.car.getWorldX(), Level.terrain.getHeight(Engine.car.getWorldX(), Engine.car.getWorldZ()), Engine.car.getWorldZ());
		Engine.shadow.translate(0, 0, 0);
		// Not every level has a sky.
		if (Level.sky != null)
		{
			GameSettings.renderer.render(Level.sky);
		}
		// Draw order is sky, terrain, shadow, then car. The queued passes are drawn between begin
		// and end of the scene graph on the screen graphics.
		Level.terrain.render(renderTarget, GameSettings.renderer);
		GameSettings.renderer.render(Engine.shadow);
		GameSettings.renderer.render(Engine.car);
		GameSettings.sceneGraph.begin(GameSettings.screenGraphics);
		GameSettings.renderer.renderPasses();
		GameSettings.sceneGraph.end(GameSettings.screenGraphics);
	}

	private void renderHud()
	{
		int nameWidth;

		// Phase 0 halves slideX down to 0, so a width of 240 goes 240, 120, 60, 30, 15, 7, 3, 1,
		// 0. Phase 2 holds for 3000 ms. Phase 1 doubles slideX from 1 until it passes the width,
		// and phase 3 halves it back. Phase 5 holds, phase 4 slides out and phase 6 waits 3000 ms
		// with the panel empty.
		switch (phase)
		{
		case 0:
			if (slideX == 0)
			{
				phase = 2;
				phaseTimer = 3000;
			}
			else
			{
				slideX >>= 1;
			}
			break;
		case 1:
			// The check comes before the doubling. With width 240 the value 256 moves to phase 3
			// and becomes 512, and the track image then slides in from there.
			if (slideX > GameSettings.screenWidth)
			{
				phase = 3;
			}
			slideX <<= 1;
			break;
		case 2:
			if (phaseTimer < 0)
			{
				phase = 1;
				slideX = 1;
			}
			phaseTimer -= frameTime;
			break;

		case 3:
			if (slideX == 0)
			{
				phase = 5;
				phaseTimer = 3000;
			}
			else
			{
				slideX >>= 1;
			}
			break;
		case 4:
			if (slideX > GameSettings.screenWidth)
			{
				phase = 6;
				phaseTimer = 3000;
			}
			slideX <<= 1;
			break;
		case 5:
			if (phaseTimer < 0)
			{
				phase = 4;
				slideX = 1;
			}
			phaseTimer -= frameTime;
			break;
		case 6:
			if (phaseTimer < 0)
			{
				phase = 0;
				slideX = GameSettings.screenWidth;
			}
			phaseTimer -= frameTime;
			break;
		}

		TextDrawer.select(2);

		nameWidth = TextDrawer.stringWidth(Level.name.toUpperCase());
		GameSettings.screenGraphics.setColor(0xffffff);

		GameSettings.screenGraphics.drawImage(topBarImage, 0, 0, 0);
		GameSettings.screenGraphics.drawImage(bottomBarImage, 0, GameSettings.screenHeight - bottomBarImage.getHeight(),
				0);
		// Centres the name across the screen and centres the text height near the top margin.
		TextDrawer.drawLeft(Level.name.toUpperCase(), (GameSettings.screenWidth >> 1) - (nameWidth >> 1), (GameSettings.defaultMargin >> 1) + 5 - (TextDrawer.currentHeight() >> 1));
		LapTimeHud.drawBestTime();

		//setup buttons if necessary
		if (!buttonsInitialized)
		{
			// The button rectangles are static and measured only once, on the first frame after
			// the images load. Until then they are all zero, so pointerPressed matches nothing.
			buttonWidths[0] = backImage.getWidth();
			buttonX[0] = SoftButtonIcon.computeX(buttonWidths[0], 0);
			buttonHeights[0] = backImage.getHeight();
			buttonY[0] = SoftButtonIcon.computeY(buttonHeights[0], 0);

			buttonWidths[1] = scrollImage.getWidth();
			buttonX[1] = SoftButtonIcon.computeX(buttonWidths[1], 1);
			buttonHeights[1] = scrollImage.getHeight();
			buttonY[1] = SoftButtonIcon.computeY(buttonHeights[1], 1);

			buttonWidths[2] = playImage.getWidth();
			buttonX[2] = SoftButtonIcon.computeX(buttonWidths[2], 2);
			buttonHeights[2] = playImage.getHeight();
			buttonY[2] = SoftButtonIcon.computeY(buttonHeights[2], 2);

			buttonsInitialized = true;
		}

		SoftButtonIcon.drawIcon(GameSettings.screenGraphics, backImage, buttonX[0], buttonY[0], buttonWidths[0], buttonHeights[0]);

		if (GameSettings.raceClass < 3)
		{
			SoftButtonIcon.drawIcon(GameSettings.screenGraphics, scrollImage, buttonX[1], buttonY[1], buttonWidths[1], buttonHeights[1], true);
		}

		// On a locked track the lock image, centred on screen, replaces the play button.
		if (GameSettings.selectedTrack > GameSettings.lastUnlockedTrack && GameSettings.raceClass <= 2)
		{
			GameSettings.screenGraphics.drawImage(lockImage, (GameSettings.screenWidth >> 1) - (lockImage.getWidth() >> 1), (GameSettings.screenHeight >> 1) - (lockImage.getHeight() >> 1), 0);
		}
		else
		{
			SoftButtonIcon.drawIcon(GameSettings.screenGraphics, playImage, buttonX[2], buttonY[2], buttonWidths[2], buttonHeights[2]);
		}
		// The track image shows only in phases 3 to 5, and the difficulty text only in phases 0 to
		// 2.
		if (phase > 2 && phase < 6)
			GameSettings.screenGraphics.drawImage(trackImage, 10 + slideX, GameSettings.screenHeight - 24 - trackImage.getHeight(), 0);
		if (phase < 3)
		{
			int column = 1;
			TextDrawer.select(1);
			// Each text line moves by slideX times its column, so later lines trail further right.
			// Rows sit 40, 32, 24 and 16 line spacings above the bottom area.
			TextDrawer.drawLeft(labelDifficulty, 10 + slideX * column++, (GameSettings.screenHeight - 24 - 40 * (TextDrawer.lineSpacing)));
			TextDrawer.drawLeft(labelTip, 10 + slideX * column++, (GameSettings.screenHeight - 24 - 24 * (TextDrawer.lineSpacing)));
			TextDrawer.select(0);
			// A difficulty other than 0, 1 or 2 draws no value and no hint.
			switch (Level.difficulty)
			{
			case 0:
				TextDrawer.drawLeft(labelEasy, 10 + slideX * column++, (GameSettings.screenHeight - 24 - 32 * (TextDrawer.lineSpacing)));
				break;
			case 1:
				TextDrawer.drawLeft(labelMedium, 10 + slideX * column++, (GameSettings.screenHeight - 24 - 32 * (TextDrawer.lineSpacing)));
				break;
			case 2:
				TextDrawer.drawLeft(labelHard, 10 + slideX * column++, (GameSettings.screenHeight - 24 - 32 * (TextDrawer.lineSpacing)));
				break;
			}
			switch (Level.difficulty)
			{
			case 0:
				TextDrawer.drawLeft(hintEasy, 10 + slideX * column++, (GameSettings.screenHeight - 24 - 16 * (TextDrawer.lineSpacing)));
				break;
			case 1:
				TextDrawer.drawLeft(hintMedium, 10 + slideX * column++, (GameSettings.screenHeight - 24 - 16 * (TextDrawer.lineSpacing)));
				break;
			case 2:
				TextDrawer.drawLeft(hintHard, 10 + slideX * column++, (GameSettings.screenHeight - 24 - 16 * (TextDrawer.lineSpacing)));
				break;
			}
		}
		if (hintTimer > 0)
		{
			TextDrawer.select(1);
			// The two message lines are drawn one text height apart.
			Align.drawText(GameSettings.strings.getLabel(38), 0, -TextDrawer.currentHeight(), 0xfff000);
			Align.drawText(GameSettings.strings.getLabel(39), 0, 0, 0xfff000);
			hintTimer -= frameTime;
		}
	}

	/**
	 * Pauses the loop. handleKey returns early until draw clears the flag.
	 */
	public void update()
	{
		paused = true;
		GameSettings.audio.pause();
	}

	/**
	 * Key code that pointerPressed last sent as pressed, or 0 for none.
	 */
	static int heldKey = 0;

	public static void releaseKey()
	{
		if (heldKey != 0)
		{
			// Sends the release for the earlier touch first, so the canvas never sees two keys
			// held.
			CCMIDlet.canvas.keyReleased(heldKey);
		}
		heldKey = 0;
	}

	/**
	 * Index 0 is back, 1 is scroll and 2 is play.
	 */
	static int[] buttonWidths = new int[3];
	static int[] buttonX = new int[3];
	static int[] buttonHeights = new int[3];
	static int[] buttonY = new int[3];
	static boolean buttonsInitialized = false;
	public static boolean pointerPressed(int x, int y) {
		releaseKey();
		for (int i = 0; i < buttonWidths.length; i++) {
			// The edges of each rectangle do not count. If rectangles overlap, the higher index
			// wins.
			if (x > buttonX[i] && x < buttonX[i] + buttonWidths[i] && y > buttonY[i] && y < buttonY[i] + buttonHeights[i])
			{
				// Back sends -6 and play sends -7. The scroll button sends '6' on its right half
				// and '4' on its left half.
				if(i==0)
					heldKey = -6;
				else if(i==2)
					heldKey = -7;
				else if(x > buttonX[i] + (buttonWidths[i]>>1) )
					heldKey = '6';
				else 
					heldKey = '4';
			}
		}
		if(heldKey != 0)
			CCMIDlet.canvas.keyPressed(heldKey);
		// Always returns false.
		return false;
	}
	
	public void draw()
	{
		// Resumes with a 2000 ms cooldown. The fresh timestamp keeps the pause out of the next
		// frameTime.
		cooldown=2000;
		currentTime = System.currentTimeMillis();
		paused = false;
	}
	
}
