/*
 * Runs a title menu over a slowly moving 3D view of a level. Setup is split into numbered steps
 * that onEnter runs one per call: the engine and level are reset and reloaded, the scene and chase
 * camera are built, eighteen menu pages are built into a PageManager, interface images are loaded,
 * and per-screen state is reset. Once setup has finished, each handleKey call times the frame,
 * applies a pending buddy rename, turns key bits into menu moves under a 200 ms cooldown, and then
 * draws the view along the level's track, the bars, the logo or bouncing trophies, and the menu.
 * update and draw pause and resume the frames and music, and onExit releases what setup built and
 * rewinds the countdown. Menu callbacks share state through static GameSettings fields and this
 * screen's lastPage.
 */
import TelviNex.SceneRoot;
import TelviNex.Camera;
import TelviNex.ChaseCamera;
import TelviNex.Matrix;
import TelviNex.Scene3D;
import TelviNex.Vector3;

import ZenmeLix.ImageLoader;
import ZenmeLix.Screen;

import Menu.SoftButtonIcon;
import Menu.MenuCallback;
import Menu.TextBox;
import Menu.ScrollMenu;
import Menu.Align;
import Menu.PageManager;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * State lives in instance fields that the setup steps fill in and onExit clears. menu is inherited
 * from Screen; step 8 assigns it, and the navigation callbacks and handleKey read it.
 */
public class GameScreen extends Screen {
  /**
   * Becomes true when the setup countdown passes step 4, and false again at the end of onExit.
   * isDone reports it, and handleKey does nothing while it is false.
   */
  private boolean finished = false;
  
  /**
   * Input cooldown in milliseconds. handleKey subtracts each frame's elapsed time and acts on keys
   * only once the value is below zero. Step 7 sets it to 0 and draw sets it to 2000.
   */
  private int cooldown;
  
  /**
   * lastTime is the time of the latest frame, prevTime the one before it, and elapsedTime their
   * difference. elapsedTime drives the cooldown, the camera track position and Level.update.
   */
  private long lastTime;
  private long prevTime;
  private long elapsedTime;

  /**
   * Interface images loaded in step 9. The two bars are reloaded at screen width, or at screen
   * height after some orientation changes, and always keep the height they were first loaded with.
   */
  private Image logoImage;
  private Image goldIcon;
  private Image silverIcon;
  private Image bronzeIcon;
  private Image topBarImage;
  private Image bottomBarImage;
  
  /**
   * When set, the menu opens on page 8 instead of the last selected page.
   */
  public static boolean showLanguagePage = false;

  /**
   * Created by loadLevel and replaced each frame by the view Level.getView returns. Whichever
   * object it holds is also given to the renderer as its camera.
   */
  private Scene3D sceneView;
  private SceneRoot sceneRoot;
  /**
   * Holds the ChaseCamera that loadLevel registers as an updatable of sceneRoot.
   */
  private Vector3 chaseCamera;
  
  // position along the title camera track, 0..1
  private float progress;

  /**
   * viewMatrix receives the track sample each frame and is passed back as the output argument of
   * the next sample. carPosition receives the car's world translation.
   */
  private Matrix viewMatrix;
  private Camera carPosition;
  /**
   * Copied from carPosition in updateCamera. Step 10 sets both to zero.
   */
  int prevX, prevY;

  /**
   * The buddy page (index 15) and its scroll list are kept in fields so handleKey can rebuild the
   * list after a rename. buddyItem takes the new name as its text.
   */
  Menu.MenuController buddyPage;
  Menu.Component buddyList;
  Menu.TextItem buddyItem;

  /**
   * Set by update and cleared by draw. While it is true, handleKey keeps its timestamps current
   * and skips everything else.
   */
  public boolean paused = false;
  /**
   * Created in step 10. handleKey reads its stage and enteredName on every finished frame, so it
   * must exist before finished becomes true.
   */
  private NameInputForm nameForm;
  /**
   * When true, the next frame applies nameForm.enteredName once and clears the flag. Step 10 sets
   * it to false.
   */
  private boolean renamePending;
  
  /**
   * Index of the first of the three trophy counts shown on page 13.
   */
  public int cupStart;
  /**
   * Each pair holds a trophy's current and previous lift, in pixels above its resting y. Their
   * difference is the current speed, so step 7 setting both to 50 starts each trophy at height 50
   * with zero speed.
   */
  public int goldBounce;
  public int goldBouncePrev;
  public int silverBounce;
  public int silverBouncePrev;
  public int bronzeBounce;
  public int bronzeBouncePrev;
  
  /**
   * Page index written by the navigation callbacks and reopened by step 8 when the menu is
   * rebuilt. onExit does not reset it, so it survives leaving and re-entering this screen.
   */
  private int lastPage;
  /**
   * Countdown of the next setup step for onEnter. It starts at 10, and onExit sets it back to 10.
   */
  private int setupStep = 10;
  
  /**
   * Each call runs one setup step, so seven calls are needed before isDone returns true. Later
   * calls land in the default case, but they still reset both frame timestamps.
   */
  public void onEnter() {
    loadStep(-1);
  }

  /**
   * Runs one setup step. A negative step runs the next step of the
   * countdown and marks the screen finished once it reaches 3.
   */
  public void loadStep( int step ) {
    // For example, loadStep(9) only reloads the interface images, while loadStep(-1) with
    // setupStep at 6 loads the level file and moves the countdown to 5.
    int current = step;
    if(step < 0) {
      current = setupStep;
    }
    switch (current) {
    // Reads Engine.car and the loaded Level data. In the countdown it runs after step 7
    // re-initialises the engine and step 6 loads the level file.
    case 5:
      loadLevel();
      break;
    // Loads the fixed level file whose track, terrain and sky the background view uses in
    // updateCamera.
    case 6:
      Level.load("/content/level/1.wb1", false);
      break;
    // Clears the trophy and cooldown state, resets and re-initialises the engine, and unloads any
    // level. Step 6, which comes next in the countdown, then loads into an empty level. Clearing
    // showLanguagePage here affects only later rebuilds, because step 8 has already run.
    case 7:
      cupStart = 0;
      bronzeBouncePrev = 50;
      bronzeBounce = 50;
      silverBouncePrev = 50;
      silverBounce = 50;
      goldBouncePrev = 50;
      goldBounce = 50;
      showLanguagePage = false;
      cooldown = 0;
      Engine.reset();
      Engine.init(false);
      Level.unload();
      break;
    case 8:
    	{
		// the page controller is the root structure which processes input
		// and handles switching between pages
		menu = new PageManager();

		// Every page is a MenuController holding soft buttons and item layouts. The order of
		// addPage at the end fixes the page indices that the callbacks pass to setNextPage, so
		// adding or reordering pages means changing those numbers.
		Menu.MenuController mainPage = new Menu.MenuController();
		Menu.MenuController settingsPage = new Menu.MenuController();
		Menu.MenuController helpPage = new Menu.MenuController();
		Menu.MenuController howToPlayPage = new Menu.MenuController();
		Menu.MenuController touchHelpPage = new Menu.MenuController();
		Menu.MenuController backOnlyPage = new Menu.MenuController();
		Menu.MenuController versionPage = new Menu.MenuController();
		Menu.MenuController linkPage = new Menu.MenuController();
		Menu.MenuController languagePage = new Menu.MenuController();
		Menu.MenuController connectivityPage = new Menu.MenuController();
		Menu.MenuController orientationPage = new Menu.MenuController();
		Menu.MenuController carClassPage = new Menu.MenuController();
		Menu.MenuController emptyPage = new Menu.MenuController();
		Menu.MenuController cupPage = new Menu.MenuController();
		Menu.MenuController secondLinkPage = new Menu.MenuController();
		Menu.MenuController emptySubPage = new Menu.MenuController();
		Menu.MenuController exitPage = new Menu.MenuController();

		buddyPage = new Menu.MenuController();

		// The scroll list takes GameSettings.defaultMargin, which step 9 sets from the logo
		// height. Step 9 comes before this step in the countdown.
		buddyList = new ScrollMenu( GameSettings.menuMargin, 10,
				GameSettings.defaultMargin, 10,
				GameSettings.screenWidth, GameSettings.screenHeight,
				10, GameSettings.screenGraphics );

		// From top to bottom, the main page entries open page 17 (exit), 6 (version), 2 (help), 1
		// (settings), 13 (cup) and 11 (car class).
		Menu.Component mainItems = new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth,
				GameSettings.screenHeight, GameSettings.screenGraphics );
		mainItems.add( new Menu.TextItem( GameSettings.strings,
				5, GameSettings.screenGraphics,
				new MenuCallback() {
					// Target page index for this entry. The other navigation callbacks in this
					// method differ only in this value.
					private int page = 17;

					public boolean canAct() {
						return true;
					}

					// This is the navigation pattern shared by every page callback below. It sets
					// the page the manager moves to, records it in lastPage so a rebuilt menu
					// can return to it, and makes it current at once.
					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );
		mainItems.add( new Menu.TextItem( GameSettings.strings,
				18, GameSettings.screenGraphics,
				new MenuCallback() {
					private int page = 6;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );
		mainItems.add( new Menu.TextItem( GameSettings.strings,
				4, GameSettings.screenGraphics,
				new MenuCallback() {
					private int page = 2;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );
		mainItems.add( new Menu.TextItem( GameSettings.strings,
				3, GameSettings.screenGraphics,
				new MenuCallback() {
					private int page = 1;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );
		mainItems.add( new Menu.TextItem( GameSettings.strings,
				1, GameSettings.screenGraphics,
				new MenuCallback() {
					private int page = 13;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );
		mainItems.add( new Menu.TextItem( GameSettings.strings,
				0, GameSettings.screenGraphics,
				new MenuCallback() {
					private int page = 11;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		mainPage.push( mainItems );

		// The play soft button has a null callback and is marked active. An identical button is
		// built separately for the settings, help, car class, cup and exit pages.
		Menu.SoftButton mainPlay = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_play.png",
				(GameSettings.screenWidth - 15), (GameSettings.screenHeight - 19),
				258, null );
		mainPlay.active = true;

		mainPage.push( mainPlay );

		// Returns from settings to the main page 0.
		settingsPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 768,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		Menu.SoftButton settingsPlay = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_play.png",
				(GameSettings.screenWidth - 15), (GameSettings.screenHeight - 19),
				258, null );
		settingsPlay.active = true;

		settingsPage.push( settingsPlay );

		Menu.Component settingsItems = new Menu.MenuLayout(
				GameSettings.menuMargin, 10,
				GameSettings.screenWidth, GameSettings.screenHeight,
				GameSettings.screenGraphics );

		// The two numbers after GameSettings.strings are swapped according to the flag at the time
		// the menu is built. Both callbacks read the live flag, so each press toggles it
		// correctly, whichever branch built the item.
		if( GameSettings.vibrationEnabled ) {
			settingsItems.add( new Menu.LabelItem( GameSettings.strings,
					9, 10,
					GameSettings.screenGraphics, new MenuCallback() {
						// Switches GameSettings.vibrationEnabled and
						// Physics.MotionController.vibrateEnabled together, so the two flags stay
						// equal.
						public void onAction() {
							if( GameSettings.vibrationEnabled ) {
								GameSettings.vibrationEnabled = false;
								Physics.MotionController.vibrateEnabled = false;
							} else {
								GameSettings.vibrationEnabled = true;
								Physics.MotionController.vibrateEnabled = true;
							}
						}

						public boolean canAct() {
							return true;
						}
					} ) );
		} else {
			settingsItems.add( new Menu.LabelItem( GameSettings.strings,
					10, 9,
					GameSettings.screenGraphics, new MenuCallback() {
						public void onAction() {
							if( GameSettings.vibrationEnabled ) {
								GameSettings.vibrationEnabled = false;
								Physics.MotionController.vibrateEnabled = false;
							} else {
								GameSettings.vibrationEnabled = true;
								Physics.MotionController.vibrateEnabled = true;
							}
						}

						public boolean canAct() {
							return true;
						}
					} ) );
		}

		// Same pattern as vibration: the item's number order follows the flag at build time, and
		// the callback checks the current flag. Turning sound off stops the music at once.
		if( GameSettings.soundEnabled ) {
			settingsItems.add( new Menu.LabelItem( GameSettings.strings,
					6, 7,
					GameSettings.screenGraphics, new MenuCallback() {
						public void onAction() {
							if( GameSettings.soundEnabled ) {
								GameSettings.soundEnabled = false;
								GameSettings.musicPlayer.stopMusic();
							} else {
								GameSettings.soundEnabled = true;
								// The track path is stored in GameSettings.currentMusic before
								// playing. Step 10 plays the same path from the same field.
								GameSettings.currentMusic = "/content/sound/speed_spirit.mid";
								GameSettings.musicPlayer.playMusic( GameSettings.currentMusic );
							}
						}

						public boolean canAct() {
							return true;
						}
					} ) );
		} else {
			settingsItems.add( new Menu.LabelItem( GameSettings.strings,
					7, 6,
					GameSettings.screenGraphics, new MenuCallback() {
						public void onAction() {
							if( GameSettings.soundEnabled ) {
								GameSettings.soundEnabled = false;
								GameSettings.musicPlayer.stopMusic();
							} else {
								GameSettings.soundEnabled = true;
								GameSettings.currentMusic = "/content/sound/speed_spirit.mid";
								GameSettings.musicPlayer.playMusic( GameSettings.currentMusic );
							}
						}

						public boolean canAct() {
							return true;
						}
					} ) );
		}

		settingsPage.push( settingsItems );

		// Returns from help to the main page 0.
		helpPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 768,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		Menu.SoftButton helpPlay = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_play.png",
				(GameSettings.screenWidth - 15), (GameSettings.screenHeight - 19),
				258, null );
		helpPlay.active = true;

		helpPage.push( helpPlay );

		// The help entries open page 4 (touch help) and page 3 (how to play).
		Menu.Component helpItems = new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth, GameSettings.screenHeight,
				GameSettings.screenGraphics );

		helpItems.add( new Menu.TextItem( GameSettings.strings,
				16,
				GameSettings.screenGraphics, new MenuCallback() {
					// Unlike the other entries, this one only sets the next page. It does not
					// update lastPage or call setCurrentPage.
					public void onAction() {
						menu.setNextPage( 4 );
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		helpItems.add( new Menu.TextItem( GameSettings.strings,
				13, GameSettings.screenGraphics,
				new MenuCallback() {
					private int page = 3;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		helpPage.push( helpItems );

		// The how-to-play back button returns to help page 2, and its last constructor argument is
		// 0.
		SoftButtonIcon howToPlayBack = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 0,
				new MenuCallback() {
					private int page = 2;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} );
		// Adds 64 to this button's flags after construction. The touch help and version back
		// buttons get the same change.
		howToPlayBack.flags += 64;

		howToPlayPage.push( howToPlayBack );
		howToPlayPage.push( new TextBox(
				GameSettings.screenGraphics, GameSettings.strings,
				14, 5, 10, 32, GameSettings.screenWidth,
				GameSettings.screenHeight ) );

		// Page 4 has the same layout as page 3, with a back button to page 2 and a text box, but
		// its text box uses 69 instead of 14.
		SoftButtonIcon touchHelpBack = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 0,
				new MenuCallback() {
					private int page = 2;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} );
		touchHelpBack.flags += 64;

		touchHelpPage.push( touchHelpBack );
		touchHelpPage.push( new TextBox(
				GameSettings.screenGraphics, GameSettings.strings,
				69, 5, 10, 32, GameSettings.screenWidth,
				GameSettings.screenHeight ) );

		// Page 5 holds only a back button to the help page.
		backOnlyPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 0,
				new MenuCallback() {
					private int page = 2;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		// The version back button returns to the main page 0.
		SoftButtonIcon versionBack = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 512,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} );
		versionBack.flags += 64;

		versionPage.push( versionBack );
		// The version line is built from the MIDlet-Version application property. If that property
		// is absent, getAppProperty returns null and string concatenation shows "v.null".
		versionPage.push( new TextBox(
				GameSettings.screenGraphics, GameSettings.strings,
				19,
				"\nv." + GameSettings.midlet.getAppProperty( "MIDlet-Version" ),
				5, 10, 32, GameSettings.screenWidth,
				GameSettings.screenHeight ) );

		// Page 7 offers a back button to page 0 and a play button that leaves the application.
		linkPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 512,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		linkPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_play.png",
				(GameSettings.screenWidth - 19), (GameSettings.screenHeight - 19),
				2,
				new MenuCallback() {
					// Issues a platform request for a fixed address and then quits the host. If
					// either call throws, the exception is ignored, and when platformRequest
					// throws, quit is not reached and the menu stays open.
					public void onAction() {
						try {
							((CCMIDlet) GameSettings.stateManager.host)
									.platformRequest( "http://wap.games.example/redirect/vrally-None-/" );
							((CCMIDlet) GameSettings.stateManager.host).quit();
						} catch (Exception e) {}
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		// Page 14 is built the same way as page 7, with a back button to page 0 and the same
		// request-and-quit play button.
		secondLinkPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 512,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		secondLinkPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_play.png",
				(GameSettings.screenWidth - 19), (GameSettings.screenHeight - 19),
				2,
				new MenuCallback() {
					public void onAction() {
						try {
							((CCMIDlet) GameSettings.stateManager.host)
									.platformRequest( "http://wap.games.example/redirect/vrally-None-/" );
							((CCMIDlet) GameSettings.stateManager.host).quit();
						} catch (Exception e) {}
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		// The language page back button leads to settings page 1.
		languagePage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 1,
				new MenuCallback() {
					private int page = 1;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		Menu.Component languageItems = new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth,
				GameSettings.screenHeight, GameSettings.screenGraphics );

		// Each language entry's instance initializer sets Velrador.GameState.ready to true when
		// the item is built, so step 8 sets it before any language is chosen. The indices are
		// Deutsch 0, English 1, Français 2, Italiano 3 and Español 4.
		languageItems.add( new Menu.TextItem( "Espa\u00f1ol", GameSettings.screenGraphics,
				new MenuCallback() {
					int language = 4;
					{ Velrador.GameState.ready = true; };

					public void onAction() {
						// The chosen language index is stored in GameSettings.language as well as
						// being passed to the strings.
						GameSettings.language = language;
						GameSettings.strings.setLanguage( language );
						Velrador.GameState.ready = true;
						// Moves to settings page 1 with setNextPage only, so lastPage is left
						// unchanged.
						menu.setNextPage( 1 );
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		languageItems.add( new Menu.TextItem( "Italiano", GameSettings.screenGraphics,
				new MenuCallback() {
					int language = 3;
					{ Velrador.GameState.ready = true; };

					public void onAction() {
						GameSettings.language = language;
						GameSettings.strings.setLanguage( language );
						Velrador.GameState.ready = true;
						menu.setNextPage( 1 );
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		languageItems.add( new Menu.TextItem( "Fran\u00e7ais", GameSettings.screenGraphics,
				new MenuCallback() {
					int language = 2;
					{ Velrador.GameState.ready = true; };

					public void onAction() {
						GameSettings.language = language;
						GameSettings.strings.setLanguage( language );
						Velrador.GameState.ready = true;
						menu.setNextPage( 1 );
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		languageItems.add( new Menu.TextItem( "Deutsch", GameSettings.screenGraphics,
				new MenuCallback() {
					int language = 0;
					{ Velrador.GameState.ready = true; };

					public void onAction() {
						GameSettings.language = language;
						GameSettings.strings.setLanguage( language );
						Velrador.GameState.ready = true;
						menu.setNextPage( 1 );
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		languageItems.add( new Menu.TextItem( "English", GameSettings.screenGraphics,
				new MenuCallback() {
					int language = 1;
					{ Velrador.GameState.ready = true; };

					public void onAction() {
						GameSettings.language = language;
						GameSettings.strings.setLanguage( language );
						Velrador.GameState.ready = true;
						menu.setNextPage( 1 );
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		languagePage.push( languageItems );

		// The connectivity page back button returns to the main page 0.
		connectivityPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 512,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		Menu.Component connectivityItems = new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth, GameSettings.screenHeight,
				GameSettings.screenGraphics );

		// Enabled only while GameSettings.bluetoothAvailable is true, and its action does nothing.
		// The next entry takes its behaviour from BluetoothMenuHandler.
		connectivityItems.add( new Menu.TextItem( GameSettings.strings,
				48, GameSettings.screenGraphics,
				new MenuCallback() {
					public void onAction() {}

					public boolean canAct() {
						return GameSettings.bluetoothAvailable;
					}
				} ) );
		connectivityItems.add( new Menu.TextItem( GameSettings.strings, 49,
				GameSettings.screenGraphics,
				new BluetoothMenuHandler() ) );
		// Two fixed-text items with a DefaultMenuListener and a trailing false.
		connectivityItems.add( new Menu.TextItem( " ", GameSettings.screenGraphics,
				new Menu.DefaultMenuListener(), false ) );
		connectivityItems.add( new Menu.TextItem( "BLUETOOTH", GameSettings.screenGraphics,
				new Menu.DefaultMenuListener(), false ) );

		connectivityPage.push( connectivityItems );

		// The orientation page back button leads to settings page 1.
		orientationPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 0,
				new MenuCallback() {
					private int page = 1;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		Menu.Component orientationItems = new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth, GameSettings.screenHeight,
				GameSettings.screenGraphics );

		// Entries 25, 24 and 23 apply orientations 2, 1 and 0 in that order.
		orientationItems.add( new Menu.TextItem( GameSettings.strings, 25,
				GameSettings.screenGraphics,
				new MenuCallback() {
					short orientation = 2;

					public void onAction() {
						// After applying the orientation, the bars are reloaded at a width that
						// depends on the resulting GameSettings.orientation. At 0 they are sized to
						// screenWidth. At 1 or 2 they are sized to screenHeight. Any other value
						// keeps the current images. The height is taken from the current bar
						// image, so topBarImage and bottomBarImage must already be loaded by step
						// 9.
						GameSettings.applyOrientation( orientation );

						// the bars are rescaled to the width of the new orientation
						switch (GameSettings.orientation) {
						case 0:
							topBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_oben.png", GameSettings.screenWidth,
									topBarImage.getHeight() );
							bottomBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_unten.png", GameSettings.screenWidth,
									bottomBarImage.getHeight() );
							break;
						case 1:
						case 2:
							topBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_oben.png", GameSettings.screenHeight,
									topBarImage.getHeight() );
							bottomBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_unten.png", GameSettings.screenHeight,
									bottomBarImage.getHeight() );
							break;
						default:
							break;
						}
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		orientationItems.add( new Menu.TextItem( GameSettings.strings, 24,
				GameSettings.screenGraphics,
				new MenuCallback() {
					short orientation = 1;

					public void onAction() {
						GameSettings.applyOrientation( orientation );

						switch (GameSettings.orientation) {
						case 0:
							topBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_oben.png", GameSettings.screenWidth,
									topBarImage.getHeight() );
							bottomBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_unten.png", GameSettings.screenWidth,
									bottomBarImage.getHeight() );
							break;
						case 1:
						case 2:
							topBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_oben.png", GameSettings.screenHeight,
									topBarImage.getHeight() );
							bottomBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_unten.png", GameSettings.screenHeight,
									bottomBarImage.getHeight() );
							break;
						default:
							break;
						}
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		orientationItems.add( new Menu.TextItem( GameSettings.strings, 23,
				GameSettings.screenGraphics,
				new MenuCallback() {
					short orientation = 0;

					public void onAction() {
						GameSettings.applyOrientation( orientation );

						switch (GameSettings.orientation) {
						case 0:
							topBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_oben.png", GameSettings.screenWidth,
									topBarImage.getHeight() );
							bottomBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_unten.png", GameSettings.screenWidth,
									bottomBarImage.getHeight() );
							break;
						case 1:
						case 2:
							topBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_oben.png", GameSettings.screenHeight,
									topBarImage.getHeight() );
							bottomBarImage = ImageLoader.loadImageSized(
									"/content/interface/balken_unten.png", GameSettings.screenHeight,
									bottomBarImage.getHeight() );
							break;
						default:
							break;
						}
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		orientationPage.push( orientationItems );

		// The car class page back button returns to the main page 0.
		carClassPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 512,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		Menu.SoftButton carClassPlay = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_play.png",
				(GameSettings.screenWidth - 15), (GameSettings.screenHeight - 19),
				258, null );
		carClassPlay.active = true;

		carClassPage.push( carClassPlay );

		Menu.Component carClassItems = new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth,
				GameSettings.screenHeight, GameSettings.screenGraphics );

		// Entries 33, 32 and 31 select classes 2, 1 and 0. All are below 3, so selectedTrack
		// equals the class and canAct is always true.
		carClassItems.add( new Menu.TextItem( GameSettings.strings,
				33, GameSettings.screenGraphics,
				new MenuCallback() {
					private short raceClass = 2;

					public void onAction() {
						// The selected track is derived from the class. Classes 0 to 2 map to
						// themselves. Classes 3, 4, 5 and 6 map to 0, 3, 6 and 9. Any other value
						// leaves selectedTrack unchanged.
						GameSettings.raceClass = raceClass;
						if (GameSettings.raceClass < 3) 
							GameSettings.selectedTrack = raceClass;
						else
						switch (GameSettings.raceClass) {
							case 3:
								GameSettings.selectedTrack = 0;
								break;
							case 4:
								GameSettings.selectedTrack = 3;
								break;
							case 5:
								GameSettings.selectedTrack = 6;
								break;
							case 6:
								GameSettings.selectedTrack = 9;
								break;
							default:
								break;
						}

						// Every class pushes the same entry, screens[4], so screens needs at
						// least five elements.
						GameSettings.stateManager.setState( GameSettings.screens[4] );
					}

					// Classes 4, 5 and 6 need a lastUnlockedTrack of at least 5, 8 and 11. All other
					// classes are always selectable.
					public boolean canAct() {
						// higher classes unlock with the last unlocked track
						switch(raceClass) {
							case 4: return GameSettings.lastUnlockedTrack >= 5;
							case 5: return GameSettings.lastUnlockedTrack >= 8;
							case 6: return GameSettings.lastUnlockedTrack >= 11;
							default: return true;
						}
					}
				} ) );

		carClassItems.add( new Menu.TextItem( GameSettings.strings,
				32, GameSettings.screenGraphics,
				new MenuCallback() {
					private short raceClass = 1;

					public void onAction() {
						GameSettings.raceClass = raceClass;
						if (GameSettings.raceClass < 3) 
							GameSettings.selectedTrack = raceClass;
						else
						switch (GameSettings.raceClass) {
							case 3:
								GameSettings.selectedTrack = 0;
								break;
							case 4:
								GameSettings.selectedTrack = 3;
								break;
							case 5:
								GameSettings.selectedTrack = 6;
								break;
							case 6:
								GameSettings.selectedTrack = 9;
								break;
							default:
								break;
						}

						GameSettings.stateManager.setState( GameSettings.screens[4] );
					}

					public boolean canAct() {
						switch(raceClass) {
							case 4: return GameSettings.lastUnlockedTrack >= 5;
							case 5: return GameSettings.lastUnlockedTrack >= 8;
							case 6: return GameSettings.lastUnlockedTrack >= 11;
							default: return true;
						}
					}
				} ) );

		carClassItems.add( new Menu.TextItem( GameSettings.strings,
				31, GameSettings.screenGraphics,
				new MenuCallback() {
					private short raceClass = 0;

					public void onAction() {
						GameSettings.raceClass = raceClass;
						if (GameSettings.raceClass < 3) 
							GameSettings.selectedTrack = raceClass;
						else
						switch (GameSettings.raceClass) {
							case 3:
								GameSettings.selectedTrack = 0;
								break;
							case 4:
								GameSettings.selectedTrack = 3;
								break;
							case 5:
								GameSettings.selectedTrack = 6;
								break;
							case 6:
								GameSettings.selectedTrack = 9;
								break;
							default:
								break;
						}

						GameSettings.stateManager.setState( GameSettings.screens[4] );
					}

					public boolean canAct() {
						switch(raceClass) {
							case 4: return GameSettings.lastUnlockedTrack >= 5;
							case 5: return GameSettings.lastUnlockedTrack >= 8;
							case 6: return GameSettings.lastUnlockedTrack >= 11;
							default: return true;
						}
					}
				} ) );

		carClassPage.push( carClassItems );

		// Page 12 holds a back button to page 0 and an empty layout.
		emptyPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 512,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		emptyPage.push( new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth,
				GameSettings.screenHeight, GameSettings.screenGraphics ) );

		// Page 13 is the cup page. drawHud replaces the logo with the trophy display while it is
		// current.
		cupPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 512,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		Menu.SoftButton cupPlay = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_play.png",
				(GameSettings.screenWidth - 15), (GameSettings.screenHeight - 19),
				258, null );
		cupPlay.active = true;

		cupPage.push( cupPlay );

		// This layout is built with menuMargin minus 8, while every other page uses menuMargin
		// unchanged.
		Menu.Component cupItems = new Menu.MenuLayout( GameSettings.menuMargin - 8,
				10, GameSettings.screenWidth,
				GameSettings.screenHeight, GameSettings.screenGraphics );

		// The last argument of each CarSelectItem is the selectedTrack value that its own
		// callback's class maps to: class 6 gives 9, and class 3 gives 0.
		cupItems.add( new CarSelectItem( GameSettings.strings, 53, GameSettings.screenGraphics,
				new MenuCallback() {
					// Class 6 unlocks once lastUnlockedTrack reaches 11 and starts on track 9. The
					// entries below it, classes 5, 4 and 3, need 8, 5 and nothing, and start on
					// tracks 6, 3 and 0. With lastUnlockedTrack at 7, only classes 4 and 3 can
					// act.
					private short raceClass = 6;

					public void onAction() {
						GameSettings.raceClass = raceClass;
						if (GameSettings.raceClass < 3) 
							GameSettings.selectedTrack = raceClass;
						else
						switch (GameSettings.raceClass) {
							case 3:
								GameSettings.selectedTrack = 0;
								break;
							case 4:
								GameSettings.selectedTrack = 3;
								break;
							case 5:
								GameSettings.selectedTrack = 6;
								break;
							case 6:
								GameSettings.selectedTrack = 9;
								break;
							default:
								break;
						}

						GameSettings.stateManager.setState( GameSettings.screens[4] );
					}

					public boolean canAct() {
						switch(raceClass) {
							case 4: return GameSettings.lastUnlockedTrack >= 5;
							case 5: return GameSettings.lastUnlockedTrack >= 8;
							case 6: return GameSettings.lastUnlockedTrack >= 11;
							default: return true;
						}
					}
				}, 9 ) );

		cupItems.add( new CarSelectItem( GameSettings.strings, 52, GameSettings.screenGraphics,
				new MenuCallback() {
					private short raceClass = 5;

					public void onAction() {
						GameSettings.raceClass = raceClass;
						if (GameSettings.raceClass < 3) 
							GameSettings.selectedTrack = raceClass;
						else
						switch (GameSettings.raceClass) {
							case 3:
								GameSettings.selectedTrack = 0;
								break;
							case 4:
								GameSettings.selectedTrack = 3;
								break;
							case 5:
								GameSettings.selectedTrack = 6;
								break;
							case 6:
								GameSettings.selectedTrack = 9;
								break;
							default:
								break;
						}

						GameSettings.stateManager.setState( GameSettings.screens[4] );
					}

					public boolean canAct() {
						switch(raceClass) {
							case 4: return GameSettings.lastUnlockedTrack >= 5;
							case 5: return GameSettings.lastUnlockedTrack >= 8;
							case 6: return GameSettings.lastUnlockedTrack >= 11;
							default: return true;
						}
					}
				}, 6 ) );

		cupItems.add( new CarSelectItem( GameSettings.strings, 51, GameSettings.screenGraphics,
				new MenuCallback() {
					private short raceClass = 4;

					public void onAction() {
						GameSettings.raceClass = raceClass;
						if (GameSettings.raceClass < 3) 
							GameSettings.selectedTrack = raceClass;
						else
						switch (GameSettings.raceClass) {
							case 3:
								GameSettings.selectedTrack = 0;
								break;
							case 4:
								GameSettings.selectedTrack = 3;
								break;
							case 5:
								GameSettings.selectedTrack = 6;
								break;
							case 6:
								GameSettings.selectedTrack = 9;
								break;
							default:
								break;
						}

						GameSettings.stateManager.setState( GameSettings.screens[4] );
					}

					public boolean canAct() {
						switch(raceClass) {
							case 4: return GameSettings.lastUnlockedTrack >= 5;
							case 5: return GameSettings.lastUnlockedTrack >= 8;
							case 6: return GameSettings.lastUnlockedTrack >= 11;
							default: return true;
						}
					}
				}, 3 ) );

		cupItems.add( new CarSelectItem( GameSettings.strings, 50, GameSettings.screenGraphics,
				new MenuCallback() {
					private short raceClass = 3;

					public void onAction() {
						GameSettings.raceClass = raceClass;
						if (GameSettings.raceClass < 3) 
							GameSettings.selectedTrack = raceClass;
						else
						switch (GameSettings.raceClass) {
							case 3:
								GameSettings.selectedTrack = 0;
								break;
							case 4:
								GameSettings.selectedTrack = 3;
								break;
							case 5:
								GameSettings.selectedTrack = 6;
								break;
							case 6:
								GameSettings.selectedTrack = 9;
								break;
							default:
								break;
						}

						GameSettings.stateManager.setState( GameSettings.screens[4] );
					}

					public boolean canAct() {
						switch(raceClass) {
							case 4: return GameSettings.lastUnlockedTrack >= 5;
							case 5: return GameSettings.lastUnlockedTrack >= 8;
							case 6: return GameSettings.lastUnlockedTrack >= 11;
							default: return true;
						}
					}
				}, 0 ) );

		cupPage.push( cupItems );

		// The buddy page back button leads to the connectivity page 9.
		buddyPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 0,
				new MenuCallback() {
					private int page = 9;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		// This list is cleared and re-entered by handleKey after a rename.
		buddyPage.push( buddyList );

		// Page 16's back button leads to the buddy page 15.
		emptySubPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 0,
				new MenuCallback() {
					private int page = 15;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		emptySubPage.push( new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth,
				GameSettings.screenHeight, GameSettings.screenGraphics ) );

		// On the exit page, entry 64 quits the host, entry 65 returns to the main page 0, and
		// entry 63 is fixed text.
		Menu.Component exitItems = new Menu.MenuLayout( GameSettings.menuMargin,
				10, GameSettings.screenWidth,
				GameSettings.screenHeight, GameSettings.screenGraphics );

		exitItems.add( new Menu.TextItem( GameSettings.strings,
				64, GameSettings.screenGraphics,
				new MenuCallback() {
					public void onAction() {
						((CCMIDlet) GameSettings.stateManager.host).quit();
					}

					public boolean canAct() {
						return true;
					}
				} ) );

		exitItems.add( new Menu.TextItem( GameSettings.strings,
				65, GameSettings.screenGraphics,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		exitItems.add( new Menu.TextItem( GameSettings.strings, 63,
				GameSettings.screenGraphics, new Menu.DefaultMenuListener(), false ) );

		exitPage.push( exitItems );

		exitPage.push( new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_back.png", 5,
				(GameSettings.screenHeight - 19), 256,
				new MenuCallback() {
					private int page = 0;

					public boolean canAct() {
						return true;
					}

					public void onAction() {
						Velrador.GameState
								.log( "SubMenuReturnAction - process" );
						menu.setNextPage( this.page );
						lastPage = this.page;
						menu.setCurrentPage( this.page );
					}
				} ) );

		Menu.SoftButton exitPlay = new SoftButtonIcon(
				GameSettings.screenGraphics,
				"/content/interface/soft_play.png",
				(GameSettings.screenWidth - 15), (GameSettings.screenHeight - 19),
				258, null );
		exitPlay.active = true;

		exitPage.push( exitPlay );

		menu.addPage( mainPage ); // 0
		menu.addPage( settingsPage ); // 1
		menu.addPage( helpPage ); // 2
		menu.addPage( howToPlayPage ); // 3
		menu.addPage( touchHelpPage ); // 4
		menu.addPage( backOnlyPage ); // 5
		menu.addPage( versionPage ); // 6
		menu.addPage( linkPage ); // 7
		menu.addPage( languagePage ); // 8
		menu.addPage( connectivityPage ); // 9
		menu.addPage( orientationPage ); // 10
		menu.addPage( carClassPage ); // 11
		menu.addPage( emptyPage ); // 12
		menu.addPage( cupPage ); // 13
		menu.addPage( secondLinkPage ); // 14
		menu.addPage( buddyPage ); // 15
		menu.addPage( emptySubPage ); // 16
		menu.addPage( exitPage ); // 17
		// start is called once all eighteen pages are added, and the current page is chosen only
		// after it.
		menu.start();

		// The language page check takes priority over the remembered page. Step 7 clears showLanguagePage,
		// but it runs after this step, so the value read here is the one in effect before the
		// reset.
		if (showLanguagePage) {
	        menu.setCurrentPage( 8 );
	        break;
		}
		// lastPage holds the last page a navigation callback switched to. Rebuilding the menu
		// therefore reopens that page, and it is page 0 until a callback has run.
		menu.setCurrentPage( lastPage );
		break;
    	}
    case 9:
    	try {
            // Loads the interface images. An exception stops loading at that point, leaves the
            // later image fields as they were and GameSettings.defaultMargin at its previous
            // value, and the countdown still moves on.
            if (GameSettings.screenWidth < 176) {
              logoImage = ImageLoader.loadImage( "/content/interface/logo.png");
            } else {
              logoImage = ImageLoader.loadResourceImage("/content/interface/logo.png");
            }
            // Each bar is first loaded at its natural size so its height is known, then reloaded
            // scaled to the screen width with that height.
            topBarImage = ImageLoader.loadImage( "/content/interface/balken_oben.png");
            bottomBarImage = ImageLoader.loadResourceImage("/content/interface/balken_unten.png");
            goldIcon = ImageLoader.loadResourceImage("/content/interface/rank/t_gold.png");
            silverIcon = ImageLoader.loadResourceImage("/content/interface/rank/t_silver.png");
            bronzeIcon = ImageLoader.loadResourceImage("/content/interface/rank/t_bronze.png");

            topBarImage = ImageLoader.loadImageSized(
              "/content/interface/balken_oben.png", GameSettings.screenWidth,
              topBarImage.getHeight() );
            bottomBarImage = ImageLoader.loadImageSized(
              "/content/interface/balken_unten.png",
              GameSettings.screenWidth, bottomBarImage.getHeight() );

        	// we use the height of the logo image to determine the size of the
        	// margins
        	GameSettings.defaultMargin = logoImage.getHeight();
        	break;
    	}
    	catch (Exception e) {
    		// failed loading the images
    		break;
    	}
    // Runs first in the countdown. It creates what handleKey and updateCamera use on every frame,
    // and it starts music only when sound is enabled and nothing is already playing.
    case 10:
      GameSettings.startState = 0;

      prevY = 0;
      prevX = 0;

      progress = 0.0f;
      // With progress at 0 and a fresh matrix, the first frame samples the start of the track.
      viewMatrix = new Matrix();
      viewMatrix.reset();

      carPosition = new Camera();
      // buddyItem is created here, and its text is replaced in handleKey once a name has been
      // entered.
      buddyItem = new Menu.TextItem( "no", GameSettings.screenGraphics, new Menu.DefaultMenuListener() );

      nameForm = new NameInputForm();
      renamePending = false;
      if( !GameSettings.musicPlayer.isPlaying() && GameSettings.soundEnabled ) {
        GameSettings.currentMusic = "/content/sound/speed_spirit.mid";
        GameSettings.musicPlayer.playMusic( GameSettings.currentMusic );
      }
      break;
    default:
      break;
    }

	  // Only the countdown path advances setup. onEnter calls this with -1 once per pass, and each
	  // pass runs the case equal to setupStep, then lowers it by one. Starting from 10, the
	  // steps run in the order 10, 9, 8, 7, 6, 5, 4. Case 4 has no work of its own, and after it
	  // the countdown reaches 3, so the screen is marked finished. A non-negative step runs that
	  // single case and leaves the countdown untouched.
	  if( step < 0 ) {
	  	setupStep--;
	    System.gc();
	    if( setupStep<=3 ) {
	    	finished = true;
	  	  // Both timestamps start at the same value, so the first frame's elapsed time counts from
	  	  // the end of setup.
	  	  lastTime = prevTime = System.currentTimeMillis();
	    }
	  }
  }

  /**
   * Reads Level.difficulty, Level.cameraPosition and Engine.car, so the level and engine must
   * already be loaded. Each coordinate is cast to int, and x is moved by -30, so x 130.9 becomes
   * 100. The view copies the car's transform and then gets its own position and rotation. The
   * chase camera and the renderer camera are tied to that view, and the motion model is reset
   * before Level.placeAtStart places the car.
   */
  private void loadLevel() {
	  
    GameSettings.setBackgroundColor( Level.difficulty ); 

    sceneView = Scene3D.create( GameSettings.screenWidth, GameSettings.screenHeight,
    		                    796, 5, 8192 );

    Engine.car.setPosition( (int) Level.cameraPosition[0] - 30, (int) Level.cameraPosition[1],
    		                   (int) Level.cameraPosition[2] );

    Engine.car.setRotation( 0, 0x800, 0 );
    sceneView.setTransform( Engine.car.getTransform() );
    sceneView.setPosition( 0, 150, -500 );
    sceneView.setRotation( 0, 0x800, 0 );
 
    sceneRoot = new SceneRoot();
    sceneRoot.addChild( sceneView );

    // The chase camera follows Engine.car through sceneView, so the view must be created
    // first.
    chaseCamera = new ChaseCamera( Engine.car, sceneView );
    sceneRoot.addUpdatable( chaseCamera );

    GameSettings.renderer.setCamera( sceneView );

    Engine.motion.reset();
    Level.placeAtStart( Engine.car, Engine.motion );
  }

  /**
   * True from the end of the setup countdown until onExit.
   */
  public boolean isDone() {
    return finished;
  }

  /**
   * While finished, each call is one frame. elapsedTime is the time since the previous call, and
   * it is subtracted from cooldown, the input cooldown.
   */
  public void handleKey( int keys ) {
    // The frame runs in a fixed order: timing, pause check, name form, rename, keys, screen clear,
    // 3D view, then HUD and menu.
    if( finished ) {
	    prevTime = lastTime;
      lastTime = System.currentTimeMillis();
      elapsedTime = (lastTime - prevTime);
		  // With frames 60 ms apart, a key press sets 200, and the next frames give 140, 80, 20
		  // and -40, so the next key acts on the fourth frame.
		  cooldown -= elapsedTime;
		
		  // When paused, the frame does nothing. prevTime is moved to now as well.
		  if( paused ) {
		  	prevTime = lastTime;
        return;
      }
		
      // Stage 1 of nameForm blocks the whole frame, including drawing.
      if( nameForm.stage==1 ) {
		    return;
      }
      else if( renamePending ) {
			  // The flag is cleared before the name is checked, so each request is handled at most
			  // once, even when enteredName is null.
			  renamePending = false;
			
			  if( nameForm.enteredName!=null ) {
          // The name is saved for the current buddy number and copied to GameSettings.buddyName
          // and buddyItem. The buddy list is then emptied and re-entered on buddyPage, and
          // buddyPage is reset.
          GameSettings.renameBuddy( GameSettings.buddyNumber, nameForm.enteredName );

          GameSettings.buddyName = nameForm.enteredName;

          buddyItem.setText( GameSettings.buddyName );
          buddyList.clearChildren();
          String[] buddies = GameSettings.loadBuddyList();
          if( buddies!=null ) {
            for(int i = 0; i < buddies.length; i+=2) {
            }
          }
          buddyList.enter( buddyPage );
          buddyPage.reset();
        }
      }
      
      
      // Every key action requires cooldown below zero and then sets it to 200 ms. This lets at
      // most one action through per 200 ms. Several bits set in the same frame can still all act,
      // because each test runs before the next one sets the timer.
      if( cooldown < 0 && (keys&GameSettings.downKey) != 0 ) {
      	cooldown = 200;
      	menu.moveDown();
      }

      if( cooldown < 0 && (keys&GameSettings.upKey) != 0 ) {
        cooldown = 200;
        menu.moveUp();
      }
      
      // Fire asks the menu to close, and the bits 0x4000 and 0x2000 request switches with
      // arguments 0 and 2.
      if( cooldown < 0 && (keys&GameCanvas.FIRE_PRESSED) != 0 ) {
        cooldown = 200;
        menu.requestClose();
      }
      
      if( cooldown < 0 && (keys&0x4000) != 0 ) {
        cooldown = 200;
        menu.requestSwitch( (short) 0 );
      }

      if( cooldown < 0 && (keys&0x2000) != 0 ) {
      	cooldown = 200;
      	menu.requestSwitch( (short) 2 );
      }

      // The screen is cleared to GameSettings.backgroundColor before the 3D view is drawn, and the
      // HUD follows so it lies over the scene.
      GameSettings.screenGraphics.setColor( GameSettings.backgroundColor );
      GameSettings.screenGraphics.fillRect( 0, 0, GameSettings.screenWidth,
      		                                GameSettings.screenHeight );
      
      updateCamera();

      drawHud();
    }
  }
  
  /**
   * Draws the two bars, then either the logo or, on page 13, the trophy icons and counts, and ends
   * with menu.update. The bounce moves only while page 13 is current, so on other pages it stays
   * where it was.
   */
  private void drawHud() {

    GameSettings.screenGraphics.setColor( 0xffffff );

		Align.drawImage( topBarImage, 0, 0, 5591040 );
		Align.drawImage( bottomBarImage, 0, 0, 10063872 );
		
	  if (menu.getCurrentPage() != 13) {
	  Align.drawImage( logoImage, ImageLoader.scaleWidth(10), ImageLoader.scaleHeight(10),
		                 6709248 );
	  }
	  else
      {
          Menu.TextDrawer.select( 1 );

          //Trophy Images
          // Each icon's y position is lifted by its bouncing offset, updated below.
          GameSettings.screenGraphics.drawImage( goldIcon, 100, ImageLoader.scaleHeight(45) - goldBounce, 20);
          // The x positions 100, 275 and 450 are fixed pixels, while the y positions go through
          // scaleHeight. Anchor 20 is TOP | LEFT in MIDP Graphics.
          GameSettings.screenGraphics.drawImage( silverIcon, 275, ImageLoader.scaleHeight(45) - silverBounce, 20);
          GameSettings.screenGraphics.drawImage( bronzeIcon, 450, ImageLoader.scaleHeight(45) - bronzeBounce, 20);

          // The counts are read from trophies at cupStart, cupStart+1 and cupStart+2. Step 7
          // sets cupStart to 0, so this reads indices 0 to 2 and needs at least three entries.
          Menu.TextDrawer.drawLeft("x" +GameSettings.trophies[cupStart], 100, ImageLoader.scaleHeight(60));
          Menu.TextDrawer.drawLeft("x" +GameSettings.trophies[cupStart+1], 275, ImageLoader.scaleHeight(60));
          Menu.TextDrawer.drawLeft("x" +GameSettings.trophies[cupStart+2], 450, ImageLoader.scaleHeight(60));

          // bounce the trophies: each offset keeps its previous value as velocity
          int previousGold = goldBouncePrev;
          // The speed is the lift minus its previous value, and each frame lowers it by 1. From 50
          // and 50 the heights run 49, 47, 44, 40, 35, 29, 22, 14, 5. The next step gives -5,
          // which is clamped to 0 with the previous value set to -5, so the rebound speed is 5 and
          // the heights go 4, 7, 9.
          goldBouncePrev = goldBounce;
          goldBounce += goldBounce - previousGold - 1;
          if(goldBounce < 0) 
          {
              goldBounce = 0;
              goldBouncePrev = -goldBouncePrev;
          }
          
          // Silver and bronze use the same update on their own pairs. Step 7 starts all three at
          // the same values, so they move in step.
          int previousSilver = silverBouncePrev;
          silverBouncePrev = silverBounce;
          silverBounce += silverBounce - previousSilver - 1;
          if(silverBounce < 0) 
          {
              silverBounce = 0;
              silverBouncePrev = -silverBouncePrev;
          }
          
          int previousBronze = bronzeBouncePrev;
          bronzeBouncePrev = bronzeBounce;
          bronzeBounce += bronzeBounce - previousBronze - 1;
          if(bronzeBounce < 0) 
          {
              bronzeBounce = 0;
              bronzeBouncePrev = -bronzeBouncePrev;
          }          
      }

	menu.update();
  }

  /**
   * Advances progress by the frame time and samples the level track at that fraction. The sample
   * becomes the car's transform, and the car's world position is read back. The level is then
   * updated, and the view for that position becomes the renderer camera. Sky, terrain, shadow and
   * car are rendered, and renderPasses runs between sceneGraph.begin and end on the screen
   * graphics.
   */
  private void updateCamera() {

	  // move along the camera track, one loop every two minutes
	  progress += elapsedTime / 120000.0f;
	  // Past 1, progress restarts at 0 and does not keep the excess. At 50 ms per frame it grows
	  // by about 0.00042 per frame.
	  if( progress>1.0f ) {
		  progress = 0.0f;
	  }
	
	  // viewMatrix is passed in, and the returned matrix replaces the field.
	  viewMatrix = Level.track.sampleMatrix( progress, viewMatrix );
	
	  Engine.car.getTransform().copyFrom( viewMatrix );
	  Engine.car.translate( 0, 0, 0 );

    prevX = carPosition.x;
    prevY = carPosition.y;
    
	  // carPosition is passed in, and the returned result is stored back, as with the matrix
	  // above.
	  carPosition = Engine.car.copyWorldTranslationTo( carPosition );
	
	  Level.update( elapsedTime );
	
	  // Only x and z of the car position select the view.
	  sceneView = Level.getView( carPosition.x, carPosition.z );
	
	  GameSettings.renderer.setCamera( sceneView );

		  
    prevX = carPosition.x;
    prevY = carPosition.y;

	  // The sky is optional, and the terrain, shadow and car are rendered in every frame.
	  if( Level.sky!=null ) {
	  	GameSettings.renderer.render( Level.sky );
	  }
	
	  Level.terrain.render( sceneView, GameSettings.renderer );

	  GameSettings.renderer.render( Engine.shadow );

	  GameSettings.renderer.render( Engine.car );

	  GameSettings.sceneGraph.begin( GameSettings.screenGraphics );
	  GameSettings.renderer.renderPasses();
	  GameSettings.sceneGraph.end( GameSettings.screenGraphics );
  }

  /**
   * Resets the engine, level and settings, drops most references built by the setup steps, and
   * sets setupStep back to 10 so the next onEnter runs the full countdown again. finished is
   * cleared last. lastPage, paused, showLanguagePage and cupStart keep their values.
   */
  public void onExit() {
    Engine.reset();
    Level.unload();

    GameSettings.init();

    nameForm = null;
    buddyPage = null;
    buddyList = null;
    buddyItem = null;

    sceneView = null;
    menu = null;

    logoImage = null;
    bottomBarImage = null;
    topBarImage = null;
    viewMatrix = null;
    carPosition = null;
    
    bronzeIcon = null;
    silverIcon = null;
    goldIcon = null;
    
    setupStep = 10;
    
    System.gc();

    finished = false;
  }

  /**
   * Marks the screen paused and pauses the music. handleKey then skips its frame work until draw
   * is called.
   */
  public void update() {
    paused = true;
    GameSettings.musicPlayer.pauseMusic();
  }

  /**
   * Resumes after update. lastTime is set to now, so the first frame back measures only the time
   * since this call. A cooldown of 2000 ms keeps keys from acting for about two seconds.
   */
  public void draw() {
    cooldown = 2000;
    lastTime = System.currentTimeMillis();

    paused = false;
    GameSettings.musicPlayer.resumeMusic();
  }
}
