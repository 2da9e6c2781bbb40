package TelviNex;

/**
 * Growable list that is rendered as a batch.
 */
public class ObjectList
{
	protected Model []items;
	protected int count;

	public ObjectList()
	{
		items = null;
		count = 0;
	}

	public void add(Model obj)
	{
		if (items == null)
		{
			items = new Model[1];
			items[0] = obj;
			count = 1;
			return;
		}
		// When full the array grows by exactly one slot, so each add past capacity copies the
		// whole array.
		if (count == items.length)
		{
			Model []expandedItems = new Model[items.length + 1];
			System.arraycopy(items, 0, expandedItems, 0, items.length);
			expandedItems[items.length] = obj;
			items = expandedItems;
			count++;
		}
		else
		{
			items[count] = obj;
			count++;
		}
	}

	/**
	 * Keeps the array and its references; later adds overwrite slots from index 0.
	 */
	public void clear()
	{
		count = 0;
	}

	/**
	 * Every item is rendered before any renderBlended call (opaque before blended), so the two passes
	 * must stay separate loops.
	 */
	public void renderAll()
	{
		for (int i = 0; i < count; i++)
			items[i].render();
		for (int i = 0; i < count; i++)
			items[i].renderBlended();
	}
}
