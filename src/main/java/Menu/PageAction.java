/*
 * A menu callback that is always available; when triggered, it asks the PageManager to make a
 * fixed page index the next page. Without a manager it does nothing.
 */
package Menu;

public class PageAction implements MenuCallback {

    private PageManager pageManager;
    private int index;

    public PageAction(PageManager pageManager, int index) {
        this.pageManager = pageManager;
        this.index = index;
    }

    public boolean canAct() {
        return true;
    }

    public void onAction() {
        if (pageManager != null) {
            pageManager.setNextPage(index);
        }
    }
}
