package TelviNex;

/**
 * Base for nodes whose world transform is their local matrix composed with the parent's world
 * transform.
 */
public abstract class TransformNode extends Node
{
	protected int scaleFactor;

	public TransformNode()
	{
		scaleFactor = 0;
	}

	/**
	 * Recomputes the world transform and bounds only when dirty or forced, then clears both dirty
	 * and changed.
	 */
	public void updateIfDirty(boolean forceBuild)
	{
		if (dirty || forceBuild)
		{
			// The parent's transform must already be current, so parents have to be updated before
			// their children.
			if (parent != null)
				transform = parent.transform.multiply(matrix, transform);
			else
				transform.copyFrom(matrix);
			int[] a = transform.getScale();
			// The largest absolute axis scale is used, so the bounds still enclose the node under
			// non-uniform scale.
			int scale = Math.max(Math.max(Math.abs(a[0]), Math.abs(a[1])), Math.abs(a[2]));
			// Fixed point values with 12 fractional bits.
			scale = scaleFactor * scale >> 12;
			engine.updateBounds(transform.getPositionX(), transform.getPositionY(), transform.getPositionZ(), scale);
			dirty = false;
			changed = false;
		}
	}

	/**
	 * Indents the line by two spaces per depth level and appends one tab-separated row of engine
	 * info.
	 */
	protected String debugString(String prefix, int depth)
	{
		for (int i = 0; i < depth; i++)
			prefix += "  ";

		prefix += " |\t" + engine.info.type + "\t\t" + engine.info.depth + "\t\t" + engine.info.id + "\t\t" + engine.name + "\n";
		return prefix;
	}
}
