package Menu;

import Velrador.GameState;

/**
 * Base of a menu tree whose children form a doubly linked list, with depth-first focus search over
 * it.
 */
public abstract class Component {
  public abstract boolean isActive();

  /**
   * Defaults to the largest short value, 32767.
   */
  public short order = 0x7FFF;

  public abstract int getWidth();

  public abstract int getHeight();

  public abstract int getX();

  public abstract int getLabel();

  public abstract void setAlpha(int value);

  public abstract void setDepth(int value);

  /**
   * Resets the shared search direction to descending, then notifies the controller and every
   * active descendant, parents before children.
   */
  public void dispatchRelease(MenuController controller) {
    forward = true;
    if (controller != null)
      controller.enter();
    // Inactive children are skipped along with their whole subtree.
    for (Component child = firstChild; child != null; child = child.nextSibling)
      if (child.isActive())
        child.dispatchRelease(controller);
  }

  public void dispatchPress(MenuController controller) {
    if (controller != null)
      controller.exit();
    for (Component child = firstChild; child != null; child = child.nextSibling)
      if (child.isActive())
        child.dispatchPress(controller);
  }

  public void draw() {
    GameState.flags |= 256;
    for (Component child = firstChild; child != null; child = child.nextSibling)
      if (child.isActive()) {
        GameState.log("MenuItem.draw - " + child.getLabel());
        child.draw();
      }
  }

  protected Component parent = null;
  protected Component nextSibling = null;
  protected Component prevSibling = null;
  protected Component firstChild = null;
  protected Component lastChild = null;

  /**
   * Prepends, so children are visited in reverse order of adding; lastChild stays the first child
   * ever added.
   */
  public void addChild(Component child) {
    if (firstChild == null) {
      child.parent = this;
      child.prevSibling = null;
      child.nextSibling = null;
      firstChild = child;
      lastChild = child;
    } else {
      child.parent = this;
      child.prevSibling = null;
      child.nextSibling = firstChild;
      firstChild.prevSibling = child;
      firstChild = child;
    }
  }

  // Shared traversal state: whether the search is descending, and where it started.
  private static boolean forward = true;
  private static Component navOrigin = null;

  /**
   * Depth-first search from this node for the next selectable item. It highlights and returns that
   * item, or returns null after wrapping back to the start.
   */
  public MenuItem findNext() {
    navOrigin = this;

    return searchNext(true);
  }

  protected MenuItem searchNext(boolean initial) {
    // Reaching the origin again after the first call means a full cycle found nothing.
    if ((navOrigin == this) && (!initial)) {
      return null;
    }

    if (forward) {
      if ((this instanceof MenuItem)) {
        // Items passed over are unhighlighted, so at most the returned item keeps its highlight.
        if ((!((MenuItem)this).isHighlighted()) && (((MenuItem)this).canSelect())) {
          ((MenuItem)this).highlight();
          return (MenuItem)this;
        }

        ((MenuItem)this).unhighlight();
      }

      if (firstChild != null) {
        return firstChild.searchNext(false);
      }

      if (nextSibling != null) {
        return nextSibling.searchNext(false);
      }

      if (parent != null) {
        // Climbing back up: the parent must not re-descend into the children it already holds.
        forward = false;
        return parent.searchNext(false);
      }

      return null;
    }

    // At the root the search wraps around and starts descending again.
    if (parent == null) {
      forward = true;
      return searchNext(false);
    }

    if (nextSibling == null) {
      return parent.searchNext(false);
    }

    forward = true;
    return nextSibling.searchNext(false);
  }

  /**
   * Mirror of findNext, walking children and siblings from the end.
   */
  public MenuItem findPrevious() {
    navOrigin = this;

    return searchPrevious(true);
  }

  protected MenuItem searchPrevious(boolean initial) {
    if ((navOrigin == this) && (!initial)) {
      return null;
    }

    if (forward) {
      if ((this instanceof MenuItem)) {
        if ((!((MenuItem)this).isHighlighted()) && (((MenuItem)this).canSelect())) {
          ((MenuItem)this).highlight();
          return (MenuItem)this;
        }

        ((MenuItem)this).unhighlight();
      }

      if (lastChild != null) {
        return lastChild.searchPrevious(false);
      }

      if (prevSibling != null) {
        return prevSibling.searchPrevious(false);
      }

      if (parent != null) {
        forward = false;
        return parent.searchPrevious(false);
      }

      return null;
    }

    if (parent == null) {
      forward = true;
      return searchPrevious(false);
    }

    if (prevSibling == null) {
      return parent.searchPrevious(false);
    }

    forward = true;
    return prevSibling.searchPrevious(false);
  }

  /**
   * Detached children keep their sibling and parent links.
   */
  public void clearChildren() {
    firstChild = null;
    lastChild = null;
  }
}
