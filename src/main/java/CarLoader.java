import TelviNex.SceneGroup;
import TelviNex.Model;
import TelviNex.Node;
import TelviNex.ModelRegistry;

import Physics.Vehicle;
import Physics.Visitor;

import java.io.InputStream;

/**
 * Reads a car setup text file and builds its scene group, four wheel groups and physics body.
 * Fields stay null or stale if loading fails.
 */
public class CarLoader
{
	public SceneGroup scene;
	public SceneGroup shadowScene;

	public SceneGroup[] wheels;
	public Node chassisMesh;
	public Node bodyMesh;
	public Model environment;
	public Vehicle physics;
	/** The BBOX sizes of the last car loaded. */
	public float[] size;

	private short parseState;

	public void load(int carIndex, Visitor visitor)
	{
		parseState = 0;
		InputStream carDataFile = null;
		try
		{
			carDataFile = CarLoader.class.getResourceAsStream("/content/car/car_" + carIndex + "_setup.txt");

			char c;
			{
				String frontWheelMesh;
				String line;
				String mesh, frontConfig, texture1, texture2, environment, sizeValue, rearWheelMesh, rearConfig;
				mesh = frontConfig = texture1 = texture2 = environment = sizeValue = rearWheelMesh = rearConfig = frontWheelMesh = line = "";
				int frontWheelPos[] = new int[4];
				int frontPosIndex = 0;

				float size[] = this.size = new float[3];
				int sizeIndex = 0;

				int rearWheelPos[] = new int[4];
				int rearPosIndex = 0;

				String animation = "";
				// A line ends at '\n' or '\r'. The end of a line resets parseState to 0 and clears
				// the key buffer, so each KEY= applies only to the rest of its line.
				while (carDataFile.available() > 0)
				{
					if ((c = (char) carDataFile.read()) != '\n' && c != '\r')
						switch (parseState)
						{
						case 0: // default
							line += c;
							// Key matching runs on every character and compares the whole line so
							// far, so a key has to start at the beginning of a line with no
							// leading spaces.
							if (line.equals("MESH="))
								parseState = 1;
							if (line.equals("TEXTURE0="))
								parseState = 2;
							if (line.equals("TEXTURE1="))
								parseState = 3;

							if (line.equals("BBOX="))
								parseState = 5;

							if (line.equals("ENVMAP="))
								parseState = 4;

							if (line.equals("ANIM="))
								parseState = 7;

							if (line.equals("WHEEL="))
								parseState = 8;
							if (line.equals("WHEEL1="))
								parseState = 10;

							if (line.equals("WHEEL_CFG="))
								parseState = 9;
							if (line.equals("WHEEL_CFG1="))
								parseState = 11;

							break;

						case 1: // reading mesh
							mesh += c;
							break;
						case 2: // parsing first texture
							texture1 += c;
							break;
						case 3: // parsing second texture
							texture2 += c;
							break;
						case 4: // parsing environment texture
							environment += c;
							break;
						case 5: // parsing bounding box
							// Values are separated by ',' or ';', and only those separators store
							// a value. The last value needs a trailing separator or it is dropped.
							// Values past the third are appended to the buffer and never parsed.
							if ((c == ',' || c == ';') && sizeIndex < size.length)
							{
								// A value that is not a number throws here, and the catch below
								// abandons the whole load.
								size[sizeIndex++] = Float.parseFloat(sizeValue);
								sizeValue = "";
							}
							else
							{
								sizeValue += c;
							}
							break;
						case 7: // parsing animation
							animation += c;
							break;
						case 8: // parsing wheel mesh
							frontWheelMesh += c;
							break;
						case 9: // parsing wheel setup for front wheels
							// Expects four integers, for example "-40,40,10,60;". That gives the
							// left and right x, then the y and z shared by both front wheels.
							if ((c == ',' || c == ';') && frontPosIndex < frontWheelPos.length)
							{
								frontWheelPos[frontPosIndex++] = Integer.parseInt(frontConfig);
								frontConfig = "";
							}
							else
							{
								frontConfig += c;
							}
							break;
						case 10: // parsing wheel mesh for rear wheels
							rearWheelMesh += c;
							break;
						case 11: // parsing wheel setup for rear wheels
							if ((c == ',' || c == ';') && rearPosIndex < rearWheelPos.length)
							{
								rearWheelPos[rearPosIndex++] = Integer.parseInt(rearConfig);
								rearConfig = "";
							}
							else
							{
								rearConfig += c;
							}
							break;
						}
					else
					{
						parseState = 0;
						line = "";
					}
				}
				scene = new SceneGroup();
				shadowScene = new SceneGroup();
				int frontWheel, rearWheel;

				// The mesh path only chooses built-in model ids. The path is never loaded itself,
				// and an unknown path falls back to model 105.
				if (mesh.equals("/content/3d/agressor.mbac"))
				{
					chassisMesh = ModelRegistry.getModel(99);
					frontWheel = 109;
					rearWheel = 109;
				}
				else if (mesh.equals("/content/3d/badbuggy.mbac"))
				{
					chassisMesh = ModelRegistry.getModel(100);
					frontWheel = 106;
					rearWheel = 106;
				}
				else if (mesh.equals("/content/3d/commando.mbac"))
				{
					chassisMesh = ModelRegistry.getModel(101);
					frontWheel = 106;
					rearWheel = 107;
				}
				else if (mesh.equals("/content/3d/lizard.mbac"))
				{
					chassisMesh = ModelRegistry.getModel(102);
					frontWheel = 107;
					rearWheel = 107;
				}
				else if (mesh.equals("/content/3d/orangeblitz.mbac"))
				{
					chassisMesh = ModelRegistry.getModel(103);
					frontWheel = 108;
					rearWheel = 108;
				}
				else if (mesh.equals("/content/3d/redrebel.mbac"))
				{
					chassisMesh = ModelRegistry.getModel(104);
					frontWheel = 106;
					rearWheel = 107;
				}
				else
				{
					chassisMesh = ModelRegistry.getModel(105);
					frontWheel = 107;
					rearWheel = 107;
				}

				scene.addChild(chassisMesh);
				((Model) chassisMesh).setLayer(3);
				wheels = new SceneGroup[4];
				for (int a = 0; a < wheels.length; a++)
				{
					wheels[a] = new SceneGroup();
				}

				wheels[0].addChild(ModelRegistry.getModel(frontWheel));
				wheels[1].addChild(ModelRegistry.getModel(frontWheel));

				wheels[2].addChild(ModelRegistry.getModel(rearWheel));
				wheels[3].addChild(ModelRegistry.getModel(rearWheel));

				// A missing WHEEL_CFG line leaves frontWheelPos all zero, which puts both front wheels
				// at the origin.
				wheels[0].translate(frontWheelPos[0], frontWheelPos[2], frontWheelPos[3]);
				wheels[1].translate(frontWheelPos[1], frontWheelPos[2], frontWheelPos[3]);

				wheels[2].translate(rearWheelPos[0], rearWheelPos[2], rearWheelPos[3]);
				wheels[3].translate(rearWheelPos[1], rearWheelPos[2], rearWheelPos[3]);

				for (int a = 0; a < wheels.length; a++)
				{
					scene.addChild(wheels[a]);
				}

				// A missing BBOX leaves all three sizes at zero.
				physics = new Vehicle(size[0], size[1], size[2], 0, 0, 0, scene, Level.track, wheels);
				if (visitor != null)
					physics.addToWorld(visitor);
			}
		}
		catch (Exception e)
		{
			// Logs the name from GameSettings.selectedCar, not carIndex, so the file named in the log
			// can differ from the one that failed.
			Velrador.GameState.log("ERROR | building car from \"car_" + GameSettings.selectedCar + "_setup.txt\"");
		}
		finally
		{
			try
			{
				if (carDataFile != null)
					carDataFile.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Puts the car on the start grid: offset in x and z from the track's first point (the start),
	 * heading in 4096 units per turn.
	 */
	public void setStartOffset(int dx, int dz, int heading)
	{
		physics.spawn(dx, dz, heading);
	}

	/**
	 * Drops every reference so the loaded models can be collected. Calling update or spawn
	 * after this throws.
	 */
	public void release()
	{
		bodyMesh = null;
		scene = null;
		shadowScene = null;
		chassisMesh = null;
		wheels = null;
		environment = null;
		physics = null;
	}

	public void update()
	{
		physics.update();
	}
}
