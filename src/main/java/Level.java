import TelviNex.Camera;
import TelviNex.ChaseCamera;
import TelviNex.ModelRegistry;
import TelviNex.Node;
import TelviNex.Scene3D;
import TelviNex.SceneRoot;

import Physics.BoxConstraint;
import Physics.Constraint;
import Physics.FloorWall;
import Physics.MotionController;
import Physics.SpatialGrid;

import ZenmeLix.SplinePath;

import java.io.InputStream;
import java.util.Vector;

/**
 * The loaded track: its name, environment, start pose, the spline the cars and cameras follow, the
 * lap checkpoints, the ground grid and the trackside views.
 *
 * A level file is plain text, one `KEY=values;` per line with the key at the start of the line and
 * the values separated by ','. Keys: NAME (text), ENV (0..2), SKY (background model id), START
 * (x,y,z,heading in degrees), CAMERA (x,y,z, one per trackside view; the first is cameraPosition),
 * POINT (x,y,z, one per track point in driving order; the loop is closed back to the first point),
 * CHECK (x,z, one per checkpoint; the first is the start and is not counted), GRID (columns, rows,
 * ground height) and CELL (column, row, ground height, piece model id or -1, quarter turns). Cell
 * (c,r) is centred on (c*4096, r*4096). Cells without a CELL line have the GRID height, and the
 * outermost ring of cells is a wall.
 */
public class Level
{
	public static String name;
	/** Per-track environment 0..2: difficulty label, colour scheme and physics settings. */
	public static int difficulty;
	/** x, y, z and heading in degrees. */
	public static float[] startPose;
	public static float[] cameraPosition;
	/** x,z pairs; pair 0 is the start. */
	public static int[] checkpoints;
	public static SplinePath track;
	public static SpatialGrid terrain;
	public static Node sky;

	/** Holds the views; its updatables aim them at the placed car. */
	private static SceneRoot root;
	private static Scene3D view;
	private static int[] viewSpots;
	private static Node car;

	/**
	 * Loads a level file. The flag is unused (every caller passes false).
	 */
	public static void load(String path, boolean flag)
	{
		unload();
		String text = readText(path);
		int skyId = -1;
		int cols = 0, rows = 0, groundHeight = 0;
		Vector cams = new Vector(), checks = new Vector(), cells = new Vector();
		track = new SplinePath();
		int pos = 0;
		// Splits on '\n' or '\r' alone, so "\r\n" leaves an empty line between them, which has no
		// '=' and is skipped.
		while (pos < text.length())
		{
			int end = pos;
			while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r')
				end++;
			String line = text.substring(pos, end);
			pos = end + 1;
			int eq = line.indexOf('=');
			if (eq < 0)
				continue;
			// The key is everything before '=', untrimmed, so a line with leading spaces or a
			// lowercase key matches no key and is ignored.
			String key = line.substring(0, eq);
			int semi = line.indexOf(';', eq);
			// The value ends at the first ';' after '='; without one it runs to the end of the
			// line.
			String value = line.substring(eq + 1, semi < 0 ? line.length() : semi);
			if (key.equals("NAME"))
				name = value;
			else if (key.equals("ENV"))
				difficulty = Integer.parseInt(value.trim());
			else if (key.equals("SKY"))
				skyId = Integer.parseInt(value.trim());
			else if (key.equals("START"))
				startPose = parse(value);
			else if (key.equals("CAMERA"))
				cams.addElement(parse(value));
			else if (key.equals("POINT"))
			{
				float[] p = parse(value);
				track.addPoint(p[0], p[1], p[2]);
			}
			else if (key.equals("CHECK"))
				checks.addElement(parse(value));
			else if (key.equals("GRID"))
			{
				float[] g = parse(value);
				cols = (int) g[0];
				rows = (int) g[1];
				groundHeight = (int) g[2];
			}
			else if (key.equals("CELL"))
				cells.addElement(parse(value));
		}
		// Close the loop: the last point leads back into the first.
		int n = track.getPointCount();
		// Only x and z are compared, so a last point above the first at another height gets no
		// closing point; a single point is left open.
		if (n > 1 && (track.getCoord(n - 1, 0) != track.getCoord(0, 0) || track.getCoord(n - 1, 2) != track.getCoord(0, 2)))
			track.addPoint(track.getCoord(0, 0), track.getCoord(0, 1), track.getCoord(0, 2));
		track.rebuild();

		checkpoints = new int[2 * checks.size()];
		for (int i = 0; i < checks.size(); i++)
		{
			float[] c = (float[]) checks.elementAt(i);
			checkpoints[2 * i] = (int) c[0];
			checkpoints[2 * i + 1] = (int) c[1];
		}

		// Cells are stored row-major, at col + row * cols.
		buildGround(cols, rows, groundHeight, cells);

		// Without a SKY line sky stays null, and update skips moving it.
		if (skyId >= 0)
			sky = ModelRegistry.getModel(skyId);

		root = new SceneRoot();
		view = Scene3D.create(GameSettings.screenWidth, GameSettings.screenHeight, 796, 5, 8192);
		root.addChild(view);
		// Three ints per view, x, y and z, in file order; getView steps through them by 3.
		viewSpots = new int[3 * cams.size()];
		for (int i = 0; i < cams.size(); i++)
		{
			float[] c = (float[]) cams.elementAt(i);
			viewSpots[3 * i] = (int) c[0];
			viewSpots[3 * i + 1] = (int) c[1];
			viewSpots[3 * i + 2] = (int) c[2];
		}
		// With no CAMERA line the view starts at the origin.
		cameraPosition = cams.isEmpty() ? new float[3] : (float[]) cams.elementAt(0);
		view.setPosition((int) cameraPosition[0], (int) cameraPosition[1], (int) cameraPosition[2]);
	}

	/**
	 * One constraint set per distinct cell: a floor at the cell's height, and for the outer ring a
	 * block in front of it. Track pieces become the grid's nodes.
	 */
	private static void buildGround(int cols, int rows, int groundHeight, Vector cells)
	{
		int[] heights = new int[cols * rows];
		Node[] nodes = new Node[cols * rows];
		for (int i = 0; i < heights.length; i++)
			heights[i] = groundHeight;
		for (int i = 0; i < cells.size(); i++)
		{
			float[] c = (float[]) cells.elementAt(i);
			int col = (int) c[0], row = (int) c[1], h = (int) c[2], model = (int) c[3];
			heights[col + row * cols] = h;
			if (model >= 0)
			{
				Node piece = ModelRegistry.getModel(model);
				// Cell centres are 4096 apart: column 3, row 2 puts the piece at x 12288, z 8192.
				piece.setPosition(col << 12, h, row << 12);
				// Quarter turns times 1024, which is 90 degrees in 4096-per-turn angles; 3 gives
				// 3072.
				piece.setRotation(0, ((int) c[4]) * 1024, 0);
				nodes[col + row * cols] = piece;
			}
		}
		Vector sets = new Vector();
		Vector keys = new Vector();
		int[] cellIndex = new int[cols * rows];
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				boolean wall = col == 0 || row == 0 || col == cols - 1 || row == rows - 1;
				// Cells of the same kind and height share one constraint set, keyed for example
				// "F0" or "W-200".
				String key = (wall ? "W" : "F") + heights[col + row * cols];
				int index = keys.indexOf(key);
				if (index < 0)
				{
					index = keys.size();
					keys.addElement(key);
					// The bounds are cell-local, half the 4096 cell size on each side.
					Constraint floor = new FloorWall(-2048, 2048, -2048, 2048, heights[col + row * cols]);
					sets.addElement(wall ? new Constraint[] { new BoxConstraint(-2048, 2048, -2048, 2048), floor } : new Constraint[] { floor });
				}
				cellIndex[col + row * cols] = index;
			}
		}
		// copyInto keeps insertion order, so each cellIndex entry still points at its set.
		Constraint[][] constraints = new Constraint[sets.size()][];
		sets.copyInto(constraints);
		terrain = new SpatialGrid(nodes, cellIndex, constraints, cols, rows, 2);
	}

	/**
	 * Releases the level.
	 */
	public static void unload()
	{
		// difficulty is not cleared here and keeps the last ENV value.
		name = null;
		startPose = null;
		cameraPosition = null;
		checkpoints = null;
		track = null;
		terrain = null;
		sky = null;
		root = null;
		view = null;
		viewSpots = null;
		car = null;
	}

	/**
	 * The car's rig follows the track from its start, and the level's views aim at the car. The
	 * callers have put the car on the start already.
	 */
	public static void placeAtStart(Node car, MotionController motion)
	{
		Level.car = car;
		motion.setTrack(track);
		// root exists only after load, so load must run first.
		root.addUpdatable(new ChaseCamera(car, view));
	}

	/**
	 * Aims the views at the car and keeps the sky around it.
	 */
	public static void update(long frameTime)
	{
		// Requires a loaded level; root is null before load and after unload.
		root.update(false);
		if (sky != null && car != null)
			sky.setPosition(car.getWorldX(), car.getWorldY(), car.getWorldZ());
	}

	/**
	 * The trackside view nearest to (x, z).
	 */
	public static Scene3D getView(int x, int z)
	{
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < viewSpots.length; i += 3)
		{
			// Squares are taken in long: a gap of 50000 squares to 2.5e9, past the int range.
			long dx = viewSpots[i] - x, dz = viewSpots[i + 2] - z;
			// Strict less-than, so on a tie the earlier view wins.
			if (dx * dx + dz * dz < bestDistance)
			{
				bestDistance = dx * dx + dz * dz;
				best = i;
			}
		}
		// With no views, the view keeps its position.
		if (viewSpots.length > 0)
			view.setPosition(viewSpots[best], viewSpots[best + 1], viewSpots[best + 2]);
		return view;
	}

	/**
	 * A view at the given position, raised 300 above it, with the given angles; once a car is
	 * placed it aims at the car.
	 */
	public static Scene3D createScene(Camera position, Camera angles)
	{
		Scene3D scene = Scene3D.create(GameSettings.screenWidth, GameSettings.screenHeight, 796, 5, 8192);
		root.addChild(scene);
		scene.setPosition(position.x, position.y + 300, position.z);
		scene.setRotation(angles.x, angles.y, angles.z);
		// Scenes made before placeAtStart do not follow the car.
		if (car != null)
			root.addUpdatable(new ChaseCamera(car, scene));
		return scene;
	}

	/** Numbers separated by ','. */
	private static float[] parse(String value)
	{
		Vector parts = new Vector();
		int start = 0;
		// Running to i == length adds the field after the last comma; an empty value gives one
		// empty field, which fails to parse.
		for (int i = 0; i <= value.length(); i++)
		{
			if (i == value.length() || value.charAt(i) == ',')
			{
				parts.addElement(value.substring(start, i).trim());
				start = i + 1;
			}
		}
		float[] numbers = new float[parts.size()];
		for (int i = 0; i < numbers.length; i++)
			numbers[i] = Float.parseFloat((String) parts.elementAt(i));
		return numbers;
	}

	private static String readText(String path)
	{
		StringBuffer text = new StringBuffer();
		try
		{
			InputStream in = Level.class.getResourceAsStream(path);
			int c;
			// Each byte becomes one char, so multi-byte characters in the file are not decoded.
			while ((c = in.read()) != -1)
				text.append((char) c);
			in.close();
		}
		catch (Exception e)
		{
			Velrador.GameState.log("ERROR | loading level \"" + path + "\"");
		}
		return text.toString();
	}
}
