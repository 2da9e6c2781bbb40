/*
 * Placeholder callback: onAction does nothing and canAct always returns false.
 */
package Menu;

public class DefaultMenuListener implements MenuCallback {
	
	public DefaultMenuListener() {
	
	}

	public void onAction() {
		
	}

	public boolean canAct() {
		return false;
	}

}
