import TelviNex.ModelRegistry;
import TelviNex.Node;
import TelviNex.SceneGroup;

import Physics.MotionController;

/**
 * The player's car: its scene group (chassis and four wheels, from CarLoader), its shadow and the
 * MotionController rig that drives it in a race.
 */
public class Engine
{
	public static SceneGroup car;
	public static Node shadow;
	public static MotionController motion;

	private static CarLoader loader;

	/**
	 * Releases any previous car and builds the one for GameSettings.selectedCar. The flag is unused
	 * (every caller passes false).
	 */
	public static void init(boolean flag)
	{
		// Releases the previous car first, so each call leaves at most one car loaded.
		reset();
		loader = new CarLoader();
		loader.load(GameSettings.selectedCar, null);
		car = loader.scene;
		// 161 is the shadow model (GameView.loadModels).
		shadow = ModelRegistry.getModel(161);
		// The rig is sized from the loader's three size values, with its origin at zero, and moves
		// the car and its wheels.
		motion = new MotionController(loader.size[0], loader.size[1], loader.size[2], 0, 0, 0, car, loader.wheels);
	}

	/**
	 * Releases the car, its shadow and its rig.
	 */
	public static void reset()
	{
		// Lets reset run before any init and twice in a row.
		if (loader != null)
			loader.release();
		loader = null;
		car = null;
		shadow = null;
		motion = null;
	}
}
