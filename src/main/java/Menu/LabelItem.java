/*
 * Menu item that shows one of two labels from a LabelSource in upper case and flips to the other
 * each time it is activated. enter fetches and measures the current label. draw picks a font
 * renderer from the highlight and callback state and draws in the PageManager.orientation
 * direction. notifyListener runs the callback before flipping the label.
 */
package Menu;

import javax.microedition.lcdui.Graphics;
import Velrador.GameState;

/**
 * Single menu item that cycles between two label values.
 */
public class LabelItem extends MenuItem {

	//---------------------------------------------------------------------------------
	//
	// Public methods
	//
	//---------------------------------------------------------------------------------

	public void draw() {
		GameState.flags |= 0x20000;
		// Uses renderer 1 when highlighted, otherwise 0 if the callback can act and 2 if it
		// cannot, so the callback must be non-null unless the item is highlighted.
		if (highlighted) {
			TextDrawer.select(1);
		} else if (listener.canAct()){
			TextDrawer.select(0);
		} else {
			TextDrawer.select(2);
		}
		
		switch (PageManager.orientation) {
		case 0:
			TextDrawer.drawLeft(text, x, y);
			break;
		case 1:
			TextDrawer.drawRight(text, x, y);
			break;
		case 2:
			TextDrawer.drawTop(text, x, y);
			break;
		}		
		
		super.draw();
	}

	public boolean isActive() {
		return true;
	}

	public void notifyListener() {
		// The callback runs before the flip, so it still sees the label that was showing.
		super.notifyListener();
		if (currentIndex == firstIndex) {
			currentIndex = secondIndex;
		} else {
			currentIndex = firstIndex;
		}
		text = labelSource.getLabel(currentIndex);
		text = text.toUpperCase();
	}

	public int getHeight() {
		return textHeight;
	}

	public int getWidth() {
		return textWidth;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int i) {
		x = i;
	}

	public void setY(int i) {
		y = i;
	}

	public void enter(MenuController controller) {
		 text =  labelSource.getLabel(currentIndex);
		 text = text.toUpperCase();
		 // Width is measured with renderer 0 whatever renderer draw later selects; height is a
		 // fixed 36.
		 textWidth = TextDrawer.stringWidthAt(text,0);

		textHeight = 36;

		 super.enter(controller);
	}

	//---------------------------------------------------------------------------------
	//
	// Internal data members
	//
	//---------------------------------------------------------------------------------
	
	private LabelSource labelSource;
	private int firstIndex;
	private int secondIndex;
	private int currentIndex;
	private String text;
	private Graphics graphics;
	private int x, y;
	private int textWidth;
	private int textHeight;
	
	public LabelItem(LabelSource labelSource,
			int primaryLabel, int secondaryLabel, Graphics g, MenuCallback cb) {
		super(cb);
		this.labelSource = labelSource;
		this.firstIndex = primaryLabel;
		this.currentIndex = primaryLabel;
		this.secondIndex = secondaryLabel;
		this.graphics = g;
	}
}
