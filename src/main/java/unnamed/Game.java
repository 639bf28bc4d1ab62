package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one full-screen canvas. It holds the game's tables and the party's state, runs a frame every
 * 50 ms and moves from one encounter of the table to the next.
 */
public final class Game extends Canvas implements Runnable {
    public static Font font;
    public static int lineHeight;
    public static int money;
    public static int battleTick;
    public static boolean battleFlag;
    public static int[] kills;
    public static UnitStats[] partyStats;
    /**
     * The starting level of each hero.
     */
    public static int[] startLevels = {
        1, 1, 1
    };
    public static Inventory inventory = new Inventory();
    public static ItemList itemList;
    public static ListEntry[] items;

    /**
     * Heroes 0 to 2, then enemies by id. Ids 6 to 11 are not used.
     */
    public static Hero[] characters = {
        new Hero("剑客", new int[]{1, 4}, 220, 40, 45, 30, 10, 15),
        new Hero("术士", new int[]{2, 5}, 160, 90, 35, 20, 10, 10),
        new Hero("药师", new int[]{3, 6, 7}, 180, 80, 30, 25, 10, 5),
        new Hero("山贼", new int[0], 120, 0, 25, 10, 5, 5),
        new Hero("妖狐", new int[]{8}, 150, 40, 30, 15, 10, 5),
        new Hero("石怪", new int[0], 200, 0, 35, 30, 0, 5),
        null, null, null, null, null, null,
        new Hero("魔王", new int[]{8}, 600, 100, 45, 30, 5, 10)
    };

    /**
     * Columns: cost, power, scope, flash, effectId, effectAnim, revive, heal, buffValue, buffTurns,
     * category, learnLevel. Skill 0 is the plain attack.
     */
    public static Item[] skills = {
        new Item(0, "攻击", "", new int[]{0, 0, 0, 0, 70, 0, 0, 0, 0, 0, 0, 1}),
        new Item(1, "破空斩", "重创一个敌人", new int[]{10, 40, 0, 0, 70, 0, 0, 0, 0, 0, 0, 1}),
        new Item(2, "烈焰", "灼烧全体敌人", new int[]{20, 30, 1, 1, 71, 0, 0, 0, 0, 0, 1, 1}),
        new Item(3, "回春", "恢复一名队友的生命", new int[]{12, -1, 0, 0, 72, 0, 0, 60, 0, 0, 2, 1}),
        new Item(4, "剑雨", "万剑齐落攻击全体敌人", new int[]{25, 35, 1, 0, 70, 0, 0, 0, 0, 0, 0, 3}),
        new Item(5, "战意", "全体队友士气高涨", new int[]{15, -1, 1, 0, 72, 0, 0, 0, 10, 3, 3, 2}),
        new Item(6, "还魂", "复活一名倒下的队友", new int[]{20, -1, 0, 0, 72, 0, 1, 0, 0, 0, 2, 1}),
        new Item(7, "甘霖", "恢复全体队友的生命", new int[]{30, -1, 1, 0, 72, 0, 0, 50, 0, 0, 2, 2}),
        new Item(8, "妖火", "", new int[]{0, 20, 0, 0, 71, 0, 0, 0, 0, 0, 1, 1})
    };

    /**
     * Rows are {sprite id, frames}. Sprite s draws from image 200 + s, a strip of equal frames.
     */
    public static int[][] sprites = {
        {0, 1}, {5, 1}, {6, 1}, {29, 1}, {30, 1},
        {9, 6}, {10, 6}, {11, 6},
        {59, 8}, {60, 6}, {61, 6}, {62, 6}, {63, 6},
        {70, 6}, {71, 6}, {72, 6}
    };

    /**
     * Each encounter has a terrain (0 to 2), a difficulty and enemy rows {id, level, sprite id}.
     */
    public static int[] terrains = {
        0, 1, 2, 0, 1
    };
    public static int[] difficulties = {
        0, 0, 1, 2, 1
    };
    public static int[][][] encounters = {
        {{3, 1, 60}},
        {{3, 1, 60}, {4, 2, 61}},
        {{3, 2, 60}, {4, 2, 61}, {5, 3, 62}},
        {{5, 3, 62}, {4, 3, 61}},
        {{12, 5, 63}}
    };

    /**
     * Key bits by game action: LEFT 1, RIGHT 2, UP 4, DOWN 8, FIRE 16; and by number key.
     */
    private static final int[] actionBits = {
        0, 4, 1, 0, 0, 2, 8, 0, 16, 0, 0, 0, 0
    };
    private static final int[] numberBits = {
        0, 0, 256, 0, 512, 128, 1024, 0, 2048, 0
    };
    private static int keyStates;
    private static int frameKeys;
    private static Random rand = new Random();
    private static Hashtable images = new Hashtable();

    public GameMIDlet midlet;
    public BattleScreen battle;
    public boolean running = true;
    public int nextState;
    public int encounter;

    public Game(GameMIDlet midlet1) {
        midlet = midlet1;
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        lineHeight = font.getHeight();
        money = 3000;
        kills = new int[characters.length];
        // Ids without an item of their own hold kind 13, which is never listed or dropped.
        items = new ListEntry[92];
        for (int i = 0; i < items.length; ++i) {
            items[i] = new ListEntry(i, "", "", 13, 0, 0, 0, 0);
        }
        items[1] = new ListEntry(1, "百草散", "全体恢复生命与灵力", 10, 1, 50, 20, 0);
        items[2] = new ListEntry(2, "大伤药", "大量恢复生命", 10, 0, 300, 0, 5);
        items[9] = new ListEntry(9, "伤药", "恢复一名队友的生命", 10, 0, 80, 0, 0);
        items[90] = new ListEntry(90, "复活药", "可救活倒下的队友", 11, 0, 100, 0, 0);
        items[91] = new ListEntry(91, "灵药", "恢复一名队友的灵力", 10, 0, 0, 40, 0);
        items[1].count = 1;
        items[2].count = 1;
        items[9].count = 3;
        items[90].count = 1;
        items[91].count = 2;
        partyStats = new UnitStats[startLevels.length];
        for (int i = 0; i < partyStats.length; ++i) {
            partyStats[i] = new UnitStats();
            partyStats[i].init(i, startLevels[i]);
            partyStats[i].refreshStats();
        }
        startEncounter();
    }

    private void startEncounter() {
        int n = encounter++ % encounters.length;
        battle = new BattleScreen();
        battle.setup(this, terrains[n], new int[]{0, 1, 2}, encounters[n], difficulties[n]);
    }

    public final void run() {
        while (running) {
            tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame. A state change asked for in the last frame is taken first: 10 starts the next
     * encounter and 4 ends the game.
     */
    public final void tick() {
        int next = nextState;
        nextState = 0;
        if (next != 0) {
            battle.teardown();
            if (next == 4) {
                running = false;
                midlet.notifyDestroyed();
                return;
            }
            startEncounter();
        }
        frameKeys = keyStates;
        keyStates = 0;
        battle.handleInput();
        repaint();
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        battle.paint(g);
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            keyStates |= 32;
        } else if (keyCode == -7) {
            keyStates |= 64;
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyStates |= numberBits[keyCode - KEY_NUM0];
        } else {
            keyStates |= actionBits[getGameAction(keyCode)];
        }
    }

    /**
     * True when a key of the mask was pressed before this frame. It does not consume the key.
     */
    public static boolean isKeyPressed(int mask) {
        return (frameKeys & mask) != 0;
    }

    public final void setState(int next, int from, Object arg) {
        nextState = next;
    }

    /**
     * A value from lo up to but not including hi.
     */
    public static int random(int x, int lo, int hi) {
        return lo + rand.nextInt(hi - lo);
    }

    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            images.put(key, image);
        }
        return image;
    }

    public static void releaseImage(int id) {
        images.remove(new Integer(id));
    }

    public static Unit createSprite(int spriteId, int anim, boolean flag) {
        int i = 0;
        while (sprites[i][0] != spriteId) {
            ++i;
        }
        Unit unit = new Unit();
        unit.image = getImage(200 + spriteId);
        unit.frames = sprites[i][1];
        unit.width = unit.image.getWidth() / unit.frames;
        unit.height = unit.image.getHeight();
        unit.setAnimation(anim, true);
        return unit;
    }

    /**
     * Drops the images that createSprite loaded.
     */
    public static void cleanup() {
        for (int i = 0; i < sprites.length; ++i) {
            releaseImage(200 + sprites[i][0]);
        }
    }

    /**
     * Sorts by y, so units further up are drawn first.
     */
    public final void sortUnits(Unit[] units, int n) {
        for (int i = 1; i < n; ++i) {
            Unit unit = units[i];
            int j = i;
            while (j > 0 && units[j - 1].y > unit.y) {
                units[j] = units[j - 1];
                --j;
            }
            units[j] = unit;
        }
    }

    public static void drawFrame(Graphics g, int frame, Image img, int x, int y, int transform, int anchor, int w, int h) {
        g.drawRegion(img, frame * w, 0, w, h, transform, x, y, anchor);
    }

    /**
     * Strips hold the glyphs 0 to 9 and then '/', each w wide.
     */
    public static void drawDigits(Graphics g, Image img, String text, int x, int y, int w, int n) {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            drawFrame(g, c == '/' ? 10 : c - '0', img, x + i * w, y, 0, 20, w, img.getHeight());
        }
    }

    public final void drawDigitsRight(Graphics g, Image img, String text, int x, int y, int w, int n) {
        drawDigits(g, img, text, x - text.length() * w, y, w, n);
    }

    public static void drawLeftKey(Graphics g, int x, int y) {
        g.setColor(16777215);
        g.drawString("\u786e\u5b9a", x, y, 36);
    }

    public static void drawRightKey(Graphics g, int x, int y) {
        g.setColor(16777215);
        g.drawString("\u53d6\u6d88", x, y, 40);
    }

    public static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Breaks text into lines no wider than width. sep also breaks a line and is not shown.
     */
    public static String[] wrapText(String text, Font font1, int width, char sep) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == sep || font1.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
                if (c == sep) {
                    continue;
                }
            }
            line.append(c);
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void openList(ListEntry[] entries, int visible, int n) {
        itemList = new ItemList(entries, visible);
    }

    public static void addMoney(int n) {
        money += n;
    }

    public static void recordKill(int enemyId) {
        ++kills[enemyId];
    }

    /**
     * Ids of the character's skills whose learnLevel is at most stats.level.
     */
    public static int[] availableSkills(UnitStats stats, int charId) {
        int[] ids = characters[charId].skillIds;
        int[] learnt = new int[ids.length];
        int n = 0;
        for (int i = 0; i < ids.length; ++i) {
            if (skills[ids[i]].learnLevel <= stats.level) {
                learnt[n++] = ids[i];
            }
        }
        int[] result = new int[n];
        System.arraycopy(learnt, 0, result, 0, n);
        return result;
    }

    public static int skillCount(int heroId) {
        return availableSkills(partyStats[heroId], heroId).length;
    }

    public static Item getSkill(int heroId, int index) {
        return skills[availableSkills(partyStats[heroId], heroId)[index]];
    }
}
