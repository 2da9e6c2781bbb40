/*
 * Checks that GameSettings writes its static fields to an RMS record and reads them back, using
 * MicroEmulator's in-memory record store instead of a device. Before each test the store is
 * replaced and GameState.settingsLoaded is reset. fill sets every saved field from a seed k, and
 * assertFilled checks those values, so values that come back from an older seed prove they were
 * loaded from the store. The cases cover a save and load with an overwrite, an empty store, and a
 * store that cannot be opened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

import Velrador.GameState;

/** The RMS settings record, on MicroEmulator's in-memory record store (no MIDlet needed). */
public class SettingsRecordTest {

	@Before
	public void freshStore() {
		// A new empty store for each test keeps one test's record out of the next.
		use(new MemoryRecordStoreManager());
		// The flag is static, so it is cleared here so each test can see whether its own
		// loadSettings set it.
		GameState.settingsLoaded = false;
	}

	private void use(final RecordStoreManager store) {
		// The proxy answers only getRecordStoreManager, with the given store; every other
		// MicroEmulator method returns null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return m.getName().equals("getRecordStoreManager") ? store : null;
					}
				}));
	}

	/**
	 * Each field depends on k, so different seeds never match: k = 1 gives bestTimes[3] = 100003,
	 * trophies[3] = 13 and language 4. The booleans follow k's parity.
	 */
	private static void fill(int k, short orientation) {
		GameSettings.playerName = "P" + k;
		GameSettings.playerTag = "T" + k;
		GameSettings.musicEnabled = k % 2 == 1;
		GameSettings.soundEnabled = k % 2 == 0;
		GameSettings.vibrationEnabled = k % 2 == 1;
		for (int i = 0; i < 12; i++) {
			GameSettings.bestTimes[i] = 100000L * k + i;
			GameSettings.trophies[i] = (short) (10 * k + i);
		}
		GameSettings.lastUnlockedTrack = (short) (k + 1);
		GameSettings.unlockedCars = (short) (k + 2);
		GameSettings.language = k + 3;
		GameSettings.selectedCar = k + 4;
		GameSettings.orientation = orientation;
		GameSettings.lapCount = k + 5;
		GameSettings.tutorialDone = k % 2 == 1;
	}

	private static void assertFilled(int k, short orientation) {
		assertEquals("P" + k, GameSettings.playerName);
		assertEquals("T" + k, GameSettings.playerTag);
		assertEquals(k % 2 == 1, GameSettings.musicEnabled);
		assertEquals(k % 2 == 0, GameSettings.soundEnabled);
		assertEquals(k % 2 == 1, GameSettings.vibrationEnabled);
		for (int i = 0; i < 12; i++) {
			assertEquals(100000L * k + i, GameSettings.bestTimes[i]);
			assertEquals(10 * k + i, GameSettings.trophies[i]);
		}
		assertEquals(k + 1, GameSettings.lastUnlockedTrack);
		assertEquals(k + 2, GameSettings.unlockedCars);
		assertEquals(k + 3, GameSettings.language);
		assertEquals(k + 4, GameSettings.selectedCar);
		assertEquals(orientation, GameSettings.orientation);
		assertEquals(k + 5, GameSettings.lapCount);
		assertEquals(k % 2 == 1, GameSettings.tutorialDone);
	}

	@Test
	public void everySavedFieldComesBackAndASecondSaveOverwrites() {
		fill(1, (short) 1);
		GameSettings.saveSettings();
		// Overwriting the fields after the save means the later check can only pass if the values
		// are read back from the store.
		fill(2, (short) 0);
		GameSettings.applyOrientation((short) 0);
		GameSettings.loadSettings();
		assertFilled(1, (short) 1);
		assertTrue(GameState.settingsLoaded);
		// The stored orientation is applied again: mode 1 puts the up key on bit 32.
		assertEquals(32, GameSettings.upKey);

		// The second save must replace the first record, so the load must give seed 3, not seed 1.
		fill(3, (short) 2);
		GameSettings.saveSettings();
		fill(4, (short) 0);
		GameSettings.loadSettings();
		assertFilled(3, (short) 2);
	}

	@Test
	public void aFreshStoreLeavesTheDefaults() {
		fill(5, (short) 0);
		GameSettings.applyOrientation((short) 0);
		// An empty store must leave the seed-5 values, orientation 0 with upKey 2, and
		// settingsLoaded false.
		GameSettings.loadSettings();
		assertFilled(5, (short) 0);
		assertFalse(GameState.settingsLoaded);
		assertEquals(2, GameSettings.upKey);
		assertArrayEquals(null, GameSettings.loadBuddyList());
	}

	@Test
	public void aStoreThatCannotBeOpenedSkipsTheSave() {
		// Every open fails, so the test passes if saveSettings returns without throwing.
		use(new MemoryRecordStoreManager() {
			public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
				throw new RecordStoreNotFoundException("storage unavailable");
			}
		});
		GameSettings.store = null; // as on a first start, where no store was found
		GameSettings.saveSettings();
	}
}
