/*
 * Drives the first encounters with the key codes the phone sends, one key and one frame at a time,
 * and checks the battle's state number, its message and the statics in Game after each step. The
 * tests share fixed key paths: each hero's plain attack takes two FIREs, so six FIREs plan a round
 * for all three. State 1 is the round playing out, and runRound waits through it before the
 * assertions that follow.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing the player can do, driven by keys as the phone sends them.
 */
public class PlayTest extends PhoneTest {
    @Test
    public void startOpensTheFirstBattle() {
        // One frame gives the first paint; the three heroes are ids 0 to 2, and the one enemy is
        // the single row of encounters[0].
        frames(1);
        assertTrue(game.isShown());
        assertEquals(0, battle.state);
        assertEquals("\u9009\u62e9\u6307\u4ee4", battle.message);
        assertEquals(3, battle.partySize);
        assertEquals(1, battle.enemyCount);
    }

    @Test
    public void wheelMovesAndOpensTheCommand() {
        key(DOWN);
        assertEquals(0, battle.cursor);
        key(RIGHT);
        assertEquals(4, battle.cursor);
        key(FIRE);
        assertEquals(9, battle.state);
    }

    @Test
    public void attackKillsTheEnemy() {
        // Evasion -1 makes every hit land, and three plain hits do at least 113 (see
        // RulesTest.damageRules), so an enemy at hp 100 cannot last the round.
        Unit enemy = unit(3);
        enemy.stats.hp = 100;
        enemy.stats.evasion = -1;
        // The first FIRE opens the target choice, state 4, naming the first enemy; five more
        // confirm it and plan the other two heroes' attacks.
        key(FIRE);
        assertEquals(4, battle.state);
        assertEquals(Game.characters[3].name, battle.message);
        for (int i = 0; i < 5; ++i) {
            key(FIRE);
        }
        assertEquals(1, battle.state);
        runRound();
        assertEquals(0, enemy.stats.hp);
        // The tests read flag 64 as the mark of a fallen unit.
        assertTrue(enemy.hasFlag(64));
    }

    @Test
    public void skillPaysMpAndHurtsTheEnemy() {
        Unit enemy = unit(3);
        enemy.stats.hp = enemy.stats.maxHp = 10000;
        key(DOWN);
        key(LEFT);
        // Hero 0 at level 1 has learnt only skill 1 (skill 4 needs level 3), so the list's first
        // row is skill 1 and its description is the message.
        key(FIRE);
        assertEquals(6, battle.state);
        assertEquals(Game.skills[1].description, battle.message);
        for (int i = 0; i < 6; ++i) {
            key(FIRE);
        }
        runRound();
        // Skill 1's cost of 10 comes out of the mp that refreshStats filled to maxMp.
        assertEquals(unit(0).stats.maxMp - 10, unit(0).stats.mp);
        assertTrue(enemy.stats.hp <= 10000 - 77);
    }

    @Test
    public void itemRestoresThePartyAndIsUsedUp() {
        unit(3).setFlag(4, true);
        for (int i = 0; i < 3; ++i) {
            unit(i).stats.hp = 10;
            unit(i).stats.mp = 0;
        }
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(7, battle.state);
        // Five entries have counts above 0, namely ids 1, 2, 9, 90 and 91, and they are listed in
        // id order, so id 1 is selected first.
        assertEquals(5, Game.itemList.size);
        assertEquals(Game.items[1].description, battle.message);
        key(FIRE);
        key(FIRE);
        // The count falls as soon as the item is chosen, before the round plays.
        assertEquals(0, Game.items[1].count);
        for (int i = 0; i < 4; ++i) {
            key(FIRE);
        }
        runRound();
        for (int i = 0; i < 3; ++i) {
            // Item 1 restores 50 hp and 20 mp to every member: 10 + 50 = 60 and 0 + 20 = 20.
            assertEquals(60, unit(i).stats.hp);
            assertEquals(20, unit(i).stats.mp);
        }
    }

    @Test
    public void shopRefillsForMoney() {
        unit(0).stats.hp = 1;
        key(DOWN);
        key(RIGHT);
        key(FIRE);
        assertEquals(9, battle.state);
        key(FIRE);
        assertEquals(unit(0).stats.maxHp, unit(0).stats.hp);
        // The refill took 500 from the starting 3000.
        assertEquals(2500, Game.money);
        key(DOWN);
        assertEquals(BattleScreen.menuOptions[1], battle.message);
        key(SOFT_RIGHT);
        assertEquals(0, battle.state);
    }

    @Test
    public void moneyThrowKillsEveryEnemyForTheirHp() {
        // This moves to encounters[1], with enemies 3 and 4, so the cost adds up two maxHp values.
        nextEncounter();
        int cost = unit(3).stats.maxHp + unit(4).stats.maxHp;
        key(DOWN);
        key(FIRE);
        assertEquals(11, battle.state);
        assertEquals(cost, battle.totalCost);
        assertTrue(battle.descriptionLines.length > 1);
        key(FIRE);
        assertEquals("\u5168\u4f53\u654c\u4eba", battle.message);
        for (int i = 0; i < 5; ++i) {
            key(FIRE);
        }
        runRound();
        assertEquals(3000 - cost, Game.money);
        assertTrue(unit(3).hasFlag(64));
        assertTrue(unit(4).hasFlag(64));
    }

    @Test
    public void enemyDownsAMemberWhoStaysDown() {
        // With every hero at hp 1 and the enemy unkillable, the loop below requires that exactly
        // one member is downed and shows animation 5.
        unit(3).stats.hp = unit(3).stats.maxHp = 10000;
        for (int i = 0; i < 3; ++i) {
            unit(i).stats.hp = 1;
            unit(i).stats.evasion = -1;
        }
        for (int i = 0; i < 6; ++i) {
            key(FIRE);
        }
        runRound();
        assertEquals(0, battle.state);
        int down = -1;
        for (int i = 0; i < 3; ++i) {
            if (unit(i).stats.hp == 0) {
                assertEquals(-1, down);
                assertEquals(5, unit(i).getAnimation());
                down = i;
            }
        }
        assertTrue(down >= 0);
        // The downed member's hp 0 carries into the next encounter and is not refilled.
        nextEncounter();
        assertEquals(0, unit(down).stats.hp);
    }

    @Test
    public void victoryResultsThenTheNextEncounter() {
        unit(3).stats.hp = 1;
        unit(3).stats.evasion = -1;
        for (int i = 0; i < 6; ++i) {
            key(FIRE);
        }
        runRound();
        assertEquals(8, battle.state);
        assertEquals(0, battle.resultPage);
        assertTrue(battle.expGained[0] > 0);
        key(FIRE);
        int money = Game.money;
        assertEquals(3000 + battle.goldGained, money);
        key(FIRE);
        assertEquals(2, battle.resultPage);
        // Hero 1 at level 1 needs 1 * 1 * 20 = 20 experience, so its gain set leveledUp.
        assertTrue(unit(1).stats.leveledUp);
        key(FIRE);
        assertEquals(3, battle.resultPage);
        BattleScreen old = battle;
        // This FIRE asks Game for the next state. The extra tick is what takes it, because
        // Game.tick reads nextState before the battle handles input.
        key(FIRE);
        game.tick();
        assertNotSame(old, game.battle);
        assertEquals(2, game.battle.enemyCount);
        // The level is applied when the next encounter is built, and at level 2 hero 1 has learnt
        // skill 5 as well as skill 2.
        assertEquals(2, Game.partyStats[1].level);
        assertEquals(2, Game.skillCount(1));
        assertEquals(money, Game.money);
    }

    @Test
    public void defeatOffersRetryThenEndsTheGame() {
        unit(3).stats.hp = unit(3).stats.maxHp = 10000;
        unit(0).stats.hp = 1;
        unit(0).stats.evasion = -1;
        unit(1).stats.hp = 0;
        unit(2).stats.hp = 0;
        key(FIRE);
        key(FIRE);
        runRound();
        assertEquals(10, battle.state);
        key(SOFT_LEFT);
        assertEquals(0, battle.state);
        for (int i = 0; i < 3; ++i) {
            assertEquals(unit(i).stats.maxHp, unit(i).stats.hp);
            unit(i).stats.hp = 0;
        }
        frames(1);
        assertEquals(10, battle.state);
        key(SOFT_RIGHT);
        assertEquals(4, battle.resultPage);
        assertEquals(8, battle.state);
        key(FIRE);
        // destroyApp in startPhone cleared running to stop the thread. Setting it again lets this
        // tick show that state 4 clears it, tears the battle down and destroys the MIDlet.
        game.running = true;
        game.tick();
        assertFalse(game.running);
        assertNull(battle.units);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
