package Menu;

import javax.microedition.lcdui.Graphics;
import Velrador.GameState;

/**
 * Layout component that aligns child components serially (depending on the current menu mode). 
 */
public class MenuLayout extends Component {

	//---------------------------------------------------------------------------------
	//
	// Public interface
	//
	//---------------------------------------------------------------------------------

	public void draw() {
		GameState.flags |= 8;
		focusItem();
		// move the highlight values halfway toward their new positions
		targetX = toX + (targetX - toX)/2;
		targetY = toY + (targetY - toY)/2;
		oldX = fromX + (oldX - fromX)/2;
		oldY = fromY + (oldY - fromY)/2;
		Component comp = null;
		graphics.setColor(0x00FBBC00);
		graphics.drawRoundRect(targetX, targetY, oldX, oldY, 2, 2);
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
			offset = 1;
			switch (PageManager.mode) {
			case 0:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						// The offset grows per item, so later items move faster and the list fans
						// out in the mode's axis. Mode 2 moves upward.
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
			// step doubles (1, 2, 4, ...) until it passes totalSize. exit() then lowers the
			// controller's depth so a pending close or switch can fire.
			step = step << 1;
			if (step > totalSize) {
				state = MenuLayout.STATE_DRAW;
				controller.exit();
			}

			break;
		case MenuLayout.STATE_EXPAND:
			offset = 1;
			switch (PageManager.mode) {
			case 0:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						// Expansion places items relative to the base each frame. step halves from
						// totalSize to 0, so the items settle at the base plus nothing.
						comp.setX(currentX + step * offset++);
						comp.draw();
					}
				}
				break;
				
			case 1:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						comp.setY(currentX + step * offset++);
						comp.draw();
					}
				}
				break;
			case 2:
				for (comp = head; comp != null; comp = comp.next) {
					if (comp.isActive()) {
						
						comp.setY((bottom - currentX) - step * offset++);
						comp.draw();
					}
				}
				break;
				
			}

			// This is checked before halving, so one frame is drawn with step 0 at the final
			// position.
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
	private int right, bottom, totalSize;
	private int initialX;
	private int left;
	private int top;
	private int currentX, currentY;
	private Graphics graphics;
	private static final short STATE_DRAW = 1;
	private static final short STATE_EXPAND = 3;
	private static final short STATE_COLLAPSE = 2;
	private short state;
	private int step;
	private int targetX, targetY;
	private int toX, toY;
	private int oldX, oldY;
	private int fromX, fromY;
	private int focusItemIndex;

	public MenuLayout(int x, int y, int width, int height, Graphics g) {
		right = width;
		initialX = width;
		bottom = height;
		totalSize = height;
		left = x;
		top = y;
		currentX = y;
		currentY = height - x;
		graphics = g;
		controller = null;
	}

	public int getHeight() {
		return totalSize;
	}

	public int getWidth() {
		return initialX;
	}

	public int getX() {
		return currentX;
	}

	public int getY() {
		return currentY;
	}

	public void setX(int x) {
		currentX = x;
	}

	public void setY(int y) {
		currentY = y;
	}

	/**
	 * Finds the index of the highlighted visible MenuItem and, only when that index changes,
	 * starts a new highlight slide from the previous target. fromX and fromY hold the highlight
	 * size, and toX and toY its position, per mode.
	 */
	private void focusItem() {
		int index = 0;
		Component comp = null;
		for (comp = head; comp != null; comp = comp.next) {
			if (comp.isActive() && comp instanceof MenuItem) {
				if (((MenuItem) comp).isHighlighted()) {
					if (index != focusItemIndex) {

						oldX = fromX;
						oldY = fromY;
						targetX = toX;
						targetY = toY;

						switch (PageManager.mode) {
						case 0:
							fromX = comp.getWidth() + 4;
							fromY = comp.getHeight() ;
							toX = comp.getX() - 2;
							toY = comp.getY() + 2 ;
							break;
						case 1:
							fromX = comp.getHeight();
							fromY = comp.getWidth() + 4;
							toX = comp.getX() - 3;
							toY = comp.getY() - 2;
							break;
						case 2:
							fromX = comp.getHeight();
							fromY = comp.getWidth() + 4;
							
							toX = comp.getX() + 2;
							toY = comp.getY() - comp.getWidth() - 3;
							break;
						}
						focusItemIndex = index;
					}
					break;
				}
				index++;
			}
		}

	}

	/**
	 * Re-measures the visible children, then stacks them by height: mode 0 upward from bottom -
	 * left, mode 1 in reverse order from left, mode 2 along x ending at right - left. It then
	 * increments the controller's depth and starts expanding.
	 */
	public void enter(MenuController ctrl) {
		controller = ctrl;
		totalSize = 0;
		
		for (Component comp = this.head; comp != null; comp = comp.next) {
			if (comp.isActive()) {
				comp.enter(ctrl);
				totalSize += comp.getHeight();
			}

		}
		int off = 0;
		
		switch (PageManager.mode) {
		case 0:
			currentX = top;
			currentY = bottom - left;
			for (Component comp = this.head; comp != null; comp = comp.next) {
				if (comp.isActive()) {
					comp.setY(currentY - totalSize + off);
					comp.setX(currentX);
					off += comp.getHeight();
				}
			}
			break;
		
		case 1:
			currentX = top;
			currentY = left;
			for (Component comp = this.tail; comp != null; comp = comp.prev) {
				if (comp.isActive()) {
					comp.setY(currentX);
					comp.setX(currentY + off);
					off += comp.getHeight();
				}
			}
			break;
		case 2:
			currentX = top;
			currentY = right - left;
			for (Component comp = this.head; comp != null; comp = comp.next) {
				if (comp.isActive()) {
					comp.setY(bottom - currentX);
					comp.setX(currentY - totalSize + off);
					off += comp.getHeight();
				}
			}
			break;			
		}

		fromX = fromY = oldX = oldY = 0;
		
		switch (PageManager.mode) {
		case 0:
			targetX = toX = currentX;
			targetY = toY = currentY;
			break;
		case 1:
		case 2:
			targetX = toX = currentY;
			targetY = toY = currentX;
			break;			
		}
		// -1 matches no index, so focusItem always sets up the highlight on entry.
		focusItemIndex = -1;
		step = totalSize;
		controller.enter();
		state = STATE_EXPAND;
		focusItem();
	}

	public void exit(MenuController ctrl) {
		for (Component comp = this.head; comp != null; comp = comp.next) {
			if (comp.isActive()) {
				comp.exit(ctrl);
			}
		}
		step = 1;
		state = STATE_COLLAPSE;
	}

	public boolean isActive() {
		return true;
	}
}
