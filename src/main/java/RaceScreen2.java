/*
 * Runs one race on one track. onEnter loads it over ten calls, counting setupStep down, and then
 * handleKey drives each frame: it advances the clock, ranks the racers, steps the player's car,
 * the opponents and the physics in fixed 50 ms ticks, and records the replay. After the player
 * finishes, fire presses move phase through the standings, a rank dialog and a looping replay, and
 * the last press leaves for another screen. renderScene draws the 3D view and drawHud draws the
 * overlay and the touch buttons whose bounds pointerPressed tests. Static fields such as phase,
 * menuOpen, pauseDelay and heldKey are shared with the pointer handler and the menu callbacks, and
 * onExit releases everything and puts setupStep back to 10 so the next race loads from scratch.
 */
import TelviNex.Camera;
import TelviNex.ChaseCamera;
import TelviNex.Matrix;
import TelviNex.Scene3D;
import TelviNex.SceneRoot;

import ZenmeLix.FrameAnimation;
import ZenmeLix.ImageLoader;
import ZenmeLix.Screen;

import Menu.Align;
import Menu.Component;
import Menu.LabelItem;
import Menu.MenuCallback;
import Menu.MenuController;
import Menu.MenuLayout;
import Menu.PageAction;
import Menu.PageManager;
import Menu.SoftButton;
import Menu.SoftButtonIcon;
import Menu.TextBox;
import Menu.TextDrawer;
import Menu.TextItem;

import Physics.Vehicle;
import Physics.MotionController;
import Physics.Visitor;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class RaceScreen2 extends Screen {
	/** Frames left until the pause menu opens, or -1. */
	static int pauseDelay = -1;
	/**
	 * Set once setupStep reaches zero and cleared last in onExit. While it is false, handleKey
	 * only clears the screen and updates the clock.
	 */
	private boolean running;
	/** Stops the race clock while true. */
	private boolean halted;
	/** True until the player starts the countdown. */
	private boolean introActive;
	/**
	 * Camera the terrain renders through. While racing it is the chase camera's node; in the
	 * replay it is the trackside view that Level.getView picks for the car's position.
	 */
	private Scene3D activeCamera;
	/**
	 * Trackside view taken in step 5 from Level.cameraPosition. Entering the replay makes it the
	 * active camera until renderReplay picks a view for the car.
	 */
	private Scene3D trackCamera;
	/**
	 * Physics world holding the terrain, the opponent cars and the player's motion. It is stepped
	 * once per 50 ms tick, after the opponents update.
	 */
	private Visitor physics;
	/** Time of the current frame. */
	private long currentTime;
	/** Time of the previous frame. So the time that has passed is <code>currentTime - previousTime</code>. */
	private long previousTime;
	/**
	 * Milliseconds since the previous frame, recomputed at the top of handleKey. Most timers in
	 * this class count down by it.
	 */
	private long frameDelta;
	/** Elapsed time in the current race. */
	private long raceTime;
	/**
	 * Milliseconds left over after whole 50 ms ticks. It carries into the next frame so the
	 * simulation keeps pace with the wall clock.
	 */
	private long tickAccumulator;
	/** Elapsed time since the start of the replay. */
	private long replayTime;
	/**
	 * Index 0 is the player, a LapProgress; indexes 1 to 3 are the opponents, each a
	 * WaypointTracker tied to cars[index - 1].
	 */
	private GameStatsSource[] racers;
	/**
	 * Time left before the leader speed cap is set again. rankRacers lowers it by a fixed 50 per
	 * call, not by frameDelta.
	 */
	private long wobbleTimer;
	/**
	 * Source of the random hold times for the leader speed cap.
	 */
	private Random random = new Random();
	/**
	 * Latest world position of the player's car, used for speed sampling and for the replay's
	 * camera choice.
	 */
	private Camera lastPosition;
	/** The pre-race countdown images. */
	private Image[] countdownImages;
	/** Time left on the countdown in milliseconds. */
	private long countdownMillis;
	/**
	 * Shared by the replay sign and the wrong-way sign. Each is drawn while the value is negative
	 * and pushed back positive past its negative limit, which makes it blink.
	 */
	private long blinkTimer;
	/**
	 * Overlay images loaded in steps 7 and 8. A load that throws leaves that image, and any after
	 * it in the same block, null.
	 */
	private Image pauseImage;
	private Image pauseActiveImage;
	private Image playImage;
	private Image wrongWayImage;
	private Image replayImage;
	private Image goldImage;
	private Image silverImage;
	private Image bronzeImage;
	private Image finishImage;
	/** Delay between navigational key presses to prevent duplicate input. */
	private long cooldown;
	/**
	 * Player speed in world units per millisecond, measured in renderScene from the change in
	 * position every fifth frame.
	 */
	private float speed;
	/**
	 * Smoothed copy of speed for the speedometer digits. Each frame closes a quarter of the gap to
	 * speed.
	 */
	private float displaySpeed;
	/**
	 * Frames left until the next speed sample.
	 */
	private int sampleCounter;
	/**
	 * Milliseconds gathered since the last speed sample; this is the divisor for speed.
	 */
	private int sampleTime;
	/**
	 * Car x and z at the previous speed sample, in whole units. During a speed sample it briefly
	 * holds the difference.
	 */
	private int lastX;
	private int lastY;
	/** True if the car is moving faster than some threshold. */
	private boolean moving;
	/**
	 * Player steering read back from the motion controller on each input tick.
	 */
	public static int steering;
	/**
	 * Speed bar animation created in step 4. Each tick sets its progress from the motion
	 * controller.
	 */
	private FrameAnimation speedometer;
	/** Delay between state changes of the car. */
	private int gearTimer;
	/**
	 * The three opponent cars. cars[i] belongs to racers[i + 1] and replays[i + 1].
	 */
	private CarLoader[] cars;
	/** Progress of each car, measured in distance. */
	private int[] racerProgress;
	/**
	 * Replay recordings: index 0 for the player and 1 to 3 for the opponents, set up in
	 * initRecorders.
	 */
	private ReplayTrack[] replays;
	/**
	 * Scratch array of 16 floats reused for every transform read and every replay interpolation,
	 * so its values do not last between calls.
	 */
	private float[] matrix = null;
	private Matrix renderContext = null;
	private Camera scratchPosition;
	/** What is shown on the track: 0 racing, 1 replay, 2 standings, 3 rank dialog. */
	public static int phase;
	/** Dialog to show the finish-message of a race. */
	private static TextBox dialog;
	/** How long the finish image stays on screen. */
	private long finishFlashTimer;
	/** Whether we are in the pause menu. */
	public static boolean menuOpen = false;
	/**
	 * Bars drawn above and below the pause menu, stretched to the screen width in step 8.
	 */
	private Image topBarImage;
	private Image bottomBarImage;
	/** Marks individual sound cues as already played. */
	boolean[] soundTriggered;
	/**
	 * While its stage is 1, handleKey returns right after the clock update, so the race is frozen.
	 */
	NameInputForm nameForm;
	/** The root node of the 3D scene. */
	private SceneRoot scene;
	/**
	 * Moves activeCamera after the player's car. It is called on every tick and also during the
	 * countdown.
	 */
	private ChaseCamera chaseCamera;
	
	public static String describeState () {
		// Joins setupStep, menuOpen and phase with commas, for example "0,false,1" during a
		// running replay.
		return setupStep + "," + menuOpen + "," + phase;
	}

	/**
	 * Figures out the player's rank based on the results so far.
	 * 
	 * @return The current rank. 0 means gold, 1 silver, 2 bronze and 3 no medal.
	 */
	public int getRank () {
		int rank = 0;
		// The score adds the place points of the player's placings on the current track and
		// the two before it, so selectedTrack must be at least 2 here.
		int playerScore = GameSettings.placePoints[GameSettings.playerPlaces[GameSettings.selectedTrack]]
				+ GameSettings.placePoints[GameSettings.playerPlaces[GameSettings.selectedTrack - 1]]
				+ GameSettings.placePoints[GameSettings.playerPlaces[GameSettings.selectedTrack - 2]];
		// Each of the three opponents keeps its placings 12 slots apart in opponentPlaces, so
		// opponent 1 on track 5 reads index 17. Any opponent whose three-track total ties or beats
		// the player's moves the rank down by one, so a tie costs the player that step.
		for (int index = 0; index < 3; index++) {
			if (GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack + 12 * index]]
					+ GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack + 12 * index - 1]]
					+ GameSettings.placePoints[GameSettings.opponentPlaces[GameSettings.selectedTrack + 12 * index - 2]] >= playerScore) {
				rank++;
			}
		}
		// Ranges from 0, when no opponent is as good, to 3, when all three are at least as good.
		return rank;
	}

	/**
	 * Shows how we rank compared to the last few tracks.
	 * 
	 * The player has these ranks: 0 means gold, 1 silver, 2 bronze and 3 no medal.
	 */
	private void showRankMessage () {
		// Each branch builds the dialog only while dialog is null, and it stays set until onExit.
		// Unlocks and trophies are updated on every call.
		int rank = getRank();
		String message;
		switch (rank) {
		case 0:
			// The stored value only grows. Times two thirds it gives the new unlockedCars, for
			// example selectedTrack 5 gives 8 * 2 / 3 = 5.
			GameSettings.lastUnlockedTrack = (short) Math.max(GameSettings.lastUnlockedTrack, GameSettings.selectedTrack + 3);
			short carsUnlocked = (short) (GameSettings.lastUnlockedTrack * 2 / 3);
			// Create the dialog
			if (dialog == null) {
				// raceClass 6 uses its own labels and adds no car names to the message.
				if (GameSettings.raceClass == 6) {
					message = GameSettings.strings.getLabel(45);
				} else {
					message = GameSettings.strings.getLabel(42);
					// The gap between the new and old value picks how many car names are
					// added to the message. Any gap other than 1 or 2 shows a dash.
					switch (carsUnlocked - GameSettings.unlockedCars) {
					case 1:
						message += "\n" + GameSettings.carNames[carsUnlocked - 1];
						break;
					case 2:
						message += "\n" + GameSettings.carNames[carsUnlocked - 2] + "\n" + GameSettings.carNames[carsUnlocked - 1];
						break;
					default:
						message += "\n-";
						break;
					}
				}
				// The dialog spans the whole screen, and enter is called once when it is created.
				dialog = new TextBox(GameSettings.screenGraphics, message, 10, 30, 30, GameSettings.screenWidth,
						GameSettings.screenHeight);
				dialog.enter(null);
			}
			// Actually update our rank
			GameSettings.unlockedCars = carsUnlocked;
			// Trophy slots follow the track: gold on selectedTrack - 2, silver on selectedTrack -
			// 1 and bronze on selectedTrack. On track index 2 that means slots 0, 1 and 2.
			GameSettings.trophies[GameSettings.selectedTrack - 2]++;
			break;
		case 1:
			// Silver unlocks up to (selectedTrack + 3) * 2 / 3 cars but never lowers the count.
			// For example, track 5 gives 16 / 3 = 5.
			carsUnlocked = (short) (Math.max(GameSettings.unlockedCars, (GameSettings.selectedTrack + 3) * 2 / 3));
			// Create the dialog
			if (dialog == null) {
				if (GameSettings.raceClass == 6) {
					message = GameSettings.strings.getLabel(44);
				} else {
					message = GameSettings.strings.getLabel(41);
					switch (carsUnlocked - GameSettings.unlockedCars) {
					case 1:
						message += "\n" + GameSettings.carNames[carsUnlocked - 1];
						break;
					case 2:
						message += "\n" + GameSettings.carNames[carsUnlocked - 2] + "\n" + GameSettings.carNames[carsUnlocked - 1];
						break;
					default:
						message += "\n-";
						break;
					}
				}
				dialog = new TextBox(GameSettings.screenGraphics, message, 10, 30, 30, GameSettings.screenWidth,
						GameSettings.screenHeight);
				dialog.enter(null);
			}
			// Actually update our rank
			GameSettings.unlockedCars = carsUnlocked;
			GameSettings.trophies[GameSettings.selectedTrack - 1]++;
			break;
		case 2:
			// Bronze unlocks one car fewer than silver, for example 4 on track 5, so at most one
			// new car name can be listed.
			carsUnlocked = (short) (Math.max(GameSettings.unlockedCars, (GameSettings.selectedTrack + 3) * 2 / 3 - 1));
			// Create the dialog
			if (dialog == null) {
				if (GameSettings.raceClass == 6) {
					message = GameSettings.strings.getLabel(43);
				} else {
					message = GameSettings.strings.getLabel(40);
					switch (carsUnlocked - GameSettings.unlockedCars) {
					case 1:
						message += "\n" + GameSettings.carNames[carsUnlocked - 1];
						break;
					default:
						message += "\n-";
						break;
					}
				}
				dialog = new TextBox(GameSettings.screenGraphics, message, 10, 30, 30, GameSettings.screenWidth,
						GameSettings.screenHeight);
				dialog.enter(null);
			}
			// Actually update our rank
			GameSettings.unlockedCars = carsUnlocked;
			GameSettings.trophies[GameSettings.selectedTrack]++;
			break;
		// No medal: a fixed message, with no change to unlocks or trophies.
		case 3:
			// Create the dialog
			if (dialog == null) {
				message = GameSettings.strings.getLabel(47);
				dialog = new TextBox(GameSettings.screenGraphics, message, 10, 30, 30, GameSettings.screenWidth,
						GameSettings.screenHeight);
				dialog.enter(null);
			}
			// No score
			break;
		default:
			break;
		}
	}

	/**
	 * Creates four empty replay recordings and takes each start pose from its car's current
	 * transform. It must run after the cars are loaded and placed, as step 5 does.
	 */
	public void initRecorders () {
		matrix = new float[16];
		renderContext = new Matrix();
		scratchPosition = new Camera();
		replays = new ReplayTrack[4];
		// Initialize all tracks
		for (int index = 0; index < replays.length; index++) {
			if (index == 0) {
				replays[index] = new ReplayTrack(500L, 300000L);
			} else {
				replays[index] = new ReplayTrack(1000L, 300000L);
			}
			replays[index].loadRecording((byte[]) null);
		}
		// Set the starting positions
		replays[0].setStartPose(Engine.motion.transform(matrix));
		for (int index = 1; index < replays.length; index++) {
			replays[index].setStartPose(cars[index - 1].physics.transform(matrix));
		}
		replayTime = 0;
	}

	/**
	 * Returns running: true from the end of loading until onExit.
	 */
	public boolean isDone () {
		return running;
	}

	/**
	 * Releases all resources of the race.
	 */
	public void onExit () {
		// Release the cars
		if (cars != null) {
			// Each opponent car releases its own resources before the array is dropped.
			for (int index = 0; index < cars.length; index++) {
				cars[index].release();
			}
		}
		cars = null;
		// Engine and Level hold static race state. Both are cleared here so the next race's
		// loading steps rebuild them.
		Engine.reset();
		Level.unload();
		racerProgress = null;
		scene = null;
		chaseCamera = null;
		nameForm = null;
		activeCamera = null;
		trackCamera = null;
		physics = null;
		racers = null;
		lastPosition = null;
		countdownImages = null;
		if (replays != null) {
			for (int index = 0; index < replays.length; index++) {
				replays[index].release();
				replays[index] = null;
			}
		}
		replays = null;
		matrix = null;
		renderContext = null;
		scratchPosition = null;
		moving = false;
		speedometer = null;
		soundTriggered = null;
		wrongWayImage = null;
		pauseImage = null;
		pauseActiveImage = null;
		playImage = null;
		replayImage = null;
		dialog = null;
		goldImage = null;
		silverImage = null;
		bronzeImage = null;
		finishImage = null;
		menu = null;
		// Music is stopped only if it is still playing.
		if (GameSettings.musicPlayer.isPlaying()) {
			GameSettings.musicPlayer.stopMusic();
		}
		// GameSettings.init runs before setupStep returns to 10, so the next onEnter sequence
		// starts again at step 10.
		GameSettings.init();
		bottomBarImage = null;
		topBarImage = null;
		setupStep = 10;
		// With every reference dropped, a garbage collection is requested to free the race's
		// images and objects.
		System.gc();
		// running goes false last, so isDone reports false from here on.
		running = false;
	}

	/**
	 * A racer that has finished comes first. When both have finished, the lower time wins. When
	 * neither has, the higher lap wins, then the further track point, then the one nearer to it.
	 */
	private boolean isAhead (GameStatsSource first, GameStatsSource second) {
		// Finish state is checked first, so a finished racer with a long time still beats one who
		// is still on track.
		if (first.isFinished() && !second.isFinished()) {
			return true;
		} else if (!first.isFinished() && second.isFinished()) {
			return false;
		} else if (first.isFinished() && second.isFinished()) {
			// Both are finished, so compare their times
			return first.getTime() < second.getTime();
		}
		// For racers still on track, the lap decides first, then the track index. If both tie, the
		// smaller getDistance value wins, and equal values make neither racer ahead.
		if (first.getLap() > second.getLap()) {
			return true;
		} else if (first.getLap() < second.getLap()) {
			return false;
		} else if (first.getTrackIndex() > second.getTrackIndex()) {
			return true;
		} else if (first.getTrackIndex() < second.getTrackIndex()) {
			return false;
		} else if (first.getDistance() < second.getDistance()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each racer starts at position 1 and drops back once for every other racer ahead of it. Before the
	 * player finishes, only the player is ranked this way.
	 */
	private void rankRacers () {
		// While the player races, only the player's position is recomputed; the opponents keep the
		// positions they last had.
		if (!racers[0].isFinished()) {
			racers[0].setPosition(1);
			for (int index = 1; index < racers.length; index++) {
				if (isAhead(racers[index], racers[0])) {
					racers[0].dropBack();
				}
			}
		} else {
			// After the player finishes, every racer is compared with every other, which is twelve
			// isAhead calls for four racers. When neither of two racers is ahead, both can end up
			// with the same position.
			for (int index = 0; index < racers.length; index++) {
				racers[index].setPosition(1);
				for (int other = 0; other < racers.length; other++) {
					if (index != other) {
						if (isAhead(racers[other], racers[index])) {
							racers[index].dropBack();
						}
					}
				}
			}
		}
		// Set difficulty
		switch (GameSettings.selectedTrack) {
		// Tracks come in groups of three, and each group raises the caps by 0.5. A leader gets the
		// high cap and then holds it for a random 0 to 11999, counted down by 50 per call; third
		// place or worse is 10 lower, and second is 5 lower. Starting from 0, the first call in
		// the lead only lowers the timer to -50, and the next call sets the cap. While the timer
		// runs, the cap keeps whatever value it last had.
		case 0:
		case 1:
		case 2:
			if (racers[0].getPosition() == 1) {
				if (wobbleTimer < 0) {
					Vehicle.maxSpeed = 29.5f;
					wobbleTimer = random.nextInt(12000);
				} else {
					wobbleTimer -= 50;
				}
			} else if (racers[0].getPosition() >= 3) {
				Vehicle.maxSpeed = 19.5f;
			} else {
				Vehicle.maxSpeed = 24.5f;
			}
			break;
		case 3:
		case 4:
		case 5:
			if (racers[0].getPosition() == 1) {
				if (wobbleTimer < 0) {
					Vehicle.maxSpeed = 30f;
					wobbleTimer = random.nextInt(12000);
				} else {
					wobbleTimer -= 50;
				}
			} else if (racers[0].getPosition() >= 3) {
				Vehicle.maxSpeed = 20f;
			} else {
				Vehicle.maxSpeed = 25f;
			}
			break;
		case 6:
		case 7:
		case 8:
			if (racers[0].getPosition() == 1) {
				if (wobbleTimer < 0) {
					Vehicle.maxSpeed = 30.5f;
					wobbleTimer = random.nextInt(12000);
				} else {
					wobbleTimer -= 50;
				}
			} else if (racers[0].getPosition() >= 3) {
				Vehicle.maxSpeed = 20.5f;
			} else {
				Vehicle.maxSpeed = 25.5f;
			}
			break;
		case 9:
		case 10:
		case 11:
			if (racers[0].getPosition() == 1) {
				if (wobbleTimer < 0) {
					Vehicle.maxSpeed = 31f;
					wobbleTimer = random.nextInt(12000);
				} else {
					wobbleTimer -= 50;
				}
			} else if (racers[0].getPosition() >= 3) {
				Vehicle.maxSpeed = 21f;
			} else {
				Vehicle.maxSpeed = 26f;
			}
			break;
		// Tracks above 11 leave the cap as it is.
		default:
			break;
		}
	}

	/**
	 * Runs one frame of the race with the given key state.
	 */
	public void handleKey (int keys) {
		// The whole screen is cleared every frame, even when the race is frozen or still loading.
		GameSettings.screenGraphics.setColor(GameSettings.backgroundColor);
		GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
		// Both times move forward every frame, so frameDelta is the wall-clock gap; for example,
		// 1040 - 1000 gives 40.
		previousTime = currentTime;
		currentTime = System.currentTimeMillis();
		frameDelta = currentTime - previousTime;
		if (GameSettings.midlet.paused) {
			// We are paused, so count this as frozen for the frame
			previousTime = currentTime;
		}
		// At name form stage 1, the frame ends here, leaving only the cleared screen.
		if (nameForm.stage == 1) {
			return;
		}
		// Loading must be finished and the app must not be paused; otherwise only the clear and
		// the clock update happen.
		if (running && !GameSettings.midlet.paused) {
			// The race clock runs only after the countdown has passed zero and while the menu has
			// not halted it. Before that, the else branch only refreshes the cameras and car
			// nodes.
			if (!halted && countdownMillis < 0) {
				raceTime += frameDelta;
				// Check on the timers of all cars
				for (int index = 0; index < racers.length; index++) {
					// Racers that have not finished keep getting the running race time; finished
					// racers keep the time they had.
					if (!racers[index].isFinished()) {
						racers[index].update(raceTime);
					}
				}
				// Positions are recomputed every frame before the distances are copied for the
				// progress strip.
				rankRacers();
				// Update the distances
				for (int index = 0; index < racers.length; index++) {
					racerProgress[index] = racers[index].getDistance();
				}
				if (phase == 0) {
					// Run the simulation in fixed 50 ms steps, at most 7 per frame
					int steps = Math.min(Math.max(((int) (frameDelta + tickAccumulator)) / 50, 0), 7);
					// The remainder carries over. With nothing stored, 130 ms gives 2 steps and
					// leaves 30. A 500 ms frame is clamped to 7 steps and leaves 150 for later
					// frames.
					tickAccumulator += frameDelta - steps * 50;
					// gearTimer drops by the whole frame, not per tick. A gear shift waits until
					// it is below zero and then sets it to 100.
					gearTimer -= frameDelta;
					for (int step = 0; step < steps; step++) {
						// Input only applies while the player is racing. After the finish, the car
						// keeps stepping without controls and is stopped in the recording branch
						// below.
						if (!racers[0].isFinished()) {
							// coasting is set at the start of each tick and cleared only when an
							// accelerate call happens in that tick.
							MotionController.coasting = true;
							if ((keys & GameSettings.leftKey) != 0) {
								Engine.motion.steerRight(50L);
							}
							if ((keys & GameSettings.rightKey) != 0) {
								Engine.motion.steerLeft(50L);
							}
							steering = Engine.motion.getSteering();
							// With autoAccelerate on, no throttle, brake or gear keys are read.
							if (!MotionController.autoAccelerate) {
								// Manual gearbox: upKey and downKey shift gears, at most once per
								// 100 ms, and only upKey2 or upKey3 accelerate, without waiting
								// for gearTimer.
								if (MotionController.manualGearbox) {
									if (((keys & GameSettings.upKey) != 0) && gearTimer < 0) {
										Engine.motion.shiftUp();
										gearTimer = 100;
									}
									if (((keys & GameSettings.downKey) != 0) && gearTimer < 0) {
										Engine.motion.shiftDown();
										gearTimer = 100;
									}
									if ((keys & GameSettings.upKey2) != 0 || (keys & GameSettings.upKey3) != 0) {
										Engine.motion.accelerate(50L);
										MotionController.coasting = false;
									}
								} else {
									// Automatic: any up key accelerates, otherwise any down key
									// brakes, both only once gearTimer is below zero. Up wins when
									// both are held.
									if ((keys & GameSettings.upKey) != 0 || (keys & GameSettings.upKey2) != 0 || (keys & GameSettings.upKey3) != 0) {
										if (gearTimer < 0) {
											Engine.motion.accelerate(50L);
											MotionController.coasting = false;
										}
									} else {
										if ((keys & GameSettings.downKey) != 0 || (keys & GameSettings.downKey2) != 0
												|| (keys & GameSettings.downKey3) != 0) {
											if (gearTimer < 0) {
												Engine.motion.brake(50L);
											}
										}
									}
								}
							}
						}
						// The speedometer follows the motion controller's progress even after the
						// finish.
						speedometer.setProgress(Engine.motion.getProgress());
						Engine.motion.step(50L);
						// Opponents update before the physics step, and a finished opponent is
						// stopped after its update on every tick.
						for (int racer = 1; racer < racers.length; racer++) {
							cars[racer - 1].update();
							if (racers[racer].isFinished()) {
								cars[racer - 1].physics.stop();
							}
						}
						// One 50 ms physics step, after which the chase camera and the scene catch
						// up with the new positions.
						physics.step(50L);
						chaseCamera.follow();
						scene.update(false);
						// Record the positions for the replay
						if (racers[0].isFinished()) {
							Engine.motion.stop();
							replays[0].recordFirst(Engine.motion.transform(matrix), raceTime, Engine.motion.getSpeed(), Engine.motion.getSteering(),
									moving, ((LapProgress) racers[0]).getRate());
							for (int racer = 1; racer < replays.length; racer++) {
								// Opponents record zero speed and steering and not moving; only
								// the rate from their tracker varies.
								replays[racer].recordFirst(cars[racer - 1].physics.transform(matrix), raceTime, 0, 0, false, ((WaypointTracker) racers[racer]).getRate());
							}
						} else {
							replays[0].record(Engine.motion.transform(matrix), raceTime, Engine.motion.getSpeed(), Engine.motion.getSteering(),
									moving, ((LapProgress) racers[0]).getRate());
							for (int racer = 1; racer < replays.length; racer++) {
								replays[racer].record(cars[racer - 1].physics.transform(matrix), raceTime, 0, 0, false, ((WaypointTracker) racers[racer]).getRate());
							}
						}
					}
					// Level.update receives the whole frame time once, outside the tick loop.
					Level.update(frameDelta);
					// Placings are written every frame after the finish, so they follow any later
					// change in the opponents' positions. They are stored zero-based: position 1
					// becomes 0.
					if (racers[0].isFinished()) {
						// Store the placings of this track
						GameSettings.playerPlaces[GameSettings.selectedTrack] = (byte) (racers[0].getPosition() - 1);
						for (int index = 0; index < 3; index++) {
							GameSettings.opponentPlaces[12 * index + GameSettings.selectedTrack] = (byte) (racers[index + 1].getPosition() - 1);
						}
						// Vibration is switched off for the motion controller once the player has
						// finished.
						MotionController.vibrateEnabled = false;
					}
				} else if (phase == 1) {
					// During the replay the level still animates, and the recordings replace the
					// simulation.
					Level.update(frameDelta);
					renderReplay();
					// While the replayed car moves, the speed sample point follows it.
					if (moving) {
						lastX = lastPosition.x;
						lastY = lastPosition.z;
					}
				}
			} else {
				// Before the countdown ends, or while halted, nothing is simulated; the chase
				// camera, the scene and the car nodes are still refreshed with the frame time.
				chaseCamera.follow();
				scene.update(false);
				Engine.motion.updateNode(frameDelta);
				for (int index = 0; index < cars.length; index++) {
					cars[index].physics.updateNode(frameDelta);
				}
			}
			// cooldown counts down in milliseconds and gates most key actions below. Each action
			// sets it to 1000, so a held key acts about once per second.
			cooldown -= frameDelta;
			// Bit 0x8000 of keys requests a garbage collection.
			if ((keys & 0x8000) != 0) {
				System.gc();
			}
			// pauseDelay counts frames, not milliseconds. When it reaches zero, the menu opens
			// and the clock stops. Any value that is not positive falls back to -1.
			if (pauseDelay > 0) {
				pauseDelay--;
				if (pauseDelay == 0) {
					if (!halted) {
						halted = true;
						menuOpen = true;
						pauseDelay = -1;
					}
				}
			} else {
				pauseDelay = -1;
			}
			// Bit 0x4000 sets a four-frame delay: the menu opens on the fourth frame after, unless
			// the race is already halted.
			if ((keys & 0x4000) != 0 && cooldown < 0) {
				// Open the pause menu after a few frames
				cooldown = 1000;
				if (!halted) {
					pauseDelay = 4;
				}
			}
			if ((keys & GameCanvas.FIRE_PRESSED) != 0 && cooldown < 0) {
				// The first fire press ends the intro. drawHud only counts countdownMillis down
				// once introActive is false.
				if (introActive && !halted) {
					// Start the countdown
					introActive = false;
					cooldown = 1000;
				} else if (racers[0].isFinished() && !menuOpen) {
					cooldown = 1000; // one press moves one step (standings, medal, replay), not all of them
					// With raceClass above 2, the third track of each group goes through standings,
					// then the rank dialog, then the replay. Other tracks skip the dialog. With
					// raceClass 2 or below, the replay starts at once.
					if (phase != 1) {
						// With raceClass 4, fire on track index 2 moves phase 0, 2, 3, 1; on track
						// index 1 it moves 0, 2, 1.
						if (GameSettings.raceClass > 2) {
							if ((GameSettings.selectedTrack + 1) % 3 == 0) {
								if (phase == 0) {
									// showRankMessage runs once at this step, and the settings are
									// then saved with the new unlocks and trophies.
									showRankMessage();
									phase = 2;
									GameSettings.saveSettings();
								} else if (phase == 2) {
									phase = 3;
								} else {
									for (int index = 0; index < replays.length; index++) {
										replays[index].rewind();
									}
									phase = 1;
									activeCamera = trackCamera;
								}
							} else {
								if (phase == 0) {
									phase = 2;
								} else {
									for (int index = 0; index < replays.length; index++) {
										replays[index].rewind();
									}
									phase = 1;
									activeCamera = trackCamera;
								}
							}
						} else {
							for (int index = 0; index < replays.length; index++) {
								replays[index].rewind();
							}
							phase = 1;
							activeCamera = trackCamera;
						}
					} else {
						// Leave the replay
						if (GameSettings.selectedTrack == 11) {
							// A stored best time of zero is replaced by any time; otherwise only a
							// lower time replaces it.
							if (GameSettings.bestTimes[GameSettings.selectedTrack] == 0
									|| GameSettings.bestTimes[GameSettings.selectedTrack] > racers[0].getTime()) {
								GameSettings.bestTimes[GameSettings.selectedTrack] = racers[0].getTime();
							}
							// Track 11 always returns to screens[1]. Other tracks continue to
							// screens[4] only while the cup has tracks left.
							GameSettings.stateManager.setState(GameSettings.screens[1]);
						} else {
							if (GameSettings.bestTimes[GameSettings.selectedTrack] == 0
									|| GameSettings.bestTimes[GameSettings.selectedTrack] > racers[0].getTime()) {
								GameSettings.bestTimes[GameSettings.selectedTrack] = racers[0].getTime();
							}
							// raceClass below 3 always returns to screens[1] after the replay.
							if (GameSettings.raceClass < 3) {
								GameSettings.stateManager.setState(GameSettings.screens[1]);
							} else {
								GameSettings.selectedTrack++;
								// selectedTrack moves on, and the cup ends after (raceClass - 2) * 3
								// tracks. For example, raceClass 4 ends after track index 5.
								if (GameSettings.selectedTrack >= (GameSettings.raceClass - 2) * 3) {
									GameSettings.stateManager.setState(GameSettings.screens[1]);
								} else {
									GameSettings.stateManager.setState(GameSettings.screens[4]);
								}
							}
						}
						// The return skips the rest of this frame once the screen has changed.
						cooldown = 1000;
						return;
					}
				}
			}
			// In the rank dialog phase, up and down scroll the text. These checks do not reset
			// cooldown, so once it has run out, a held key scrolls every frame.
			if (phase == 3) {
				if ((keys & GameSettings.downKey) != 0 && cooldown < 0 && dialog != null) {
					dialog.scrollDown();
				}
				if ((keys & GameSettings.upKey) != 0 && cooldown < 0 && dialog != null) {
					dialog.scrollUp();
				}
			}
			// In the menu, up and down move the selection and the track is not drawn; otherwise
			// the 3D scene is rendered under the overlay.
			if (menuOpen) {
				if ((keys & GameSettings.downKey) != 0 && cooldown < 0) {
					cooldown = 1000;
					menu.moveDown();
				}
				if ((keys & GameSettings.upKey) != 0 && cooldown < 0) {
					cooldown = 1000;
					menu.moveUp();
				}
			} else {
				// Draw the track
				renderScene();
			}
			// Update the buttons and screen text if needed
			updateButtons();
			// Fire in the menu calls requestClose, at most once per cooldown period.
			if ((keys & GameCanvas.FIRE_PRESSED) != 0 && menuOpen && cooldown < 0) {
				cooldown = 1000;
				menu.requestClose();
			}
		}
	}

	/**
	 * Places the player's car and the opponents from the recordings at replayTime and picks the
	 * trackside view for the player's position. It then advances replayTime and loops back to zero
	 * after the player's finish time.
	 */
	private void renderReplay () {
		matrix = replays[0].interpolate(matrix, replayTime);
		// Recorded floats 0 to 8 go into the node scaled by 4096, and 9 to 11 go in unscaled; the
		// rows built from 1, 4, 7, 10 and from 2, 5, 8, 11 are negated. A value of -10000 at index
		// 10 skips all of this and leaves the car where it was.
		if (matrix[10] != -10000) {
			// Set the camera's state
			Engine.car.getTransform().setMatrix((int) (matrix[0] * 4096), (int) (matrix[3] * 4096), (int) (matrix[6] * 4096),
					(int) matrix[9], -(int) (matrix[1] * 4096), -(int) (matrix[4] * 4096), -(int) (matrix[7] * 4096),
					-(int) matrix[10], -(int) (matrix[2] * 4096), -(int) (matrix[5] * 4096), -(int) (matrix[8] * 4096),
					-(int) matrix[11]);
			Engine.car.translate(0, 0, 0);
			Engine.car.update(false);
			lastPosition = Engine.car.copyWorldTranslationTo(lastPosition);
			// The view is chosen from the car's world x and z every frame, so it can change as the
			// car moves.
			activeCamera = Level.getView(lastPosition.x, lastPosition.z);
			GameSettings.renderer.setCamera(activeCamera);
		}
		// moving comes from the player's recording, and handleKey uses it to move the speed sample
		// point.
		moving = replays[0].isMoving();
		// Place the other cars
		for (int index = 1; index < replays.length; index++) {
			matrix = replays[index].interpolate(matrix, replayTime);
			if (matrix[10] != -10000) {
				cars[index - 1].scene.getTransform().setMatrix((int) (matrix[0] * 4096), (int) (matrix[3] * 4096), (int) (matrix[6] * 4096),
						(int) matrix[9], -(int) (matrix[1] * 4096), -(int) (matrix[4] * 4096), -(int) (matrix[7] * 4096),
						-(int) matrix[10], -(int) (matrix[2] * 4096), -(int) (matrix[5] * 4096), -(int) (matrix[8] * 4096),
						-(int) matrix[11]);
				cars[index - 1].scene.translate(0, 0, 0);
				cars[index - 1].scene.update(false);
			}
			// onPlaced runs for every opponent, even when its pose was skipped.
			cars[index - 1].physics.onPlaced();
		}
		// With a finish time of 62000, the replay runs until replayTime passes 62000; then every
		// recording rewinds and playback starts again from zero.
		replayTime += frameDelta;
		if (replayTime > racers[0].getTime()) {
			replayTime = 0;
			for (int index = 0; index < replays.length; index++) {
				replays[index].rewind();
			}
		}
	}

	/**
	 * Draws the sky, terrain, opponents, shadow and player car through the renderer. While racing,
	 * it then measures speed from how far the car has moved.
	 */
	private void renderScene () {
		// Keep the floor under the camera
		Engine.shadow.getTransform().copyFrom(Engine.car.getTransform());
		Engine.shadow.translate(0, 0, 0);
		// The shadow copies the car's orientation but sits at the terrain height under the car's x
		// and z.
		Engine.shadow.setPosition(Engine.car.getWorldX(), Level.terrain.getHeight(Engine.car.getWorldX(), Engine.car.getWorldZ()), Engine.car.getWorldZ());
		// A track without a sky node skips it.
		if (Level.sky != null) {
			GameSettings.renderer.render(Level.sky);
		}
		Level.terrain.render(activeCamera, GameSettings.renderer);
		for (int index = 0; index < cars.length; index++) {
			GameSettings.renderer.render(cars[index].scene);
		}
		GameSettings.renderer.render(Engine.shadow);
		GameSettings.renderer.render(Engine.car);
		// Actually render everything
		GameSettings.sceneGraph.begin(GameSettings.screenGraphics);
		GameSettings.renderer.renderPasses();
		GameSettings.sceneGraph.end(GameSettings.screenGraphics);
		lastPosition = Engine.car.getWorldTranslation();
		// Speed is measured only while racing; in the replay, moving comes from the recording.
		if (phase == 0) {
			sampleTime += frameDelta;
			// Measure the speed every fifth frame
			sampleCounter--;
			if (sampleCounter < 0) {
				sampleCounter = 4;
				// lastX and lastY first hold the difference from the previous sample, then the new
				// sample point. Moving from (100, 40) to (130, 80) over 200 ms gives sqrt(900 +
				// 1600) / 200 = 0.25.
				lastX -= lastPosition.x;
				lastY -= lastPosition.z;
				speed = (float) Math.sqrt((float) (lastX * lastX + lastY * lastY)) / sampleTime;
				// Store this sample for next time
				lastX = lastPosition.x;
				lastY = lastPosition.z;
				sampleTime = 0;
			}
			// Above 0.1 units per millisecond the car counts as moving, and that flag is written
			// into the player's replay.
			if (speed > 0.1f) {
				moving = true;
			} else {
				moving = false;
			}
		}
	}

	/**
	 * Key code reported as held down by the pointer handler, or 0 if none.
	 */
	static int heldKey = 0;

	/**
	 * Releases the key that the pointer handler reported as held down.
	 */
	public static void releaseKey () {
		// Any release also puts the pause icon back to its idle look.
		pauseIconIdle = true;
		if (heldKey != 0) {
			// The canvas gets a release event for the held key so that key stops acting as
			// pressed.
			CCMIDlet.canvas.keyReleased(heldKey);
		}
		heldKey = 0;
	}

	/**
	 * Pause button bounds, written by drawHud each frame and read by pointerPressed.
	 */
	static int pauseButtonX;
	static int pauseButtonY;
	static int pauseButtonWidth;
	static int pauseButtonHeight;

	/**
	 * Play button bounds, written by drawHud only on frames where it is drawn.
	 */
	static int playButtonX;
	static int playButtonY;
	static int playButtonWidth;
	static int playButtonHeight;

	/**
	 * Which buttons were drawn on the last frame. updateButtons clears the first flags before
	 * drawing and copies them into the last flags afterwards.
	 */
	static boolean pauseButtonVisible = false;
	static boolean lastPauseButtonVisible = false;
	static boolean playButtonVisible = false;
	static boolean lastPlayButtonVisible = false;

	/**
	 * False while a press on the pause button is held, which makes drawHud use pauseImage in place
	 * of pauseActiveImage.
	 */
	public static boolean pauseIconIdle = true;

	/**
	 * Turns a pointer press into key events: the pause and play buttons, or steering at the screen edges.
	 */
	public static boolean pointerPressed (int x, int y) {
		// Any earlier held key is released first, so at most one simulated key is down at a time.
		int oppositeKey = 0;
		releaseKey();
		// Check if we hit the pause button
		if (pauseButtonVisible && x > pauseButtonX && x < pauseButtonX + pauseButtonWidth && y > pauseButtonY && y < pauseButtonY + pauseButtonHeight) {
			pauseIconIdle = false;
			heldKey = -6;
		}
		// The play test runs after the pause test, so the play key wins where the two buttons
		// overlap.
		if (playButtonVisible && x > playButtonX && x < playButtonX + playButtonWidth && y > playButtonY && y < playButtonY + playButtonHeight) {
			heldKey = 53;
		}
		// Not the pause or play button. Now try the edges of the screen
		if (heldKey == 0) {
			// The zones come from a fixed 640 reference width, not the real screen width: x above
			// 560 is the right zone and x below 80 the left one.
			int referenceWidth = 640;
			if (x > referenceWidth * 7 >> 3) {
				// Right edge
				heldKey = 54;
				oppositeKey = 52;
			}
			if (x < referenceWidth >> 3) {
				// Left edge
				oppositeKey = 54;
				heldKey = 52;
			}
		}
		// Release the opposite direction key
		if (oppositeKey != 0) {
			CCMIDlet.canvas.keyReleased(oppositeKey);
		}
		if (heldKey != 0) {
			CCMIDlet.canvas.keyPressed(heldKey);
		}
		// The result is false whatever was hit.
		return false;
	}

	/**
	 * Draws the overlay and remembers which touch buttons are visible.
	 */
	private void updateButtons () {
		// Both flags are cleared so that drawHud sets only the buttons it actually draws. In the
		// menu neither is set, so pointer presses there hit no button.
		pauseButtonVisible = false;
		playButtonVisible = false;
		drawHud();
		lastPlayButtonVisible = playButtonVisible;
		lastPauseButtonVisible = pauseButtonVisible;
	}

	/**
	 * Draws the pause menu or the race overlay.
	 * 
	 * @see {@link #updateButtons()}
	 */
	private void drawHud () {
		// Draw the pause screen
		if (menuOpen) {
			// The pause screen covers the track with black and the two bars before the menu draws
			// itself.
			GameSettings.screenGraphics.setColor(0);
			GameSettings.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
			GameSettings.screenGraphics.drawImage(topBarImage, 0, 0, 0);
			GameSettings.screenGraphics.drawImage(bottomBarImage, 0, GameSettings.screenHeight - bottomBarImage.getHeight(), 0);
			menu.update();
		} else {
			if (phase == 0) {
				if (racers[0].isFinished()) {
					// The finish image shows while finishFlashTimer, left at 2000 by onEnter, runs
					// down; after that the rankings are shown.
					if (finishFlashTimer > 0) {
						Align.drawImage(finishImage, 0, 0, 0xFFF000);
						finishFlashTimer -= frameDelta;
					} else {
						LapTimeHud.drawRankings();
					}
				} else if (!introActive) {
					// Racing overlay: lap, position, race time, best time, speed and the progress
					// strip.
					LapTimeHud.drawLapCounter(((LapProgress) racers[0]).currentLap, ((LapProgress) racers[0]).lapCount);
					LapTimeHud.drawRankImage(((LapProgress) racers[0]).position - 1);
					LapTimeHud.drawTime(raceTime);
					LapTimeHud.drawBestTime();
					// Draw the speed bar
					displaySpeed = speed + (displaySpeed - speed) * 0.75f;
					speedometer.draw(GameSettings.screenGraphics);
					// The digits show displaySpeed times 60, along with the current gear.
					LapTimeHud.drawDigits((int) (displaySpeed * 60f), Engine.motion.getGear());
					// Draw the lap counter
					for (int bar = 0; bar < ((LapProgress) racers[0]).lapCount; bar++) {
						GameSettings.screenGraphics.setColor(0x888888);
						GameSettings.screenGraphics.fillRect(GameSettings.screenWidth - 70 + bar * (64 / ((LapProgress) racers[0]).lapCount), 25, (64 / ((LapProgress) racers[0]).lapCount), 4);
						GameSettings.screenGraphics.setColor(0x000000);
						GameSettings.screenGraphics.drawRect(GameSettings.screenWidth - 70 + bar * (64 / ((LapProgress) racers[0]).lapCount), 25, (64 / ((LapProgress) racers[0]).lapCount), 4);
					}
					// A marker sits at completed laps times 60 / lapCount, plus its distance as a
					// share of the track length divided by the laps. Halfway round lap 2 of 3
					// gives 20 + 10 = 30. The player is drawn last in red, over the blue
					// opponents.
					for (int index = 1; index < racers.length; index++) {
						GameSettings.screenGraphics.setColor(0x0000FF);
						GameSettings.screenGraphics.fillRect(GameSettings.screenWidth - 70 + (((WaypointTracker) racers[index]).getLap() - 1)
								* (60 / ((WaypointTracker) racers[index]).lapCount) + 60 * racerProgress[index] / Level.track.getLength() / ((WaypointTracker) racers[index]).lapCount, 25, 4, 4);
					}
					GameSettings.screenGraphics.setColor(0xFF0000);
					GameSettings.screenGraphics.fillRect(GameSettings.screenWidth - 70 + (((LapProgress) racers[0]).getLap() - 1)
							* (60 / ((LapProgress) racers[0]).lapCount) + 60 * racerProgress[0] / Level.track.getLength() / ((LapProgress) racers[0]).lapCount, 25, 4, 4);
				}
			} else if (phase == 2) {
				// Standings phase.
				LapTimeHud.drawStandings();
			} else if (phase == 3) {
				// Show the dialog
				if (dialog != null) {
					dialog.draw();
				}
				// Draw the medals
				switch (getRank()) {
				case 0:
					Align.drawImage(goldImage, 5, 5, 0x555000);
					break;
				case 1:
					Align.drawImage(silverImage, 5, 5, 0x555000);
					break;
				case 2:
					Align.drawImage(bronzeImage, 5, 5, 0x555000);
					break;
				default:
					break;
				}
			} else {
				// Blink the replay sign
				if (blinkTimer < 0) {
					TextDrawer.select(1);
					GameSettings.screenGraphics.drawImage(replayImage, GameSettings.screenWidth - replayImage.getWidth() - 10, GameSettings.screenHeight
							- replayImage.getHeight() - 10, 0);
				}
				if (blinkTimer < -500) {
					blinkTimer = 500;
				}
				blinkTimer -= frameDelta;
			}
			// The countdown starts at 4000: image 3 above 3000, image 2 above 2000, image 1 above
			// 1000 and the go image above 0.
			if (!introActive) {
				// Draw the countdown image if still counting
				if (!halted) {
					// The countdown stops while the menu holds the race.
					countdownMillis -= frameDelta;
				}
				if (countdownMillis > 3000) {
					// Each cue flag is set at most once, and only while sound is on.
					if (!soundTriggered[0] && GameSettings.soundEnabled) {
						soundTriggered[0] = true;
					}
					GameSettings.screenGraphics.drawImage(countdownImages[3], (GameSettings.screenWidth >> 1)
							- (countdownImages[3].getWidth() >> 1), (GameSettings.screenHeight >> 1) - (countdownImages[3].getHeight() >> 1), 0);
				} else if (countdownMillis > 2000) {
					if (!soundTriggered[1] && GameSettings.soundEnabled) {
						soundTriggered[1] = true;
					}
					GameSettings.screenGraphics.drawImage(countdownImages[2], (GameSettings.screenWidth >> 1)
							- (countdownImages[2].getWidth() >> 1), (GameSettings.screenHeight >> 1) - (countdownImages[2].getHeight() >> 1), 0);
				} else if (countdownMillis > 1000) {
					if (!soundTriggered[2] && GameSettings.soundEnabled) {
						soundTriggered[2] = true;
					}
					GameSettings.screenGraphics.drawImage(countdownImages[1], (GameSettings.screenWidth >> 1)
							- (countdownImages[1].getWidth() >> 1), (GameSettings.screenHeight >> 1) - (countdownImages[1].getHeight() >> 1), 0);
				} else if (countdownMillis > 0) {
					if (!soundTriggered[3] && GameSettings.soundEnabled) {
						soundTriggered[3] = true;
					}
					GameSettings.screenGraphics.drawImage(countdownImages[0], (GameSettings.screenWidth >> 1)
							- (countdownImages[0].getWidth() >> 1), (GameSettings.screenHeight >> 1) - (countdownImages[0].getHeight() >> 1), 0);
				} else if (countdownMillis > -1000) {
					// Between 0 and -1000 no image is drawn, and the race music starts on the
					// first such frame with sound on. If sound is off for that whole window, it
					// does not start there.
					if (!soundTriggered[4] && GameSettings.soundEnabled) {
						soundTriggered[4] = true;
						GameSettings.musicPlayer.stopMusic();
						GameSettings.currentMusic = "/content/sound/ingame.mid";
						GameSettings.musicPlayer.playMusic(GameSettings.currentMusic);
					}
				}
			}
			// While the car faces backwards in an unfinished race, the wrong-way sign blinks: it
			// shows while blinkTimer is negative and resets to 400 past -400.
			if (!Engine.motion.isFrontFacing() && !racers[0].isFinished()) {
				blinkTimer -= frameDelta;
				if (blinkTimer < 0) {
					GameSettings.screenGraphics.drawImage(wrongWayImage, (GameSettings.screenWidth >> 1)
							- (wrongWayImage.getWidth() >> 1), 0, 0);
				}
				if (blinkTimer < -400) {
					blinkTimer = 400;
				}
			}
			// Button sizes and positions are recomputed from the images every frame, so
			// pointerPressed tests the latest layout.
			pauseButtonWidth = pauseImage.getWidth();
			// The play button appears during the intro and after the finish, when fire ends the
			// intro or steps through the finish phases.
			playButtonVisible = racers[0].isFinished() || introActive;
			// Draw buttons
			if (playButtonVisible) {
				playButtonWidth = playImage.getWidth();
				playButtonHeight = playImage.getHeight();
				// Play sits against the right edge, inset by screenWidth / 64, and is centred
				// vertically. A 240 by 320 screen with a 30 by 30 image gives x 207 and y 145.
				playButtonX = GameSettings.screenWidth - playButtonWidth - (GameSettings.screenWidth >> 6);
				playButtonY = GameSettings.screenHeight - playButtonHeight >> 1;
				SoftButtonIcon.drawIcon(GameSettings.screenGraphics, playImage, playButtonX, playButtonY, playButtonWidth, playButtonHeight);
			}
			pauseButtonX = 2;
			pauseButtonHeight = pauseImage.getHeight();
			// Pause sits 2 pixels from the left. With a height of 320 and a 30 pixel image, y =
			// 320 + 10 - 40 - 30 = 260.
			pauseButtonY = GameSettings.screenHeight + (GameSettings.screenHeight >> 5) - (GameSettings.screenHeight >> 3) - pauseButtonHeight;
			pauseButtonVisible = true;
			if (!pauseIconIdle) {
				SoftButtonIcon.drawIcon(GameSettings.screenGraphics, pauseImage, pauseButtonX, pauseButtonY, pauseButtonWidth, pauseButtonHeight);
			} else {
				SoftButtonIcon.drawIcon(GameSettings.screenGraphics, pauseActiveImage, pauseButtonX, pauseButtonY, pauseButtonWidth,
						pauseButtonHeight);
			}
		}
	}

	/**
	 * Number of loading steps left; each call of onEnter() runs one.
	 */
	public static int setupStep = 10;

	/**
	 * Halts the race, opens the pause menu and pauses the music.
	 */
	public void update () {
		halted = true;
		menuOpen = true;
		// pauseMusic here pairs with resumeMusic in draw. Both leave the race halted until the
		// menu's resume item or back button clears halted.
		GameSettings.musicPlayer.pauseMusic();
	}

	/**
	 * Halts the race, opens the pause menu and restarts the frame timer.
	 */
	public void draw () {
		halted = true;
		menuOpen = true;
		// A two-second cooldown stops a key that is still held from acting on the menu at once.
		// Resetting currentTime keeps the time spent away out of the next frameDelta.
		cooldown = 2000;
		currentTime = System.currentTimeMillis();
		GameSettings.musicPlayer.resumeMusic();
	}

	/**
	 * Runs one loading step per call, from step 10 down to the menus at step 3; steps 2 and 1 only
	 * count down. Later steps rely on earlier ones: the track from step 10 feeds steps 9 and 6,
	 * and the scene root from step 7 receives the cars in step 6.
	 */
	public void onEnter () {
		switch (setupStep) {
		// Builds three pages. Page 0 holds the pause items, page 1 ends the app through quit, and
		// page 2 leaves the race for screens[1].
		case 3:
			// Build the menu pages
			menuOpen = false;
			menu = new PageManager();
			MenuController pausePage = new MenuController();
			Component layout = new MenuLayout(GameSettings.menuMargin, 10, GameSettings.screenWidth, GameSettings.screenHeight, GameSettings.screenGraphics);
			layout.add(new TextItem(GameSettings.strings, 5, GameSettings.screenGraphics, new PageAction(menu, 1)));
			// The vibration item's two label numbers are swapped to match the current setting.
			// Both callbacks flip the setting and the motion controller flag together.
			if (GameSettings.vibrationEnabled) {
				layout.add(new LabelItem(GameSettings.strings, 9, 10, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
						if (GameSettings.vibrationEnabled) {
							GameSettings.vibrationEnabled = false;
							MotionController.vibrateEnabled = false;
						} else {
							GameSettings.vibrationEnabled = true;
							MotionController.vibrateEnabled = true;
						}
					}
					public boolean canAct () {
						return true;
					}
				}));
			} else {
				layout.add(new LabelItem(GameSettings.strings, 10, 9, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
						if (GameSettings.vibrationEnabled) {
							GameSettings.vibrationEnabled = false;
							MotionController.vibrateEnabled = false;
						} else {
							GameSettings.vibrationEnabled = true;
							MotionController.vibrateEnabled = true;
						}
					}
					public boolean canAct () {
						return true;
					}
				}));
			}
			// The sound item works the same way; switching sound on sets and plays the race music,
			// and switching it off stops the music.
			if (GameSettings.soundEnabled) {
				layout.add(new LabelItem(GameSettings.strings, 6, 7, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
						if (GameSettings.soundEnabled) {
							GameSettings.soundEnabled = false;
							GameSettings.musicPlayer.stopMusic();
						} else {
							GameSettings.soundEnabled = true;
							GameSettings.currentMusic = "/content/sound/ingame.mid";
							GameSettings.musicPlayer.playMusic(GameSettings.currentMusic);
						}
					}
					public boolean canAct () {
						return true;
					}
				}));
			} else {
				layout.add(new LabelItem(GameSettings.strings, 7, 6, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
						if (GameSettings.soundEnabled) {
							GameSettings.soundEnabled = false;
							GameSettings.musicPlayer.stopMusic();
						} else {
							GameSettings.soundEnabled = true;
							GameSettings.currentMusic = "/content/sound/ingame.mid";
							GameSettings.musicPlayer.playMusic(GameSettings.currentMusic);
						}
					}
					public boolean canAct () {
						return true;
					}
				}));
			}
			layout.add(new TextItem(GameSettings.strings, 58, GameSettings.screenGraphics, new PageAction(menu, 2)));
			layout.add(new TextItem(GameSettings.strings, 57, GameSettings.screenGraphics, new MenuCallback() {
				public void onAction () {
					GameSettings.stateManager.setState(GameSettings.screens[0]);
				}
				public boolean canAct () {
					return true;
				}
			}));
			// The resume item and the back soft button both clear halted and menuOpen, which
			// restarts the race clock and closes the menu.
			layout.add(new TextItem(GameSettings.strings, 56, GameSettings.screenGraphics, new MenuCallback() {
				public void onAction () {
					halted = false;
					menuOpen = false;
				}
				public boolean canAct () {
					return true;
				}
			}));
			pausePage.push(new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_back.png", 5, GameSettings.screenHeight - 19, 257,
					new MenuCallback() {
						public void onAction () {
							halted = false;
							menuOpen = false;
						}
						public boolean canAct () {
							return true;
						}
					}));
			// The play soft button has no callback and is only marked active.
			SoftButton pausePlay = new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_play.png", GameSettings.screenWidth - 15,
					GameSettings.screenHeight - 19, 258, null);
			pausePlay.active = true;
			pausePage.push(pausePlay);
			pausePage.push(layout);
			menu.addPage(pausePage);
			MenuController quitPage = new MenuController();
			layout = new MenuLayout(GameSettings.menuMargin, 10, GameSettings.screenWidth, GameSettings.screenHeight, GameSettings.screenGraphics);
			layout.add(new TextItem(GameSettings.strings, 64, GameSettings.screenGraphics, new MenuCallback() {
				public void onAction () {
					((CCMIDlet) GameSettings.stateManager.host).quit();
				}
				public boolean canAct () {
					return true;
				}
			}));
			layout.add(new TextItem(GameSettings.strings, 65, GameSettings.screenGraphics, new PageAction(menu, 0)));
			// Items whose canAct returns false do nothing when chosen.
			layout.add(new TextItem(GameSettings.strings, 63, GameSettings.screenGraphics, new MenuCallback() {
				public void onAction () {
				}
				public boolean canAct () {
					return false;
				}
			}, false));
			// Three more such lines are added only when raceClass is above 2.
			if (GameSettings.raceClass > 2) {
				layout.add(new TextItem(GameSettings.strings, 68, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
					}
					public boolean canAct () {
						return false;
					}
				}, false));
				layout.add(new TextItem(GameSettings.strings, 67, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
					}
					public boolean canAct () {
						return false;
					}
				}, false));
				layout.add(new TextItem(GameSettings.strings, 66, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
					}
					public boolean canAct () {
						return false;
					}
				}, false));
			}
			quitPage.push(layout);
			quitPage.push(new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_back.png", 5, GameSettings.screenHeight - 19, 257,
					new PageAction(menu, 0)));
			SoftButton quitPlay = new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_play.png", GameSettings.screenWidth - 15,
					GameSettings.screenHeight - 19, 258, null);
			quitPlay.active = true;
			quitPage.push(quitPlay);
			menu.addPage(quitPage);
			MenuController leavePage = new MenuController();
			layout = new MenuLayout(GameSettings.menuMargin, 10, GameSettings.screenWidth, GameSettings.screenHeight, GameSettings.screenGraphics);
			layout.add(new TextItem(GameSettings.strings, 64, GameSettings.screenGraphics, new MenuCallback() {
				public void onAction () {
					// Leaving a finished race still stores the best time. On the third track of a
					// group with raceClass above 2, it also runs showRankMessage if phase is still
					// 0, meaning the fire steps have not done so.
					if (racers[0].isFinished()) {
						// The player finished the race
						if (GameSettings.bestTimes[GameSettings.selectedTrack] == 0
								|| GameSettings.bestTimes[GameSettings.selectedTrack] > racers[0].getTime()) {
							GameSettings.bestTimes[GameSettings.selectedTrack] = racers[0].getTime();
						}
						if (GameSettings.raceClass > 2) {
							if ((GameSettings.selectedTrack + 1) % 3 == 0 && phase == 0) {
								// Show the ranks, unless the standings already showed them
								showRankMessage();
							}
						}
					}
					GameSettings.stateManager.setState(GameSettings.screens[1]);
				}
				public boolean canAct () {
					return true;
				}
			}));
			layout.add(new TextItem(GameSettings.strings, 65, GameSettings.screenGraphics, new PageAction(menu, 0)));
			layout.add(new TextItem(GameSettings.strings, 63, GameSettings.screenGraphics, new MenuCallback() {
				public void onAction () {
				}
				public boolean canAct () {
					return false;
				}
			}, false));
			if (GameSettings.raceClass > 2) {
				layout.add(new TextItem(GameSettings.strings, 68, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
					}
					public boolean canAct () {
						return false;
					}
				}, false));
				layout.add(new TextItem(GameSettings.strings, 67, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
					}
					public boolean canAct () {
						return false;
					}
				}, false));
				layout.add(new TextItem(GameSettings.strings, 66, GameSettings.screenGraphics, new MenuCallback() {
					public void onAction () {
					}
					public boolean canAct () {
						return false;
					}
				}, false));
			}
			leavePage.push(layout);
			leavePage.push(new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_back.png", 5, GameSettings.screenHeight - 19, 257,
					new PageAction(menu, 0)));
			SoftButton leavePlay = new SoftButtonIcon(GameSettings.screenGraphics, "/content/interface/soft_play.png", GameSettings.screenWidth - 15,
					GameSettings.screenHeight - 19, 258, null);
			leavePlay.active = true;
			leavePage.push(leavePlay);
			menu.addPage(leavePage);
			// menu.start runs only after all three pages have been added.
			menu.start();
			break;
		case 4:
			// Clears moving, refreshes the best time shown, creates the speedometer and stops any
			// music still playing; the race music starts when the countdown passes zero.
			moving = false;
			LapTimeHud.updateBestTime();
			speedometer = new FrameAnimation(GameSettings.screenWidth, GameSettings.screenHeight, false);
			if (GameSettings.musicPlayer.isPlaying()) {
				GameSettings.musicPlayer.stopMusic();
			}
			break;
		case 5:
			// Place the opponent cars relative to the start
			cars[0].setStartOffset(-253, -190, 1024);
			cars[1].setStartOffset(-517, 198, 1024);
			cars[2].setStartOffset(-766, -195, 1024);
			racerProgress = new int[4];
			// With a start pose from the level, the player is placed at fixed offsets from it,
			// turned by its fourth value divided by 360 and scaled by 4096, so 90 gives -1024.
			// Without a start pose, a fixed pose is used.
			if (Level.startPose != null) {
				Engine.motion.applyTransform((int) Level.startPose[0] - 1029, (int) Level.startPose[1] + 50, (int) Level.startPose[2] + 192, -(int) (Level.startPose[3] / 360f * 4096f));
			} else {
				Engine.motion.applyTransform(7572, 400, 8358, 1024);
			}
			Engine.motion.reset();
			Level.placeAtStart(Engine.car, Engine.motion);
			// The replay starts on the trackside views (it was never set: the first replay frame drew with no camera)
			trackCamera = Level.getView((int) Level.cameraPosition[0], (int) Level.cameraPosition[2]);
			// Create the objects for ranking all racers
			racers = new GameStatsSource[4];
			// The player and each opponent tracker are built on the level checkpoints with 3; the
			// opponent trackers are also bound to their cars.
			racers[0] = new LapProgress(Level.checkpoints, 3);
			for (int index = 1; index < racers.length; index++) {
				racers[index] = new WaypointTracker(Level.checkpoints, 3, cars[index - 1]);
			}
			// initRecorders reads the start transforms, so it must follow the placement above.
			initRecorders();
			break;
		case 6:
			// Start the physics and load the opponent cars
			physics = new Visitor();
			physics.attach(Level.terrain);
			cars = new CarLoader[3];
			int car;
			// The first opponent model is chosen by track group: 0 for tracks 0 to 2, 1 for 3 to
			// 5, 2 for 6 to 8 and 3 after that. The models then run on, skipping the player's car
			// once: selectedCar 1 on track 4 gives opponents 2, 3 and 4.
			if (GameSettings.selectedTrack < 3) {
				car = 0;
			} else if (GameSettings.selectedTrack < 6) {
				car = 1;
			} else if (GameSettings.selectedTrack < 9) {
				car = 2;
			} else {
				car = 3;
			}
			// racerCars holds the player's model at 0 and the opponents' models at 1 to 3.
			GameSettings.racerCars[0] = (byte) GameSettings.selectedCar;
			for (int index = 0; index < cars.length; index++) {
				// Skip the car that the player has selected
				if (GameSettings.selectedCar == car) {
					car++;
				}
				cars[index] = new CarLoader();
				cars[index].load(car, physics);
				GameSettings.racerCars[index + 1] = (byte) car;
				car++;
				// Opponent scenes join the scene root created in step 7.
				scene.addChild(cars[index].scene);
			}
			// The player's motion joins the physics world after the opponents, and then the world
			// starts.
			Engine.motion.attach(physics);
			physics.start();
			break;
		case 7:
			// A failed image load is ignored, leaving that image and the ones after it in this
			// block null.
			try {
				goldImage = ImageLoader.loadResourceImage("/content/interface/rank/t_gold.png");
				silverImage = ImageLoader.loadResourceImage("/content/interface/rank/t_silver.png");
				bronzeImage = ImageLoader.loadResourceImage("/content/interface/rank/t_bronze.png");
				finishImage = ImageLoader.loadResourceImage("/content/interface/rank/finish.png");
			} catch (Exception error) {
			}
			// The chase camera is both added to the scene's updatables and called directly through
			// follow in handleKey.
			activeCamera = Scene3D.create(GameSettings.screenWidth, GameSettings.screenHeight, 768, 100, 8192);
			scene = new SceneRoot();
			scene.addChild(activeCamera);
			chaseCamera = new ChaseCamera(Engine.car, activeCamera);
			scene.addUpdatable(chaseCamera);
			// Without a start pose, the camera keeps its initial position until the chase camera
			// moves it.
			if (Level.startPose != null) {
				activeCamera.setPosition((int) Level.startPose[0], (int) Level.startPose[1] + 100, (int) Level.startPose[2]);
			}
			GameSettings.renderer.setCamera(activeCamera);
			break;
		case 8:
			try {
				pauseImage = ImageLoader.loadResourceImage("/content/interface/soft_pause.png");
				pauseActiveImage = ImageLoader.loadResourceImage("/content/interface/soft_pause_trans.png");
				playImage = ImageLoader.loadResourceImage("/content/interface/soft_play.png");
				wrongWayImage = ImageLoader.loadResourceImage("/content/interface/wrongway.png");
				replayImage = ImageLoader.loadResourceImage("/content/interface/replay.png");
				// Each bar is loaded once to read its height and then again, stretched to the
				// screen width at that height.
				topBarImage = ImageLoader.loadImage("/content/interface/balken_oben.png");
				bottomBarImage = ImageLoader.loadResourceImage("/content/interface/balken_unten.png");
				// Stretch the bars to the screen width
				topBarImage = ImageLoader.loadImageSized("/content/interface/balken_oben.png", GameSettings.screenWidth, topBarImage.getHeight());
				bottomBarImage = ImageLoader.loadImageSized("/content/interface/balken_unten.png", GameSettings.screenWidth, bottomBarImage.getHeight());
			} catch (Exception error) {
			}
			break;
		case 9:
			// Physics settings are applied before Engine.init. Vibration is only switched on here,
			// when enabled.
			GameSettings.applyPhysicsSettings();
			Engine.init(false);
			if (GameSettings.vibrationEnabled) {
				MotionController.vibrateEnabled = true;
			}
			// The background colour comes from the loaded level's difficulty, so this step must
			// follow step 10.
			GameSettings.setBackgroundColor(Level.difficulty);
			lastPosition = new Camera();
			// Index 0 is the go image and 1 to 3 are the numbers, matching the order drawHud
			// counts down through.
			countdownImages = new Image[4];
			try {
				countdownImages[0] = ImageLoader.loadResourceImage("/content/interface/countdown_go.png");
				countdownImages[1] = ImageLoader.loadResourceImage("/content/interface/countdown1.png");
				countdownImages[2] = ImageLoader.loadResourceImage("/content/interface/countdown2.png");
				countdownImages[3] = ImageLoader.loadResourceImage("/content/interface/countdown3.png");
			} catch (Exception error) {
			}
			break;
		// First step: resets the per-race counters and loads the level file named after the
		// one-based track number, so track index 0 loads 1.wb1.
		case 10:
			// Step one: Initialize the race state
			phase = 0;
			halted = false;
			// While introActive is true, the race waits for a fire press before the countdown
			// runs.
			introActive = true;
			nameForm = new NameInputForm();
			tickAccumulator = raceTime = frameDelta = lastY = lastX = sampleTime = sampleCounter = 0;
			speed = displaySpeed = 0;
			blinkTimer = 0;
			// 4000 ms of countdown: three numbers and the go image, one second each.
			countdownMillis = 4000;
			gearTimer = 0;
			soundTriggered = new boolean[5];
			wobbleTimer = 0;
			// Load the new track
			Level.unload();
			Level.load("/content/level/" + (GameSettings.selectedTrack + 1) + ".wb1", false);
			break;
		default:
			break;
		}
		// After every step a garbage collection is requested and finishFlashTimer is set to 2000,
		// so the last step leaves it full for the finish flash.
		System.gc();
		finishFlashTimer = 2000;
		// setupStep reaches 0 on the tenth call, which runs step 1.
		setupStep--;
		if (setupStep <= 0) {
			// Loading is done, start the clock
			currentTime = previousTime = System.currentTimeMillis();
			running = true;
		}
	}
}
