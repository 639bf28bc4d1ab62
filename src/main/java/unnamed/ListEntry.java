package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item and how many of it are held. Kinds 10 and 11 are used in battle, 11 also on a downed
 * member; kind 13 is never dropped.
 */
public final class ListEntry {
    public int id;
    public String name;
    public String description;
    public int count;
    public int kind;
    public int scope;
    public int hpRestore;
    public int mpRestore;
    public int requiredLevel;

    public ListEntry(int id1, String name1, String description1, int kind1, int scope1, int hpRestore1, int mpRestore1, int requiredLevel1) {
        id = id1;
        name = name1;
        description = description1;
        kind = kind1;
        scope = scope1;
        hpRestore = hpRestore1;
        mpRestore = mpRestore1;
        requiredLevel = requiredLevel1;
    }

    public final void drawIcon(Graphics graphics, int x, int y) {
        graphics.drawImage(Game.getImage(13), x, y, 20);
    }
}
