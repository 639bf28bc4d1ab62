package unnamed;

import java.util.Vector;

/**
 * The party's items. The counts are kept on the entries of Game.items.
 */
public final class Inventory {
    /**
     * A battle that drops nothing passes null.
     */
    public final void add(ListEntry entry) {
        if (entry != null) {
            ++entry.count;
        }
    }

    public final void remove(ListEntry entry) {
        --entry.count;
    }

    /**
     * The held entries of the given kinds, in id order.
     */
    public final ListEntry[] listByTypes(int[] kinds) {
        Vector list = new Vector();
        for (int i = 0; i < Game.items.length; ++i) {
            for (int j = 0; j < kinds.length; ++j) {
                if (Game.items[i].count > 0 && Game.items[i].kind == kinds[j]) {
                    list.addElement(Game.items[i]);
                }
            }
        }
        ListEntry[] entries = new ListEntry[list.size()];
        list.copyInto(entries);
        return entries;
    }
}
