/*
 * Box that wraps either a literal string or a LabelSource label, with an optional suffix, into
 * lines and shows them one page at a time. enter sizes the box for the current
 * PageManager.orientation, wraps the text and registers the box with the controller, whose
 * nextItem and moveUp then call scrollDown and scrollUp. draw fills the box, prints the current
 * page with renderer 2 and adds a scroll icon when the text runs past one page. The static fields
 * are shared by every instance.
 */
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

	public void enter(MenuController controller) {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		// Line height and the widths measured below come from whichever renderer is selected when
		// enter runs, which is not necessarily renderer 2 used by draw.
		lineHeight = TextDrawer.currentHeight();
		String str = this.text;
		// labelId -1 marks the literal-text constructor; only label text takes the suffix.
		if (labelId != -1) {
			str = labelSource.getLabel(labelId);
			if (suffix != null) {
				str = str + suffix;
			}
		}
		// The mode decides which axis the lines run along: lineLength is the wrap length and
		// pageLength is the space available for stacking lines.
		int start = 0, end = 0, lineCount = 0, lineLength = 0, pageLength = 0;
		switch (PageManager.orientation) {
		case 0:
			// Mode 0 example: right 640 and padding 10 give width 640 - 20 - 90 = 530.
			width = this.right - (padding << 1) - 90;
			height = this.bottom - topMargin - bottomMargin;
			lineLength = width;
			pageLength = height;
			textX = padding;
			textY = topMargin;
			break;
		case 1:
			width = this.right - topMargin - bottomMargin;
			height = this.bottom - (padding << 1);
			lineLength = height;
			pageLength = width;
			textX = bottomMargin;
			textY = padding;
			break;
		case 2:
			width = this.right - topMargin - bottomMargin;
			height = this.bottom - (padding << 1);
			lineLength = height;
			pageLength = width;
			textX = topMargin;
			textY = padding;
			break;
		}
	
		// This first pass only counts lines to size the array; the second pass below repeats the
		// same breaks and stores the lines.
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n' || str.charAt(i) == '\r') {
				lineCount++;
				start = i + 1;
				end = i + 1;
			} else {
				int actWidth = TextDrawer.stringWidth(str.substring(start, i));
				// A line breaks once start..i measures more than lineLength - 20. If a space has
				// been seen since start, it breaks there and the next line begins after that
				// space; otherwise it cuts the word, ending before i - 1 and resuming at it.
				if (actWidth > lineLength - 20) {
					lineCount++;
					if (start < end) {
						start = end + 1;
					} else {
						start = i - 1;
						end = i - 1;
					}
				}
				// end tracks the last space, which is the preferred break point.
				if (str.charAt(i) == ' ') {
					end = i;
				}
			}
		}
		// One more line for the text after the last break.
		lineCount += 1;
		lines = new String[lineCount];
		start = 0;
		end = 0;
		lineCount = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n' || str.charAt(i) == '\r') {
				lines[lineCount++] = str.substring(start, i);
				start = i + 1;
				end = i + 1;
			} else {
				int actWidth = TextDrawer.stringWidth(str.substring(start, i));
				if (actWidth > lineLength - 20) {
					if (start < end) {
						lines[lineCount++] = str.substring(start, end);
						start = end + 1;
					} else {
						lines[lineCount++] = str.substring(start, i - 1);
						start = i - 1;
						end = i - 1;
					}
				}
				if (str.charAt(i) == ' ') {
					end = i;
				}
			}
		}
		
		// The remainder after the last break, possibly empty, becomes the final line.
		lines[lineCount]  = str.substring(start, str.length());
		
	
		// How many lines fit on one page; for pageLength = 200 and lineHeight = 20 that is
		// (200 - 20) / 20 = 9. A line height of 0 throws.
		linesPerPage = (pageLength - 20) / lineHeight;
		// Display restarts at the first page on every enter.
		firstLine = 0;
		// Registers this box so the controller's nextItem/moveUp page it.
		if (controller != null) {
			controller.setTextBox(this);
		}

		super.enter(controller);
	}

	public void draw() {
		GameState.flags |= 0x1000;
		
		graphics.setColor(0x00FFFFFF);
		graphics.fillRect(textX, textY, width, height);
		graphics.setColor(0x00888888);
		graphics.drawRect(textX, textY, width, height);
		int i = 0;
		TextDrawer.select(2);
		switch (PageManager.orientation) {
		case 0: {
			// Prints from firstLine up to linesPerPage lines, 10 px inside the box and lineHeight
			// apart.
			for (int j = firstLine; j < (linesPerPage + firstLine)
					&& j < lines.length; j++) {
				TextDrawer.drawLeft(lines[j], textX + 10, textY + (i++)
						* lineHeight + 10);
			}
			int screenWidth = 640;
			int screenHeight = 360;
			iconHeight = 0;
			// The scroll icon appears only if the text exceeds one page. In mode 0 its position
			// and size go to the static fields and hasScroll, for example iconX = 640 - 10 -
			// iconWidth and iconY = 360 - 22 - iconHeight - 4.
			if (scrollIcon != null && lines.length > linesPerPage) {
				iconHeight = scrollIcon.getHeight();
				hasScroll = true;
				iconWidth = scrollIcon.getWidth();
				iconX = screenWidth - (screenWidth >> 6) - iconWidth;
				iconY = screenHeight - (screenHeight >> 4) - iconHeight - 4 ;
				SoftButtonIcon.drawIcon(graphics, scrollIcon, iconX, iconY, iconWidth, iconHeight, false, true);
			}
			break;
		}
		case 1:
			// Mode 1 steps lines leftward from right - topMargin, and mode 2 steps them rightward
			// from topMargin.
			for (int j = firstLine; j < (linesPerPage + firstLine)
					&& j < lines.length; j++) {
				TextDrawer.drawRight(lines[j], (right - topMargin) - (i++)
						* lineHeight - 10, padding + 10);
			}
			
			if (scrollIcon != null && lines.length > linesPerPage) {
				graphics.drawRegion(scrollIcon, 0, 0, scrollIcon.getWidth(), scrollIcon.getHeight(),Sprite.TRANS_ROT90, textX + 3, textY + height - 13, 0);
			}
			break;
		case 2:
			for (int j = firstLine; j < (linesPerPage + firstLine)
					&& j < lines.length; j++) {
				TextDrawer.drawTop(lines[j], topMargin + (i++)
						* lineHeight + 10, bottom - padding - 10);
			}
			
			if (scrollIcon != null && lines.length > linesPerPage) {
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

	public void scrollDown() {
		// Advances a whole page while more lines follow: with 20 lines and 9 per page, firstLine
		// goes 0, 9, 18 and then stops.
		if (firstLine < lines.length - linesPerPage) {
			firstLine += linesPerPage;
		}
	}

	public void scrollUp() {
		firstLine -= linesPerPage;
		if (firstLine < 0){
			firstLine = 0;
		}
	}

	//---------------------------------------------------------------------------------
	//
	// Internal data members
	//
	//---------------------------------------------------------------------------------
	
	private LabelSource labelSource;
	private int labelId;
	private String text;
	private String suffix;
	private Graphics graphics;
	/**
	 * Shared images set outside this class; draw skips the scroll icon while scrollIcon is null.
	 */
	public static Image scrollIcon, arrowIcon;
	private int textX, textY;
	private int right, bottom, width, height;
	private int topMargin, bottomMargin, padding;
	private String[] lines;
	private int linesPerPage;
	private int firstLine = 0;
	private int lineHeight;
	public static boolean visible = false;
	public static boolean hasScroll = false;
	public static boolean scrollShown = false;
	public static boolean scrolled = false;
	public static int iconX, iconY, iconWidth, iconHeight;
	public static int heldKey = 0;

	public TextBox(Graphics g, LabelSource src, int label, int padding,
			int topMargin, int bottomMargin, int right, int bottom) {
		graphics = g;
		labelSource = src;
		labelId = label;
		textX = 0;
		textY = 0;
		width = 0;
		height = 0;
		this.padding = padding;
		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;
		this.right = right;
		this.bottom = bottom;
		text = null;
		suffix = null;
	}

	public TextBox(Graphics g, LabelSource src, int label, String suffix,
			int padding, int topMargin, int bottomMargin, int right, int bottom) {
		graphics = g;
		labelSource = src;
		labelId = label;
		textX = 0;
		textY = 0;
		width = 0;
		height = 0;
		this.padding = padding;
		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;
		this.right = right;
		this.bottom = bottom;
		text = null;
		this.suffix = suffix;
	}

	public TextBox(Graphics g, String text, int padding, int topMargin, int bottomMargin,
			int right, int bottom) {
		graphics = g;
		this.text = text;
		// -1 tells enter to use text instead of a label.
		labelId = -1;
		textX = 0;
		textY = 0;
		width = 0;
		height = 0;
		this.padding = padding;
		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;
		this.right = right;
		this.bottom = bottom;
		suffix = null;
	}

	
}
