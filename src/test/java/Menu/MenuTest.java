/*
 * Drives `PageManager`, `MenuController` and `MenuLayout` without a screen. A stub `Graphics`
 * records where each glyph is drawn, and an all-opaque font image comes from proxied microemu
 * device objects, so layout can be checked by counting glyphs per row. Each test builds one page
 * and starts the manager, then advances frames with `update()`. `key()` waits past the
 * controller's input throttle before each input. Actions fired by keys or taps show their effect
 * only after further frames. `tap()` applies the touch rule to the items in `snapshot()`, so only
 * items offered for touch can be hit.
 */
package Menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/** Menu pages driven by keys and touch, text box paging and label toggling, on 8x8 opaque fonts. */
public class MenuTest {

	/** Destinations of the glyphs drawn, one {x, y} per character. */
	static final List<int[]> glyphs = new ArrayList<int[]>();

	/**
	 * Only `drawRegion` records anything, so `glyphs` counts characters drawn from the font sheet;
	 * fills, rectangles and images are ignored.
	 */
	static final Graphics G = new Graphics() {
		public void setColor(int c) {}
		public int getColor() { return 0; }
		public void fillRect(int x, int y, int w, int h) {}
		public void drawRect(int x, int y, int w, int h) {}
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
		public void drawImage(Image i, int x, int y, int a) {}
		public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
			glyphs.add(new int[] { x, y });
		}
	};

	/** 16x11 cells of 8x8 pixels, all opaque: every glyph is 8 wide (space 1), plus 1 spacing. */
	static final Image FONT = new Image() {
		// 128 by 88 pixels gives 16 columns by 11 rows of 8-pixel cells.
		public int getWidth() { return 128; }
		public int getHeight() { return 88; }
		public void getRGB(int[] rgb, int off, int scan, int x, int y, int w, int h) {
			// Fills the whole buffer opaque, whatever region is asked for, so every glyph measures
			// fully inked.
			java.util.Arrays.fill(rgb, 0xFF000000);
		}
	};

	@BeforeClass
	public static void fonts() {
		// The display proxy hands out `FONT` for any `createImage(String)` call and returns null
		// for everything else. The device proxy returns that display from `getDeviceDisplay`.
		final Object display = Proxy.newProxyInstance(MenuTest.class.getClassLoader(), new Class[] { DeviceDisplay.class },
				(p, m, a) -> m.getName().equals("createImage") && a.length == 1 && a[0] instanceof String ? FONT : null);
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(MenuTest.class.getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> m.getName().equals("getDeviceDisplay") ? display : null));
		TextDrawer.setGraphics(G);
		// All three renderers load the same opaque sheet, so every font gives the same glyph
		// widths.
		for (int i = 0; i < 3; i++)
			TextDrawer.addRenderer("/font" + i + ".png");
		PageManager.orientation = 0;
	}

	/**
	 * A callback that counts `onAction` calls. `canAct` is fixed at construction, and `lockedAct`
	 * passes false to make an item unselectable.
	 */
	static class Act implements MenuCallback {
		int runs;
		final boolean can;
		Act(boolean can) { this.can = can; }
		public void onAction() { runs++; }
		public boolean canAct() { return can; }
	}

	PageManager pm = new PageManager();
	MenuController page = new MenuController();
	MenuLayout list = new MenuLayout(35, 10, 640, 360, G);
	Act playAct = new Act(true), lockedAct = new Act(false), helpAct = new Act(true), leftAct = new Act(true);
	TextItem play = new TextItem("play", G, playAct);
	TextItem locked = new TextItem("locked", G, lockedAct);
	TextItem help = new TextItem("help", G, helpAct);

	@Before
	public void clear() {
		glyphs.clear();
	}

	/** play, locked, help from top to bottom (add prepends), soft buttons in slots 0 and 2. */
	private void mainPage(MenuCallback rightSoftKey) {
		// `add` prepends, so adding help, then locked, then play lays them out as play, locked,
		// help.
		list.add(help);
		list.add(locked);
		list.add(play);
		page.push(list);
		page.push(new SoftButtonIcon(G, "/none.png", 0, 0, 0, leftAct));
		page.push(new SoftButtonIcon(G, "/none.png", 0, 0, 2, rightSoftKey));
		pm.addPage(page);
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++)
			pm.update();
	}

	/** Input is taken only once the controller's 5-frame throttle has run out. */
	private void key(char k) {
		// Six updates outlast the 5-frame throttle, so the input below is not dropped.
		frames(6);
		switch (k) {
		case 'D': pm.moveDown(); break;
		case 'U': pm.moveUp(); break;
		case 'F': pm.requestClose(); break;
		// Digit keys name soft-button slots; for example, '2' becomes `requestSwitch(2)`.
		default: pm.requestSwitch((short) (k - '0'));
		}
	}

	/** GameView's tap rule on the items the page offers for touch. */
	private void tap(MenuItem target) {
		// Offsets by one pixel because the hit test below uses strict comparisons, so the item's
		// own corner would miss.
		int x = target.getX() + 1, y = target.getY() + 1;
		for (Object o : page.snapshot()) {
			MenuItem it = (MenuItem) o;
			if (x > it.getX() && x < it.getX() + it.getWidth() && y > it.getY() && y < it.getY() + it.getHeight()) {
				// A tap on the highlighted item activates it; a tap on any other offered item only
				// moves the highlight.
				if (it == page.current) {
					page.requestClose();
				} else {
					page.current.unhighlight();
					page.current = it;
					it.highlight();
				}
				return;
			}
		}
	}

	@Test
	public void keysSkipLockedItemsAndFireRunsTheHighlightedOne() {
		mainPage(new Act(true));
		pm.start();
		frames(20);
		// The locked item is laid out and drawn, only navigation passes over it.
		assertEquals(play.getY() + 36, locked.getY());
		assertEquals(locked.getY() + 36, help.getY());
		assertSame(play, page.current);

		// Down from play passes over locked to help, and down from help wraps back to play; up
		// mirrors this.
		key('D');
		assertSame(help, page.current);
		assertFalse(locked.isHighlighted() || play.isHighlighted());
		key('D');
		assertSame(play, page.current);
		key('U');
		assertSame(help, page.current);
		key('U');
		assertSame(play, page.current);

		key('D');
		// `requestClose` only queues help's action; it runs after later frames, which is why the
		// count is still 0 until `frames(20)`.
		key('F');
		assertEquals(0, helpAct.runs);
		frames(20);
		assertEquals(1, helpAct.runs);
		assertEquals(0, playAct.runs + lockedAct.runs);
	}

	@Test
	public void softKeyPressesItsSlot() {
		// The right soft button switches to page 1, and key '2' presses slot 2 without running the
		// left button or the highlighted item.
		mainPage(new PageAction(pm, 1));
		MenuController second = new MenuController();
		second.push(new TextItem("back", G, new Act(true)));
		pm.addPage(second);
		pm.start();

		key('2');
		frames(20);
		assertEquals(1, pm.getCurrentPage());
		assertEquals(0, leftAct.runs + playAct.runs);
	}

	@Test
	public void firstTapHighlightsSecondActivates() {
		mainPage(new Act(true));
		pm.start();
		frames(20);
		// Only two of the three items are offered for touch, because the locked one is left out.
		assertEquals(2, page.snapshot().length);

		// Locked is not in the snapshot, so this tap hits nothing and the highlight stays on play.
		tap(locked);
		assertSame(play, page.current);
		tap(help);
		assertSame(help, page.current);
		assertTrue(help.isHighlighted());
		assertFalse(play.isHighlighted());
		frames(20);
		assertEquals(0, helpAct.runs);

		tap(help);
		frames(20);
		assertEquals(1, helpAct.runs);
		assertEquals(0, playAct.runs);
	}

	@Test
	public void touchOnAPageWithOneSelectableItem() {
		list.add(locked);
		list.add(play);
		page.push(list);
		pm.addPage(page);
		pm.start();

		// The only selectable item is the sole touch target and is highlighted as soon as the
		// manager starts.
		assertArrayEquals(new Object[] { play }, page.snapshot());
		assertTrue(play.isHighlighted());
	}

	@Test
	public void searchesStartDescendingAndLeaveTheStartNodeBySiblings() {
		MenuLayout sub = new MenuLayout(35, 10, 640, 360, G);
		sub.add(locked);
		// A layout holding only a locked item finds nothing to select and returns null.
		assertEquals(null, sub.getNext());
		// A new search from the root descends, even after one that found nothing.
		list.add(play);
		list.add(sub);
		assertSame(play, list.getNext());
		// From a node with children, climbing back through it goes on to its siblings.
		play.unhighlight();
		// Both directions from `sub` reach play, its sibling under `list`, after the highlight has
		// been cleared.
		assertSame(play, sub.getNext());
		play.unhighlight();
		assertSame(play, sub.getPrevious());
	}

	/** Number of glyphs per drawn row, top to bottom, in one frame. */
	private List<Integer> rows() {
		glyphs.clear();
		pm.update();
		// `TreeMap` keys rows by y, so the counts come back top to bottom.
		TreeMap<Integer, Integer> count = new TreeMap<Integer, Integer>();
		for (int[] g : glyphs)
			count.put(g[1], count.containsKey(g[1]) ? count.get(g[1]) + 1 : 1);
		return new ArrayList<Integer>(count.values());
	}

	@Test
	public void textBoxPagesThroughALongText() {
		// 44 px high with 8 px lines: (44 - 20) / 8 = 3 lines a page.
		page.push(new TextBox(G, "a\nbb\nccc\ndddd\neeeee\nffffff\nggggggg", 5, 0, 0, 400, 44));
		pm.addPage(page);
		TextBox.scrollIcon = FONT;
		pm.start();

		assertEquals(java.util.Arrays.asList(1, 2, 3), rows());
		assertTrue(TextBox.hasScroll);
		key('D');
		assertEquals(java.util.Arrays.asList(4, 5, 6), rows());
		key('D');
		assertEquals(java.util.Arrays.asList(7), rows());
		key('D');
		assertEquals(java.util.Arrays.asList(7), rows());
		key('U');
		assertEquals(java.util.Arrays.asList(4, 5, 6), rows());
	}

	@Test
	public void labelItemTogglesItsTwoLabels() {
		Act vibration = new Act(true);
		// The label function returns "on" for id 9 and "off" otherwise. The item starts on 9, so
		// it shows 2 glyphs, then 3 after one toggle.
		LabelItem item = new LabelItem(i -> i == 9 ? "on" : "off", 9, 10, G, vibration);
		list.add(item);
		page.push(list);
		pm.addPage(page);
		pm.start();

		assertEquals(java.util.Arrays.asList(2), rows());
		key('F');
		frames(20);
		assertEquals(1, vibration.runs);
		assertEquals(java.util.Arrays.asList(3), rows());
		// "off" is 3 glyphs of 8 pixels plus 1 spacing each: 3 × 9 = 27.
		assertEquals(27, item.getWidth());
		key('F');
		frames(20);
		assertEquals(2, vibration.runs);
		assertEquals(java.util.Arrays.asList(2), rows());
	}
}
