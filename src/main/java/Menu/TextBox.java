package Menu;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import Velrador.GameState;

/**
 * Scrollable box element used to display wrapped text.
 */
public class TextBox extends Component {

	//---------------------------------------------------------------------------------
	//
	// Public interface
	//
	//---------------------------------------------------------------------------------

	public void enter(MenuController c) {
		// The result is discarded; line height comes from the current bitmap font.
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		lineHeight = TextDrawer.currentHeight();
		String str = this.text;
		if (labelId != -1) {
			str = textSource.getLabel(labelId);
			if (suffix != null) {
				str = str + suffix;
			}
		}
		// The mode decides which axis the lines run along: lineLength is the wrap length and off
		// is the space available for stacking lines.
		int start = 0, end = 0, lines = 0, lineLength = 0, off = 0;
		switch (PageManager.mode) {
		case 0:
			width = this.right - (padding << 1) - 90;
			height = this.bottom - top - left;
			lineLength = width;
			off = height;
			textX = padding;
			textY = top;
			break;
		case 1:
			width = this.right - top - left;
			height = this.bottom - (padding << 1);
			lineLength = height;
			off = width;
			textX = left;
			textY = padding;
			break;
		case 2:
			width = this.right - top - left;
			height = this.bottom - (padding << 1);
			lineLength = height;
			off = width;
			textX = top;
			textY = padding;
			break;
		}
	
		// First pass only counts lines so the array can be sized. It must make the same break
		// decisions as the second pass, or the array is too short or too long.
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n' || str.charAt(i) == '\r') {
				lines++;
				start = i + 1;
				end = i + 1;
			} else {
				int actWidth = TextDrawer.stringWidth(str.substring(start, i));
				// Breaks when the text passes lineLength - 20. It splits at the last space if
				// there is one, otherwise it cuts hard one character back.
				if (actWidth > lineLength - 20) {
					lines++;
					if (start < end) {
						start = end + 1;
					} else {
						start = i - 1;
						end = i - 1;
					}
				}
				if (str.charAt(i) == ' ') {
					end = i;
				}
			}
		}
		lines += 1;
		lineNum = new String[lines];
		start = 0;
		end = 0;
		lines = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n' || str.charAt(i) == '\r') {
				lineNum[lines++] = str.substring(start, i);
				start = i + 1;
				end = i + 1;
			} else {
				int actWidth = TextDrawer.stringWidth(str.substring(start, i));
				if (actWidth > lineLength - 20) {
					if (start < end) {
						lineNum[lines++] = str.substring(start, end);
						start = end + 1;
					} else {
						lineNum[lines++] = str.substring(start, i - 1);
						start = i - 1;
						end = i - 1;
					}
				}
				if (str.charAt(i) == ' ') {
					end = i;
				}
			}
		}
		
		// The remainder after the last break becomes the final line, which is why the count had
		// one added.
		lineNum[lines]  = str.substring(start, str.length());
		
	
		// How many lines fit on one page; for off = 200 and lineHeight = 20 that is (200 - 20) /
		// 20 = 9. A line height of 0 throws.
		numLines = (off - 20) / lineHeight;
		linesDrawn = 0;
		// Registers this box so the controller's nextItem/moveUp page it.
		if (c != null) {
			c.setTextBox(this);
		}

		super.enter(c);
	}

	public void draw() {
		GameState.flags |= 0x1000;
		
		graphics.setColor(0x00FFFFFF);
		graphics.fillRect(textX, textY, width, height);
		graphics.setColor(0x00888888);
		graphics.drawRect(textX, textY, width, height);
		int i = 0;
		// Text always uses font 2, whatever was selected before.
		TextDrawer.select(2);
		switch (PageManager.mode) {
		case 0: {
			for (int j = linesDrawn; j < (numLines + linesDrawn)
					&& j < lineNum.length; j++) {
				TextDrawer.drawLeft(lineNum[j], textX + 10, textY + (i++)
						* lineHeight + 10);
			}
			int width = 640;
			int height = 360;
			iconHeight = 0;
			// The scroll marker is shown only when the text is longer than one page. In mode 0 it
			// sits bottom-right, using the same margin as the icons.
			if (scrollIcon != null && lineNum.length > numLines) {
				iconHeight = scrollIcon.getHeight();
				hasScroll = true;
				iconWidth = scrollIcon.getWidth();
				iconX = width - (width >> 6) - iconWidth;
				iconY = height - (height >> 4) - iconHeight - 4 ;
				SoftButtonIcon.drawIcon(graphics, scrollIcon, iconX, iconY, iconWidth, iconHeight, false, true);
			}
			break;
		}
		case 1:
			for (int j = linesDrawn; j < (numLines + linesDrawn)
					&& j < lineNum.length; j++) {
				TextDrawer.drawRight(lineNum[j], (right - top) - (i++)
						* lineHeight - 10, padding + 10);
			}
			
			if (scrollIcon != null && lineNum.length > numLines) {
				graphics.drawRegion(scrollIcon, 0, 0, scrollIcon.getWidth(), scrollIcon.getHeight(),Sprite.TRANS_ROT90, textX + 3, textY + height - 13, 0);
			}
			break;
		case 2:
			for (int j = linesDrawn; j < (numLines + linesDrawn)
					&& j < lineNum.length; j++) {
				TextDrawer.drawTop(lineNum[j], top + (i++)
						* lineHeight + 10, bottom - padding - 10);
			}
			
			if (scrollIcon != null && lineNum.length > numLines) {
				graphics.drawRegion(scrollIcon, 0, 0, scrollIcon.getWidth(), scrollIcon.getHeight(),Sprite.TRANS_ROT270, width + textX - 17, textY + 3, 0);
		}
			break;
		default:
			break;
		}
		
		super.draw();
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return textX;
	}

	public int getY() {
		return textY;
	}

	public boolean isActive() {
		return true;
	}

	public void setX(int x) {
		textX = x;
	}

	public void setY(int y) {
		textY = y;
	}

	/**
	 * Pages forward by a whole page only while lines remain beyond the current page.
	 */
	public void scrollDown() {
		if (linesDrawn < lineNum.length - numLines) {
			linesDrawn += numLines;
		}
	}

	public void scrollUp() {
		linesDrawn -= numLines;
		if (linesDrawn < 0){
			linesDrawn = 0;
		}
	}

	//---------------------------------------------------------------------------------
	//
	// Internal data members
	//
	//---------------------------------------------------------------------------------
	
	private LabelSource textSource;
	private int labelId;
	private String text;
	private String suffix;
	private Graphics graphics;
	public static Image scrollIcon, arrowIcon;
	private int textX, textY;
	private int right, bottom, width, height;
	private int top, left, padding;
	private String[] lineNum;
	private int numLines;
	private int linesDrawn = 0;
	private int lineHeight;
	public static boolean visible = false;
	public static boolean hasScroll = false;
	public static boolean rendering = false;
	public static boolean scrolled = false;
	public static int iconX, iconY, iconWidth, iconHeight;
	public static int pageCount = 0;

	public TextBox(Graphics g, LabelSource src, int label, int padding,
			int x, int y, int right, int bottom) {
		graphics = g;
		textSource = src;
		labelId = label;
		textX = 0;
		textY = 0;
		width = 0;
		height = 0;
		this.padding = padding;
		// The x argument is stored as top and y as left; the layout in enter() depends on this
		// pairing.
		this.top = x;
		this.left = y;
		this.right = right;
		this.bottom = bottom;
		text = null;
		suffix = null;
	}

	public TextBox(Graphics g, LabelSource src, int label, String suffix,
			int padding, int x, int y, int right, int bottom) {
		graphics = g;
		textSource = src;
		labelId = label;
		textX = 0;
		textY = 0;
		width = 0;
		height = 0;
		this.padding = padding;
		this.top = x;
		this.left = y;
		this.right = right;
		this.bottom = bottom;
		text = null;
		this.suffix = suffix;
	}

	public TextBox(Graphics g, String text, int padding, int x, int y,
			int right, int bottom) {
		graphics = g;
		this.text = text;
		labelId = -1;
		textX = 0;
		textY = 0;
		width = 0;
		height = 0;
		this.padding = padding;
		this.top = x;
		this.left = y;
		this.right = right;
		this.bottom = bottom;
		suffix = null;
	}

	
}
