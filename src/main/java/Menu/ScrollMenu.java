/*
 * Lays out its enabled children as a scrolling list in one of three screen orientations and
 * animates them sliding in and out. enter must run first: it counts enabled children into
 * itemCount, sums their heights into totalSize, places them, resets the cursor and starts the
 * slide-in. Each draw reflows a visible window around the highlighted item, draws a scrollbar when
 * needed, eases a rounded cursor toward the highlighted item and draws the window's children. exit
 * starts the slide-out, whose final frame calls the exit method of the controller saved by enter.
 */
package Menu;

import javax.microedition.lcdui.Graphics;

public class ScrollMenu extends Component {

    /**
     * totalSize is the sum of enabled children's heights after enter, and the constructor's height
     * before that. visibleCount is one less than the number of rows the window shows.
     */
    private int totalSize, visibleCount;
    /**
     * thumbSize and thumbOffset are the scrollbar thumb's length and its position along the track,
     * recomputed on every draw.
     */
    private int width, height, itemStep, thumbSize, thumbOffset;
    /**
     * itemX is the cross-axis position rows are placed on. itemY is the scroll-axis anchor set in
     * enter. step is the slide distance, which doubles during collapse and halves during expand.
     */
    private int itemX, itemY, margin, gap, originX, topMargin, step;
    private Graphics graphics;
    private short state;
    private MenuController controller;
    /**
     * The drawn cursor rectangle moves halfway toward the target rectangle below on each frame.
     */
    private int cursorX, cursorY, cursorWidth, cursorHeight;
    private int targetX, targetY, targetWidth, targetHeight;
    /**
     * firstVisible..lastVisible is the inclusive range of enabled-child indices that are
     * positioned and drawn.
     */
    private int itemCount, firstVisible, lastVisible;
    /**
     * Index of the item the cursor was last aimed at; -1 after enter forces a retarget.
     */
    private int focusIndex;

    public ScrollMenu(int margin, int originX, int topMargin, int gap, int width, int height, int itemStep, Graphics graphics) {
        this.width = width;
        this.height = height;
        this.totalSize = height;
        this.margin = margin;
        this.originX = originX;
        this.gap = gap;
        this.topMargin = topMargin;
        this.itemX = originX;

        this.itemY = height - margin;

        this.graphics = graphics;
        this.controller = null;

        this.itemStep = itemStep;
    }

    private void updateScroll() {
        int current, i, color;

        i = 0;

        Component c = head;

        //index of the highlighted item among the enabled ones
        while (c != null) {
            // current counts every enabled child before the highlighted one, MenuItem or not. If
            // nothing is highlighted, it ends as the count of all enabled children.
            if (c.isActive()) {
                if (c instanceof MenuItem && ((MenuItem) c).isHighlighted()) {
                    break;
                }
                i++;
            }

            c = c.next;
        }

        current = i;

        // The window is the number of itemStep rows that fit in the free space, minus one. In
        // orientation 0, itemY 300, topMargin 40 and itemStep 36 give 260 / 36 - 1 = 6, so 7 rows
        // show.
        switch (PageManager.orientation) {
            case 0:
                //number of visible items
                visibleCount = (itemY - topMargin) / itemStep - 1;
                break;

            case 1:
                visibleCount = (width - topMargin - margin) / itemStep - 1;
                break;

            case 2:
                visibleCount = (width - topMargin - margin) / itemStep - 1;
                break;
        }

        // The window is centred on current, then clamped to the list. visibleCount 6, current 10
        // and itemCount 12 give 7..13, which becomes 5..11. A list shorter than the window starts
        // at 0.
        firstVisible = current - visibleCount / 2;
        lastVisible = firstVisible + visibleCount;

        if (firstVisible < 0) {
            firstVisible = 0;
            lastVisible = visibleCount;
        }

        if (lastVisible >= itemCount) {
            lastVisible = itemCount - 1;
            firstVisible = lastVisible - visibleCount;

            if (firstVisible < 0) {
                firstVisible = 0;
            }
        }

        i = 0;
        c = head;

        //move all children to proper location
        while (c != null) {
            if (c.isActive()) {
                // Only the scroll axis is set here: Y in orientation 0, X otherwise. The cross
                // axis is left to enter and the slide animations. The last visible row sits at the
                // anchor and earlier rows step away by itemStep.
                if (i >= firstVisible && i <= lastVisible) {
                    switch (PageManager.orientation) {
                        case 0:
                            c.setY(itemY - itemStep * (lastVisible - i));
                            break;

                        case 1:
                            c.setX(margin + itemStep * (lastVisible - i));
                            break;

                        case 2:
                            c.setX(width - margin - itemStep * (lastVisible - i));
                            break;
                    }
                }

                i++;
            }

            c = c.next;
        }

        // The scrollbar is drawn before the cursor and the items so they paint over it, and the
        // caller's colour is restored afterward.
        if (itemCount > visibleCount) {
            color = graphics.getColor();

            switch (PageManager.orientation) {
                case 0:
                    // The thumb length is the track divided by the number of hidden rows, and its
                    // offset scales current over i - 1, where i now counts all enabled children.
                    // With 7 rows of 36, 12 items and current 10, the thumb is 252 / 6 = 42 long
                    // and sits at (210 * 10) / 11 = 190.
                    thumbSize = (visibleCount + 1) * itemStep / (itemCount - visibleCount);
                    thumbOffset = (((visibleCount + 1) * itemStep - thumbSize) * current) / (i - 1);

                    graphics.setColor(0x777777);
                    graphics.fillRect(itemX - 9, itemY - visibleCount * itemStep, 5, (visibleCount + 1) * itemStep);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(itemX - 9, itemY - visibleCount * itemStep, 5, (visibleCount + 1) * itemStep);

                    graphics.setColor(0xbbbbbb);
                    graphics.fillRect(itemX - 7, itemY - visibleCount * itemStep + thumbOffset, 2, thumbSize);
                    break;

                case 1:
                    thumbSize = (visibleCount + 1) * itemStep / (itemCount - visibleCount);
                    thumbOffset = (((visibleCount + 1) * itemStep - thumbSize) * current) / (i - 1);

                    graphics.setColor(0x777777);
                    graphics.fillRect(margin, itemX - 9, (visibleCount + 1) * itemStep, 5);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(margin, itemX - 9, (visibleCount + 1) * itemStep, 5);

                    graphics.setColor(0xbbbbbb);
                    // In orientation 1 the list runs from right to left, so the thumb is placed
                    // backward from the far end of the track.
                    graphics.fillRect(margin + (visibleCount + 1) * itemStep - thumbOffset - thumbSize, itemX - 7, thumbSize, 2);
                    break;
                case 2:
                    thumbSize = (visibleCount + 1) * itemStep / (itemCount - visibleCount);
                    thumbOffset = (((visibleCount + 1) * itemStep - thumbSize) * current) / (i - 1);

                    graphics.setColor(0x777777);
                    graphics.fillRect(width - margin - visibleCount * itemStep, height - 6, (visibleCount + 1) * itemStep, 5);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(width - margin - visibleCount * itemStep, height - 6, (visibleCount + 1) * itemStep, 5);

                    graphics.setColor(0xbbbbbb);
                    graphics.fillRect(width - margin - visibleCount * itemStep + thumbOffset, height - 4, thumbSize, 2);
                    break;
            }

            graphics.setColor(color);
        }
    }

    public void draw() {
        int index;
        Component c;

        Velrador.GameState.flags |= 0x20;
        // Reflow and retarget happen first, so the cursor eases toward this frame's item
        // positions.
        updateScroll();
        updateCursor();

        // Each frame halves the gap to the target, and the division truncates toward zero, so the
        // cursor lands exactly. From 0 toward 40 it goes 20, 30, 35, 38, 39, 40.
        cursorX = targetX + (cursorX - targetX) / 2;
        cursorY = targetY + (cursorY - targetY) / 2;
        cursorWidth = targetWidth + (cursorWidth - targetWidth) / 2;
        cursorHeight = targetHeight + (cursorHeight - targetHeight) / 2;

        graphics.setColor(0xffffff);
        graphics.drawRoundRect(cursorX, cursorY, cursorWidth, cursorHeight, 2, 2);

        index = 0;

        // STATE_DRAW is at rest, STATE_COLLAPSE slides items out, STATE_EXPAND slides them in;
        // other values draw only the cursor.
        switch (state) {
            case MenuLayout.STATE_DRAW:
                c = head;

                while (c != null) {
                    if (c.isActive()) {
                        if (index >= firstVisible && index <= lastVisible) {
                            c.draw();
                        }

                        index++;
                    }

                    c = c.next;
                }
                break;

            case MenuLayout.STATE_COLLAPSE:
                // pos numbers the drawn rows from 1, so later rows move further each frame and the
                // list fans out. pos is in scope for the whole switch and is reassigned in
                // STATE_EXPAND.
                int pos = 1;

                c = head;


                switch (PageManager.orientation) {
                    case 0:
                        while (c != null) {
                            if (c.isActive() && index >= firstVisible && index <= lastVisible) {
                                // Collapse adds to the current cross-axis position. updateScroll
                                // never touches this axis, so the offsets accumulate from frame to
                                // frame.
                                c.setX(c.getX() + step * (pos++));
                                c.draw();
                            }

                            // As in STATE_DRAW, only enabled children count toward the window.
                            if (c.isActive()) {
                                index++;
                            }

                            c = c.next;
                        }
                        break;

                    case 1:
                        while (c != null) {
                            if (c.isActive() && index >= firstVisible && index <= lastVisible) {
                                c.setY(c.getY() + step * (pos++));
                                c.draw();
                            }

                            if (c.isActive()) {
                                index++;
                            }

                            c = c.next;
                        }
                        break;

                    case 2:
                        while (c != null) {
                            if (c.isActive() && index >= firstVisible && index <= lastVisible) {
                                c.setY(c.getY() - step * (pos++));
                                c.draw();
                            }

                            if (c.isActive()) {
                                index++;
                            }

                            c = c.next;
                        }
                        break;
                }

                // step doubles: 1, 2, 4 and so on. With totalSize 144, the frame drawn at 128 is
                // the last; step then becomes 256 and the controller's exit runs.
                step <<= 1;

                if (step > totalSize) {
                    state = MenuLayout.STATE_DRAW;
                    controller.exit();
                }
                break;

            case MenuLayout.STATE_EXPAND:
                c = head;
                pos = 1;

                switch (PageManager.orientation) {
                    case 0:
                        while (c != null) {
                            if (c.isActive() && index >= firstVisible && index <= lastVisible) {
                                // Expand sets the cross axis absolutely from itemX, so each
                                // frame's offset replaces the last one, and step 0 returns every
                                // row to where enter placed it.
                                c.setX(itemX + step * (pos++));
                                c.draw();
                            }

                            if (c.isActive()) {
                                index++;
                            }

                            c = c.next;
                        }
                        break;

                    case 1:
                        while (c != null) {
                            if (c.isActive() && index >= firstVisible && index <= lastVisible) {
                                c.setY(itemX + step * (pos++));
                                c.draw();
                            }

                            if (c.isActive()) {
                                index++;
                            }

                            c = c.next;
                        }
                        break;

                    case 2:
                        while (c != null) {
                            if (c.isActive() && index >= firstVisible && index <= lastVisible) {
                                c.setY(height - itemX - step * (pos++));
                                c.draw();
                            }

                            if (c.isActive()) {
                                index++;
                            }

                            c = c.next;
                        }
                        break;
                }


                // Inward step halves from totalSize; state returns to STATE_DRAW only after a frame
                // drawn with step 0.
                if (step == 0) {
                    state = MenuLayout.STATE_DRAW;
                }

                step >>= 1;
                break;
        }
    }

    /**
     * Aims the cursor at the highlighted enabled MenuItem; here i counts only enabled MenuItems,
     * unlike current in updateScroll. When focus moves, the drawn cursor first jumps to the old
     * target, so easing restarts from there. With nothing highlighted, the cursor is left
     * unchanged.
     */
    private void updateCursor() {
        int i;
        Component c;

        i = 0;
        c = head;

        while (c != null) {
            if (c.isActive()) {
                if (c instanceof MenuItem) {
                    if (((MenuItem) c).isHighlighted()) {
                        if (i != focusIndex) {
                            cursorWidth = targetWidth;
                            cursorHeight = targetHeight;
                            cursorX = targetX;
                            cursorY = targetY;

                            switch (PageManager.orientation) {
                                case 0:
                                    targetWidth = c.getWidth() + 4;
                                    targetHeight = c.getHeight();
                                    targetX = c.getX() - 2;
                                    targetY = c.getY() + 2;
                                    break;

                                case 1:
                                    // Orientations 1 and 2 draw text sideways, so the item's width
                                    // and height trade places in the cursor rectangle.
                                    targetWidth = c.getHeight();
                                    targetHeight = c.getWidth() + 4;
                                    targetX = c.getX() - 3;
                                    targetY = c.getY() - 2;
                                    break;

                                case 2:
                                    targetWidth = c.getHeight();
                                    targetHeight = c.getWidth() + 4;
                                    targetX = c.getX() + 2;
                                    targetY = c.getY() - c.getWidth() - 3;
                                    break;
                            }

                            focusIndex = i;
                        }
                        break;
                    }

                    i++;
                }
            }

            c = c.next;
        }

    }

    /**
     * Reports the summed child heights from enter, not the height given to the constructor.
     */
    public int getHeight() {
        return totalSize;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return itemX;
    }

    public int getY() {
        return itemY;
    }

    public void setX(int x) {
        itemX = x;
    }

    public void setY(int y) {
        itemY = y;
    }

    public void enter(MenuController controller) {
        Component c;
        int offset;

        this.controller = controller;
        totalSize = 0;
        itemCount = 0;

        c = head;

        // Only enabled children are counted, entered and added to totalSize, and each child's
        // enter runs before its height is read.
        while (c != null) {
            if (c.isActive()) {
                itemCount++;
                c.enter(controller);
                totalSize += c.getHeight();
            }

            c = c.next;
        }

        offset = 0;

        switch (PageManager.orientation) {
            case 0:
                itemX = originX;
                itemY = height - margin;

                c = head;

                while (c != null) {
                    if (c.isActive()) {
                        // Rows stack to end at itemY: the first starts at itemY - totalSize and
                        // each later row is offset by the heights before it.
                        c.setY(itemY - totalSize + offset);
                        c.setX(itemX);

                        offset += c.getHeight();
                    }

                    c = c.next;
                }
                break;

            case 1:
                itemX = originX;
                itemY = margin;

                // Orientation 1 walks from the tail, so the last child takes offset 0 at margin
                // and the first lies furthest along. This matches updateScroll, where lower
                // indices get larger X.
                c = tail;

                while (c != null) {
                    if (c.isActive()) {
                        c.setY(itemX);
                        c.setX(itemY + offset);

                        offset += c.getHeight();
                    }

                    c = c.prev;
                }
                break;

            case 2:
                itemX = originX;
                itemY = width - margin;

                c = head;

                while (c != null) {
                    if (c.isActive()) {
                        c.setY(height - itemX);
                        c.setX(itemY - totalSize + offset);

                        offset += c.getHeight();
                    }

                    c = c.next;
                }
                break;
        }

        // The cursor starts as a zero-size rectangle at the list anchor, with axes swapped in the
        // sideways orientations. The updateCursor call at the end then sets the target, and the
        // cursor grows from here.
        cursorHeight = targetHeight = 0;
        cursorWidth = targetWidth = 0;

        switch (PageManager.orientation) {
            case 0:
                cursorX = targetX = itemX;
                cursorY = targetY = itemY;
                break;

            case 1:
            case 2:
                cursorX = targetX = itemY;
                cursorY = targetY = itemX;
                break;
        }

        focusIndex = -1;
        // Starts the slide-in at full list height; STATE_EXPAND halves it each frame.
        step = totalSize;

        this.controller.enter();

        state = MenuLayout.STATE_EXPAND;

        updateCursor();
    }

    public void exit(MenuController controller) {
        Component c;

        for (c = head; c != null; c = c.next) {
            if (c.isActive()) {
                c.exit(controller);
            }
        }

        // Collapse starts at step 1. The controller's exit is left to draw and runs only after the
        // slide-out ends.
        step = 1;
        state = MenuLayout.STATE_COLLAPSE;
    }

    public boolean isActive() {
        return true;
    }
}
