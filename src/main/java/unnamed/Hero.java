package unnamed;

/**
 * A character: a hero or an enemy, with its skills and its stats at level 1.
 */
public final class Hero {
    public String name;
    public int[] skillIds;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int evasion;
    public int critical;

    public Hero(String name1, int[] skillIds1, int hp1, int mp1, int attack1, int defense1, int evasion1, int critical1) {
        name = name1;
        skillIds = skillIds1;
        hp = hp1;
        mp = mp1;
        attack = attack1;
        defense = defense1;
        evasion = evasion1;
        critical = critical1;
    }
}
