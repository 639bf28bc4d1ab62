/*
 * Pins the battle's numbers and branches by writing stats straight into its units before any key
 * is pressed. Evasion -1 is used to make every hit land, evasion 100 to make every attack miss,
 * and hp with maxHp at 10000 to keep a unit standing through a whole round. Tests reach later
 * encounters with nextEncounter or by setting game.encounter, because Game takes encounter % 5 as
 * the row of its tables. Where damage includes a random roll, the assertions check a range.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The battle's rules and branches, and its error paths.
 */
public class RulesTest extends PhoneTest {
    /**
     * Two FIREs per hero plan a plain attack each for all three.
     */
    private void planAttacks() {
        for (int i = 0; i < 6; ++i) {
            key(FIRE);
        }
    }

    /**
     * Adds up maxHp - hp over the heroes, which is all the damage since they were last full.
     */
    private int partyHpLost() {
        int lost = 0;
        for (int i = 0; i < 3; ++i) {
            lost += unit(i).stats.maxHp - unit(i).stats.hp;
        }
        return lost;
    }

    @Test
    public void wheelArmsReturnOnlyTheWayTheyCame() {
        // Number keys 6, 4, 2 and 8 get bits of their own from numberBits (1024, 512, 256 and
        // 2048), yet they move the cursor just as RIGHT, LEFT, UP and DOWN do.
        int[] keys = {UP, LEFT, RIGHT, DOWN, LEFT, LEFT, UP, DOWN, RIGHT, DOWN, DOWN, LEFT, RIGHT, UP,
            Canvas.KEY_NUM6, RIGHT, UP, DOWN, Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM8};
        // Cursor 0 is the centre, and the arms are 1 left, 2 up, 3 down and 4 right. For example,
        // at arm 2 LEFT and RIGHT leave it at 2, and only DOWN returns it to 0.
        int[] cursors = {2, 2, 2, 0, 1, 1, 1, 1, 0, 3, 3, 3, 3, 0, 4, 4, 4, 4, 0, 2, 0};
        for (int i = 0; i < keys.length; ++i) {
            key(keys[i]);
            assertEquals(cursors[i], battle.cursor);
        }
    }

    @Test
    public void targetChoiceCyclesLivingEnemiesAndCancels() {
        // Two moves reach encounters[2], enemies 3, 4 and 5, and zeroing the second leaves only
        // target indexes 0 and 2.
        nextEncounter();
        nextEncounter();
        unit(4).stats.hp = 0;
        key(FIRE);
        assertEquals(0, battle.targetIndex);
        // DOWN skips the fallen index 1, DOWN wraps from 2 to 0, and UP wraps back to 2.
        key(DOWN);
        assertEquals(2, battle.targetIndex);
        assertEquals(Game.characters[battle.enemyIds[2]].name, battle.message);
        key(DOWN);
        assertEquals(0, battle.targetIndex);
        key(UP);
        assertEquals(2, battle.targetIndex);
        key(SOFT_RIGHT);
        assertEquals(0, battle.state);
    }

    @Test
    public void damageRules() {
        Unit enemy = unit(3);
        enemy.stats.hp = enemy.stats.maxHp = 10000;
        enemy.stats.defense = 10000;
        enemy.stats.evasion = -1;
        enemy.stats.attack = 10;
        enemy.stats.critical = 0;
        for (int i = 0; i < 3; ++i) {
            unit(i).stats.defense = 10000;
            unit(i).stats.evasion = -1;
            unit(i).stats.critical = 0;
        }
        // Heroes ignore defence: attacks 45, 35 and 30 each add 1 to 9.
        planAttacks();
        runRound();
        // The enemy cannot die, so its loss from 10000 is the round's damage: 110 plus three rolls
        // of 3 to 27 in all gives 113 to 137.
        int lost = 10000 - enemy.stats.hp;
        assertTrue(lost >= 113 && lost <= 137);
        // An enemy's attack below the defence falls back to a roll of 1 to 29.
        assertTrue(partyHpLost() >= 1 && partyHpLost() <= 29);
        for (int i = 0; i < 3; ++i) {
            // Critical 100 on every hero is used to make each hit of the next round critical.
            unit(i).stats.critical = 100;
        }
        planAttacks();
        runRound();
        // Subtracting the first round's loss leaves this round's alone. The bounds match each hit
        // raised by half and truncated, for example (45 + 1) * 3 / 2 + (35 + 1) * 3 / 2 + (30 + 1)
        // * 3 / 2 = 69 + 54 + 46 = 169.
        lost = 10000 - lost - enemy.stats.hp;
        assertTrue(lost >= 169 && lost <= 205);
        int hp = enemy.stats.hp;
        enemy.stats.evasion = 100;
        planAttacks();
        runRound();
        assertEquals(hp, enemy.stats.hp);
    }

    @Test
    public void attacksOnAFallenEnemyTurnToALivingOne() {
        // encounters[1] has two enemies. The first falls to the first hit, and the attacks planned
        // against it must land on the second.
        nextEncounter();
        unit(3).stats.hp = 1;
        unit(3).stats.evasion = -1;
        unit(4).stats.hp = unit(4).stats.maxHp = 10000;
        unit(4).stats.evasion = -1;
        planAttacks();
        runRound();
        assertTrue(unit(3).hasFlag(64));
        assertTrue(unit(4).stats.hp < 10000);
    }

    @Test
    public void enemyPlainRollsLandPlainAttacks() {
        Unit enemy = unit(3);
        enemy.stats.hp = enemy.stats.maxHp = 10000;
        for (int i = 0; i < 3; ++i) {
            unit(i).stats.evasion = 100;
        }
        // This enemy has no skill, so every turn is a plain attack and misses, whatever it cast
        // before.
        for (int round = 0; round < 5; ++round) {
            battle.skillIds[3] = 8;
            planAttacks();
            runRound();
            assertEquals(0, partyHpLost());
        }
    }

    @Test
    public void alliedSkillsHealAndRevive() {
        Unit enemy = unit(3);
        enemy.setFlag(4, true);
        enemy.stats.hp = enemy.stats.maxHp = 10000;
        // Hero 2 at level 1 knows skills 3 and 6 (skill 7 needs level 2), and the first row, skill
        // 3, heals one ally by 60.
        unit(2).stats.hp = 10;
        // Four FIREs plan the attacks of heroes 0 and 1. DOWN, LEFT and FIRE then open hero 2's
        // skill list.
        for (int i = 0; i < 4; ++i) {
            key(FIRE);
        }
        key(DOWN);
        key(LEFT);
        key(FIRE);
        key(FIRE);
        // State 5 is the choice of an ally, because skill 3's power is -1.
        assertEquals(5, battle.state);
        key(FIRE);
        runRound();
        assertEquals(10 + 60 + 11, unit(2).stats.hp);
        unit(0).stats.hp = 0;
        for (int i = 0; i < 4; ++i) {
            key(FIRE);
        }
        key(DOWN);
        key(LEFT);
        key(FIRE);
        // DOWN selects the second row, skill 6, which revives, and the two UPs move the ally
        // choice onto the downed hero 0.
        key(DOWN);
        key(FIRE);
        key(UP);
        key(UP);
        assertEquals(11, unit(0).getAnimation());
        key(FIRE);
        runRound();
        frames(30);
        assertEquals(11, unit(0).stats.hp);
    }

    @Test
    public void itemsOnADownedMember() {
        Unit enemy = unit(3);
        enemy.setFlag(4, true);
        enemy.stats.hp = enemy.stats.maxHp = 10000;
        // The held list is ids 1, 2, 9, 90 and 91, so two DOWNs pick id 9, of kind 10, and three
        // DOWNs pick id 90, of kind 11, each used on the downed hero 2.
        unit(2).stats.hp = 0;
        int[] picks = {2, 3};
        for (int round = 0; round < 2; ++round) {
            key(DOWN);
            key(DOWN);
            key(FIRE);
            for (int i = 0; i < picks[round]; ++i) {
                key(DOWN);
            }
            key(FIRE);
            key(DOWN);
            key(DOWN);
            key(FIRE);
            key(FIRE);
            key(FIRE);
            runRound();
            assertEquals(0, battle.state);
            frames(30);
        }
        // A plain potion ends the turn and does nothing; kind 11 raises the member.
        assertEquals(2, Game.items[9].count);
        assertEquals(0, Game.items[90].count);
        assertEquals(100, unit(2).stats.hp);
    }

    @Test
    public void roundStartCountsStatusesDown() {
        Unit enemy = unit(3);
        enemy.stats.hp = enemy.stats.maxHp = 10000;
        UnitStats hero = unit(0).stats;
        hero.status[4] = 1;
        hero.statusTurns[4] = 1;
        hero.attackBonus = 20;
        hero.status[5] = 1;
        hero.statusTurns[5] = 2;
        enemy.stats.status[2] = 1;
        enemy.stats.statusTurns[2] = 1;
        enemy.stats.dotDamage = 5;
        enemy.stats.status[3] = 1;
        enemy.stats.statusTurns[3] = 1;
        planAttacks();
        runRound();
        // One round start ends status 4 together with its attackBonus, takes status 5 from 2 turns
        // to 1, and ends status 2 together with its dotDamage.
        assertEquals(0, hero.status[4]);
        assertEquals(0, hero.attackBonus);
        assertEquals(1, hero.statusTurns[5]);
        assertEquals(0, enemy.stats.status[2]);
        assertEquals(0, enemy.stats.dotDamage);
        // Only one of statuses 2, 3 and 1 counts down in a round.
        assertEquals(1, enemy.stats.status[3]);
        assertEquals(1, enemy.stats.statusTurns[3]);
    }

    @Test
    public void resultsGiveExperienceByLevelGapAndGoldOnce() {
        unit(3).stats.hp = 1;
        unit(3).stats.evasion = -1;
        // maxLevel 10 against hero levels 16, 2 and 5 gives level gaps of -6, 8 and 5, which the
        // assertions tie to 4, 48 and 40 experience.
        battle.maxLevel = 10;
        unit(0).stats.level = 16;
        unit(1).stats.level = 2;
        unit(2).stats.level = 5;
        planAttacks();
        runRound();
        assertEquals(4, battle.expGained[0]);
        assertEquals(48, battle.expGained[1]);
        assertEquals(40, battle.expGained[2]);
        key(FIRE);
        key(FIRE);
        assertEquals(3000 + 8, Game.money);
        // Here the second FIRE already asks for the next encounter, and setting encounter to 4
        // before the tick that takes it selects encounters[4], enemy 12 at level 5.
        game.encounter = 4;
        game.tick();
        battle = game.battle;
        Unit boss = unit(3);
        boss.stats.hp = 1;
        boss.stats.evasion = -1;
        planAttacks();
        runRound();
        // The boss yields maxHp / 4 both as hero 0's experience and as gold, on top of the first
        // battle's 8.
        assertEquals(boss.stats.maxHp / 4, battle.expGained[0]);
        key(FIRE);
        assertEquals(3008 + boss.stats.maxHp / 4, Game.money);
    }

    @Test
    public void lossInAHardEncounterGoesOnRefilled() {
        nextEncounter();
        nextEncounter();
        nextEncounter();
        // Difficulty 2 offers no retry: with every hero at hp 0, one frame goes straight to loss
        // page 4.
        assertEquals(2, battle.difficulty);
        for (int i = 0; i < 3; ++i) {
            unit(i).stats.hp = 0;
        }
        frames(1);
        assertEquals(8, battle.state);
        assertEquals(4, battle.resultPage);
        key(FIRE);
        game.tick();
        // Even a loss moves on to encounters[4], and the party comes back at maxHp.
        assertEquals(12, game.battle.enemyIds[0]);
        for (int i = 0; i < 3; ++i) {
            assertEquals(Game.partyStats[i].maxHp, Game.partyStats[i].hp);
        }
    }

    @Test
    public void listsWrapAndScroll() {
        // Both copies of the level are raised so that hero 0 has learnt skill 4 too, giving two
        // rows, and a single visible row makes every move scroll.
        unit(0).stats.level = Game.partyStats[0].level = 3;
        battle.visibleRows = 1;
        key(DOWN);
        key(LEFT);
        key(FIRE);
        // The skill list wraps: UP from row 0 goes to row 1 and DOWN from row 1 goes to row 0, and
        // scrollTop follows the row.
        int[] keys = {UP, DOWN, DOWN, UP};
        int[] rows = {1, 0, 1, 0};
        for (int i = 0; i < keys.length; ++i) {
            key(keys[i]);
            assertEquals(rows[i], battle.cursorIndex);
            assertEquals(rows[i], battle.scrollTop);
        }
        assertEquals(Game.skills[1].description, battle.message);
        key(SOFT_RIGHT);
        key(RIGHT);
        key(DOWN);
        key(FIRE);
        // ItemList does not wrap. Five DOWNs stop at entry 4, the last of five, with top scrolled
        // to 1, and four UPs bring both back to 0 because top follows the selection upward.
        for (int i = 0; i < 5; ++i) {
            key(DOWN);
        }
        assertEquals(4, Game.itemList.selected);
        assertEquals(1, Game.itemList.top);
        key(UP);
        key(UP);
        key(UP);
        key(UP);
        assertEquals(0, Game.itemList.selected);
        assertEquals(0, Game.itemList.top);
    }

    @Test
    public void shortfallsShowTheirMessages() {
        // With mp 0, hero 0 cannot pay skill 1's cost of 10, so the list stays open and shows the
        // message.
        unit(0).stats.mp = 0;
        key(DOWN);
        key(LEFT);
        key(FIRE);
        key(FIRE);
        assertEquals(6, battle.state);
        assertEquals("\u7075\u529b\u4e0d\u8db3", battle.message);
        key(SOFT_RIGHT);
        key(RIGHT);
        key(DOWN);
        key(FIRE);
        // Row 1 of the item list is id 2, which needs level 5, so hero 0 at level 1 gets the level
        // message.
        key(DOWN);
        key(FIRE);
        assertEquals(7, battle.state);
        assertEquals("\u65e0\u6cd5\u4f7f\u7528,\u9700\u8981\u7b49\u7ea75", battle.message);
        key(SOFT_RIGHT);
        // With money 0, both the throw (state 11) and the shop (state 9) show the money message.
        Game.money = 0;
        key(UP);
        key(FIRE);
        key(FIRE);
        assertEquals(11, battle.state);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", battle.message);
        key(SOFT_RIGHT);
        key(RIGHT);
        key(FIRE);
        // Clearing the message first proves that the shop sets it again.
        battle.message = null;
        key(FIRE);
        assertEquals(9, battle.state);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3", battle.message);
        key(SOFT_RIGHT);
        // With every count at 0, listByTypes returns no entries and the item command shows its
        // empty-list message.
        for (int i = 0; i < Game.items.length; ++i) {
            Game.items[i].count = 0;
        }
        key(LEFT);
        key(DOWN);
        key(FIRE);
        assertEquals("\u65e0\u7269\u54c1", battle.message);
    }
}
