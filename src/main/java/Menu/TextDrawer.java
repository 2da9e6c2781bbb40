/*
 * Static registry of BitmapFont renderers sharing one Graphics, with one selected index used by
 * the draw, stringWidth and current-height calls. Renderers get indices in the order addRenderer
 * adds them. The methods taking an index act on that renderer and ignore an out-of-range index or
 * return 0 for it. setGraphics must come before addRenderer, and a renderer must exist before
 * select or any drawing, since renderers stays null until the first add.
 */
package Menu;

import javax.microedition.lcdui.Graphics;

/**
 * Global text drawing helpers that forward to the currently selected
 * bitmap font renderer.
 */
public final class TextDrawer {

	//---------------------------------------------------------------------------------
	//
	// Global constants
	//
	//---------------------------------------------------------------------------------
	
	public static int lineSpacing = 3;

	//---------------------------------------------------------------------------------
	//
	// Internal data members
	//
	//---------------------------------------------------------------------------------
	
	private static Graphics graphics;
	private static BitmapFont[] renderers;
	private static int current;
	
	//---------------------------------------------------------------------------------
	//
	// Public interface
	//
	//---------------------------------------------------------------------------------

	public static void setGraphics(Graphics graphics) {
		TextDrawer.graphics = graphics;
	}
	
	public static void addRenderer(String imageName) {
		// Without graphics the call is ignored and no renderer is added.
		if (graphics != null) {
			if (renderers == null) {
				renderers = new BitmapFont[1];
				renderers[0] = new BitmapFont(imageName, graphics);
			} else {
				// Grows the array by one, copying the existing renderers so their indices stay the
				// same.
				BitmapFont[] temp = new BitmapFont[renderers.length + 1];
				System.arraycopy(renderers, 0, temp, 0, renderers.length);
				temp[renderers.length] = new BitmapFont(imageName, graphics);
				renderers = temp;
			}
		}
	}
	
	public static void select(int renderer) {
		// An invalid index keeps the previous selection.
		if (renderer < 0 || renderer >= renderers.length) {
			return;
		}
		current = renderer;
	}
	
	/**
	 * drawLeft, drawRight and drawTop serve orientation modes 0, 1 and 2 in the menu items;
	 * drawRight uses the rotated string and drawTop the vertical one.
	 */
	public static void drawLeft(String text, int x, int y) {
		renderers[current].drawString(text, x, y);
	}
	
	public static void drawRight(String text, int x, int y) {
		renderers[current].drawRotatedString(text, x, y);
	}
	
	public static void drawTop(String text, int x, int y) {
		renderers[current].drawVerticalString(text, x, y);
	}

	public static int stringWidth(String text) {
		return renderers[current].measureWidth(text);		
	}

	public static int stringWidthAt(String text, int which) {
		if (which < 0 || which >= renderers.length) {
			return 0;
		}
		return renderers[which].measureWidth(text);
	}

	public static void setSpacingAt(int spacing, int which) {
		if (which < 0 || which >= renderers.length) {
			return;
		}
		renderers[which].setSpacing(spacing);
	}

	public static int heightAt(int which) {
		if (which < 0 || which >= renderers.length) {
			return 0;
		}
		return renderers[which].getRowHeight();
	}

	public static int currentHeight() {
		return renderers[current].getRowHeight();
	}

	public static int currentCellHeight() {
		return renderers[current].getCellHeight();
	}

	public static void setRowHeightAt(int rowHeight, int which) {
		if (which < 0 || which >= renderers.length) {
			return;
		}
		renderers[which].setRowHeight(rowHeight);
	}
	
}
