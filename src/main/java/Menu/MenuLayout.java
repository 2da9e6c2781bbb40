/*
 * Stacks its active children along one axis chosen by PageManager.orientation, slides them in when
 * entered and out when exited, and draws a rounded highlight box that eases toward the highlighted
 * item. enter measures and places the children, raises the controller's depth and starts the
 * expand. exit forwards to the children and starts the collapse, whose end lowers the depth again.
 * draw is called on each controller update and advances whichever animation is running.
 */
package Menu;

import javax.microedition.lcdui.Graphics;
import Velrador.GameState;

/**
 * Layout component that aligns child components serially (depending on the current orientation). 
 */
public class MenuLayout extends Component {

	//---------------------------------------------------------------------------------
	//
	// Public interface
	//
	//---------------------------------------------------------------------------------

	public void draw() {
		GameState.flags |= 8;
		updateCursor();
		// move the highlight values halfway toward their new positions
		cursorX = targetX + (cursorX - targetX)/2;
		cursorY = targetY + (cursorY - targetY)/2;
		cursorWidth = targetWidth + (cursorWidth - targetWidth)/2;
		cursorHeight = targetHeight + (cursorHeight - targetHeight)/2;
		Component comp = null;
		graphics.setColor(0x00FBBC00);
		graphics.drawRoundRect(cursorX, cursorY, cursorWidth, cursorHeight, 2, 2);
		int offset;
		switch (state) {
		case MenuLayout.STATE_DRAW:
			for (comp = head; comp != null; comp = comp.next) {
				if (comp.isActive()) {
					comp.draw();
				}
			}
			break;
		case MenuLayout.STATE_COLLAPSE:
			// Collapse moves each child further every frame by step times its position among the
			// active children (1, 2, 3...): rightward in mode 0, down in mode 1 and up in mode 2.
			// step starts at 1 from exit and doubles each frame.
			offset = 1;
			switch (PageManager.orientation) {
			case 0:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						comp.setX(comp.getX() + step * offset++);
						comp.draw();
					}
				}
				break;
			case 1:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						comp.setY(comp.getY() + step * offset++);
						comp.draw();
					}
				}
				break;
			case 2:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						
						comp.setY(comp.getY() - step * offset++);
						comp.draw();
					}
				}
				break;
			}
			step = step << 1;
			// With totalSize 72 the steps run 1 to 64, and doubling to 128 ends the collapse after
			// seven frames; controller.exit then lowers the depth that enter raised.
			if (step > totalSize) {
				state = MenuLayout.STATE_DRAW;
				controller.exit();
			}

			break;
		case MenuLayout.STATE_EXPAND:
			// Expand places each child absolutely at its resting coordinate plus step times its
			// position, so the farthest child starts farthest out; step starts at totalSize and
			// halves each frame.
			offset = 1;
			switch (PageManager.orientation) {
			case 0:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						comp.setX(itemX + step * offset++);
						comp.draw();
					}
				}
				break;
				
			case 1:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						comp.setY(itemX + step * offset++);
						comp.draw();
					}
				}
				break;
			case 2:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						
						comp.setY((height - itemX) - step * offset++);
						comp.draw();
					}
				}
				break;
				
			}

			// Tested before halving, so the frame with step 0 draws every child at rest before the
			// state switches; totalSize 72 gives steps 72, 36, 18, 9, 4, 2, 1, 0, eight frames.
			if (step == 0) {
				state = MenuLayout.STATE_DRAW;
			}
			step = step >> 1;
			break;
		}
	}

	//---------------------------------------------------------------------------------
	//
	// Internal data members
	//
	//---------------------------------------------------------------------------------
	
	private MenuController controller;
	private int width, height, totalSize;
	private int margin;
	private int originX;
	private int itemX, itemY;
	private Graphics graphics;
	static final short STATE_DRAW = 1;
	static final short STATE_EXPAND = 3;
	static final short STATE_COLLAPSE = 2;
	private short state;
	private int step;
	private int cursorX, cursorY;
	private int targetX, targetY;
	private int cursorWidth, cursorHeight;
	private int targetWidth, targetHeight;
	private int focusIndex;

	public MenuLayout(int margin, int originX, int width, int height, Graphics g) {
		this.width = width;
		this.height = height;
		// totalSize holds height until enter replaces it with the sum of the active children's
		// heights.
		totalSize = height;
		this.margin = margin;
		this.originX = originX;
		itemX = originX;
		itemY = height - margin;
		graphics = g;
		controller = null;
	}

	public int getHeight() {
		return totalSize;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return itemX;
	}

	public int getY() {
		return itemY;
	}

	public void setX(int x) {
		itemX = x;
	}

	public void setY(int y) {
		itemY = y;
	}

	/**
	 * Finds the index of the highlighted visible MenuItem and, only when that index changes,
	 * starts a new highlight slide from the previous target. targetWidth and targetHeight hold
	 * the highlight size, and targetX and targetY its position, per mode.
	 */
	private void updateCursor() {
		int index = 0;
		Component comp = null;
		for (comp = head; comp != null; comp = comp.next) {
			// The index counts active MenuItems only, and the search stops at the first
			// highlighted one.
			if (comp.isActive() && comp instanceof MenuItem) {
				if (((MenuItem) comp).isHighlighted()) {
					if (index != focusIndex) {

						cursorWidth = targetWidth;
						cursorHeight = targetHeight;
						cursorX = targetX;
						cursorY = targetY;

						// Modes 1 and 2 draw text rotated, so the item's height becomes the box
						// width and its width the box height.
						switch (PageManager.orientation) {
						case 0:
							targetWidth = comp.getWidth() + 4;
							targetHeight = comp.getHeight() ;
							targetX = comp.getX() - 2;
							targetY = comp.getY() + 2 ;
							break;
						case 1:
							targetWidth = comp.getHeight();
							targetHeight = comp.getWidth() + 4;
							targetX = comp.getX() - 3;
							targetY = comp.getY() - 2;
							break;
						case 2:
							targetWidth = comp.getHeight();
							targetHeight = comp.getWidth() + 4;
							
							targetX = comp.getX() + 2;
							targetY = comp.getY() - comp.getWidth() - 3;
							break;
						}
						focusIndex = index;
					}
					break;
				}
				index++;
			}
		}

	}

	/**
	 * Re-measures the visible children, then stacks them by height: mode 0 upward from height -
	 * margin, mode 1 in reverse order from margin, mode 2 along x ending at width - margin. It
	 * then increments the controller's depth and starts expanding.
	 */
	public void enter(MenuController ctrl) {
		controller = ctrl;
		totalSize = 0;
		
		for (Component comp = this.head; comp != null; comp = comp.next) {
			if (comp.isActive()) {
				comp.enter(ctrl);
				// Each child's enter runs first, so its height is measured before it is summed.
				totalSize += comp.getHeight();
			}

		}
		int off = 0;
		
		switch (PageManager.orientation) {
		// Mode 0 example: height 360, margin 20 and three items 36 high give totalSize 108 and
		// tops at 232, 268 and 304.
		case 0:
			itemX = originX;
			itemY = height - margin;
			for (Component comp = this.head; comp != null; comp = comp.next) {
				if (comp.isActive()) {
					comp.setY(itemY - totalSize + off);
					comp.setX(itemX);
					off += comp.getHeight();
				}
			}
			break;
		
		case 1:
			itemX = originX;
			itemY = margin;
			for (Component comp = this.tail; comp != null; comp = comp.prev) {
				if (comp.isActive()) {
					comp.setY(itemX);
					comp.setX(itemY + off);
					off += comp.getHeight();
				}
			}
			break;
		case 2:
			itemX = originX;
			itemY = width - margin;
			for (Component comp = this.head; comp != null; comp = comp.next) {
				if (comp.isActive()) {
					comp.setY(height - itemX);
					comp.setX(itemY - totalSize + off);
					off += comp.getHeight();
				}
			}
			break;			
		}

		// The cursor starts as a zero-size box at the layout origin and grows out to the first
		// highlighted item.
		targetWidth = targetHeight = cursorWidth = cursorHeight = 0;
		
		switch (PageManager.orientation) {
		case 0:
			cursorX = targetX = itemX;
			cursorY = targetY = itemY;
			break;
		case 1:
		case 2:
			cursorX = targetX = itemY;
			cursorY = targetY = itemX;
			break;			
		}
		// -1 matches no index, so updateCursor always sets up the highlight on entry.
		focusIndex = -1;
		// The expand begins with every child offset by totalSize times its position.
		step = totalSize;
		controller.enter();
		state = STATE_EXPAND;
		updateCursor();
	}

	public void exit(MenuController ctrl) {
		for (Component comp = this.head; comp != null; comp = comp.next) {
			if (comp.isActive()) {
				comp.exit(ctrl);
			}
		}
		// Children keep their positions, and the collapse moves them from where they stand.
		step = 1;
		state = STATE_COLLAPSE;
	}

	public boolean isActive() {
		return true;
	}
}
