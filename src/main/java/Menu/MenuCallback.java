package Menu;

/**
 * Interface to be implemented by menu callbacks providing event notification.
 */
public interface MenuCallback {

	/**
	 * Called when the menu object is activated by the player.
	 */
	public void onAction();

	/**
	 * Should return true if the menu is allowed to act according to the state of the menu (item active or not)
	 */
	public boolean canAct();

}
