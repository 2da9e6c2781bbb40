/*
 * Turns offsets measured from a chosen screen edge or the centre into absolute coordinates, and
 * draws text through TextDrawer or images through the stored Graphics. There are three
 * orientations: upright, turned right and turned up. setup must run first; it stores the Graphics
 * and screen size and resets the filter mask. Every draw call masks its align code with that
 * filter, and only the surviving value picks a case. The turned cases therefore work only after
 * setAlignment widens the mask.
 */
package Menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Align {

    /**
     * Only drawImage reads this; text goes through TextDrawer, so setup must have stored it before
     * any image is drawn.
     */
    private static Graphics graphics;
    /**
     * Screen size from setup. Right and bottom anchors subtract from these values, and centred
     * anchors use half of each via >> 1.
     */
    private static int w, h;
    /**
     * setup resets this to 0xF00F, which keeps bits 0-3 and 12-15 of an align code. The turned
     * cases in bits 16-23 stay filtered out until setAlignment sets those bits.
     */
    private static int mask;

    public static void setup(Graphics graphics, int width, int height) {
        Align.graphics = graphics;
        w = width;
        h = height;
        mask = 0xF00F;
    }

    /**
     * The new mask holds until the next setup call. Any align value it filters to no case draws
     * nothing in drawText and draws at raw x, y in drawImage.
     */
    public static void setAlignment(int mask) {
        Align.mask = mask;
    }

    // bits 12-15 place upright text, bits 16-19 text turned right, bits 20-23 text turned up
    public static void drawText(String text, int x, int y, int align) {
        // In each nibble, bits 0-1 pick the horizontal anchor (01 left, 10 right, 11 centre) and
        // bits 2-3 the vertical one (01 top, 10 bottom, 11 middle). So 5 is top-left, A
        // bottom-right and F centred. x and y are distances in from the chosen edge, or shifts
        // from the centre. A masked value that matches no case draws nothing.
        switch (Align.mask & align) {
            case 0x5000:
                TextDrawer.drawLeft(text, x, y);
                break;

            case 0x9000:
                // Bottom anchoring subtracts the font's cell height from h, so it acts as the
                // text height.
                TextDrawer.drawLeft(text, x, h - y - TextDrawer.currentCellHeight());
                break;

            case 0xD000:
                // For the middle row, take half the screen minus half the cell height, then shift
                // down by y. With h = 320 and cell height 16, y = 0 gives 160 - 8 = 152.
                TextDrawer.drawLeft(text, x, (h >> 1) - (TextDrawer.currentCellHeight() >> 1) + y);
                break;

            case 0x6000:
                // For the right anchor, with w = 240, a text width of 60 and x = 10, the result is
                // 240 - 60 - 10 = 170, so the text ends 10 pixels from the right edge.
                TextDrawer.drawLeft(text, (w - TextDrawer.stringWidth(text)) - x, y);
                break;

            case 0xA000:
                TextDrawer.drawLeft(text, (w - TextDrawer.stringWidth(text)) - x, h - y - TextDrawer.currentCellHeight());
                break;

            case 0xE000:
                TextDrawer.drawLeft(text, (w - TextDrawer.stringWidth(text)) - x, (h >> 1) - (TextDrawer.currentCellHeight() >> 1) + y);
                break;

            case 0x7000:
                // For a centred column, with w = 240 and a text width of 60, x = 0 gives 120 - 30
                // = 90, and x shifts it from there.
                TextDrawer.drawLeft(text, (w >> 1) - (TextDrawer.stringWidth(text) >> 1) + x, y);
                break;

            case 0xB000:
                TextDrawer.drawLeft(text, (w >> 1) - (TextDrawer.stringWidth(text) >> 1) + x, h - y - TextDrawer.currentCellHeight());
                break;

            case 0xF000:
                TextDrawer.drawLeft(text, (w >> 1) - (TextDrawer.stringWidth(text) >> 1) + x, (h >> 1) - (TextDrawer.currentCellHeight() >> 1) + y);
                break;

            case 0x50000:
                // For text turned right, y is measured in from the right screen edge and becomes
                // the horizontal coordinate w - y, while x becomes the vertical one.
                TextDrawer.drawRight(text, w - y, x);
                break;

            case 0x60000:
                // Right of the turned-right frame maps to the bottom of the screen: h minus the
                // string width minus x.
                TextDrawer.drawRight(text, w - y, h - TextDrawer.stringWidth(text) - x);
                break;

            case 0x70000:
                TextDrawer.drawRight(text, w - y, (h >> 1) - (TextDrawer.stringWidth(text) >> 1) + x);
                break;

            case 0x90000:
                // Bottom of the turned-right frame maps to the left screen edge. y is measured
                // from there and the cell height is added, where the upright bottom case subtracts
                // it.
                TextDrawer.drawRight(text, y + TextDrawer.currentCellHeight(), x);
                break;

            case 0xA0000:
                TextDrawer.drawRight(text, y + TextDrawer.currentCellHeight(), h - TextDrawer.stringWidth(text) - x);
                break;

            case 0xB0000:
                TextDrawer.drawRight(text, y + TextDrawer.currentCellHeight(), (h >> 1) - (TextDrawer.stringWidth(text) >> 1) + x);
                break;

            case 0xD0000:
                // The horizontal axis is reversed in this frame, so half the cell height is added
                // and y subtracted, the opposite of the upright middle case.
                TextDrawer.drawRight(text, (w >> 1) + (TextDrawer.currentCellHeight() >> 1) - y, x);
                break;

            case 0xE0000:
                TextDrawer.drawRight(text, (w >> 1) + (TextDrawer.currentCellHeight() >> 1) - y, h - TextDrawer.stringWidth(text) - x);
                break;

            case 0xF0000:
                TextDrawer.drawRight(text, (w >> 1) + (TextDrawer.currentCellHeight() >> 1) - y, (h >> 1) - (TextDrawer.stringWidth(text) >> 1) + x);
                break;

            case 0x500000:
                // For text turned up, y is the horizontal coordinate from the left edge and x is
                // measured up from the bottom, so h - x is the vertical coordinate.
                TextDrawer.drawTop(text, y, h - x);
                break;

            case 0x600000:
                // Right of the turned-up frame is toward the top edge. The vertical coordinate is
                // x plus the string width, mirroring h - x for the left anchor.
                TextDrawer.drawTop(text, y, x + TextDrawer.stringWidth(text));
                break;

            case 0x700000:
                TextDrawer.drawTop(text, y, (h >> 1) + (TextDrawer.stringWidth(text) >> 1) - x);
                break;

            case 0x900000:
                // Bottom of the turned-up frame is the right screen edge: w - y - cell height.
                TextDrawer.drawTop(text, w - y - TextDrawer.currentCellHeight(), h - x);
                break;

            case 0xA00000:
                TextDrawer.drawTop(text, w - y - TextDrawer.currentCellHeight(), x + TextDrawer.stringWidth(text));
                break;

            case 0xB00000:
                TextDrawer.drawTop(text, w - y - TextDrawer.currentCellHeight(), (h >> 1) + (TextDrawer.stringWidth(text) >> 1) - x);
                break;

            case 0xD00000:
                TextDrawer.drawTop(text, (w >> 1) - (TextDrawer.currentCellHeight() >> 1) + y, h - x);
                break;

            case 0xE00000:
                TextDrawer.drawTop(text, (w >> 1) - (TextDrawer.currentCellHeight() >> 1) + y, x + TextDrawer.stringWidth(text));
                break;

            case 0xF00000:
                TextDrawer.drawTop(text, (w >> 1) - (TextDrawer.currentCellHeight() >> 1) + y, (h >> 1) + (TextDrawer.stringWidth(text) >> 1) - x);
                break;
        }
    }

    /**
     * Uses the same anchor codes as drawText, measured with the image's own size. Anchor 0 is
     * treated by MIDP as top-left, so each case computes the image's top-left corner. There is no
     * 0x5000 case because top-left gives the same result as the default.
     */
    public static void drawImage(Image image, int x, int y, int align) {
        switch (Align.mask & align) {
            case 0x9000:
                graphics.drawImage(image, x, h - image.getHeight() - y, 0);
                break;

            case 0xD000:
                graphics.drawImage(image, x, (h >> 1) - (image.getHeight() >> 1) + y, 0);
                break;

            case 0x6000:
                graphics.drawImage(image, (w - image.getWidth()) - x, y, 0);
                break;

            case 0xA000:
                graphics.drawImage(image, (w - image.getWidth()) - x, h - image.getHeight() - y, 0);
                break;

            case 0xE000:
                graphics.drawImage(image, (w - image.getWidth()) - x, (h >> 1) - (image.getHeight() >> 1) + y, 0);
                break;

            case 0x7000:
                graphics.drawImage(image, (w >> 1) - (image.getWidth() >> 1) + x, y, 0);
                break;

            case 0xB000:
                graphics.drawImage(image, (w >> 1) - (image.getWidth() >> 1) + x, h - image.getHeight() - y, 0);
                break;

            case 0xF000:
                graphics.drawImage(image, (w >> 1) - (image.getWidth() >> 1) + x, (h >> 1) - (image.getHeight() >> 1) + y, 0);
                break;

            case 0x50000:
                // TRANS_ROT90 turns the image a quarter turn, so its width and height trade axes
                // in the offsets.
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, w - y - image.getHeight(), x, 0);
                break;

            case 0x60000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, w - y - image.getHeight(), h - image.getWidth() - x, 0);
                break;

            case 0x70000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, w - y - image.getHeight(), (h >> 1) - (image.getWidth() >> 1) + x, 0);
                break;

            case 0x90000:
                // Bottom of the turned-right frame is the left screen edge, so y is used directly
                // as the screen x.
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, y, x, 0);
                break;

            case 0xA0000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, y, h - image.getWidth() - x, 0);
                break;

            case 0xB0000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, y, (h >> 1) - (image.getWidth() >> 1) + x, 0);
                break;

            case 0xD0000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, (w >> 1) - (image.getHeight() >> 1) - y, x, 0);
                break;

            case 0xE0000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, (w >> 1) - (image.getHeight() >> 1) - y, h - image.getWidth() - x, 0);
                break;

            case 0xF0000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90, (w >> 1) - (image.getHeight() >> 1) - y, (h >> 1) - (image.getWidth() >> 1) + x, 0);
                break;

            case 0x500000:
                // TRANS_ROT270 turns the image the other way; x is measured up from the bottom
                // edge.
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, y, h - x - image.getWidth(), 0);
                break;

            case 0x600000:
                // Right of the turned-up frame is the top edge, so x is used directly as the
                // screen y.
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, y, x, 0);
                break;

            case 0x700000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, y, (h >> 1) - (image.getWidth() >> 1) - x, 0);
                break;

            case 0x900000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, w - image.getHeight() - y, h - x - image.getWidth(), 0);
                break;

            case 0xA00000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, w - image.getHeight() - y, x, 0);
                break;

            case 0xB00000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, w - image.getHeight() - y, (h >> 1) - (image.getWidth() >> 1) - x, 0);
                break;

            case 0xD00000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, (w >> 1) - (image.getHeight() >> 1) + y, h - x - image.getWidth(), 0);
                break;

            case 0xE00000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, (w >> 1) - (image.getHeight() >> 1) + y, x, 0);
                break;

            case 0xF00000:
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT270, (w >> 1) - (image.getHeight() >> 1) + y, (h >> 1) - (image.getWidth() >> 1) - x, 0);
                break;

            default:
                // Masked codes that match no case, including plain top-left and everything the
                // mask filters out, draw unrotated at raw x, y.
                graphics.drawImage(image, x, y, 0);
                break;
        }
    }
}
