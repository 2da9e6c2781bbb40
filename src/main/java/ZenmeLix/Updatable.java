/*
 * Contract for objects advanced by a single no-argument update call.
 */
package ZenmeLix;

public interface Updatable
{
	public void update();
}
