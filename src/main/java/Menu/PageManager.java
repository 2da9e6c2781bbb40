package Menu;

/**
 * Holds menu pages, runs the current one and switches once it finishes.
 */
public class PageManager {

    /**
     * Orientation shared by all menu code: 0 upright, 1 turned right, 2 turned up.
     */
    public static short mode;

    public MenuController menuPages[] = null;
    public int currentPage = 0;
    private int nextPage = 0;

    public void start() {
        if (menuPages != null) {
            // Only page 0 is reset here, so start assumes currentPage is still 0.
            menuPages[0].reset();
        }
    }

    public void update() {
        Velrador.GameState.flags |= 0x40;

        if (menuPages != null && currentPage < menuPages.length) {
            menuPages[currentPage].update();

            // A finished page hands over to nextPage, which defaults to 0, and resets it first.
            if (menuPages[currentPage].isFinished()) {
                menuPages[nextPage].reset();
                currentPage = nextPage;
            }
        }
    }

    /**
     * Grows the array by one on each add, so page indices follow add order.
     */
    public void addPage(MenuController menu) {
        if (menuPages == null) {
            menuPages = new MenuController[1];

            menuPages[0] = menu;
        }
        else {
            int i;
            MenuController temp[] = new MenuController[menuPages.length + 1];

            for (i = 0; i < menuPages.length; i++) {
                temp[i] = menuPages[i];
            }

            temp[menuPages.length] = menu;
            menuPages = temp;
        }
    }

    public void handleInput() {
        if (menuPages != null && currentPage < menuPages.length) {
            menuPages[currentPage].advance();
        }
    }

    public void show() {
        if (menuPages != null && currentPage < menuPages.length) {
            menuPages[currentPage].tick();
        }
    }

    public void hide() {
        if (menuPages != null && currentPage < menuPages.length) {
            menuPages[currentPage].requestClose();
        }
    }

    public void handleKey(short key) {
        if (menuPages != null && currentPage < menuPages.length) {
            menuPages[currentPage].requestSwitch(key);
        }
    }

    /**
     * Out-of-range or negative checks cover only the upper bound; anything too large falls back to
     * page 0.
     */
    public void setNextPage(int index) {
        if (menuPages != null && index < menuPages.length) {
            nextPage = index;
        }
        else {
            nextPage = 0;
        }

        Velrador.GameState.log("callMenuPage - idx" + index);
        // Throws when no pages exist, since menuPages is indexed without a null check.
        Velrador.GameState.log("menuPage[nextPage] " + menuPages[nextPage].history);
    }

    public void setCurrentPage(int index) {
        if (menuPages != null && index < menuPages.length) {
            currentPage = index;
            menuPages[currentPage].reset();
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
