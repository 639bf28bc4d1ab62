package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Turn-based battle screen. Unit indices 0 to partySize-1 are the party and the rest are enemies.
 * state drives input: 0 is the command wheel, 1 runs actions, 4 and 5 choose a target, 6 is the
 * skill list, 7 the item list, 8 the results, 9 the shop, 10 the retry prompt and 11 the
 * money throw page. battleState is 0 while fighting, 2 after a win and 3 after a loss.
 */
public final class BattleScreen {
    /**
     * Owning game instance, used for list menus, digit drawing, unit sorting and leaving the
     * screen through setState.
     */
    public Game game;

    /**
     * Index into terrainImageIds, so 0 to 2 with the shown table; it picks the battlefield
     * background that setup loads and teardown releases.
     */
    public int terrain;
    /**
     * Party slot choosing a command during planning. beginRound and planTurn advance it past dead
     * members and those with status 3, and beginRound resets it to 0 when nobody can plan.
     */
    public int actorIndex;
    /**
     * Cursor of the target pickers. During enemy selection it counts from the first enemy, so the
     * unit index is targetIndex + partySize; during ally selection it is a party slot.
     */
    public int targetIndex;
    /**
     * Hero ids of the party in slot order. Each id indexes the per-hero tables unitImageIds,
     * spriteIds, startX and startY, as well as Game.partyStats and Game.characters.
     */
    public int[] partyIds;
    public int partySize;
    /**
     * Id column of each enemy row passed to setup, indexed by unit index minus partySize; used for
     * enemy names, kill records and enemy skill lookups.
     */
    public int[] enemyIds;
    public int enemyCount;
    /**
     * Every combatant. Each Unit carries its own index, and paint reorders this array for drawing
     * with sortUnits, so lookups must go through getUnit rather than array position.
     */
    public Unit[] units;
    /**
     * Chosen target unit index per acting unit index. Area support skills set the actor's entry to
     * -1.
     */
    public int[] targetIds;
    /**
     * Per acting unit index: a skill id for skill commands, an item id for item commands, and 0
     * for attacks and the money throw. For enemies, 0 selects the plain attack that updateEnemy
     * resolves.
     */
    public int[] skillIds;
    /**
     * Per party slot, this holds the wheel cursor at the moment of confirmation: 0 is the
     * money throw command, 1 a skill, 2 attack, 3 an inventory item, and -1 means no command
     * this round.
     */
    public int[] actionTypes;
    /**
     * Lowest enemy level, lowered from 99 in setup and put back to 99 by teardown so the next
     * battle starts fresh.
     */
    public int minLevel = 99;

    /**
     * Baseline of the scrolling message, recomputed in setup to centre the font in the 38-pixel
     * top band.
     */
    public int messageY = 8;
    public String message;
    /**
     * Pixels the message has scrolled left from the right edge. paint advances it by 2 each frame
     * and restarts it once it passes the text width plus 240.
     */
    public int messageScroll;
    /**
     * Set when the current unit's action has fully played out. On the next frame updateState calls
     * nextUnit, and the flag is cleared when the following unit's turn starts.
     */
    public boolean turnPending;

    public int state;
    /**
     * Selected wheel slot 0 to 4, matching selectMenu. It stays on the chosen command while menus
     * and target pickers run, which is how setAction knows the command type, and planTurn puts it
     * back on slot 2.
     */
    public int cursor = 2;
    public Unit[] icons;

    /**
     * True once the results are shown; updateState then does nothing and paint draws the results
     * panel.
     */
    public boolean battleOver;
    /**
     * False while a whole side is highlighted; the target pickers then ignore the cycling keys.
     */
    public boolean singleTarget;
    /**
     * Value 2 skips the retry prompt on defeat and refills the party when leaving the defeat page.
     */
    public int difficulty;
    /**
     * Highest enemy level, the basis of experience and gold rewards.
     */
    public int maxLevel;
    /**
     * Experience per party slot, filled by prepareResult page 0; dead members keep 0 and are left
     * off the page.
     */
    public int[] expGained;
    public int goldGained;
    /**
     * Drop per enemy from pickDrop; null entries mean no drop and are skipped on the loot page.
     */
    public ListEntry[] lootItems;
    /**
     * Skill effect sprite. While it exists, float texts are neither drawn nor resolved; when it
     * finishes, paint calls applySkillResults and clears it.
     */
    public Unit effect;
    /**
     * Screen positions where area effects are drawn, one per enemy or party slot. Entries for
     * skipped units stay 0, and paint skips any entry with a zero coordinate.
     */
    public int[] effectX;
    public int[] effectY;
    /**
     * Frames of battlefield flashing left. Flash skills set it to 1000, and paint zeroes it as
     * soon as the skill effect finishes.
     */
    public int flashTimer = 0;
    /**
     * Sprite of the money throw. When it finishes, paint starts the hit animation on every unit
     * with a staged damage value.
     */
    public Unit specialEffect;

    public int menuIndex;       // 商店当前选中项
    /**
     * Prices of the two shop options, indexed by menuIndex like menuOptions and like the rows
     * drawn in paint.
     */
    public static final int[] costs = {500, 500};
    public static final String[] menuOptions = {
        "全员满血，使用不耗回合数",
        "全员满魔，使用不耗回合数"
    };
    public int totalCost;       // 消灭当前全体敌人需要的总金钱
    public String description = "钱能通神，也可杀人。转瞬消灭所有敌人，使用此招消耗与敌人血量等同的金钱。";
    /**
     * description wrapped to 170 pixels by openMoneyThrow. closeMoneyThrow drops it, and paint
     * reads it only in state 11.
     */
    public String[] descriptionLines;

    /**
     * Unit index whose action is playing during state 1. nextUnit increments it and starts a new
     * round after the last index.
     */
    public int currentUnit;
    /**
     * True at the start of each unit's turn. updateState starts that unit's animation or enemy
     * choice once and clears it, so later frames only watch the action play out.
     */
    public boolean readyToAct;
    public boolean showSkillMenu;
    /**
     * Rows shown at once by the skill menu. scrollTop is the first shown row and cursorIndex the
     * selected one, kept between scrollTop and scrollTop + visibleRows - 1.
     */
    public int visibleRows = 4;
    public int scrollTop;
    public int skillCount;
    public int cursorIndex;
    /**
     * Skill ids drawn as menu rows, from Game.availableSkills. Description and confirmation
     * instead look the skill up with Game.getSkill and cursorIndex.
     */
    public int[] skillList;
    public boolean showItemMenu;
    /**
     * Item id picked in the item menu, -1 until an entry is confirmed; it becomes the skill id of
     * the item command.
     */
    public int itemId;
    public int battleState;
    /**
     * Sprite ids of the wheel icons created in setup.
     */
    public static int[] iconIds = {
        0, 5, 6, 29, 30
    };

    static {
        String[] labels = {"攻击", "技能", "物品", "商城", "乾坤一掷"};
    }

    /**
     * Portrait image per hero id, loaded in setup, drawn by drawPartyStatus and released in
     * teardown.
     */
    public int[] unitImageIds = {
        50, 51, 52
    };
    /**
     * Background image per terrain value.
     */
    public int[] terrainImageIds = {
        47, 48, 49
    };
    /**
     * Battle sprite id per hero id.
     */
    public int[] spriteIds = {
        9, 10, 11
    };
    /**
     * Starting position per hero id, so a hero keeps the same place whatever party slot it fills.
     */
    public int[] startX = {
        194, 215, 172
    };
    public int[] startY = {
        170, 202, 142
    };
    /**
     * Enemy positions. Row 0 is used when there are exactly two enemies and row 1 for any other
     * count, which gives places for up to three.
     */
    public int[][] enemyX = {
        {
            65, 28
        },
        {
            65, 48, 28
        }
    };
    public int[][] enemyY = {
        {
            141, 201
        },
        {
            141, 169, 201
        }
    };
    /**
     * Offsets of the five wheel slots from the point given to drawSlots, read together with slotY.
     * Slot 0 sits in the centre, slots 2 and 3 above and below it, and slots 1 and 4 to the left
     * and right.
     */
    public int[] slotX = {
        25, 0, 25, 25, 50
    };
    public int[] slotY = {
        25, 25, 0, 50, 25
    };
    /**
     * Frame of the icon strip drawn in each wheel slot.
     */
    public int[] slotIcons = {
        4, 1, 0, 2, 3
    };
    /**
     * Pending FloatText objects. paint draws them and, as each one finishes, applies its staged
     * stat change and removes it.
     */
    public Vector floatTexts = new Vector();
    /**
     * Set by showFloatText; once the queue empties, paint turns it into turnPending.
     */
    public boolean floatTextsPending = false;
    /**
     * Results page: 0 experience, 1 loot and gold, 2 level-ups, 3 learned skills, 4 defeat.
     */
    public int resultPage;

    /**
     * Enemies arrive as rows of id, level and sprite id. Party stats are copied from
     * Game.partyStats, so the battle works on copies until teardown writes them back.
     */
    public final void setup(Game game1, int type, int[] ids, int[][] enemies, int diff) {
        game = game1;
        terrain = type;
        difficulty = diff;
        int length = Game.font.getHeight();
        // Parsed as (38 - height) >> 1, so a 16-pixel font gives 11 and the text sits centred in
        // the band above the battlefield, which is drawn from y = 38.
        messageY = 38 - length >> 1;
        Game.battleTick = 0;
        Game.battleFlag = false;
        // Images are fetched here so they stay loaded for the battle; teardown releases the same
        // ids.
        Game.getImage(terrainImageIds[terrain]);
        Game.getImage(39);
        Game.getImage(40);
        Game.getImage(41);
        Game.getImage(42);
        Game.getImage(43);
        Game.getImage(44);
        Game.getImage(15);
        Game.getImage(19);
        Game.getImage(24);
        partyIds = ids;
        partySize = partyIds.length;
        // Sized to the party only, since enemies never take a wheel command.
        actionTypes = new int[partySize];
        enemyIds = new int[enemies.length];
        enemyCount = enemyIds.length;
        units = new Unit[partySize + enemyCount];
        for (int i = 0; i < partySize; ++i) {
            Game.getImage(unitImageIds[partyIds[i]]);
            // Party units take indices 0 to partySize - 1 and start at their hero's fixed
            // position.
            units[i] = Game.createSprite(spriteIds[partyIds[i]], 0, false);
            units[i].stats = new UnitStats();
            units[i].stats.copyFrom(Game.partyStats[partyIds[i]]);
            units[i].index = i;
            units[i].x = startX[partyIds[i]];
            units[i].y = startY[partyIds[i]];
        }
        maxLevel = 0;
        int i = partySize;
        // Enemy units follow at indices from partySize onward, with stats built from id and level
        // rather than copied.
        while (i < units.length) {
            enemyIds[i - partySize] = enemies[i - partySize][0];
            units[i] = Game.createSprite(enemies[i - partySize][2], 0, false);
            units[i].stats = new UnitStats();
            units[i].stats.init(enemies[i - partySize][0], enemies[i - partySize][1]);
            units[i].stats.refreshStats();
            // Tracks the level range; maxLevel starts at 0, so the first enemy always sets it.
            if (minLevel > enemies[i - partySize][1]) {
                minLevel = enemies[i - partySize][1];
            }
            if (enemies[i - partySize][1] > maxLevel) {
                maxLevel = enemies[i - partySize][1];
            }
            units[i].index = i;
            units[i].x = enemyX[enemyCount == 2 ? 0 : 1][i - partySize];
            units[i].y = enemyY[enemyCount == 2 ? 0 : 1][i - partySize];
            ++i;
        }
        icons = new Unit[iconIds.length];
        int i2 = 0;
        while (i2 < icons.length) {
            icons[i2] = Game.createSprite(iconIds[i2], 0, false);
            ++i2;
        }
        // Sized for all units, since enemies store their choices here too.
        targetIds = new int[units.length];
        skillIds = new int[units.length];
        battleState = 0;
        battleOver = false;
        // The battle opens straight into the first planning round.
        beginRound();
    }

    /**
     * Marks every party slot as having no command, which updateState treats as a turn with nothing
     * to do once float texts are gone.
     */
    private void clearActions() {
        for (int i = 0; i < actionTypes.length; ++i) {
            actionTypes[i] = -1;
        }
    }

    /**
     * Must run only after setup, since it reads units and partyIds. Each member's battle stats are
     * written back with leveledUp cleared, so the flag does not carry into the next battle, and
     * every image setup loaded is released.
     */
    public final void teardown() {
        for (int i = 0; i < partySize; ++i) {
            Unit unit = getUnit(i);
            unit.stats.leveledUp = false;
            Game.partyStats[partyIds[i]].copyFrom(unit.stats);
            Game.releaseImage(unitImageIds[partyIds[i]]);
        }
        minLevel = 99;
        partyIds = null;
        enemyIds = null;
        units = null;
        icons = null;
        effect = null;
        Game.cleanup();
        Game.releaseImage(terrainImageIds[terrain]);
        Game.releaseImage(39);
        Game.releaseImage(40);
        Game.releaseImage(41);
        Game.releaseImage(42);
        Game.releaseImage(43);
        Game.releaseImage(44);
        Game.releaseImage(15);
        Game.releaseImage(19);
        Game.releaseImage(24);
        System.gc();
    }

    /**
     * Ticks round-based statuses for every unit, then picks the first party member able to act.
     * Status 4 clears attackBonus when it runs out, and status 2 clears dotDamage.
     */
    private void beginRound() {
        boolean found = false;
        int i = 0;
        while (i < units.length) {
            Unit unit = getUnit(i);
            if (BattleScreen.hasStatus(unit.stats, 4)) {
                unit.stats.statusTurns[4]--;
                if (unit.stats.statusTurns[4] <= 0) {
                    unit.stats.attackBonus = 0;
                    unit.stats.status[4] = 0;
                }
            }
            // Status 5 is the one that area skills grant in applySkillResults. It only expires
            // here.
            if (BattleScreen.hasStatus(unit.stats, 5)) {
                unit.stats.statusTurns[5]--;
                if (unit.stats.statusTurns[5] <= 0) {
                    unit.stats.status[5] = 0;
                }
            }
            // Statuses 2, 3 and 1 form an else-if chain, so at most one of them is updated per
            // unit per round, and status 2 wins when several are set.
            if (BattleScreen.hasStatus(unit.stats, 2)) {
                unit.stats.statusTurns[2]--;
                if (unit.stats.statusTurns[2] <= 0) {
                    unit.stats.dotDamage = 0;
                    unit.stats.status[2] = 0;
                }
            } else if (BattleScreen.hasStatus(unit.stats, 3)) {
                unit.stats.statusTurns[3]--;
                if (unit.stats.statusTurns[3] <= 0) {
                    unit.stats.status[3] = 0;
                }
            } else if (BattleScreen.hasStatus(unit.stats, 1) && unit.stats.hp > 0 && i < partySize) {
                // Status 1 has no counter: a living party member loses it at the start of the next
                // round and returns to the idle animation.
                unit.stats.status[1] = 0;
                unit.setAnimation(0, true);
            }
            ++i;
        }
        actorIndex = -1;
        // Scans from slot 0 for a living member without status 3. When none is found, the wheel is
        // skipped and execution starts at once, so the enemies still act.
        while (!found) {
            if (++actorIndex > partySize - 1) {
                actorIndex = 0;
                beginExecution();
                return;
            }
            Unit unit = getUnit(actorIndex);
            if (!BattleScreen.hasStatus(unit.stats, 3) && unit.stats.hp > 0) {
                unit.setAnimation(6, true);
                found = true;
            }
        }
        // Commands are cleared only when someone will plan; members who cannot plan keep the -1
        // set here.
        clearActions();
        state = 0;
    }

    /**
     * Drives the action phase once per frame from paint. Each unit's turn takes several frames:
     * one to start its animation, then frames of waiting until the run methods resolve the action,
     * then one where turnPending advances to the next unit.
     */
    private void updateState() {
        if (battleOver) {
            return;
        }
        if (battleState != 0) {
            return;
        }
        switch (state) {
            case 0: {
                // The command prompt is rewritten every frame while the wheel is open.
                message = "\u9009\u62e9\u6307\u4ee4";
                return;
            }
            case 1: {
                // First frame of this unit's turn.
                if (readyToAct) {
                    message = null;
                    turnPending = false;
                    readyToAct = false;
                    if (currentUnit < partySize) {
                        Unit unit = getUnit(currentUnit);
                        // Dead members lose their turn. nextUnit sets readyToAct again, so the
                        // next unit starts on the following frame.
                        if (unit.stats.hp <= 0) {
                            nextUnit();
                            return;
                        }
                        // Members with status 3 and a positive dotDamage get that number floated
                        // at the start of their turn.
                        if (BattleScreen.hasStatus(unit.stats, 3) && unit.stats.dotDamage > 0) {
                            showFloatText(String.valueOf(unit.stats.dotDamage), unit.x, unit.y - 50, unit.index, 1);
                        }
                        // Attacks play animation 1 and every other command plays animation 10; the
                        // run methods below wait for that animation to finish. A -1 command starts
                        // nothing.
                        switch (actionTypes[currentUnit]) {
                            case 3: {
                                unit.setAnimation(10, true);
                                return;
                            }
                            case 1: {
                                unit.setAnimation(10, true);
                                return;
                            }
                            case 2: {
                                unit.setAnimation(1, true);
                                return;
                            }
                            case 0: {
                                unit.setAnimation(10, true);
                                return;
                            }
                        }
                        return;
                    }
                    // Enemy turns are chosen on the spot.
                    autoAct();
                    return;
                }
                // Set once the action's float texts are gone, or directly by applySkillResults.
                if (turnPending) {
                    nextUnit();
                    return;
                }
                // Later frames of a party turn. Each run method checks the actor's animation and
                // resolves the command only when it has finished.
                if (currentUnit < partySize) {
                    switch (actionTypes[currentUnit]) {
                        case -1: {
                            // With no command, the turn ends as soon as no float text is
                            // outstanding.
                            if (floatTextsPending) break;
                            turnPending = true;
                            break;
                        }
                        case 2: {
                            runAttack();
                            return;
                        }
                        case 0: {
                            runMoneyThrow();
                            return;
                        }
                        case 1: {
                            runSkill();
                            return;
                        }
                        case 3: {
                            runItem();
                            return;
                        }
                    }
                    return;
                }
                // Enemy skills go through runEnemySkill. Plain enemy attacks are resolved in
                // updateEnemy when animation 1 ends.
                if (skillIds[currentUnit] > 0) {
                    runEnemySkill();
                }
                return;
            }
        }
    }

    /**
     * Moves to the next unit index and marks it ready. Past the last enemy a new round begins,
     * which returns to planning.
     */
    private void nextUnit() {
        readyToAct = true;
        ++currentUnit;
        if (currentUnit > units.length - 1) {
            beginRound();
        }
    }

    /**
     * Chooses an enemy action. Units with flag 4 pass, and dead units and those with status 3 pass
     * after showing any dotDamage. Otherwise a random living party member is targeted and
     * animation 1 starts.
     */
    private void autoAct() {
        Unit unit = getUnit(currentUnit);
        if (unit.hasFlag(4)) {
            nextUnit();
            return;
        }
        if (unit.stats.hp <= 0 || BattleScreen.hasStatus(unit.stats, 3)) {
            if (unit.stats.dotDamage > 0 && unit.stats.hp > 0) {
                showFloatText(String.valueOf(unit.stats.dotDamage), unit.x, unit.y - 50, unit.index, 1);
            }
            nextUnit();
            return;
        }
        // A roll above 40 picks the plain attack, skill id 0. Otherwise a random skill comes from
        // Game.availableSkills, falling back to the plain attack when the list is empty.
        if (Game.random(0, 0, 100) > 40) {
            int target = pickAlly().index;
            if (target == -1) return;
            unit.setAnimation(1, true);
            targetIds[currentUnit] = target;
            skillIds[currentUnit] = 0;
            return;
        }
        int target = pickAlly().index;
        if (target == -1) {
            return;
        }
        unit.setAnimation(1, true);
        targetIds[currentUnit] = target;
        // Enemy ids are stored by enemy position, hence currentUnit - partySize.
        int[] skills = Game.availableSkills(unit.stats, enemyIds[currentUnit - partySize]);
        if (skills.length <= 0) {
            skillIds[currentUnit] = 0;
            return;
        }
        skillIds[currentUnit] = skills[Game.random(0, 0, skills.length)];
    }

    // 随机选一个存活的我方角色
    private Unit pickAlly() {
        Unit unit;
        // Rerolls until it lands on a living member, so callers need at least one; with the whole
        // party dead the loop does not end.
        while ((unit = getUnit(Game.random(0, 0, partySize))).stats.hp <= 0) {
        }
        return unit;
    }

    // 随机选一个存活的敌人
    private Unit pickEnemy() {
        Unit unit;
        // Same rerolling over enemy indices. It checks hp rather than flag 64, so any enemy with
        // hp above 0 can be returned.
        while ((unit = getUnit(Game.random(0, partySize, partySize + enemyCount))).stats.hp <= 0) {
        }
        return unit;
    }

    /**
     * Advances a party member's animation each frame, after updateState. It shows the results of
     * hits as float texts and moves members into and out of the dead animation 5.
     */
    private void updateAlly(int n) {
        Unit unit = getUnit(n);
        switch (unit.getAnimation()) {
            // Animations 9, 3 and 0 switch to 5 once hp is gone; 5 returns to 0 after a revive
            // once it has finished playing.
            case 9: {
                if (unit.stats.hp <= 0) {
                    unit.setAnimation(5, true);
                    return;
                }
                return;
            }
            case 5: {
                if (unit.stats.hp > 0 && unit.finished) {
                    unit.setAnimation(0, true);
                    return;
                }
                return;
            }
            // Victory animation 4 is followed by 12; paint waits until every living member reaches
            // 12 before preparing the results.
            case 4: {
                if (unit.finished) {
                    unit.setAnimation(12, true);
                    return;
                }
                return;
            }
            case 3: {
                if (unit.stats.hp <= 0) {
                    unit.setAnimation(5, true);
                    return;
                }
                return;
            }
            // Hit animation 2 ends by floating the staged damage. Damage of 0, as left by a failed
            // hit roll, is reset to -1 and a fixed text floats instead, so no hp change follows.
            case 2: {
                if (unit.finished) {
                    unit.setAnimation(0, true);
                    if (unit.stats.pendingDamage > 0) {
                        showFloatText(String.valueOf(unit.stats.pendingDamage), unit.x, unit.y - 50, unit.index, 1);
                        return;
                    }
                    unit.stats.pendingDamage = -1;
                    showFloatText("\u672a\u51fb\u4e2d", unit.x - 18, unit.y - 50, unit.index, 0);
                    return;
                }
                return;
            }
            // When an action animation ends, a member with status 2 floats its dotDamage.
            case 1:
            case 10: {
                if (unit.finished) {
                    if (BattleScreen.hasStatus(unit.stats, 2)) {
                        showFloatText(String.valueOf(unit.stats.dotDamage), unit.x, unit.y - 50, unit.index, 1);
                    }
                    unit.setAnimation(0, true);
                    return;
                }
                return;
            }
            case 0: {
                if (unit.stats.hp <= 0) {
                    unit.setAnimation(5, true);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Enemy counterpart of updateAlly. An enemy whose hp reaches 0 gets flag 64 and is ignored
     * from then on: it is not drawn, the pickers skip it and it counts as dead for victory.
     */
    private void updateEnemy(int n) {
        Unit unit = getUnit(n + partySize);
        if (unit.stats.hp <= 0) {
            unit.setFlag(64, true);
        }
        if (unit.hasFlag(64)) {
            return;
        }
        switch (unit.getAnimation()) {
            // Enemies accept both hit animations: 3 from runAttack, and 2 from skills and the
            // money throw.
            case 3:
            case 2: {
                if (unit.finished) {
                    unit.setAnimation(0, true);
                    if (unit.stats.pendingDamage > 0) {
                        showFloatText(String.valueOf(unit.stats.pendingDamage), unit.x, unit.y - 50, unit.index, 1);
                        return;
                    }
                    unit.stats.pendingDamage = -1;
                    showFloatText("\u672a\u51fb\u4e2d", unit.x - 18, unit.y - 50, unit.index, 0);
                    return;
                }
                return;
            }
            // The plain enemy attack resolves here when the attacker's animation 1 ends. It reads
            // targetIds and skillIds at currentUnit, the enemy whose turn is running.
            case 1: {
                if (unit.finished) {
                    if (BattleScreen.hasStatus(unit.stats, 2)) {
                        showFloatText(String.valueOf(unit.stats.dotDamage), unit.x, unit.y - 50, unit.index, 1);
                    }
                    unit.setAnimation(0, true);
                    if (skillIds[currentUnit] == 0) {
                        Unit target = getUnit(targetIds[currentUnit]);
                        if (target.stats.hp <= 0) {
                            // A target that died in the meantime is replaced by a random living
                            // member.
                            target = pickAlly();
                        }
                        // Status 1 on the target cuts the attack power passed to calcDamage to 1;
                        // the random bonus and the defence rule still apply.
                        if (BattleScreen.hasStatus(target.stats, 1)) {
                            target.stats.pendingDamage = calcDamage(unit.stats, target.stats, 1);
                        } else {
                            target.stats.pendingDamage = calcDamage(unit.stats, target.stats, unit.stats.attack);
                        }
                        target.setAnimation(2, true);
                        return;
                    }
                }
                return;
            }
            case 0: {
                if (unit.stats.hp <= 0) {
                    unit.setFlag(64, true);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Resolves a party attack when the attacker's animation 1 finishes. It runs before updateAlly
     * in the same frame, which then returns the attacker to idle, so the damage is staged exactly
     * once.
     */
    private void runAttack() {
        Unit unit = getUnit(currentUnit);
        switch (unit.getAnimation()) {
            case 1: {
                if (unit.finished) {
                    Unit target = getUnit(targetIds[currentUnit]);
                    // A target that died in the meantime is swapped for a random living enemy.
                    if (target.hasFlag(64)) {
                        target = pickEnemy();
                    }
                    // attackBonus adds to the attack stat only here; enemies attack with attack
                    // alone.
                    target.stats.pendingDamage = calcDamage(unit.stats, target.stats, unit.stats.attack + unit.stats.attackBonus);
                    // Animation 3 makes updateEnemy float the damage, and the hp drops when that
                    // text finishes.
                    target.setAnimation(3, true);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Party skills wait on animation 10. Like the other run methods, it relies on running before
     * updateAlly resets the finished animation, so applySkill is called once.
     */
    private void runSkill() {
        Unit unit = getUnit(currentUnit);
        switch (unit.getAnimation()) {
            case 10: {
                if (unit.finished) {
                    applySkill(Game.skills[skillIds[currentUnit]], unit);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Same as runSkill, but it waits on animation 1, the animation autoAct starts for every enemy
     * action.
     */
    private void runEnemySkill() {
        Unit unit = getUnit(currentUnit);
        switch (unit.getAnimation()) {
            case 1: {
                if (unit.finished) {
                    applySkill(Game.skills[skillIds[currentUnit]], unit);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Resolves a skill for either side. Damage is stored in pendingDamage and only reaches hp when
     * its float text ends. Support results wait for applySkillResults after the effect sprite
     * finishes.
     */
    private void applySkill(Item item, Unit user) {
        // Mana is paid up front, whatever the outcome.
        user.stats.addMp(-item.cost);
        if (item.flash == 1) {
            flashTimer = 1000;
        }
        // A non-zero scope means an area skill: the effect sprite is drawn at each position
        // recorded below.
        if (item.scope != 0) {
            effect = Game.createSprite(item.effectId, 0, false);
            effect.setAnimation(item.effectAnim, true);
            // Area damage stages calcSkillPower of power plus 60% of attack on every unit from
            // partySize onward without flag 64. Power 30 with attack 50 gives 30 + 30 = 60 before
            // the random bonus.
            if (item.power != -1) {
                effectX = new int[enemyCount];
                effectY = new int[enemyCount];
                int n = 0;
                while (n < enemyCount) {
                    Unit target;
                    if (!(target = getUnit(n + partySize)).hasFlag(64)) {
                        target.stats.pendingDamage = BattleScreen.calcSkillPower(user.stats, item.power + user.stats.attack * 60 / 100);
                        effectX[n] = target.x;
                        effectY[n] = target.y;
                    }
                    ++n;
                }
                return;
            }
            // Area support with power -1. calcSkillPower passes -1 through, so living members get
            // no damage, and the effect is applied in applySkillResults.
            targetIds[currentUnit] = -1;
            effectX = new int[partySize];
            effectY = new int[partySize];
            int n = 0;
            while (n < partySize) {
                Unit target;
                if ((target = getUnit(n)).stats.hp > 0) {
                    target.stats.pendingDamage = BattleScreen.calcSkillPower(user.stats, item.power);
                    effectX[n] = target.x;
                    effectY[n] = target.y;
                }
                ++n;
            }
            return;
        }
        // Single target: the unit chosen during planning, or by autoAct for enemies.
        Unit target = getUnit(targetIds[currentUnit]);
        // Revive skills keep a dead target; any other skill is redirected to a random living unit
        // on the same side as the chosen one.
        if (item.revive != 1 && (target.stats.hp <= 0 || target.hasFlag(64))) {
            if (target.index < partySize) {
                target = pickAlly();
            } else {
                target = pickEnemy();
            }
            targetIds[currentUnit] = target.index;
        }
        // Storing the id again keeps paint's lookup of Game.skills[skillIds[currentUnit]] on this
        // skill while the effect runs.
        skillIds[currentUnit] = item.id;
        effect = Game.createSprite(item.effectId, 0, false);
        effect.setAnimation(item.effectAnim, true);
        effect.x = target.x;
        effect.y = target.y;
        // Types below 3 add 60% of attack and others add 50%. Attack 100 with power 40 gives 100
        // or 90. A power of -1 passes through, as in the area support path.
        int n = user.stats.type < 3 ? item.power + user.stats.attack * 60 / 100 : item.power + user.stats.attack * 50 / 100;
        target.stats.pendingDamage = BattleScreen.calcSkillPower(user.stats, item.power == -1 ? -1 : n);
    }

    /**
     * Called by paint when a skill effect finishes. Units with staged damage start hit animation
     * 2, which floats the number, while support skills with power -1 apply heals, revives or buffs
     * here. pending marks a result with nothing to float, so turnPending is raised directly;
     * otherwise the float texts end the turn.
     */
    private void applySkillResults(Item item) {
        boolean pending = false;
        int i = 0;
        while (i < units.length) {
            // Untouched units hold -1, so >= 0 picks exactly those staged by applySkill, including
            // 0 damage.
            if (units[i].stats.pendingDamage >= 0) {
                units[i].setAnimation(2, true);
            } else if (item.power == -1) {
                if (item.scope == 0) {
                    if (targetIds[currentUnit] == i) {
                        Unit target;
                        if ((target = getUnit(targetIds[currentUnit])).stats.hp <= 0 && item.revive == 1) {
                            // Heals are staged as negative pendingDamage: heal 50 on a level 10
                            // target gives -(50 + 110) = -160, shown as 160, and paint adds the
                            // absolute value when the text finishes.
                            target.stats.pendingDamage = -(item.heal + target.stats.level * 11);
                            showFloatText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.x, target.y - 50, target.index, 2);
                        }
                        // A support result that floats no number ends the turn through pending; a
                        // heal below clears it again because its text will end the turn.
                        if (!pending) {
                            pending = true;
                        }
                        if (item.heal > 0) {
                            target.stats.pendingDamage = -(item.heal + target.stats.level * 11);
                            showFloatText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.x, target.y - 50, target.index, 2);
                            pending = false;
                        }
                    }
                } else if (units[i].index < partySize && units[i].stats.hp > 0) {
                    // Area buffs with a positive buffValue set status 5 for buffTurns rounds on
                    // each living member and float nothing, hence pending.
                    if (item.buffValue > 0) {
                        units[i].stats.status[5] = 1;
                        units[i].stats.statusTurns[5] = item.buffTurns;
                        if (!pending) {
                            pending = true;
                        }
                    } else if (item.heal > 0) {
                        Unit target = units[i];
                        target.stats.pendingDamage = -(item.heal + target.stats.level * 11);
                        showFloatText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.x, target.y - 50, target.index, 2);
                    }
                }
            }
            ++i;
        }
        if (!pending) return;
        turnPending = true;
    }

    /**
     * Item commands resolve when the user's animation 10 finishes.
     */
    private void runItem() {
        Unit unit = getUnit(currentUnit);
        switch (unit.getAnimation()) {
            case 10: {
                if (unit.finished) {
                    applyItem();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Uses the item whose id is stored in skillIds for this turn. Healing goes to pendingHeal and
     * mana to pendingMana, each with its own float text, kinds 2 and 3, the mana one 10 pixels
     * higher. paint applies them when the texts finish, and area items reach every living member.
     */
    private void applyItem() {
        ListEntry entry = Game.items[skillIds[currentUnit]];
        Unit target;
        if (entry.scope == 0) {
            target = getUnit(targetIds[currentUnit]);
            // Kind 11 items skip the hp check, so they also work on a fallen member.
            if (entry.kind == 11) {
                if (entry.hpRestore > 0) {
                    showFloatText(String.valueOf(entry.hpRestore), target.x, target.y - 50, target.index, 2);
                    target.stats.pendingHeal = entry.hpRestore;
                }
                if (entry.mpRestore <= 0) return;
                showFloatText(String.valueOf(entry.mpRestore), target.x, target.y - 40, target.index, 3);
                target.stats.pendingMana = entry.mpRestore;
                return;
            }
            // Any other single-target item used on a dead target is spent without effect, and the
            // turn ends.
            if (target.stats.hp <= 0) {
                turnPending = true;
                return;
            }
            if (entry.hpRestore > 0) {
                showFloatText(String.valueOf(entry.hpRestore), target.x, target.y - 50, target.index, 2);
                target.stats.pendingHeal = entry.hpRestore;
            }
            if (entry.mpRestore <= 0) return;
            showFloatText(String.valueOf(entry.mpRestore), target.x, target.y - 40, target.index, 3);
            target.stats.pendingMana = entry.mpRestore;
            return;
        }
        int n = 0;
        while (n < partySize) {
            if ((target = getUnit(n)).stats.hp > 0) {
                if (entry.hpRestore > 0) {
                    showFloatText(String.valueOf(entry.hpRestore), target.x, target.y - 50, target.index, 2);
                    target.stats.pendingHeal = entry.hpRestore;
                }
                if (entry.mpRestore > 0) {
                    showFloatText(String.valueOf(entry.mpRestore), target.x, target.y - 40, target.index, 3);
                    target.stats.pendingMana = entry.mpRestore;
                }
            }
            ++n;
        }
    }

    /**
     * The money throw resolves when the user's animation 10 finishes.
     */
    private void runMoneyThrow() {
        Unit unit = getUnit(currentUnit);
        switch (unit.getAnimation()) {
            case 10: {
                if (unit.finished) {
                    applyMoneyThrow();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Runs the money throw command. It charges the totalCost computed when that page opened,
     * and queues each remaining enemy's full maxHp as damage. The hit animations start when
     * specialEffect finishes in paint.
     */
    private void applyMoneyThrow() {
        Game.addMoney(-totalCost);
        specialEffect = Game.createSprite(59, 0, false);
        specialEffect.setAnimation(0, true);
        effectX = new int[enemyCount];
        effectY = new int[enemyCount];
        int i = 0;
        while (i < enemyCount) {
            Unit unit;
            if (!(unit = getUnit(i + partySize)).hasFlag(64)) {
                // Each enemy still standing is staged damage equal to its full maxHp; dead enemies
                // leave their effect position at 0, which paint skips.
                unit.stats.pendingDamage = unit.stats.maxHp;
                effectX[i] = unit.x;
                effectY[i] = unit.y;
            }
            ++i;
        }
    }

    /**
     * Attackers of type below 3 ignore defence. Otherwise defence takes off a fifth: 100 power
     * against 80 defence gives 84 plus the random bonus. A power of -1 skips the evasion and
     * critical rolls.
     */
    private int calcDamage(UnitStats attacker, UnitStats defender, int power) {
        int damage;
        if (attacker.type < 3) {
            damage = power + Game.random(0, 1, 10);
        } else {
            damage = power - defender.defense * 40 / 200 + Game.random(0, 1, 10);
            // Defence can push the result to 0 or below; the damage is then replaced by the roll
            // Game.random(0, 1, 30).
            if (damage <= 0) {
                damage = Game.random(0, 1, 30);
            }
        }
        // The hit roll must exceed evasion. A miss leaves 0, which the hit animation turns into
        // the no-damage text. A critical hit multiplies by 1.5 and sets the message: 84 becomes
        // 126.
        if (power != -1) {
            if (Game.random(0, 0, 100) > defender.evasion) {
                if (Game.random(0, 0, 100) < attacker.critical) {
                    message = "\u4f1a\u5fc3\u4e00\u51fb";
                    damage = damage * 150 / 100;
                }
            } else {
                damage = 0;
            }
        }
        return damage;
    }

    /**
     * A power of -1 is returned unchanged and marks no effect. Any other power gets the random
     * bonus, and a critical roll multiplies it by 1.2: 120 becomes 144.
     */
    private static int calcSkillPower(UnitStats stats, int power) {
        if (power != -1) {
            power = power + Game.random(0, 10, 40);
            if (Game.random(0, 0, 100) < stats.critical) {
                power = power * 120 / 100;
            }
        }
        return power;
    }

    /**
     * Routes key presses by state. Key 64 backs out of every menu and picker, and key 176
     * confirms; in state 1 input is ignored while actions play.
     */
    public final void handleInput() {
        switch (state) {
            case 0: {
                if (Game.isKeyPressed(176)) {
                    selectMenu(cursor);
                    return;
                }
                // From the centre slot 0, each of four keys moves to one outer slot; from an outer
                // slot only the key leading back toward the centre returns to 0, so moving between
                // outer slots passes through the centre.
                switch (cursor) {
                    case 4: {
                        if (Game.isKeyPressed(513)) {
                            cursor = 0;
                        }
                        return;
                    }
                    case 3: {
                        if (Game.isKeyPressed(260)) {
                            cursor = 0;
                            return;
                        }
                        return;
                    }
                    case 2: {
                        if (Game.isKeyPressed(2056)) {
                            cursor = 0;
                            return;
                        }
                        return;
                    }
                    case 1: {
                        if (Game.isKeyPressed(1026)) {
                            cursor = 0;
                            return;
                        }
                        return;
                    }
                    case 0: {
                        if (Game.isKeyPressed(513)) {
                            cursor = 1;
                            return;
                        }
                        if (Game.isKeyPressed(1026)) {
                            cursor = 4;
                            return;
                        }
                        if (Game.isKeyPressed(260)) {
                            cursor = 2;
                            return;
                        }
                        if (Game.isKeyPressed(2056)) {
                            cursor = 3;
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            case 4: {
                handleEnemyTarget();
                return;
            }
            case 6: {
                handleSkillMenu();
                return;
            }
            case 5: {
                handleAllyTarget();
                return;
            }
            case 7: {
                handleItemMenu();
                return;
            }
            case 8: {
                handleResultMenu();
                return;
            }
            case 9: {
                handleShop();
                return;
            }
            case 10: {
                handleRetryPrompt();
                return;
            }
            case 11: {
                handleMoneyThrow();
                return;
            }
            case 1: {
                return;
            }
        }
    }

    /**
     * Retry after a wipe: refills every party member, clears statuses 2 and 3 and starts a fresh
     * planning round. Enemies keep their current hp and statuses.
     */
    private void resetRound() {
        state = 0;
        int n = 0;
        while (n < partySize) {
            Unit unit = getUnit(n);
            unit.stats.addHp(unit.stats.maxHp);
            unit.stats.addMp(unit.stats.maxMp);
            unit.stats.status[2] = 0;
            unit.stats.status[3] = 0;
            ++n;
        }
        beginRound();
    }

    /**
     * Ends the battle as lost and shows defeat page 4; paint does the same directly on difficulty
     * 2.
     */
    private void defeat() {
        state = 0;
        battleOver = true;
        resultPage = 4;
        battleState = 3;
        prepareResult(resultPage);
    }

    /**
     * Key 32 retries the battle and key 64 accepts the defeat.
     */
    private void handleRetryPrompt() {
        if (Game.isKeyPressed(32)) {
            resetRound();
            return;
        }
        if (Game.isKeyPressed(64)) {
            defeat();
        }
    }

    /**
     * The shop's message shows the description of the highlighted option.
     */
    private void openShop() {
        menuIndex = 0;
        message = menuOptions[menuIndex];
        state = 9;
    }

    /**
     * Buying restores every living member's hp (option 0) or mp (option 1) to full and stays in
     * the shop. It costs money but no command, so the member is still on the wheel afterwards.
     */
    private void handleShop() {
        if (Game.isKeyPressed(176)) {
            if (Game.money >= costs[menuIndex]) {
                int i = 0;
                while (i < partySize) {
                    Unit unit;
                    if ((unit = getUnit(i)).stats.hp > 0) {
                        if (menuIndex == 0) {
                            unit.stats.addHp(unit.stats.maxHp);
                        } else {
                            unit.stats.addMp(unit.stats.maxMp);
                        }
                    }
                    ++i;
                }
                Game.addMoney(-costs[menuIndex]);
                return;
            }
            // Not enough money only changes the message.
            message = "\u91d1\u94b1\u4e0d\u8db3";
            return;
        }
        if (Game.isKeyPressed(64)) {
            state = 0;
            return;
        }
        // Key 2316 toggles between the two options.
        if (Game.isKeyPressed(2316)) {
            if (menuIndex == 0) {
                menuIndex = 1;
            } else {
                menuIndex = 0;
            }
            message = menuOptions[menuIndex];
        }
    }

    /**
     * Maps wheel slots to commands: 0 money throw, 1 skill menu, 2 attack on one enemy, 3 item
     * menu, 4 shop.
     */
    private void selectMenu(int option) {
        switch (option) {
            case 0: {
                openMoneyThrow();
                return;
            }
            case 1: {
                openSkillMenu();
                return;
            }
            case 2: {
                selectEnemyTarget(true);
                return;
            }
            case 3: {
                openItemMenu();
                return;
            }
            case 4: {
                openShop();
                return;
            }
        }
    }

    /**
     * The price is fixed here from the enemies alive now and charged later in applyMoneyThrow.
     */
    private void openMoneyThrow() {
        totalCost = 0;
        descriptionLines = Game.wrapText(description, Game.font, 170, '^');
        int i = partySize;
        while (i < enemyCount + partySize) {
            Unit unit;
            // The price sums maxHp, not current hp, of enemies still alive: two living enemies
            // with maxHp 300 and 500 cost 800 however hurt they are.
            if ((unit = getUnit(i)).stats.hp > 0) {
                totalCost += unit.stats.maxHp;
            }
            ++i;
        }
        state = 11;
    }

    /**
     * Returns to the wheel without charging anything.
     */
    private void closeMoneyThrow() {
        descriptionLines = null;
        state = 0;
    }

    /**
     * Confirming with enough money moves to whole-side enemy selection; cursor is still 0 there,
     * so handleEnemyTarget records a money throw.
     */
    private void handleMoneyThrow() {
        if (Game.isKeyPressed(176)) {
            if (Game.money >= totalCost) {
                selectEnemyTarget(false);
                return;
            }
            message = "\u91d1\u94b1\u4e0d\u8db3";
            return;
        }
        if (Game.isKeyPressed(64)) {
            closeMoneyThrow();
        }
    }

    /**
     * The actor switches to animation 7 and the selected enemies to 4 as a highlight. A single
     * pick preselects the first enemy without flag 64 and shows its name; otherwise every living
     * enemy is highlighted.
     */
    private void selectEnemyTarget(boolean single) {
        singleTarget = single;
        Unit target = null;
        getUnit(actorIndex).setAnimation(7, true);
        if (single) {
            targetIndex = 0;
            boolean found = false;
            while (!found) {
                if ((target = getUnit(targetIndex + partySize)).hasFlag(64)) {
                    if (++targetIndex > enemyCount) {
                        targetIndex = 0;
                    }
                    continue;
                }
                found = true;
            }
            message = Game.characters[enemyIds[targetIndex]].name;
            target.setAnimation(4, true);
        } else {
            int i = partySize;
            while (i < enemyCount + partySize) {
                Unit unit = getUnit(i);
                if (unit.stats.hp > 0) {
                    unit.setAnimation(4, true);
                }
                ++i;
            }
            message = "\u5168\u4f53\u654c\u4eba";
        }
        state = 4;
    }

    /**
     * Puts the actor back on its waiting animation 6 and idles every living enemy before returning
     * to the wheel.
     */
    private void cancelEnemyTarget() {
        getUnit(actorIndex).setAnimation(6, true);
        int i = partySize;
        while (i < enemyCount + partySize) {
            Unit unit;
            if ((unit = getUnit(i)).stats.hp > 0) {
                unit.setAnimation(0, true);
            }
            ++i;
        }
        state = 0;
    }

    /**
     * On confirm, the command follows cursor: attack and money throw store skill 0, and a skill
     * stores the id of the skill at cursorIndex. The stored target is targetIndex + partySize even
     * for whole-side picks, which area skills do not read.
     */
    private void handleEnemyTarget() {
        if (Game.isKeyPressed(64)) {
            cancelEnemyTarget();
            return;
        }
        if (Game.isKeyPressed(176)) {
            if (cursor == 2) {
                setAction(actorIndex, targetIndex + partySize, 0);
                return;
            }
            if (cursor == 1) {
                setAction(actorIndex, targetIndex + partySize, Game.getSkill(partyIds[actorIndex], cursorIndex).id);
                return;
            }
            if (cursor == 0) {
                setAction(actorIndex, targetIndex + partySize, 0);
                return;
            }
            return;
        }
        // Only single picks cycle. Each key moves one step with wrap-around and keeps stepping
        // past flagged enemies: with three enemies, stepping back from 0 lands on 2, or on 1 if 2
        // is gone.
        if (!singleTarget) return;
        boolean found = false;
        if (Game.isKeyPressed(260)) {
            getUnit(targetIndex + partySize).setAnimation(0, true);
            while (!found) {
                if (--targetIndex < 0) {
                    targetIndex = enemyCount - 1;
                }
                if (!getUnit(targetIndex + partySize).hasFlag(64)) {
                    getUnit(targetIndex + partySize).setAnimation(4, true);
                    found = true;
                }
            }
        } else if (Game.isKeyPressed(2056)) {
            getUnit(targetIndex + partySize).setAnimation(0, true);
            while (!found) {
                if (++targetIndex > enemyCount - 1) {
                    targetIndex = 0;
                }
                if (!getUnit(targetIndex + partySize).hasFlag(64)) {
                    getUnit(targetIndex + partySize).setAnimation(4, true);
                    found = true;
                }
            }
        }
        // The chosen enemy's name is refreshed on every frame.
        message = Game.characters[enemyIds[targetIndex]].name;
    }

    /**
     * Records the command for one party slot; its type comes from the wheel slot still held in
     * cursor.
     */
    private void setAction(int actor, int target, int skill) {
        actionTypes[actor] = cursor;
        targetIds[actor] = target;
        skillIds[actor] = skill;
        planTurn();
    }

    /**
     * Resets the wheel and the picker highlights, then moves actorIndex to the next living member
     * without status 3. After the last slot the action phase begins; otherwise the wheel reopens
     * for that member.
     */
    private void planTurn() {
        cursor = 2;
        for (int i = 0; i < partySize; i++) {
            Unit unit = getUnit(i);
            if (unit.stats.hp > 0) {
                // The idle animation follows status: 9 for status 1, 3 for status 2, 0 otherwise,
                // and 5 for the dead.
                if (unit.stats.status[1] == 1) {
                    unit.setAnimation(9, true);
                } else if (unit.stats.status[2] == 1) {
                    unit.setAnimation(3, true);
                } else {
                    unit.setAnimation(0, true);
                }
            } else {
                unit.setAnimation(5, true);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            Unit unit = getUnit(i + partySize);
            if (unit.stats.hp > 0 && unit.getAnimation() != 0) {
                unit.setAnimation(0, true);
            }
        }
        boolean found = false;
        while (!found) {
            if (++actorIndex > partySize - 1) {
                beginExecution();
                return;
            }
            Unit unit = getUnit(actorIndex);
            if (unit.stats.hp > 0 && !BattleScreen.hasStatus(unit.stats, 3)) {
                unit.setAnimation(6, true);
                found = true;
            }
        }
        state = 0;
    }

    /**
     * A single pick starts on the acting member; a whole-side pick highlights every living member
     * with animation 6.
     */
    private void selectAllyTarget(boolean single) {
        singleTarget = single;
        if (single) {
            targetIndex = actorIndex;
            getUnit(actorIndex).setAnimation(6, true);
        } else {
            for (int i = 0; i < partySize; i++) {
                Unit unit = getUnit(i);
                if (unit.stats.hp > 0) {
                    unit.setAnimation(6, true);
                }
            }
        }
        message = "\u9009\u62e9\u961f\u53cb";
        state = 5;
    }

    /**
     * Idles the highlighted member first and then marks the actor as waiting, so when both are the
     * same unit it ends on 6.
     */
    private void cancelAllyTarget() {
        getUnit(targetIndex).setAnimation(0, true);
        getUnit(actorIndex).setAnimation(6, true);
        state = 0;
    }

    private void handleAllyTarget() {
        boolean found = false;
        if (Game.isKeyPressed(64)) {
            cancelAllyTarget();
            return;
        }
        // Skills store their id. Items are taken from the inventory right here, before the turn
        // plays, and store the item id.
        if (Game.isKeyPressed(176)) {
            if (cursor == 1) {
                setAction(actorIndex, targetIndex, Game.getSkill(partyIds[actorIndex], cursorIndex).id);
                return;
            }
            if (cursor == 3) {
                Game.inventory.remove(Game.items[itemId]);
                setAction(actorIndex, targetIndex, itemId);
                return;
            }
            return;
        }
        if (!singleTarget) return;
        // The member being left gets back its status or death animation before the cursor moves.
        // Unlike the enemy picker, dead members are not skipped: they are marked with animation
        // 11, so revive skills and kind 11 items can reach them.
        if (Game.isKeyPressed(260)) {
            if (BattleScreen.hasStatus(getUnit(targetIndex).stats, 1)) {
                getUnit(targetIndex).setAnimation(9, true);
            } else if (BattleScreen.hasStatus(getUnit(targetIndex).stats, 2)) {
                getUnit(targetIndex).setAnimation(3, true);
            } else if (getUnit(targetIndex).stats.hp > 0) {
                getUnit(targetIndex).setAnimation(0, true);
            } else {
                getUnit(targetIndex).setAnimation(5, true);
            }
            getUnit(actorIndex).setAnimation(7, true);
            while (!found) {
                if (--targetIndex < 0) {
                    targetIndex = partySize - 1;
                }
                if (getUnit(targetIndex).stats.hp > 0) {
                    getUnit(targetIndex).setAnimation(6, true);
                    found = true;
                    continue;
                }
                if (getUnit(targetIndex).stats.hp <= 0) {
                    getUnit(targetIndex).setAnimation(11, true);
                    found = true;
                }
            }
        } else if (Game.isKeyPressed(2056)) {
            if (BattleScreen.hasStatus(getUnit(targetIndex).stats, 1)) {
                getUnit(targetIndex).setAnimation(9, true);
            } else if (BattleScreen.hasStatus(getUnit(targetIndex).stats, 2)) {
                getUnit(targetIndex).setAnimation(3, true);
            } else if (getUnit(targetIndex).stats.hp > 0) {
                getUnit(targetIndex).setAnimation(0, true);
            } else {
                getUnit(targetIndex).setAnimation(5, true);
            }
            getUnit(actorIndex).setAnimation(7, true);
            while (!found) {
                if (++targetIndex > partySize - 1) {
                    targetIndex = 0;
                }
                if (getUnit(targetIndex).stats.hp > 0) {
                    getUnit(targetIndex).setAnimation(6, true);
                    found = true;
                    continue;
                }
                if (getUnit(targetIndex).stats.hp <= 0) {
                    getUnit(targetIndex).setAnimation(11, true);
                    found = true;
                }
            }
        }
    }

    /**
     * Starts the action phase at unit 0 with readyToAct set, so updateState starts that unit on
     * the next frame.
     */
    private void beginExecution() {
        currentUnit = 0;
        readyToAct = true;
        state = 1;
    }

    /**
     * Opens on the first skill, with its description as the message.
     */
    private void openSkillMenu() {
        showSkillMenu = true;
        scrollTop = 0;
        cursorIndex = 0;
        skillList = Game.availableSkills(getUnit(actorIndex).stats, partyIds[actorIndex]);
        // The row count comes from Game.skillCount, while the rows themselves come from skillList.
        skillCount = Game.skillCount(partyIds[actorIndex]);
        message = Game.getSkill(partyIds[actorIndex], cursorIndex).description;
        state = 6;
    }

    private void closeSkillMenu() {
        showSkillMenu = false;
        state = 0;
    }

    /**
     * Draws up to visibleRows rows from scrollTop, 22 pixels apart from y = 105, each with an icon
     * frame, name and mp cost; the cursor frame goes on row cursorIndex - scrollTop.
     */
    private void drawSkillMenu(Graphics graphics) {
        graphics.drawImage(Game.getImage(44), 30, 100, 20);
        graphics.setColor(3355443);
        int end = scrollTop + visibleRows;
        int row = scrollTop;
        while (row < end && row < skillCount) {
            Item skill = Game.skills[skillList[row]];
            graphics.drawImage(Game.getImage(11), 52, 105 + (row - scrollTop) * 22, 20);
            graphics.drawImage(Game.getImage(35), 74, 105 + (row - scrollTop) * 22, 20);
            graphics.drawImage(Game.getImage(15), 153, 105 + (row - scrollTop) * 22, 20);
            Game.drawFrame(graphics, skill.category, Game.getImage(12), 55, 107 + (row - scrollTop) * 22, 0, 20, 16, 16);
            graphics.drawString(skill.name, 77, 107 + (row - scrollTop) * 22 - 3, 20);
            game.drawDigitsRight(graphics, Game.getImage(23), new StringBuffer().append("").append(skill.cost).toString(), 185, 110 + (row - scrollTop) * 22, 7, 0);
            ++row;
        }
        Game.drawFrame(graphics, 0, Game.getImage(90), 30, 105 + (cursorIndex - scrollTop) * 22, 0, 20, 18, 18);
        Game.drawLeftKey(graphics, 0, 320);
        Game.drawRightKey(graphics, 240, 320);
    }

    /**
     * Confirm checks the cost against current mp. Skills with power -1 open the ally picker and
     * others the enemy picker, as a single pick when scope is 0.
     */
    private void handleSkillMenu() {
        if (Game.isKeyPressed(64)) {
            closeSkillMenu();
            return;
        }
        if (Game.isKeyPressed(176)) {
            Item skill = Game.getSkill(partyIds[actorIndex], cursorIndex);
            if (getUnit(actorIndex).stats.mp >= skill.cost) {
                closeSkillMenu();
                if (BattleScreen.isAllySkill(skill)) {
                    selectAllyTarget(skill.scope == 0);
                    return;
                }
                selectEnemyTarget(skill.scope == 0);
                return;
            }
            message = "\u7075\u529b\u4e0d\u8db3";
            return;
        }
        // Moving up from the first skill wraps to the last and scrolls so it is the bottom row: 6
        // skills with 4 rows give scrollTop 2, and fewer skills than rows clamp it to 0.
        if (Game.isKeyPressed(260)) {
            if (cursorIndex > 0) {
                --cursorIndex;
                if (cursorIndex < scrollTop) {
                    --scrollTop;
                }
            } else {
                cursorIndex = skillCount - 1;
                scrollTop = skillCount - visibleRows;
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            }
            message = Game.getSkill(partyIds[actorIndex], cursorIndex).description;
            return;
        }
        // Moving down scrolls by one when the cursor passes the bottom row, and from the last
        // skill wraps to the top.
        if (Game.isKeyPressed(2056)) {
            if (cursorIndex < skillCount - 1) {
                ++cursorIndex;
                if (cursorIndex > scrollTop + visibleRows - 1) {
                    ++scrollTop;
                }
            } else {
                cursorIndex = 0;
                scrollTop = 0;
            }
            message = Game.getSkill(partyIds[actorIndex], cursorIndex).description;
        }
    }

    private void openItemMenu() {
        showItemMenu = true;
        itemId = -1;
        // Lists only item types 10 and 11. itemId stays -1 until an entry is chosen.
        game.openList(Game.inventory.listByTypes(new int[]{10, 11}), 4, 25);
        if (!Game.itemList.isEmpty()) {
            message = Game.itemList.getSelected().description;
        } else {
            message = "\u65e0\u7269\u54c1";
        }
        state = 7;
    }

    private void closeItemMenu() {
        showItemMenu = false;
        state = 0;
    }

    /**
     * Draws the shared Game.itemList: one 22-pixel row per visible entry with icon, name and
     * count, the cursor frame beside the selected row, and arrows at the top and bottom when
     * entries are hidden above or below.
     */
    private void drawItemMenu(Graphics graphics) {
        graphics.drawImage(Game.getImage(44), 30, 100, 20);
        ListEntry[] entries = Game.itemList.entries;
        int top = Game.itemList.top;
        int size = Game.itemList.size;
        int visible = Game.itemList.visibleCount;
        int selected = Game.itemList.selected;
        graphics.setColor(3355443);
        if (visible > 0) {
            int index;
            for (int row = 0; row < visible && (index = top + row) < size; row++) {
                int rowY = 105 + row * 22;
                // Text is placed from the row top using lineHeight: with lineHeight 17 it sits (22
                // - 17 + 3) / 4 = 2 pixels below.
                int textY = rowY + (22 - Game.lineHeight + 3) / 4;
                graphics.drawImage(Game.getImage(11), 52, rowY, 20);
                graphics.drawImage(Game.getImage(35), 74, rowY, 20);
                graphics.drawImage(Game.getImage(15), 153, rowY, 20);
                entries[index].drawIcon(graphics, 54, rowY);
                graphics.drawString(entries[index].name, 76, textY, 20);
                game.drawDigitsRight(graphics, Game.getImage(23), new StringBuffer().append("").append(entries[index].count).toString(), 179, rowY + 5, 7, 0);
                if (selected == index) {
                    Game.drawFrame(graphics, 0, Game.getImage(90), 35, rowY, 0, 20, 18, 18);
                }
            }
            if (size > visible) {
                if (Game.itemList.top > 0) {
                    Game.drawFrame(graphics, 0, Game.getImage(18), 188, 104, 0, 20, 7, 6);
                }
                if (Game.itemList.top + Game.itemList.visibleCount < Game.itemList.size) {
                    Game.drawFrame(graphics, 1, Game.getImage(18), 188, 184, 0, 20, 7, 6);
                }
            }
        }
        Game.drawLeftKey(graphics, 0, 320);
        Game.drawRightKey(graphics, 240, 320);
    }

    /**
     * Navigation keys refresh the description. Confirm requires the entry's requiredLevel to be at
     * most the level stored in Game.partyStats[0], whichever member is acting.
     */
    private void handleItemMenu() {
        if (Game.isKeyPressed(64)) {
            closeItemMenu();
            return;
        }
        if (Game.itemList.isEmpty()) {
            return;
        }
        if (Game.itemList.navigate()) {
            message = Game.itemList.getSelected().description;
            return;
        }
        if (!Game.isKeyPressed(176)) {
            return;
        }
        ListEntry entry = Game.itemList.getSelected();
        if (entry.requiredLevel <= Game.partyStats[0].level) {
            closeItemMenu();
            // This is the item id. applyItem later reads it from Game.items.
            itemId = entry.id;
            selectAllyTarget(Game.itemList.getSelected().scope == 0);
            return;
        }
        // A refusal shows the required level.
        message = new StringBuffer().append("\u65e0\u6cd5\u4f7f\u7528,\u9700\u8981\u7b49\u7ea7").append(entry.requiredLevel).toString();
    }

    /**
     * Power -1 marks a support skill aimed at the party.
     */
    private static boolean isAllySkill(Item skill) {
        if (skill.power != -1) return false;
        return true;
    }

    /**
     * Finds a unit by its index field with a linear search, because paint reorders units for
     * drawing. Returns null when no unit has that index.
     */
    private Unit getUnit(int n) {
        int i = 0;
        while (i < units.length) {
            if (units[i].index == n) {
                return units[i];
            }
            ++i;
        }
        return null;
    }

    /**
     * Counts enemies without flag 64, the test the pickers use. updateEnemy sets the flag once hp
     * is gone, so a dead enemy counts as living until that update runs.
     */
    private int countLivingEnemies() {
        int n = 0;
        int i = partySize;
        while (i < partySize + enemyCount) {
            if (!getUnit(i).hasFlag(64)) {
                ++n;
            }
            ++i;
        }
        return n;
    }

    /**
     * Party members are judged by hp alone.
     */
    private int countLivingAllies() {
        int n = 0;
        int i = 0;
        while (i < partySize) {
            if (getUnit(i).stats.hp > 0) {
                ++n;
            }
            ++i;
        }
        return n;
    }

    /**
     * A status is active only when its slot holds exactly 1.
     */
    private static boolean hasStatus(UnitStats stats, int n) {
        if (stats.status[n] == 1) return true;
        return false;
    }

    /**
     * The frame loop for the whole screen. It updates state before drawing, so most transitions in
     * this class are driven from here. While state is 10, the retry prompt replaces everything
     * else and the battle stays frozen.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(Game.font);
        if (state == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u60f3\u8981\u590d\u6d3b", 120 - graphics.getFont().stringWidth("\u662f\u5426\u60f3\u8981\u590d\u6d3b") / 2, 50, 20);
            graphics.drawString("\u91cd\u65b0\u6295\u5165\u6218\u6597", 120 - graphics.getFont().stringWidth("\u91cd\u65b0\u6295\u5165\u6218\u6597") / 2, 80, 20);
            graphics.drawString("\u786e\u5b9a", 0, 320 - graphics.getFont().getHeight(), 20);
            graphics.drawString("\u53d6\u6d88", 240 - graphics.getFont().stringWidth("\u53d6\u6d88"), 320 - graphics.getFont().getHeight(), 20);
            return;
        }
        // Sprites advance first, so updateState and the updaters see this frame's finished flags.
        for (int i = 0; i < units.length; ++i) {
            if (units[i] == null) continue;
            units[i].update();
        }
        updateState();
        for (int i = 0; i < partySize; ++i) {
            updateAlly(i);
        }
        for (int i = 0; i < enemyCount; ++i) {
            updateEnemy(i);
        }
        Game.fillBackground(graphics, 0);
        graphics.drawImage(Game.getImage(terrainImageIds[terrain]), 0, 38, 20);
        // Flashing alternates black and white every frame over the battlefield from y = 38 to 230.
        if (flashTimer > 0) {
            --flashTimer;
            if (flashTimer % 2 == 0) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, 38, 240, 192);
        }
        // sortUnits reorders units for drawing, which is why lookups use getUnit.
        game.sortUnits(units, units.length);
        for (int i = 0; i < units.length; ++i) {
            if (units[i].hasFlag(64)) {
                continue;
            }
            units[i].draw(graphics);
            // Only enemies get an hp bar and status markers; party values are shown in the status
            // panels.
            if (units[i].index >= partySize) {
                BattleScreen.drawHpBar(graphics, units[i]);
                if (BattleScreen.hasStatus(units[i].stats, 2)) {
                    Game.drawFrame(graphics, 1, Game.getImage(101), units[i].x + 15, units[i].y - 11, 0, 20, 11, 11);
                }
                if (BattleScreen.hasStatus(units[i].stats, 3)) {
                    Game.drawFrame(graphics, 0, Game.getImage(101), units[i].x + 15, units[i].y - 22, 0, 20, 11, 11);
                }
            }
        }
        // Money throw: the effect is drawn at every recorded enemy position, and when it ends each
        // unit with staged damage plays hit animation 2.
        if (specialEffect != null) {
            for (int i = 0; i < effectX.length; ++i) {
                if (effectX[i] == 0) continue;
                if (effectY[i] == 0) continue;
                specialEffect.drawAt(graphics, effectX[i], effectY[i], false, false);
            }
            specialEffect.update();
            if (specialEffect.finished) {
                for (int i = 0; i < units.length; ++i) {
                    if (units[i].stats.pendingDamage < 0) continue;
                    units[i].setAnimation(2, true);
                }
                specialEffect = null;
            }
        }
        if (effect != null) {
            // The skill is looked up from the current unit's stored id, which applySkill sets for
            // single targets.
            Item skill = Game.skills[skillIds[currentUnit]];
            if (skill.scope == 0) {
                effect.draw(graphics);
            } else {
                for (int i = 0; i < effectX.length; ++i) {
                    if (effectX[i] == 0) continue;
                    if (effectY[i] == 0) continue;
                    effect.drawAt(graphics, effectX[i], effectY[i], false, false);
                }
            }
            effect.update();
            if (effect.finished) {
                applySkillResults(skill);
                flashTimer = 0;
                effect = null;
            }
        }
        // Float texts wait until no skill effect is playing, so the numbers appear after the
        // effect.
        if (effect == null) {
            for (int i = 0; i < floatTexts.size(); ++i) {
                FloatText floatText = (FloatText) floatTexts.elementAt(i);
                floatText.draw(graphics);
            }
            for (int i = 0; i < floatTexts.size(); ++i) {
                FloatText floatText = (FloatText) floatTexts.elementAt(i);
                if (!floatText.done) continue;
                Unit target = getUnit(floatText.target);
                // Kind 1 subtracts the staged damage; kind 2 adds pendingHeal or, for skill heals
                // staged as negative damage, its absolute value; kind 3 adds pendingMana. Each
                // staged value is reset to -1 after use.
                if (floatText.kind == 1) {
                    if (target.stats.pendingDamage >= 0) {
                        target.stats.addHp(-target.stats.pendingDamage);
                        target.stats.pendingDamage = -1;
                    }
                } else if (floatText.kind == 2) {
                    if (target.stats.pendingHeal > 0) {
                        target.stats.addHp(target.stats.pendingHeal);
                        target.stats.pendingHeal = -1;
                    } else {
                        target.stats.addHp(Math.abs(target.stats.pendingDamage));
                        target.stats.pendingDamage = -1;
                    }
                } else if (floatText.kind == 3) {
                    if (target.stats.pendingMana > 0) {
                        target.stats.addMp(target.stats.pendingMana);
                        target.stats.pendingMana = -1;
                    }
                }
                floatTexts.removeElementAt(i);
            }
        }
        // An empty queue after texts were shown ends the current action.
        if (floatTexts.size() == 0) {
            if (floatTextsPending) {
                floatTextsPending = false;
                turnPending = true;
            }
        }
        BattleScreen.drawBands(graphics);
        if (message != null) {
            graphics.setColor(3355443);
            // The message enters at the right edge and moves left 2 pixels a frame; a 100-pixel
            // message restarts once the offset passes 340.
            graphics.drawString(message, 240 - messageScroll, messageY + 2, 20);
            if (messageScroll > Game.font.stringWidth(message) + 240) {
                messageScroll = 0;
            } else {
                messageScroll += 2;
            }
        }
        for (int i = 0; i < partySize; ++i) {
            // Panels are placed by hero id, 60 pixels apart: id 0 at x = 33 and id 2 at x = 153.
            drawPartyStatus(graphics, 33 + partyIds[i] * 60, 263, i);
        }
        if (showSkillMenu) {
            drawSkillMenu(graphics);
        }
        if (showItemMenu) {
            drawItemMenu(graphics);
        }
        if (state == 0) {
            drawSlots(graphics, 95, 135);
        }
        // While fighting, a cleared enemy side starts the party's victory animation and sets
        // battleState 2. A wiped party opens the retry prompt, or on difficulty 2 goes straight to
        // the defeat page.
        if (battleState == 0) {
            if (countLivingEnemies() == 0) {
                for (int i = 0; i < partySize; ++i) {
                    Unit unit = getUnit(i);
                    if (!(unit.stats.hp > 0)) continue;
                    unit.setAnimation(4, true);
                }
                battleState = 2;
            }
            if (countLivingAllies() == 0) {
                if (difficulty != 2) {
                    state = 10;
                } else {
                    state = 0;
                    battleOver = true;
                    resultPage = 4;
                    battleState = 3;
                    prepareResult(resultPage);
                }
            }
        } else if (!battleOver) {
            // After a win, the results wait until every living member's animation has reached 12;
            // then page 0 is prepared.
            battleOver = true;
            int i = 0;
            while (i < partySize) {
                Unit unit = getUnit(i);
                if (unit.stats.hp > 0 && unit.getAnimation() != 12) {
                    battleOver = false;
                }
                ++i;
            }
            if (battleOver) {
                if (battleState == 2) {
                    resultPage = 0;
                }
                prepareResult(resultPage);
            }
        }
        if (battleOver) {
            graphics.drawImage(Game.getImage(44), 30, 100, 20);
            graphics.drawImage(Game.getImage(99), 87, 90, 20);
            drawResult(graphics, 30, 100);
        }
        // Shop panel: both prices in one column after the first name, the money held, and the
        // cursor moved 40 pixels per option.
        if (state == 9) {
            graphics.drawImage(Game.getImage(44), 30, 100, 20);
            graphics.setColor(3355443);
            int n = 50 + graphics.getFont().stringWidth("\u57f9\u5143\u4e39") + 20;
            graphics.drawString("\u57f9\u5143\u4e39", 50, 120, 20);
            graphics.drawString(String.valueOf(costs[0]), n, 120, 20);
            graphics.drawString("\u5f52\u795e\u6563", 50, 160, 20);
            graphics.drawString(String.valueOf(costs[1]), n, 160, 20);
            graphics.drawString("\u624b\u6301\u91d1:", 50, 190, 20);
            graphics.drawString(String.valueOf(Game.money), 50 + graphics.getFont().stringWidth("\u624b\u6301\u91d1:") + 5, 190, 20);
            Game.drawFrame(graphics, 0, Game.getImage(90), 30, 120 + menuIndex * 40, 0, 20, 18, 18);
        } else {
            // Only the shop and money throw pages reach the soft keys below; every other state
            // returns here.
            if (state != 11) return;
            graphics.drawImage(Game.getImage(44), 30, 100, 20);
            graphics.setColor(3355443);
            int i = 0;
            while (i < descriptionLines.length) {
                graphics.drawString(descriptionLines[i], 35, 103 + i * Game.lineHeight, 20);
                ++i;
            }
        }
        Game.drawLeftKey(graphics, 0, 320);
        Game.drawRightKey(graphics, 240, 320);
    }

    /**
     * The selected slot uses a different background image, drawn 4 pixels further up and left.
     */
    private void drawSlots(Graphics graphics, int x, int y) {
        int i = 0;
        while (i < slotX.length) {
            if (i == cursor) {
                graphics.drawImage(Game.getImage(41), x + slotX[i] - 4, y + slotY[i] - 4, 20);
            } else {
                graphics.drawImage(Game.getImage(40), x + slotX[i], y + slotY[i], 20);
            }
            Game.drawFrame(graphics, slotIcons[i], Game.getImage(39), x + slotX[i], y + slotY[i], 0, 20, 18, 18);
            ++i;
        }
    }

    /**
     * The bottom and top bands are drawn over the battlefield each frame, after the units and
     * effects.
     */
    private static void drawBands(Graphics graphics) {
        graphics.drawImage(Game.getImage(43), 0, 260, 20);
        graphics.drawImage(Game.getImage(42), 0, 0, 20);
    }

    /**
     * The bars are filled from the right with the lost share: maxHp 200 with hp 150 loses 51 * 50
     * / 200 = 12, so the fill starts at x + 41 and is 10 wide. maxHp and maxMp must be above 0 for
     * the divisions.
     */
    private void drawPartyStatus(Graphics graphics, int x, int y, int slot) {
        graphics.drawImage(Game.getImage(unitImageIds[partyIds[slot]]), x, y, 20);
        Unit unit = getUnit(slot);
        game.drawDigitsRight(graphics, Game.getImage(24), new StringBuffer().append(unit.stats.hp).append("/").append(unit.stats.maxHp).toString(), x + 52, y + 30, 6, 0);
        Game.drawFrame(graphics, 0, Game.getImage(19), x + 1, y + 36, 0, 20, 51, 6);
        graphics.setColor(8154726);
        graphics.fillRect(x + 2 + 51 - 51 * (unit.stats.maxHp - unit.stats.hp) / unit.stats.maxHp, y + 37, 51 * (unit.stats.maxHp - unit.stats.hp) / unit.stats.maxHp - 2, 4);
        game.drawDigitsRight(graphics, Game.getImage(24), new StringBuffer().append(unit.stats.mp).append("/").append(unit.stats.maxMp).toString(), x + 52, y + 43, 6, 0);
        Game.drawFrame(graphics, 1, Game.getImage(19), x + 1, y + 49, 0, 20, 51, 6);
        graphics.setColor(8154726);
        graphics.fillRect(x + 2 + 51 - 51 * (unit.stats.maxMp - unit.stats.mp) / unit.stats.maxMp, y + 50, 51 * (unit.stats.maxMp - unit.stats.mp) / unit.stats.maxMp - 2, 4);
    }

    /**
     * Enemy hp bar 40 pixels wide. Its fill is the integer square root of 1531 times the cubed hp
     * ratio, so a full bar is 39 pixels and half hp gives sqrt(191) = 13. The cubes are computed
     * in long so large hp values do not overflow, and a 2-pixel stub is drawn whatever the hp.
     */
    private static void drawHpBar(Graphics graphics, Unit unit) {
        int x = unit.x - 20;
        int y = unit.y - 50;
        UnitStats stats = unit.stats;
        long hp = stats.hp;
        long maxHp = stats.maxHp;
        graphics.setColor(16777215);
        graphics.drawRect(x, y, 40, 5);
        graphics.setColor(16711680);
        graphics.fillRect(x + 1, y + 1, 2, 4);
        graphics.fillRect(x + 1, y + 1, sqrt((int) (hp * hp * hp * 1531L / (maxHp * maxHp * maxHp))), 4);
    }

    /**
     * kind tells paint which staged value to apply when the text finishes: 1 damage, 2 healing, 3
     * mana; 0 applies nothing.
     */
    private void showFloatText(String text, int x, int y, int target, int kind) {
        floatTextsPending = true;
        floatTexts.addElement(new FloatText(text, x, y, target, kind));
    }

    /**
     * Draws the current results page in 25-pixel rows inside the panel.
     */
    private void drawResult(Graphics graphics, int x, int y) {
        int top;
        int left;
        int row;
        graphics.setColor(3355443);
        switch (resultPage) {
            case 0: {
                left = x + 30;
                top = y + 15;
                row = 1;
                graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c", left + 26, top, 20);
                int i = 0;
                while (i < partySize) {
                    // Members with no experience, including the dead, are left out.
                    if (expGained[i] > 0) {
                        graphics.drawString(Game.characters[partyIds[i]].name, left, top + row * 25, 20);
                        graphics.drawString(String.valueOf(expGained[i]), left + 75, top + row * 25, 20);
                        row++;
                    }
                    ++i;
                }
                return;
            }
            case 1: {
                left = x + 40;
                top = y + 15;
                row = 0;
                int i = 0;
                while (i < lootItems.length) {
                    if (lootItems[i] != null) {
                        graphics.drawString("\u83b7\u5f97", left, top + row * 25, 20);
                        graphics.drawString(lootItems[i].name, left + 40, top + row * 25, 20);
                        row++;
                    }
                    ++i;
                }
                // Gold always comes after the drops.
                graphics.drawString("\u91d1\u94b1", left, top + row * 25, 20);
                graphics.drawString(new StringBuffer().append("     ").append(goldGained).toString(), left + 40, top + row * 25, 20);
                return;
            }
            case 2: {
                left = x + 30;
                top = y + 15;
                row = 0;
                int i = 0;
                while (i < partySize) {
                    if (getUnit(i).stats.leveledUp) {
                        graphics.drawString(Game.characters[partyIds[i]].name, left, top + row * 25, 20);
                        graphics.drawString("\u7b49\u7ea7\u63d0\u5347", left + 50, top + row * 25, 20);
                        row++;
                    }
                    ++i;
                }
                return;
            }
            case 3: {
                left = x + 10;
                top = y + 15;
                row = 0;
                int i = 0;
                while (i < partySize) {
                    if (getUnit(i).stats.leveledUp) {
                        Item learned = null;
                        Hero hero = Game.characters[partyIds[i]];
                        int j = 0;
                        // The learned skill is the first of the hero's skills whose learnLevel
                        // equals the new level. A leveled member with none still takes a blank
                        // row.
                        while (j < hero.skillIds.length) {
                            if (getUnit(i).stats.level != Game.skills[hero.skillIds[j]].learnLevel) {
                                ++j;
                                continue;
                            }
                            learned = Game.skills[hero.skillIds[j]];
                            break;
                        }
                        if (learned != null) {
                            graphics.drawString(hero.name, left, top + row * 25, 20);
                            graphics.drawString(new StringBuffer().append("\u9886\u609f ").append(learned.name).toString(), left + 42, top + row * 25, 20);
                        }
                        row++;
                    }
                    ++i;
                }
                return;
            }
            case 4: {
                // Centred on the 240-pixel screen as (240 - width) >> 1.
                graphics.drawString("\u6e38\u620f\u5931\u8d25", 240 - Game.font.stringWidth("\u6e38\u620f\u5931\u8d25") >> 1, 160, 20);
                return;
            }
        }
    }

    /**
     * Experience per surviving member. The base is 2 * enemyCount * (maxLevel + 10), so three
     * enemies up to level 10 give 120. A boss among the enemies overrides everything with a
     * quarter of its maxHp. A member 6 or more levels above maxLevel gets 10% (12); one 8 or more
     * below gets 120% (144).
     */
    private int calcExp(UnitStats stats) {
        int base = 2 * enemyCount * (maxLevel + 10);
        if (getBoss() != null) {
            return getBoss().stats.maxHp * 25 / 100;
        }
        if (stats.level - maxLevel >= 6) {
            return base * 10 / 100;
        }
        if (maxLevel - stats.level >= 8) {
            return base * 120 / 100;
        }
        return base;
    }

    /**
     * An enemy drops something on a roll under 20. Enemies up to level 5 give one of three fixed
     * items; higher ones reroll random item ids until one has requiredLevel below level - 5 and a
     * kind other than 13, so such an item must exist.
     */
    private static ListEntry pickDrop(UnitStats stats) {
        if (Game.random(0, 0, 100) < 20) {
            int level = stats.level - 5;
            if (level <= 0) {
                int[] idArray = new int[]{9, 90, 91};
                return Game.items[idArray[Game.random(0, 0, idArray.length)]];
            }
            int index;
            do {
                index = Game.random(0, 0, Game.items.length);
            } while (Game.items[index].requiredLevel >= level || Game.items[index].kind == 13);
            return Game.items[index];
        }
        return null;
    }

    /**
     * Computes a page's rewards once, on entering it, and puts the screen into state 8. Page 0
     * records kills and grants experience to living members. Page 1 rolls drops into the inventory
     * and adds gold: a quarter of the boss maxHp, or (2 * maxLevel + 60) / 10, which is 8 for
     * maxLevel 10.
     */
    private void prepareResult(int n) {
        switch (n) {
            case 0: {
                for (int i = 0; i < enemyCount; ++i) {
                    Game.recordKill(enemyIds[i]);
                }
                expGained = new int[partySize];
                for (int i = 0; i < partySize; ++i) {
                    Unit unit;
                    if (!((unit = getUnit(i)).stats.hp > 0)) continue;
                    expGained[i] = calcExp(unit.stats);
                    unit.stats.addExp(expGained[i]);
                }
                break;
            }
            case 1: {
                lootItems = new ListEntry[enemyCount];
                for (int i = 0; i < enemyCount; ++i) {
                    Unit unit = getUnit(i + partySize);
                    lootItems[i] = BattleScreen.pickDrop(unit.stats);
                    Game.inventory.add(lootItems[i]);
                }
                if (getBoss() != null) {
                    goldGained = getBoss().stats.maxHp * 25 / 100;
                } else {
                    goldGained = (2 * maxLevel + 60) / 10;
                }
                Game.addMoney(goldGained);
                break;
            }
        }
        state = 8;
    }

    /**
     * Confirm advances the pages and calls prepareResult for the new one. The level-up page
     * appears only if someone leveled and the skill page only if someone learned a skill;
     * otherwise game.setState leaves the screen.
     */
    private void handleResultMenu() {
        if (Game.isKeyPressed(176)) {
            switch (resultPage) {
                case 0: {
                    resultPage = 1;
                    break;
                }
                case 1: {
                    if (hasLevelUp()) {
                        for (int i = 0; i < partySize; ++i) {
                            Unit unit = getUnit(i);
                            if (!unit.stats.leveledUp) continue;
                            // Leveled members are rebuilt at their starting level before the
                            // level-up is applied.
                            unit.stats.init(partyIds[i], Game.startLevels[partyIds[i]]);
                            unit.stats.refreshStats();
                            unit.stats.applyLevelUp();
                        }
                        resultPage = 2;
                        break;
                    }
                    game.setState(10, 7, null);
                    return;
                }
                case 2: {
                    if (anyLearnsSkill()) {
                        resultPage = 3;
                        break;
                    }
                    game.setState(10, 7, null);
                    break;
                }
                case 3: {
                    game.setState(10, 7, null);
                    break;
                }
                case 4: {
                    // Leaving the defeat page on difficulty 2 refills the party first and goes to
                    // the same state as a win; otherwise it goes to state 4.
                    if (difficulty == 2) {
                        for (int i = 0; i < partySize; ++i) {
                            Unit unit = getUnit(i);
                            unit.stats.addHp(unit.stats.maxHp);
                            unit.stats.addMp(unit.stats.maxMp);
                        }
                        game.setState(10, 7, null);
                        break;
                    }
                    game.setState(4, 7, null);
                    break;
                }
            }
            prepareResult(resultPage);
        }
    }

    /**
     * Decides whether page 2 is shown.
     */
    private boolean hasLevelUp() {
        int i = 0;
        while (i < partySize) {
            if (getUnit(i).stats.leveledUp) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Uses the same level match as page 3, so that page is shown only when it has something to
     * list.
     */
    private boolean anyLearnsSkill() {
        int i = 0;
        while (i < partySize) {
            Unit unit;
            if ((unit = getUnit(i)).stats.leveledUp) {
                Hero hero = Game.characters[partyIds[i]];
                int n = 0;
                while (n < hero.skillIds.length) {
                    if (unit.stats.level == Game.skills[hero.skillIds[n]].learnLevel) {
                        return true;
                    }
                    ++n;
                }
            }
            ++i;
        }
        return false;
    }

    /**
     * Returns the first enemy whose type is one of the listed values, or null; such an enemy
     * switches both experience and gold to a quarter of its maxHp.
     */
    private Unit getBoss() {
        for (int i = 0; i < enemyCount; ++i) {
            Unit unit;
            if ((unit = getUnit(i + partySize)).stats.type != 12 && unit.stats.type != 13 && unit.stats.type != 14 && unit.stats.type != 15 && unit.stats.type != 21 && unit.stats.type != 25 && unit.stats.type != 47 && unit.stats.type != 48 && unit.stats.type != 55 && unit.stats.type != 56) continue;
            return unit;
        }
        return null;
    }

    // 牛顿迭代求整数平方根
    private static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // Starting from 2, it stops once the estimate no longer drops, after at most 25 steps:
        // 1531 goes 383, 193, 100, 57, 41, 39, 39 and returns 39. Zero and negatives return 0.
        int root = 2;
        int last = 0;
        for (int step = 0; step < 25; step++) {
            root = (root + value / root) / 2;
            if (last <= root && step != 0) {
                break;
            }
            last = root;
        }
        return root;
    }

    /**
     * One on-screen number made of DamageText parts. Each character gets its own part, 7 pixels
     * apart and delayed 2 more frames: "123" gives parts at x, x + 7 and x + 14 living 8, 10 and
     * 12 frames. The fixed no-damage text stays a single part. The text is done when its last
     * part, the longest-lived one, finishes.
     */
    private final class FloatText {
        public DamageText[] parts;
        public int spacing = 7;
        public int target = -1;
        public int kind = -1;
        public boolean done;

        FloatText(String string, int x, int y, int target, int kind) {
            this.target = target;
            this.kind = kind;
            if (string.equals("\u672a\u51fb\u4e2d")) {
                this.parts = new DamageText[1];
                this.parts[0] = new DamageText(string, x, y, 0, kind);
            } else {
                this.parts = new DamageText[string.length()];
                int i = 0;
                while (i < this.parts.length) {
                    this.parts[i] = new DamageText(new String(new char[]{string.charAt(i)}), x + i * this.spacing, y, i * 2, kind);
                    ++i;
                }
            }
            this.done = false;
        }

        /**
         * Draws every part each frame until done; paint then applies the staged value and removes
         * the text.
         */
        public final void draw(Graphics graphics) {
            if (this.done) {
                return;
            }
            int i = 0;
            while (i < this.parts.length) {
                this.parts[i].draw(graphics);
                if (i == this.parts.length - 1 && this.parts[i].finished) {
                    this.done = true;
                }
                ++i;
            }
        }
    }
}
