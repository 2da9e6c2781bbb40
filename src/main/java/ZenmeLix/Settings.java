package ZenmeLix;

/**
 * Holds one shared value for the whole program.
 */
public class Settings
{
	public static short value;
}
