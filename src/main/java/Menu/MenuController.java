/*
 * Drives a menu tree: push builds it, with the first component as root and soft buttons filed by
 * type, and reset enters the root and picks the current item. Input calls are rate-limited by a
 * timer that update decrements each frame. Close and switch requests start the root's collapse. A
 * MenuLayout root raises depth when it enters and lowers it when the collapse ends, and update
 * fires the current item's callback or the stored soft button once depth is back to 0.
 */
package Menu;

import java.util.Vector;
import Velrador.GameState;

/**
 * Controller class for MIDP-style menus.
 */
public class MenuController {
	String history = "";
	private Component root = null;
	public MenuItem current = null;
	private int depth = 0;
	private boolean closing = false;
	private boolean switching = false;
	private short switchSlot = 0;
	private boolean done = false;
	/**
	 * Input is accepted only once timer is below 0; starting from 5 that takes six update calls,
	 * and the accepted action sets it back to 5.
	 */
	private int timer = 5;
	public SoftButton[] softButtons = new SoftButton[3];
	private TextBox textBox = null;

	//---------------------------------------------------------------------------------
	//
	// Public interface
	//
	//---------------------------------------------------------------------------------

	public void push(Component comp) {
		if (root == null) {
			root = comp;
		} else {
			root.add(comp);

		}
		if (comp instanceof SoftButton) {
			// getType must be 0 to 2, the indices of softButtons.
			softButtons[((SoftButton) comp).getType()] = (SoftButton) comp;
		}
		history += comp.type + ",";
	}

	public void setTextBox(TextBox textBox) {
		this.textBox = textBox;
	}

	public void enter() {
		depth++;
	}

	public void exit() {
		depth--;
	}

	/**
	 * Re-entering the root runs the layout's expand and raises depth again from 0.
	 */
	public void reset() {
		depth = 0;
		closing = false;
		switching = false;
		done = false;
		timer = 5;
		if (root != null) {
			root.enter(this);
			current = root.getNext();
		}
	}

	/**
	 * Walks the ring from current until it comes back to current. A null next means current is
	 * the only selectable item; the search unhighlighted it, so it is highlighted again.
	 */
	public Object[] snapshot() {
		int numElements = 0;
		boolean end = false;
		Vector vec = new Vector();
		if (root != null && current != null) {
			Component comp = current;
			do {
				if (comp == null) {
					end = true;
					} else {
					vec.addElement(comp);
				}
				numElements++;
				comp = comp.getNext();
				
				if (comp == null) {
					current.highlight();
					end = true;
				} else if (comp.equals(current)) {
					end = true;
				}
				
			} while (!end);
		}
		Object[] snapshot = new Object[numElements];
		vec.copyInto(snapshot);
		return snapshot;
	}

	public void moveDown() {
		if (timer < 0) {
			nextItem();

			timer = 5;
		}
	}

	/**
	 * Not rate-limited, unlike moveDown, and it also pages the registered TextBox. A null next
	 * keeps current and highlights it again.
	 */
	public void nextItem() {
		if (root != null && current != null) {
			MenuItem next = current.getNext();
			if (next != null) {
				current = next;
			} else {
				current.highlight();
			}
		}
		if (textBox != null) {

			textBox.scrollDown();

		}
	}

	public void moveUp() {

		if (timer < 0) {
			if (root != null && current != null) {
				MenuItem prev = current.getPrevious();
				if (prev != null) {
					current = prev;
				} else {
					current.highlight();
				}
			}
			if (textBox != null) {

				textBox.scrollUp();
			}
			timer = 5;
		}
	}

	public void requestClose() {
		if (timer < 0) {
			if (root != null && current != null && !closing && !switching) {
				root.exit(this);
				closing = true;
				timer = 5;
			}
		}
	}

	/**
	 * Starts the collapse animation. Once depth returns to 0, update() presses softButtons[slot].
	 */
	public void requestSwitch(short slot) {
		// An active soft button (the play icon) selects the current item, as a touch on it does.
		if (softButtons[slot] != null && softButtons[slot].active) {
			requestClose();
			return;
		}
		if (timer < 0) {
			if (root != null && softButtons[slot] != null && !closing && !switching) {
				root.exit(this);
				switching = true;
				switchSlot = slot;
				timer = 5;
			}
		}
	}

	public void update() {
		GameState.flags |= 0x200;

		timer--;
		// These checks come before drawing, so the update after the collapse ends runs the action
		// instead of drawing; done then stays true until reset.
		if (closing && depth == 0) {
			closing = false;
			switching = false;
			done = true;
			current.notifyListener();
		} else if (switching && depth == 0) {
			closing = false;
			switching = false;
			done = true;
			softButtons[switchSlot].press();
		} else {
		
			   root.draw();

		}
	}

	public boolean isFinished() {
		return done;
	}
}
