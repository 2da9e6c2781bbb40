/*
 * Icon button that loads its image in the constructor, sits at the right edge of a 640 by 360
 * screen at a height set by its slot, and draws the image rotated to match
 * PageManager.orientation. The type argument packs the slot in its low byte with two flag bits
 * above it. TextBox also uses the static drawIcon helpers.
 */
package Menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import Velrador.GameState;
import ZenmeLix.ImageLoader;

/**
 *Class to handle an icon buttons. SoftButtonIcon displays an image in a location on
 *the screen and calls the listeners "onAction()" when selected.
 */
public class SoftButtonIcon extends SoftButton {
		private Graphics graphics;
		private Image image;
		public int x, y, width, height;
		public boolean resetPosition = false;
		public int defaultX = 0, defaultY = 0;
		/**
		 * The raw type argument, flag bits included; kept apart from the slot index in type.
		 */
		public int flags;

		public SoftButtonIcon(Graphics g,
				String imageName, int x, int y, int type, MenuCallback cb) {
			super(cb, (short) (type & 0xff));
			flags = type;
			resetPosition = (type & 0x100) > 0;
			mainMenuButton = (type & 0x200) > 0;
			// The local copy is masked too so computeY sees the slot number; for example 0x102
			// becomes 2.
			type &= 0xFF;
			
			GameState.log("new SoftButtonIcon isMainMenuButton=" + mainMenuButton + ",type=" + type);
			
			graphics = g;
			// If loading fails the image stays null, the size is 0 and draw shows nothing.
			try {
				image = ImageLoader.loadResourceImage(imageName);
			} catch (Exception e) {
				image = null;
			}
			if (image != null) {
				this.width = image.getWidth();
				this.height = image.getHeight();
			} else {
				this.height = 0;
				this.width = 0;
			}
			
			this.x = computeX(this.width, type);
			this.y = computeY(this.height, type);

			defaultX = this.x;
			defaultY = this.y;
		}


		/**
		 * x is 640 - 10 - width for every type, so an icon 64 wide sits at x 566.
		 */
		public static int computeX(int width, int type) {
			int x = 0;
			
			int screenWidth = 640;
			x = screenWidth - (screenWidth >> 6);
			x -= width;
			return x;
		}

		public static int computeY(int height, int type) {
			int y = 0;
			
			int screenHeight = 360;
			
			// Slots 0, 1 and 2 centre on y 90, 180 and 270. An icon 64 high in slot 1 gets 180 -
			// 32 + 16 - 2 = 162, and other types start from 0.
			if (type == 0)
				y += screenHeight >> 2;
			if (type == 1)
				y += screenHeight >> 1;
			if (type == 2)
				y += (screenHeight >> 1) + (screenHeight >> 2);
			y -= height >> 1;
			y += (height >> 2) - (height >> 5) ;

			 // A height of 110 gives y 10, and heights of 120 or more give 0.
			 if (type == 2 && height > 100) // keep a tall icon from going off screen
				 y = Math.max(0, 120 - height);
			
			
			return y;
		}

		public static void drawIcon(Graphics g, Image img, int iconX, int iconY, int width, int height) {
			drawIcon(g, img, iconX, iconY,width, height, false);
		}

		public static void drawIcon(Graphics g, Image img, int iconX, int iconY, int width, int height, boolean verticalLine) {
			drawIcon(g, img, iconX, iconY, width, height,  verticalLine, false);

		}

		
		/**
		 * Draws a 1px black line through the middle of the icon: vertical when verticalLine is set,
		 * horizontal when horizontalLine is set.
		 */
		public static void drawIcon(Graphics g, Image img, int iconX, int iconY, int width, int height, boolean verticalLine, boolean horizontalLine) {
			g.drawImage(img, iconX, iconY, 0);
			g.setColor(0);
			// The lines start 2 px in and stop 3 px short of the far edge.
			if (verticalLine)
				g .fillRect(iconX + (width >> 1) - 2, iconY + 2, 1, height - 5);

			if (horizontalLine)
				g .fillRect(iconX + 2, iconY +  (height >> 1) - 2, width - 5, 1);

		}
		
		public void draw() {
			
			// With resetPosition set, draw and both getters snap x and y back to the constructor's
			// position, undoing any setX or setY from a layout.
			if (resetPosition) {
				x = defaultX;
				y = defaultY;
			}
				GameState.flags |= 0x10000;
				
				if (image != null) {
					try {
						
						// Mode 0 draws through drawIcon with no lines, while modes 1 and 2 rotate
						// the whole image 90 and 270 degrees; any exception while drawing is
						// ignored.
						switch (PageManager.orientation) {
							case 0:
								drawIcon(graphics, image, x, y, width, height);
								break;
							case 1:
								graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),Sprite.TRANS_ROT90, x, y, 0);
								break;
							case 2:
								graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),Sprite.TRANS_ROT270, x, y, 0);
								break;
							default:
								break;
						}
						
					} catch (Exception e) {
					}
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
			if (resetPosition) {
				x = defaultX;
				y = defaultY;
			}
			
			return x;
		}

		public int getY() {
			if (resetPosition) {
				x = defaultX;
				y = defaultY;
			}			
			return y;
		}

		public boolean isActive() {
			return true;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	
}
