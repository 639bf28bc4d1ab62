package unnamed;

/**
 * A skill. A power of -1 aims it at allies, and a scope other than 0 reaches every target.
 */
public final class Item {
    public int id;
    public String name;
    public String description;
    public int cost;
    public int power;
    public int scope;
    public int flash;
    public int effectId;
    public int effectAnim;
    public int revive;
    public int heal;
    public int buffValue;
    public int buffTurns;
    public int category;
    public int learnLevel;

    /**
     * row holds cost, power, scope, flash, effectId, effectAnim, revive, heal, buffValue,
     * buffTurns, category and learnLevel, in that order.
     */
    public Item(int id1, String name1, String description1, int[] row) {
        id = id1;
        name = name1;
        description = description1;
        cost = row[0];
        power = row[1];
        scope = row[2];
        flash = row[3];
        effectId = row[4];
        effectAnim = row[5];
        revive = row[6];
        heal = row[7];
        buffValue = row[8];
        buffTurns = row[9];
        category = row[10];
        learnLevel = row[11];
    }
}
