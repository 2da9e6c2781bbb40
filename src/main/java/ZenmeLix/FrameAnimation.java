package ZenmeLix;

import Menu.Align;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameAnimation
{
	private Image []frames;
	private float progress;
	private boolean active;
	private int x;
	private int y;

	/**
	 * Loads nine frames d_0 to d_8. x and y are stored, but draw does not use them; reverse is
	 * ignored.
	 */
	public FrameAnimation(int x, int y, boolean reverse)
	{
		this.x = x;
		this.y = y;
		progress = 0.0f;
		active = false;

		try
		{
			frames = new Image[9];
			for (int i = 0; i < frames.length; ++i)
				frames[i] = ImageLoader.loadResourceImage("/content/interface/dm/d_" + i + ".png");
		}
		catch (Exception exp) { }
	}

	public void setProgress(float target)
	{
		progress = target;
	}

	/**
	 * Each call moves progress toward 0.1 by 0.05; progress must stay below 1.0 or the frame index
	 * passes 8.
	 */
	public void draw(Graphics g)
	{
		if (progress > 0.1f)
			progress -= 0.05f;
		Align.drawImage(frames[(int)(progress * 9.0f)], 0, 5, 11182080);
	}
}
