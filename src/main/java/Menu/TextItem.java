/*
 * A menu row showing one upper-cased line of text. The text is either a fixed string or, when the
 * row is built with a LabelSource, fetched by index on every enter. enter measures the text width
 * and fixes the row height at 36, which ScrollMenu's layout reads. draw picks a TextDrawer style
 * by highlight, puts an arrow after the text on rows that are not highlighted, draws the text for
 * the current orientation and then calls the MenuItem draw.
 */
package Menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TextItem extends MenuItem {

    private LabelSource labelSource;
    /**
     * -1 marks a fixed-text item; any other value fetches the label from labelSource on enter.
     */
    private int index;

    private String text;
    private Graphics graphics;

    private int x, y, textWidth, height;
    /**
     * Row height the constructors record; enter() lays the row out at 36 regardless.
     */
    public int defaultHeight;
    public static Image arrowImage;
    private boolean showArrow;

    public TextItem(LabelSource labelSource, int index, Graphics graphics, MenuCallback callback) {
        super(callback);

        this.labelSource = labelSource;
        this.index = index;

        this.graphics = graphics;

        this.showArrow = true;
        this.defaultHeight = 16;
    }

    public TextItem(String text, Graphics graphics, MenuCallback callback) {
        super(callback);

        this.index = -1;
        this.graphics = graphics;

        this.text = text;

        this.showArrow = true;
        this.defaultHeight = 16;
    }

    public TextItem(LabelSource labelSource, int index, Graphics graphics, MenuCallback callback, boolean showArrow) {
        super(callback);

        this.labelSource = labelSource;
        this.index = index;

        this.graphics = graphics;

        this.showArrow = showArrow;
        this.defaultHeight = 16;
    }

    public TextItem(String text, Graphics graphics, MenuCallback callback, boolean showArrow) {
        super(callback);

        this.index = -1;
        this.graphics = graphics;

        this.text = text;

        this.showArrow = showArrow;
        this.defaultHeight = 16;
    }

    /**
     * Text set here is replaced on the next enter if the item has a label index, and the height
     * measured here is overwritten there with 36. text must be non-null.
     */
    public void setText(String text) {
        this.text = text;
        this.text = this.text.toUpperCase();
        this.textWidth = TextDrawer.stringWidthAt(this.text, 0);
        this.height = TextDrawer.heightAt(0);
    }

    public void draw() {
        Velrador.GameState.flags |= 0x2000;

        if (highlighted) {
            TextDrawer.select(1);
        }
        else {
            TextDrawer.select(0);

            // The arrow is skipped while PointerState reports a press, and it is never drawn on
            // the highlighted row.
            if (!PointerState.isPressed()) {
                if (arrowImage != null && showArrow) {
                    // the arrow follows the text, rotated with the screen orientation
                    switch (PageManager.orientation) {
                        case 0:
                            graphics.drawImage(arrowImage, x + textWidth + 3, y + 2, 0);
                            break;

                        case 1:
                            // The turned cases place the arrow past the end of the text along the
                            // y axis, downward for orientation 1 and upward for 2, with the image
                            // rotated to match.
                            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT90, x - 1, y + textWidth + 2, 0);
                            break;

                        case 2:
                            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT270, x + 3, y - textWidth - 11, 0);
                            break;
                    }
                }
            }
        }

        // Text is drawn after the arrow, in the direction matching PageManager.orientation; any
        // other value draws nothing.
        switch (PageManager.orientation) {
            case 0:
                TextDrawer.drawLeft(text, x, y);
                break;
            case 1:
                TextDrawer.drawRight(text, x, y);
                break;
            case 2:
                TextDrawer.drawTop(text, x, y);
                break;
        }

        super.draw();
    }

    public boolean isActive() {
        return true;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return textWidth;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void enter(MenuController controller) {
        if (index != -1) {
            text = labelSource.getLabel(index);
        }

        // Fixed-text items need non-null text by this point, since it is upper-cased
        // unconditionally.
        text = text.toUpperCase();
        textWidth = TextDrawer.stringWidthAt(text, 0);

        // ScrollMenu adds this height to its totalSize and uses it as the offset between rows when
        // laying them out.
        height = 36;

        super.enter(controller);
    }
}
