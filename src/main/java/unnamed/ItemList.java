package unnamed;

/**
 * A scrolling list of entries that shows visibleCount rows from top.
 */
public final class ItemList {
    public ListEntry[] entries;
    public int size;
    public int top;
    public int visibleCount;
    public int selected;

    public ItemList(ListEntry[] entries1, int visibleCount1) {
        entries = entries1;
        size = entries.length;
        visibleCount = visibleCount1;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final ListEntry getSelected() {
        return entries[selected];
    }

    /**
     * Up and down move the selection and scroll it into view. True when it moved.
     */
    public final boolean navigate() {
        if (Game.isKeyPressed(260) && selected > 0) {
            if (--selected < top) {
                top = selected;
            }
            return true;
        }
        if (Game.isKeyPressed(2056) && selected < size - 1) {
            if (++selected > top + visibleCount - 1) {
                ++top;
            }
            return true;
        }
        return false;
    }
}
