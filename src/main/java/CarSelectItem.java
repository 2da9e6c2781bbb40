import Velrador.GameState;

import Menu.LabelSource;
import Menu.MenuCallback;
import Menu.MenuController;
import Menu.MenuItem;
import Menu.PageManager;
import Menu.PointerState;
import Menu.TextDrawer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CarSelectItem extends MenuItem {
  
  private LabelSource menuModel;
  private int labelIndex;
  private Graphics graphics;
  private String label;
  private int x, y;
  private int textWidth, textHeight;
  
  public static Image arrowImage;
  
  private boolean enabled;
  private int cupStart;
  
  
  public CarSelectItem(LabelSource menuModel, int labelIndex, Graphics graphics, MenuCallback menuCallback, int aCupStart) {
    
    super(menuCallback);
    
    this.menuModel = menuModel;
    this.labelIndex = labelIndex;
    this.graphics = graphics;
    enabled = true;
    cupStart = aCupStart;
  }
  
  /**
   * Besides marking the item, loads this item's cup start and fixed offsets into the screen held
   * at screens[1]. That slot must hold a GameScreen or the cast throws.
   */
  public void highlight() {
    highlighted = true;
    ((GameScreen) (GameSettings.screens[1])).cupStart = cupStart;
    ((GameScreen) (GameSettings.screens[1])).goldBounce = -4;
    ((GameScreen) (GameSettings.screens[1])).silverBounce = -4;
    ((GameScreen) (GameSettings.screens[1])).bronzeBounce = -4;
    ((GameScreen) (GameSettings.screens[1])).goldBouncePrev = -12;
    ((GameScreen) (GameSettings.screens[1])).silverBouncePrev = -13;
    ((GameScreen) (GameSettings.screens[1])).bronzeBouncePrev = -14;
  }
  
  /**
   * The arrow is drawn only when the item is not highlighted, the pointer is not pressed, and the
   * image has been loaded. Its position and rotation follow the current orientation.
   */
  public void draw() {
    GameState.flags |= 0x100000;
    if (highlighted) {
      TextDrawer.select(1);
    } else {
      TextDrawer.select(0);
      if (!PointerState.isPressed() && arrowImage != null && enabled) {
        switch (PageManager.orientation) {
          case 0:
            graphics.drawImage(arrowImage, x + textWidth + 3, y + 2, 0);
            break;
          case 1:
            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT90, x
                - 18, y + textWidth + 2, 0);
            break;
          case 2:
            graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT270, x
                + 3, y - textWidth - 11, 0);
            break;
        }
      }
    }
    
    // different alignments
    
    switch (PageManager.orientation) {
      case 0:
        TextDrawer.drawLeft(label, x, y);
        break;
      case 1:
        TextDrawer.drawRight(label, x, y);
        break;
      case 2:
        TextDrawer.drawTop(label, x, y);
        break;
    }
    
    // Runs after the label has been drawn, so anything the base class paints goes on top of it.
    super.draw();
  }
  
  /**
   * Always returns true, whatever the enabled field holds.
   */
  public boolean isActive() {
    return true;
  }
  
  public int getHeight() {
    return textHeight;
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
  
  /**
   * The label must be fetched before the size is measured. With labelIndex -1 the label that was
   * already set is kept and must not be null, or toUpperCase throws.
   */
  public void enter(MenuController controller) {
    if (labelIndex != -1) label = menuModel.getLabel(labelIndex);
    label = label.toUpperCase();
    textWidth = TextDrawer.stringWidthAt(label, 0);
    textHeight = TextDrawer.heightAt(0);
    super.enter(controller);
  }
}
