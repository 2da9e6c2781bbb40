/*
 * Base for selectable items. An optional callback decides both isActive and canSelect, which are
 * false without one, and receives activation through notifyListener. A highlight flag, cleared on
 * every enter, marks the focused item, and MenuLayout draws its cursor around the first
 * highlighted one.
 */
package Menu;

/**
 * Abstract base class for single selectable menu items.
 */
public abstract class MenuItem extends Component {
	
	//---------------------------------------------------------------------------------
	//
	// Public interface - methods to be implemented by subclasses
	//
	//---------------------------------------------------------------------------------
	
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract int getX();
	public abstract int getY();
	public abstract void setX(int x);
	public abstract void setY(int y);
	
	//---------------------------------------------------------------------------------
	//
	// Public interface
	//
	//---------------------------------------------------------------------------------
	
	public void notifyListener() {
		// Without a callback, activation does nothing.
		if (listener != null) {
			listener.onAction();
		}
	}
	
	/**
	 * Clears the highlight after the base enter, so a re-entered menu starts with no item marked
	 * until one is highlighted again.
	 */
	public void enter(MenuController ctrl) {
		super.enter(ctrl);
		highlighted = false;
	}
	
	public boolean isActive() {
		if (listener != null) {
			return listener.canAct();
		} else {
			return false;
		}
	}
	
	public boolean canSelect() {
		if (listener != null) {
			return listener.canAct();
		} else {
			return false;
		}		
	}	
	
	public boolean isHighlighted() {
		return highlighted;
	}
	
	public void highlight() {
		highlighted = true;
	}
	
	public void unhighlight() {
		highlighted = false;
	}
	
	//---------------------------------------------------------------------------------
	//
	// Internal data members
	//
	//---------------------------------------------------------------------------------
	
	protected MenuCallback listener;
 	protected boolean highlighted = false;
 	public boolean focusable = false;
 	public  boolean dirty = false;	
 	
 	public MenuItem(MenuCallback cb) {
		listener = cb;
	}

}
