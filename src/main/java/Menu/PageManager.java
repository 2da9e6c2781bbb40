/*
 * Keeps the menu pages in an array that grows by one per addPage and forwards update and input
 * calls to the current page. Changing pages takes two steps: setNextPage records the target, and
 * update switches only once the current page reports isFinished, resetting the target first.
 * orientation is a shared static that the layout and drawing code read to choose between the
 * orientations 0, 1 and 2.
 */
package Menu;

public class PageManager {

    public static short orientation;

    public MenuController pages[] = null;
    public int currentPage = 0;
    private int nextPage = 0;

    public void start() {
        if (pages != null) {
            // This needs at least one page and always resets page 0, whatever currentPage holds.
            pages[0].reset();
        }
    }

    public void update() {
        Velrador.GameState.flags |= 0x40;

        if (pages != null && currentPage < pages.length) {
            pages[currentPage].update();

            if (pages[currentPage].isFinished()) {
                // If nextPage equals currentPage, the same page is reset and shown again.
                pages[nextPage].reset();
                currentPage = nextPage;
            }
        }
    }

    public void addPage(MenuController menu) {
        if (pages == null) {
            pages = new MenuController[1];

            pages[0] = menu;
        }
        else {
            int i;
            // Copies into an array one longer each time, so adding n pages copies 0 + 1 + ... + (n
            // - 1) references in total.
            MenuController temp[] = new MenuController[pages.length + 1];

            for (i = 0; i < pages.length; i++) {
                temp[i] = pages[i];
            }

            temp[pages.length] = menu;
            pages = temp;
        }
    }

    public void moveUp() {
        if (pages != null && currentPage < pages.length) {
            pages[currentPage].moveUp();
        }
    }

    public void moveDown() {
        if (pages != null && currentPage < pages.length) {
            pages[currentPage].moveDown();
        }
    }

    public void requestClose() {
        if (pages != null && currentPage < pages.length) {
            pages[currentPage].requestClose();
        }
    }

    public void requestSwitch(short slot) {
        if (pages != null && currentPage < pages.length) {
            pages[currentPage].requestSwitch(slot);
        }
    }

    public void setNextPage(int index) {
        if (pages != null && index < pages.length) {
            nextPage = index;
        }
        else {
            nextPage = 0;
        }

        Velrador.GameState.log("callMenuPage - idx" + index);
        // Throws when no pages exist, since pages is indexed without a null check.
        Velrador.GameState.log("menuPage[nextPage] " + pages[nextPage].history);
    }

    public void setCurrentPage(int index) {
        if (pages != null && index < pages.length) {
            currentPage = index;
            pages[currentPage].reset();
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
