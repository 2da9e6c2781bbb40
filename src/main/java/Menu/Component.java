/*
 * Builds menus as a tree whose children sit in doubly linked lists; enter, exit and draw recurse
 * into active children only. getNext and getPrevious move the highlight by a depth-first walk that
 * wraps at the root and stops at the first selectable item that is not highlighted. The direction
 * and starting point live in static fields, so every component shares one search at a time.
 */
package Menu;

import Velrador.GameState;

public abstract class Component {
  public abstract boolean isActive();

  public short type = 0x7FFF;

  public abstract int getWidth();

  public abstract int getHeight();

  public abstract int getX();

  public abstract int getY();

  public abstract void setX(int value);

  public abstract void setY(int value);

  public void enter(MenuController controller) {
    forward = true;
    if (controller != null)
      controller.enter();
    for (Component child = head; child != null; child = child.next)
      if (child.isActive())
        child.enter(controller);
  }

  public void exit(MenuController controller) {
    if (controller != null)
      controller.exit();
    for (Component child = head; child != null; child = child.next)
      if (child.isActive())
        child.exit(controller);
  }

  public void draw() {
    GameState.flags |= 256;
    for (Component child = head; child != null; child = child.next)
      if (child.isActive()) {
        GameState.log("MenuItem.draw - " + child.getY());
        child.draw();
      }
  }

  protected Component parent = null;
  protected Component next = null;
  protected Component prev = null;
  protected Component head = null;
  protected Component tail = null;

  /**
   * Prepends, so children are visited in reverse order of adding; tail stays the first child
   * ever added.
   */
  public void add(Component child) {
    if (head == null) {
      child.parent = this;
      child.prev = null;
      child.next = null;
      head = child;
      tail = child;
    } else {
      child.parent = this;
      child.prev = null;
      child.next = head;
      head.prev = child;
      head = child;
    }
  }

  // Shared traversal state: whether the search is descending, and where it started.
  private static boolean forward = true;
  private static Component navOrigin = null;

  /**
   * The origin is checked first: if it is selectable and not highlighted it is returned itself,
   * otherwise it is unhighlighted and the walk moves on into its children.
   */
  public MenuItem getNext() {
    navOrigin = this;
    forward = true;

    return searchNext(true);
  }

  protected MenuItem searchNext(boolean initial) {
    // Reaching the origin again while descending means a full cycle found nothing; climbing
    // back through it goes on to its siblings.
    if ((navOrigin == this) && (!initial) && forward) {
      return null;
    }

    // Descending visits this node, then its first child, then its next sibling, and with neither
    // it switches to climbing toward the parent. Example: root R gets A and then B, so B is head
    // and A.next is null; from A the walk climbs to R, which has no parent, so descent restarts at
    // R and reaches B.
    if (forward) {
      if ((this instanceof MenuItem)) {
        if ((!((MenuItem)this).isHighlighted()) && (((MenuItem)this).canSelect())) {
          ((MenuItem)this).highlight();
          return (MenuItem)this;
        }

        ((MenuItem)this).unhighlight();
      }

      if (head != null) {
        return head.searchNext(false);
      }

      if (next != null) {
        return next.searchNext(false);
      }

      if (parent != null) {
        forward = false;
        return parent.searchNext(false);
      }

      return null;
    }

    // At the root the walk turns round and descends again from the top, which is how it wraps;
    // elsewhere it keeps climbing until some ancestor has a next sibling, then descends from that
    // sibling.
    if (parent == null) {
      forward = true;
      return searchNext(false);
    }

    if (next == null) {
      return parent.searchNext(false);
    }

    forward = true;
    return next.searchNext(false);
  }

  /**
   * Mirror of getNext, walking children and siblings from the end.
   */
  public MenuItem getPrevious() {
    navOrigin = this;
    forward = true;

    return searchPrevious(true);
  }

  protected MenuItem searchPrevious(boolean initial) {
    if ((navOrigin == this) && (!initial) && forward) {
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

      if (tail != null) {
        return tail.searchPrevious(false);
      }

      if (prev != null) {
        return prev.searchPrevious(false);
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

    if (prev == null) {
      return parent.searchPrevious(false);
    }

    forward = true;
    return prev.searchPrevious(false);
  }

  /**
   * Only head and tail are cleared, so later walks and recursion see no children, while the
   * detached children keep their own parent and sibling links.
   */
  public void clearChildren() {
    head = null;
    tail = null;
  }
}
