/*
 * Holds the game's global state as public static fields and persists part of it in the MIDP record
 * store. loadSettings and saveSettings read and write one record of player data in the same fixed
 * field order. loadSettings also calls applyOrientation, so the menu alignment, the PageManager
 * and Settings orientation, and the key fields match the stored value. loadBuddyList and
 * renameBuddy work on a second store whose record 1 holds name and number pairs. All four
 * record-store methods share the static store field, so only one of them should run at a time.
 * Screens, the state manager, drawing objects and flags such as bluetoothAvailable are plain
 * statics that other classes set and read.
 */
import TelviNex.SceneGraph;
import TelviNex.Renderer;

import Velrador.GameState;

import ZenmeLix.Screen;
import ZenmeLix.Settings;

import Menu.Align;
import Menu.PageManager;

import Physics.BoxBody;
import Physics.MotionController;
import Physics.SoftBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameSettings {

  public static String playerName = "";
  public static String playerTag = "";
  public static boolean musicEnabled = false;
  public static boolean soundEnabled = true;
  public static boolean vibrationEnabled = true;
  /**
   * Twelve entries, the same count as trophies. Both arrays are saved and loaded in full, so their
   * lengths fix the record layout.
   */
  public static long[] bestTimes = new long[12];
  public static short lastUnlockedTrack = 0;
  public static short unlockedCars = 0;
  public static int language = 1;
  public static int selectedCar = 0;
  public static short orientation = 0;
  public static int lapCount = 2;
  public static boolean tutorialDone = false;
  public static boolean musicInterrupted = false;
  public static String currentMusic = null;
  public static short[] trophies = new short[12];
  public static int selectedTrack;
  public static LanguageStrings strings;
  public static Font menuFont;
  public static Graphics screenGraphics;
  public static int screenWidth;
  public static int screenHeight;
  public static MusicPlayer musicPlayer;
  public static Renderer renderer;
  public static SceneGraph sceneGraph;
  public static int backgroundColor;
  public static Image loadingImage;
  public static GameCanvas gameCanvas;
  public static CCMIDlet midlet;
  public static short startState = 0;
  public static short raceClass;
  /**
   * Four entries, the same count as racerCars.
   */
  public static byte[] placePoints = { 10, 5, 2, 0 };
  public static byte[] playerPlaces = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static byte[] opponentPlaces = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static byte[] racerCars = { 0, 0, 0, 0 };
  /**
   * Seven entries, indexes 0 to 6.
   */
  public static final String carNames[] = { "GREEN LIZARD", "ORANGE BLITZ",
      "RED REBEL", "BADBUGGY", "RUDE BOY", "AGGRESSOR", "COMMANDO" };
  public static String buddyNumber = null;
  public static String buddyName = null;
  public static int selectedIndex = -1;
  public static int menuMargin = 35;
  /**
   * Second sound channel that the pause hooks start, stop and pause. No sound is attached to it,
   * so these calls do nothing; the music itself is muted through musicPlayer by the screens.
   */
  public static final Audio audio = new Audio();
  
  public static StateManager stateManager;
  public static Screen[] screens;
  public static int defaultMargin = 50;
  /**
   * The initial key values equal the orientation 0 mapping in applyOrientation: 4194304, 8388608,
   * 1048576 and 2097152 are 0x400000, 0x800000, 0x100000 and 0x200000.
   */
  public static int leftKey = GameCanvas.LEFT_PRESSED;
  public static int upKey = GameCanvas.UP_PRESSED;
  public static int rightKey = GameCanvas.RIGHT_PRESSED;
  public static int downKey = GameCanvas.DOWN_PRESSED;
  /**
   * applyOrientation never changes these two fields, so they keep the same bits in every
   * orientation.
   */
  public static int num1Key = 32768;
  public static int num3Key = 65536;
  public static int upKey2 = 4194304;
  public static int downKey2 = 8388608;
  public static int downKey3 = 1048576;
  public static int upKey3 = 2097152;
  
  /** Record id of the settings record **/
  private static final int RMS_KEY = 1;
  
  /** Name of the rms store **/
  private static final String RMS_NAME = "burningtires";
  
  
  /**
   * Every record-store method here opens this store, closes it and sets it back to null.
   * closeStore does the same after a failure.
   */
  protected static RecordStore store = null;
  public static boolean bluetoothAvailable = false;
  public static boolean bluetoothEnabled = true;
  
  public static byte[] defaultKeys = {
      33, 1, 63, 31
  };
  
  /**
   * Class.forName throws when the Bluetooth API class is absent, and catching Throwable also
   * counts linkage errors as unavailable. The result is cached in bluetoothAvailable, which
   * BluetoothMenuHandler.canAct reads, so this should run before that menu entry is checked.
   */
  public static boolean isBluetoothAvailable() {
    try {
      Class.forName("javax.bluetooth.LocalDevice");
      bluetoothAvailable = true;
    } catch (Throwable ce) {
      bluetoothAvailable = false;
    }
    return bluetoothAvailable;
  }
  
  /** Closes the store after a failed read or write, so it is not left open. */
  private static void closeStore() {
    try {
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    store = null;
  }
  
  /**
   * Restores the fields that saveSettings writes. If the store or the record cannot be opened,
   * every field keeps its current value. An IOException partway through leaves the fields read so
   * far updated and the rest unchanged.
   */
  public static void loadSettings() {
    
    try {
      store = RecordStore.openRecordStore(RMS_NAME, false);
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      
    }
    
    try {
      
      store = RecordStore.openRecordStore(RMS_NAME, false);
      // With empty names the record is 146 bytes: two 2-byte UTF lengths, 3 booleans, 12 longs
      // (96), two shorts, an int, an int, a short, an int, a boolean and 12 shorts (24). Each read
      // must follow the write order in saveSettings exactly.
      byte[] data = store.getRecord(RMS_KEY);
      
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      
      playerName = dis.readUTF();
      playerTag = dis.readUTF();
      musicEnabled = dis.readBoolean();
      soundEnabled = dis.readBoolean();
      vibrationEnabled = dis.readBoolean();
      
      // Reads exactly bestTimes.length longs, 12 at 8 bytes each, so changing the array size
      // shifts every later field.
      for (int i = 0; i < bestTimes.length; i++) {
        bestTimes[i] = dis.readLong();
      }
      
      lastUnlockedTrack = dis.readShort();
      unlockedCars = dis.readShort();
      language = dis.readInt();
      // The flag is set as soon as language has been read, before the remaining fields, so it
      // stays true even if a later read fails.
      GameState.settingsLoaded = true;
      selectedCar = dis.readInt();
      orientation = dis.readShort();
      // Rebuilds the layout and flag values for the stored orientation before the remaining fields
      // are read.
      applyOrientation(orientation);
      lapCount = dis.readInt();
      tutorialDone = dis.readBoolean();
      
      // trophies
      for (int i = 0; i < trophies.length; i++) {
        trophies[i] = dis.readShort();
      }
      
      dis.close();
      bais.close();
      
      store.closeRecordStore();
      store = null;
      
    } catch (RecordStoreException rse) {
      
    } catch (IOException ioe) {
      closeStore();
    }
    
  }
  
  /**
   * Writes every persisted field as one record under RMS_KEY. A failure to open the store skips
   * the save.
   */
  public static void saveSettings() {
    
    try {
      // Opening with create set to true makes the store on the first save.
      store = RecordStore.openRecordStore(RMS_NAME, true);
    } catch (RecordStoreException e1) {
      return;
    }
    
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    
    try {
      
      // store bytes in ByteArrayOutputStream
      baos = new ByteArrayOutputStream();
      
      dos = new DataOutputStream(baos);
      
      dos.writeUTF(playerName);
      dos.writeUTF(playerTag);
      dos.writeBoolean(musicEnabled);
      dos.writeBoolean(soundEnabled);
      dos.writeBoolean(vibrationEnabled);
      
      for (int i = 0; i < bestTimes.length; i++)
        dos.writeLong(bestTimes[i]);
      
      dos.writeShort(lastUnlockedTrack);
      dos.writeShort(unlockedCars);
      dos.writeInt(language);
      dos.writeInt(selectedCar);
      dos.writeShort(orientation);
      dos.writeInt(lapCount);
      dos.writeBoolean(tutorialDone);
      
      // trophies
      for (int i = 0; i < trophies.length; i++) {
        dos.writeShort(trophies[i]);
      }
      
      // Closing the DataOutputStream flushes it, so baos holds every written byte before
      // toByteArray is called.
      dos.close();
      baos.close();
      
      // overwrite the record, or add it if it does not exist yet
      try {
        // When record 1 does not exist, setRecord throws InvalidRecordIDException, a
        // RecordStoreException, and addRecord adds the record instead. In a newly created store
        // the first added record gets id 1, so later loads find it under RMS_KEY.
        store.setRecord(RMS_KEY, baos.toByteArray(), 0, baos.toByteArray().length);
      } catch (RecordStoreException e) {
        store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      }
      store.closeRecordStore();
      store = null;
      
    } catch (IOException e) {
      closeStore();
    } catch (RecordStoreException e) {
      closeStore();
    }
  }
  
  /**
   * Returns the flat array name0, number0, name1, number1 and so on from record 1 of the buddy
   * store. A count of 2 gives length 4, with names at even indexes. Returns null if the store
   * cannot be opened. On a read failure it returns what was built so far: null if the count was
   * not read, otherwise an array whose later slots are still null.
   */
  public static String[] loadBuddyList() {
    try {
      
      store = RecordStore.openRecordStore("BTBuddies", false);
      
    } catch (RecordStoreException e1) {
      return null;
    }
    
    ByteArrayInputStream bais;
    DataInputStream dis;
    String buddies[] = null;
    try {
      byte[] data = store.getRecord(1);
      
      bais = new ByteArrayInputStream(data);
      dis = new DataInputStream(bais);
      
      int size = dis.readInt();
      buddies = new String[size * 2];
      
      int j = 0;
      for (int i = 0; i < size; i++) {
        buddies[j] = dis.readUTF();
        buddies[j + 1] = dis.readUTF();
        j += 2;
      }
      
      dis = null;
      bais = null;
      
      store.closeRecordStore();
      store = null;
      return buddies;
      
    } catch (IOException ioe) {
      closeStore();
    } catch (RecordStoreException rse) {
      closeStore();
    }
    
    return buddies;
  }
  
  /**
   * Rewrites record 1 with the same count and order, replacing the name of each pair whose number
   * equals number. With duplicates every match is renamed, and with no match the record is written
   * back unchanged. If the store is missing, it returns without changes.
   */
  public static void renameBuddy(String number, String newName) {
    
    
    store = null;
    
    try {
      store = RecordStore.openRecordStore("BTBuddies", false);
    } catch (RecordStoreException e1) {
      return;
    }
    
    try {
      byte[] data = store.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      
      int size = dis.readInt();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      
      dos.writeInt(size);
      for (int i = 0; i < size; i++) {
        String baseName = dis.readUTF();
        String baseNumber = dis.readUTF();
        // compareTo returns 0 only for equal strings, so the match is exact and case-sensitive.
        if (baseNumber.compareTo(number) == 0) dos.writeUTF(newName);
        else dos.writeUTF(baseName);
        dos.writeUTF(baseNumber);
      }
      dis.close();
      bais.close();
      dos.close();
      baos.close();
      store.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
      store.closeRecordStore();
      store = null;
    } catch (IOException ioe) {
      closeStore();
    } catch (RecordStoreException rse) {
      closeStore();
    }
  }
  
  public static void init() {}
  
  
  /**
   * Draws in red one font height below the top. A message of at most one character also draws the
   * loading image centred.
   */
  public static void drawCenteredMessage(String aMessage) {
    
    screenGraphics.setColor(0xF5050F);
    
    // The x value centres the text: a 240-pixel screen and a 100-pixel string give 120 - 50 = 70.
    // Anchor 0 is treated as TOP|LEFT, so y is the top edge of the text.
    screenGraphics.drawString(aMessage, screenWidth / 2 - menuFont.stringWidth(aMessage) / 2, menuFont.getHeight(),
        0);
    if (aMessage.length() <= 1) screenGraphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1,
        Graphics.HCENTER | Graphics.VCENTER);
    
    GameView.paintCanvas(gameCanvas, screenGraphics);
  }
  
  
  /**
   * Also pushes the orientation into PageManager and Settings. Values outside 0 to 2 keep the previous
   * alignment and key values.
   */
  public static void applyOrientation(short anOrientation) {
    PageManager.orientation = anOrientation;
    Settings.orientation = anOrientation;
    
    orientation = anOrientation;
    
    switch (orientation) {
      case 0:
        Align.setAlignment(0xF00F);
        break;
      case 1:
        Align.setAlignment(0xF00F0);
        break;
      case 2:
        Align.setAlignment(0xF00F00);
    }
    
    // Each mode keeps the same four extra key bits, 0x100000 to 0x800000, and only swaps which field
    // holds which bit.
    switch (anOrientation) {
      case 0:
        leftKey = GameCanvas.LEFT_PRESSED;
        upKey = GameCanvas.UP_PRESSED;
        rightKey = GameCanvas.RIGHT_PRESSED;
        downKey = GameCanvas.DOWN_PRESSED;
        upKey2 = 0x400000;
        downKey2 = 0x800000;
        downKey3 = 0x100000;
        upKey3 = 0x200000;
        break;
      // In mode 1 each direction field reads the key one quarter turn round: left from UP, up from
      // RIGHT, right from DOWN and down from LEFT. upKey2 and downKey2 also swap bits.
      case 1:
        leftKey = GameCanvas.UP_PRESSED;
        upKey = GameCanvas.RIGHT_PRESSED;
        rightKey = GameCanvas.DOWN_PRESSED;
        downKey = GameCanvas.LEFT_PRESSED;
        upKey2 = 0x800000;
        downKey2 = 0x400000;
        downKey3 = 0x100000;
        upKey3 = 0x200000;
        break;
      // Mode 2 turns the other way: left from DOWN, up from LEFT, right from UP and down from
      // RIGHT. Here downKey3 and upKey3 swap bits instead of upKey2 and downKey2.
      case 2:
        leftKey = GameCanvas.DOWN_PRESSED;
        upKey = GameCanvas.LEFT_PRESSED;
        rightKey = GameCanvas.UP_PRESSED;
        downKey = GameCanvas.RIGHT_PRESSED;
        upKey2 = 0x400000;
        downKey2 = 0x800000;
        downKey3 = 0x200000;
        upKey3 = 0x100000;
        break;
    }
  }
  
  /**
   * Keys off Level.difficulty. For other values the physics constants stay unchanged.
   */
  public static void applyPhysicsSettings() {
    // Masses are lightest at difficulty 1 (0.10), middle at 0 (0.25) and heaviest at 2 (0.4 and
    // 0.5). Friction rises in the same order: 0.35, 0.375 and 0.4.
    switch (Level.difficulty) {
      case 0:
        SoftBox.defaultMass = 0.25f;
        BoxBody.defaultMass = 0.25f;
        MotionController.friction = 0.375f;
        break;
      case 1:
        SoftBox.defaultMass = 0.10f;
        BoxBody.defaultMass = 0.1f;
        MotionController.friction = 0.35f;
        break;
      case 2:
        SoftBox.defaultMass = 0.4f;
        BoxBody.defaultMass = 0.5f;
        MotionController.friction = 0.4f;
    }
    
    // every car uses the same speed values
    switch (selectedCar) {
      default:
        MotionController.maxSpeed = 0.30f;
        MotionController.acceleration = 0.007f;
    }
  }
  
  /**
   * Scheme values outside 0 to 2 leave backgroundColor unchanged.
   */
  public static void setBackgroundColor(int aScheme) {
    
    switch (aScheme) {
      case 0:
        backgroundColor = 0x967A52;
        break;
      case 1:
        backgroundColor = 0x000000;
        break;
      case 2:
        backgroundColor = 0x0D2553;
        break;
    }
  }
  
  /** The holder behind audio: start, stop and pause do nothing and never throw. */
  public static final class Audio {
    public void start() {}
    public void stop() {}
    public void pause() {}
  }
}
