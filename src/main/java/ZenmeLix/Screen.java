/*
 * Contract for a screen: key handling, enter and exit hooks, completion test, update and draw.
 */
package ZenmeLix;

import Menu.PageManager;

public abstract class Screen
{
	public PageManager menu;

	public abstract void handleKey(int key);
	public abstract void onEnter();
	public abstract void onExit();
	public abstract boolean isDone();
	public abstract void update();
	public abstract void draw();
}
