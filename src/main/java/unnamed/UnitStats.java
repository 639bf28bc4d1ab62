package unnamed;

/**
 * A unit's stats. type is the character id, so heroes are below 3. The pending values stay -1
 * until something is queued for the unit.
 */
public final class UnitStats {
    public int type;
    public int level;
    public int exp;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int evasion;
    public int critical;
    public int[] status = new int[6];
    public int[] statusTurns = new int[6];
    public int attackBonus;
    public int dotDamage;
    public int pendingDamage = -1;
    public int pendingHeal = -1;
    public int pendingMana = -1;
    public boolean leveledUp;

    public final void copyFrom(UnitStats other) {
        type = other.type;
        level = other.level;
        exp = other.exp;
        hp = other.hp;
        maxHp = other.maxHp;
        mp = other.mp;
        maxMp = other.maxMp;
        attack = other.attack;
        defense = other.defense;
        evasion = other.evasion;
        critical = other.critical;
        System.arraycopy(other.status, 0, status, 0, status.length);
        System.arraycopy(other.statusTurns, 0, statusTurns, 0, statusTurns.length);
        attackBonus = other.attackBonus;
        dotDamage = other.dotDamage;
        pendingDamage = other.pendingDamage;
        pendingHeal = other.pendingHeal;
        pendingMana = other.pendingMana;
        leveledUp = other.leveledUp;
    }

    public final void addHp(int n) {
        hp = Math.max(0, Math.min(maxHp, hp + n));
    }

    public final void addMp(int n) {
        mp = Math.max(0, Math.min(maxMp, mp + n));
    }

    /**
     * Experience is kept, so applyLevelUp can raise a rebuilt member to the level it has earned.
     */
    public final void init(int type1, int level1) {
        type = type1;
        level = level1;
    }

    /**
     * Sets the stats from the character's row, a tenth higher for each level above 1, and fills hp
     * and mp.
     */
    public final void refreshStats() {
        Hero hero = Game.characters[type];
        maxHp = hero.hp * (9 + level) / 10;
        maxMp = hero.mp * (9 + level) / 10;
        attack = hero.attack * (9 + level) / 10;
        defense = hero.defense * (9 + level) / 10;
        evasion = hero.evasion;
        critical = hero.critical;
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * Level n needs n * n * 20 experience in all to go up.
     */
    public final void addExp(int n) {
        exp += n;
        if (exp >= level * level * 20) {
            leveledUp = true;
        }
    }

    public final void applyLevelUp() {
        while (exp >= level * level * 20) {
            ++level;
        }
        refreshStats();
    }
}
