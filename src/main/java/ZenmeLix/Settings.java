package ZenmeLix;

/**
 * Holds the screen orientation for the whole program: 0 upright, 1 and 2 turned a quarter turn
 * either way.
 */
public class Settings
{
	public static short orientation;
}
