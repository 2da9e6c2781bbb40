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
	 * and transformDirty.
	 */
	public void update(boolean forceUpdate)
	{
		if (transformDirty || forceUpdate)
		{
			// The parent's transform must already be current, so parents have to be updated before
			// their children.
			if (parent != null)
				worldTransform = parent.worldTransform.multiplyTo(transform, worldTransform);
			else
				worldTransform.copyFrom(transform);
			int[] scales = worldTransform.getScale();
			// The largest absolute axis scale is used, so the bounds still enclose the node under
			// non-uniform scale.
			int scale = Math.max(Math.max(Math.abs(scales[0]), Math.abs(scales[1])), Math.abs(scales[2]));
			// Fixed point values with 12 fractional bits.
			scale = scaleFactor * scale >> 12;
			bounds.setBounds(worldTransform.getTranslationX(), worldTransform.getTranslationY(), worldTransform.getTranslationZ(), scale);
			dirty = false;
			transformDirty = false;
		}
	}

	/**
	 * Indents the line by two spaces per depth level and appends one tab-separated row of bounds
	 * center and radius.
	 */
	protected String appendTree(String accumulated, int level)
	{
		for (int i = 0; i < level; i++)
			accumulated += "  ";

		accumulated += " |\t" + bounds.center.x + "\t\t" + bounds.center.y + "\t\t" + bounds.center.z + "\t\t" + bounds.radius + "\n";
		return accumulated;
	}
}
