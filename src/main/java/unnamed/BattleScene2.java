/*
 * Runs one turn-based battle between the party and a group of monsters, from setup to rewards or
 * defeat. startBattle builds HeroUnit and MonsterUnit objects from GameScreen tables and
 * encounterData, scales monster stats to GameScreen.progressLevel and rolls drops; endBattle
 * releases it all again. handleKey, update and render each walk the open states of actionQueue,
 * the current ActionNode, whose parallel states and done arrays hold numbered states such as the
 * command menu (1) or target choice (2), and switch on the state number. A state closes through
 * finishStep, which moves actionQueue along next and branch links once every state of the node is
 * done; new states are added with queueNext, queueParallel or addToStep. Static fields such as
 * monsters, encounterData, freshBattle and pendingEvent carry data between this class and
 * GameScreen, FieldDirector, BattleScene and BattleRenderer.
 */
package unnamed;

import controller.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene2 {
    /**
     * Set to true in update when a fallen party is revived or the revive event is started; nothing
     * in this class sets it back to false.
     */
    public boolean paused = false;
    /**
     * Cleared in update once it fires and again in endBattle. When the party falls in a battle
     * with freshBattle false, its first entry is read and compared with 999, so it must be set in
     * that case.
     */
    public static int[] pendingEvent = null;
    /**
     * Selects the boss formulas in startBattle for random encounters: a higher attack bonus, a
     * wider HP spread, double experience and more gold per monster.
     */
    public static boolean bossMode = false;
    /**
     * Filled slot by slot in startBattle; slot 1 is loaded only by gameOver, and slots 23 and 30
     * hold the same image. Slots set to null there are never loaded in this class. endBattle
     * clears the whole array.
     */
    public Image[] fightImages = null;
    /**
     * Has 20 slots, of which startBattle loads 0 to 8; drawPartyPanel and drawSpeechBubble read
     * only those.
     */
    public Image[] menuImages = null;
    /**
     * Target mode shared by items, skills and the monster turn: 0 one hero (items aimed at a
     * fallen hero), 1 every living hero, 2 one hero picked in state 7 or 42, 100 a revive item
     * that reloads the stage, and -1 either an unusable item or, during the enemy turn, a monster
     * attack.
     */
    public int attackMode = 0;
    /**
     * Counts update frames in state 30 from 0 to 8; on reaching 9 regeneration is applied and the
     * count restarts. render also uses it to index floatOffsets[1] for the rising regeneration
     * numbers.
     */
    public int frameIndex = 0;
    /**
     * Two rows per number style: row 2k holds x offsets and row 2k + 1 y offsets for style k,
     * taken from damageNumbers[n][1]. A damage number stops at the x row length, 8, while state 30
     * reads floatOffsets[1] with frameIndex 0 to 8, which is why the y rows carry nine entries.
     */
    public int[][] floatOffsets = {{0, -1, -2, -3, -4, -5, -6, -7}, {-50, -70, -80, -85, -88, -90, -91, -92, -93},
            {0, 1, 2, 3, 4, 5, 6, 7}, {-50, -70, -80, -85, -88, -90, -91, -92, -93}};
    /**
     * Reset to 0 at the end of each enemy turn; no code in this class reads it.
     */
    public int turnStage = 0;
    /**
     * Index into heroes of the hero whose turn it is. During the enemy turn, state 2 sets it to
     * the hero a monster attacks. Because startBattle sets partyIndex to the same index, it can
     * also index GameScreen.heroes directly, as several methods do.
     */
    public int activeUnit = 0;
    /**
     * Index of the chosen monster during the hero turn; during the enemy turn it holds the monster
     * that is acting.
     */
    public int targetIndex = 0;
    /**
     * Hero that confirmed the item, saved in state 6 and restored as activeUnit in state 7 before
     * the item takes effect.
     */
    public int itemUser = 0;
    /**
     * Set to 1 when every hero has fallen; nothing in this class resets it.
     */
    public static int battleResult = 0;
    /**
     * Pixel offset of the scrolling description in the submenu pane; advanced by update in state 6
     * and reset to 0 whenever the cursor moves or the menu closes.
     */
    public int descScroll = 0;
    /**
     * Pause counter for descScroll: it counts only while the text sits at its top or bottom; 20
     * starts the scroll and 35 restarts it from the top.
     */
    public int descScrollTimer = 0;
    public int spareCounter = 0;
    /**
     * Level of BattleScene.currentSkill for the acting hero; the MP cost is read from
     * GameData.skillStats[skill][5 + skillLevel]. chooseAutoMenu reads whatever value the last
     * skill left here.
     */
    public int skillLevel = 0;
    /** Side effect (GameData.effectTable row) that BattleRenderer puts on the hit units in states 33 and 41. */
    public int sideEffect = 0;
    /**
     * One HeroUnit per GameScreen.heroes entry, in the same order; this array keeps its order,
     * unlike allUnits.
     */
    public HeroUnit[] heroes = null;
    /**
     * Static, so the other battle classes reach the same monsters; rebuilt by startBattle and set
     * to null by endBattle.
     */
    public static MonsterUnit[] monsters = null;
    /**
     * Item-use effect; created in state 8 and drawn in render over the target hero or over every
     * living hero.
     */
    public Animation effectAnim = null;
    /**
     * Pointer over the chosen unit: render sets action 0 when it points at heroes and action 1
     * when it points at monsters.
     */
    public Animation pointerAnim = null;
    /**
     * Command ring; its action is the highlighted entry 0 to 5, turned into commandType through
     * menuCommands, with 5 standing for the kill menu.
     */
    public Animation menuAnim = null;
    public Animation useItemAnim = null;
    /**
     * Skill animation that render prefers over BattleScene.defaultSkillAnim; loadSkillAnimation
     * replaces it only for skills 0 and 13.
     */
    public Animation skillAnim = null;
    /**
     * Drawn over monsters in action 2 while state 21 is open: action 0 while a skill is set,
     * action 1 when BattleScene.currentSkill is -1.
     */
    public Animation summonAnim = null;
    /**
     * Heroes followed by monsters, re-sorted every update by sortUnitsByDepth so render draws them
     * back to front.
     */
    public BattleUnit[] allUnits = null;
    /**
     * State to reopen after the message of state 4, after backing out of state 2, and after most
     * FieldDirector events in state 27.
     */
    public int lastAction = 0;
    /**
     * Hero index walked through during the level-up phases of the result screen, one hero at a
     * time.
     */
    public int levelUpHero = 0;
    /**
     * Last result of rollCritical; calcPhysicalDamage and calcMagicDamage double their result
     * while it is true.
     */
    public boolean criticalHit = false;
    /**
     * Bit 1 is set by a plain attack and bit 2 by an item use; state 8 clears the byte once the
     * user animation ends, and render draws the item effect only while it is 0.
     */
    public byte actionFlags = 0;
    /**
     * Low 16 bits count rounds, starting at 1; bit 16 is set while the monsters act, so round 3 on
     * the enemy side reads 0x10003. pendingEvent is compared against both halves.
     */
    public int turnSerial = 0;
    /**
     * Frame counter shared by the states; update adds one at its end and wraps it past 100000, so
     * a state sets it to -1 when it must read 0 on the next frame.
     */
    public int stateTimer = 0;
    /**
     * Row of the highlight within the four visible submenu rows, 0 to 3; the selected entry is
     * menuOptions[menuPage + menuCursor].
     */
    public int menuCursor = 0;
    public int menuPage = 0;
    /**
     * Static; shown in the box drawn for state 4.
     */
    public static String messageText = "";
    /**
     * Item id, used as the row of GameScreen.itemTable and GameScreen.itemNames.
     */
    public int selectedItem = 0;
    /**
     * High byte of the item's first itemTable column: bits 0 to 2 give the kind, 0x10 marks items
     * that check hero conditions, 0x20 items aimed at a fallen hero and 0x40 items for the whole
     * party.
     */
    public int itemFlags = 0;
    /**
     * Entries of the open submenu: skill ids for commandType 0, passive ids for 4, indexes into
     * MenuScreen.itemSlots for 3, and item ids 80 to 92 for the shop list (5).
     */
    public int[] menuOptions = null;
    /**
     * Sub-mode of state 8: 0 is a hero using an item, 2 a monster path that moves on to state 23,
     * 3 an effect played before the hero returns to action 0; state 26 sets -1 once the monster is
     * home.
     */
    public int useMode = 0;
    /**
     * Hero picked in states 7 and 42; nextHero and previousHero move it among heroes matching
     * targetDead.
     */
    public int targetHero = 0;
    /**
     * commandType to bring back when the shop list (commandType 5) is closed with key -7.
     */
    public int savedCommand = 0;
    /**
     * Wrapped lines describing the highlighted entry, drawn by drawCommandMenu and measured by
     * update for scrolling.
     */
    public Vector messageLines = new Vector<>();
    /**
     * 1, or 2 when a monster's stats[3] roll succeeds in state 2; the monster hit methods multiply
     * by it, and the hero damage methods reset it to 1.
     */
    public byte damageScale = 1;
    /**
     * Marks the second half of state 8, after the user animation, while the effect animation
     * plays.
     */
    public boolean itemInUse = false;
    /**
     * True from the moment nextHeroTurn hands over until nextMonsterTurn ends the round; handleKey
     * drops every key while it is set.
     */
    public boolean enemyTurn = false;
    /**
     * Steers nextHero and previousHero: true walks over fallen heroes, false over living ones.
     */
    public boolean targetDead = false;
    /**
     * Shake offset applied by render before the battle layers and removed before
     * FieldDirector.paint.
     */
    public int shakeY = 0;
    public int shakeX = 0;
    /**
     * Upward offsets for floating HP/MP changes, indexed by stateTimer 0 to 6; the last three
     * frames switch images and frame 6 clears the changes before drawing.
     */
    public byte[] bobOffsets = {8, 16, 24, 32, 28, 30, 27};
    public boolean[] actedFlags = null;
    /**
     * True when the target choice in state 2 belongs to a skill; false for a plain attack.
     */
    public boolean usingSkill = false;
    /**
     * Current node of the state queue; finishStep moves it along next and branch links, so it can
     * change while the loops in handleKey and update run.
     */
    public ActionNode actionQueue = null;
    /**
     * Drives the skill and monster action states 21, 24, 25 and 43 in both update and render.
     */
    public BattleScene skillScene = new BattleScene(this);
    /**
     * Result screen phase: 0 grows the box, 1 shows experience, 2 announces a level up, 3 lists
     * stat gains and 4 lists gold and drops.
     */
    public int endPhase = 0;
    /**
     * True for a random encounter, where monsters, drops and stats are rolled. False reuses
     * encounterData and table stats; when such a battle ends it is set back to true and the stage
     * reload uses loadStage 7 or 6.
     */
    public static boolean freshBattle = true;
    /** Set by GameScreen when a field battle starts; nothing reads it. */
    public static boolean showIntro = false;
    /** battleId of the field monster that started the battle; nothing reads it. */
    public static int battleId = 0;
    /**
     * Lets a 0x10 item of kind 0 act as a revive that reloads the stage (attackMode 100), and
     * starts FieldDirector event 6 when the party falls with unlock 7 set.
     */
    public static boolean canRevive = false;
    /**
     * Both are reset at the start of each update; they keep the hurt (38 to 40) and faint (32)
     * animations from advancing more than once per frame when several of those states are open.
     */
    public boolean hurtChecked = false;
    public boolean faintChecked = false;
    /**
     * Copied from Unlocks.values[7] in startBattle; decides whether killMenuAnim exists and is
     * updated.
     */
    public static boolean hasSummon = false;
    /**
     * Hint banner phase: 0 slides the text in by halving introX, 1 holds it for 10 frames, 2
     * blinks it for 35 frames.
     */
    public int introPhase = 0;
    public int introTimer = 0;
    public int introX = 0;
    /**
     * Height of the black bar at the top; startBattle sets 20 and update lowers it by 4 per frame
     * once the hint is gone, reaching 0 after five frames.
     */
    public int topBarHeight = 30;
    /**
     * Pairs of bytes, {monster type, stat row}, one pair per monster. With freshBattle false,
     * startBattle reads it as left by earlier code instead of rolling it.
     */
    public static byte[] encounterData = null;
    /**
     * Per hero: attack, defense, blockRate, magic, ward, luck and level at battle start; the
     * result screen shows the gains against these.
     */
    public int[][] statSnapshot = (int[][]) null;
    public BattleRenderer battleRenderer = new BattleRenderer(this);
    /**
     * Entry 0 holds the current alpha and entry 1 a frame count; the rest is one screen-wide,
     * 16-row ARGB strip that render repeats down the screen.
     */
    public int[] flashPixels = null;
    /**
     * Flash fade running; update turns it off after ten frames and leaves overlayColor at 0.
     */
    public static boolean flashActive = false;
    /**
     * -1 means no overlay; any other value fills the whole screen with that color after the
     * background and flash.
     */
    public static int overlayColor = -1;
    public static boolean showSkillName = false;
    /**
     * Auto battle on; update then calls runAutoBattle, which feeds keys to handleKey.
     */
    public boolean autoMode = false;
    /**
     * Set just before runAutoBattle calls handleKey and cleared inside handleKey, so only
     * synthesized keys pass while auto mode runs.
     */
    public boolean autoPending = false;
    public int autoTimer = 0;
    /**
     * Entry index from chooseAutoCommand; compared with menuCursor in state 6 and passed to
     * chooseAutoMenu as a skill id.
     */
    public int autoCommand = 0;
    /**
     * Last visible monster found by findSingleTarget; chooseAutoCommand checks its statuses.
     */
    public int autoTarget = 0;
    /**
     * Set by findSingleTarget: 0 for several monsters, 1 for one monster at 50 HP or more, 2 for
     * one below 50; chooseAutoMenu sets 3 when MP is short.
     */
    public int autoStrategy = 0;
    /**
     * Checked by render while state 1 or 5 is open; it is cleared there and castUltimate is
     * called.
     */
    public static boolean ultimateReady = false;
    /**
     * When set, a fallen party with unlock 7 is restored by reviveParty instead of an event or
     * game over; reviveParty clears it.
     */
    public static boolean reviveAvailable = false;
    /**
     * Set only for parties with companions; while true, update runs the hint phases and keeps the
     * top bar at full height.
     */
    public boolean showHint = false;
    /**
     * menuAnim action to commandType: action 0 gives attack (1), 1 skills (0), 2 items (3), 3
     * passives (4), 4 shop (2).
     */
    public int[] menuCommands = {1, 0, 3, 4, 2};
    public Animation strategyAnim = null;
    public Animation killMenuAnim = null;
    public Animation spiritAnim = null;
    public Animation backgroundAnim = null;
    public Image particleImage = null;
    /**
     * Ten particles per monster, created in state 22 when it dies; render reads a row only after
     * its monster has died.
     */
    public HitEffect[][] hitEffects = (HitEffect[][]) null;
    /**
     * One speech bubble per hero, indexed like heroes.
     */
    public FloatingLabel[] floatLabels = null;
    /**
     * Entries 0 to 3 are picked at random for heroes in the command menu, 5 for a hero whose
     * idleAction is 1, and 7 plus the strategy when the strategy changes.
     */
    public String[] battleLines = {"\u6740!", "\u5c3d\u7ba1\u6765\u5427\uff01", "\u4f7f\u7528\u89c9\u9192\u5427\uff01",
            "\u4ea4\u7ed9\u6211\uff01", "\u8c01\u80fd\u6321\u6211!!!", "\u6551\u6211\uff01", "\u89c9\u9192\u5427\uff01",
            "\u7275\u5236\u654c\u4eba\uff01", "\u5168\u529b\u8fdb\u653b\uff01"};
    /**
     * Row n - 1 holds the {x, y} spots for n monsters, so up to five can be placed; random
     * encounters roll at most three.
     */
    public int[][][] monsterPositions = {{{47, 197}}, {{47, 170}, {57, 225}}, {{47, 160}, {57, 202}, {47, 240}},
            {{35, 190}, {72, 210}, {40, 230}, {77, 250}}, {{35, 190}, {72, 205}, {40, 220}, {77, 235}, {45, 250}}};
    /**
     * Experience for the lead hero; expByHero[h - 1] holds the share of companion h, so the two
     * slots cover parties of up to three heroes.
     */
    public int experience = 0;
    public int[] expByHero = new int[2];
    /**
     * Gold reward, kept in a short, so totals above 32767 wrap.
     */
    public short totalGold = 0;
    /**
     * Item ids rolled in startBattle; an entry of -2 raises MenuScreen.stoneCount instead of
     * adding an item.
     */
    public static short[] dropList = null;
    /**
     * Hero position before it steps out to act; state 23 puts the hero back there.
     */
    public int savedX;
    public int savedY;
    /**
     * Highlighted command: 0 skills, 1 attack, 2 shop, 3 items, 4 passives, 5 the open shop list,
     * 6 kill menu.
     */
    public int commandType;
    /**
     * Current height of the result box, grown in update toward 25 + (heroes + 1) * 21.
     */
    public int resultBoxHeight;
    /**
     * Game over fade strip created by gameOver: one screen-wide, 16-row ARGB buffer.
     */
    public int[] screenPixels;

    /**
     * commandType starts at 1, the command that menuCommands maps to menuAnim action 0; all battle
     * data is built later by startBattle.
     */
    public BattleScene2() {
        byte[] bytes = {1, 2, 3, 4};
        savedX = 0;
        savedY = 0;
        commandType = 1;
        short[] shorts = {60, 72, 155, 72, 133, 32, 80, 32, 83, 113, 137, 113};
        resultBoxHeight = 0;
        screenPixels = null;
    }

    /**
     * Builds one battle: loads images, creates heroes placed by party size, rolls or reuses the
     * encounter and its drops, derives monster stats, experience and gold, then creates the
     * animations, snapshots and queue that the other methods use. update, render, handleKey and
     * endBattle use these arrays without null checks, so this must run first.
     */
    public final void startBattle() {
        shakeX = 0;
        shakeY = 0;
        // hasSummon is only turned on here within this class; endBattle turns it off.
        if (Unlocks.values[7] != 0) {
            hasSummon = true;
        }
        System.out.println("/////////////////////////////////////////");
        introPhase = 0;
        introTimer = 0;
        levelUpHero = 0;
        // The bar starts at 20 pixels and shrinks in update once the hint is over.
        topBarHeight = 20;
        commandType = 1;
        // The hint text starts at the right edge; update halves introX each frame until it reaches
        // 0.
        introX = GameConfig.screenWidth;
        summonAnim = new Animation("/animationFile/skill01", 0);
        skillAnim = null;
        menuImages = new Image[20];
        // Only the first nine menu images are loaded, named by their index.
        for (int i = 0; i < 9; i++) {
            menuImages[i] = DrawUtil.loadImage(new StringBuffer().append("/fightmenu/-").append(i).append(".png").toString());
        }
        fightImages = new Image[47];
        backgroundAnim = new Animation(new StringBuffer().append("/animationFile/fight").append(FieldDirector.backgroundId).toString(), 0);
        fightImages[4] = null;
        fightImages[5] = null;
        fightImages[6] = null;
        fightImages[11] = DrawUtil.loadImage("/animationFile/fight/bloodLine.png");
        fightImages[12] = DrawUtil.loadImage("/animationFile/fight/fightHP.png");
        fightImages[13] = DrawUtil.loadImage("/fightmenu/13.png");
        fightImages[14] = DrawUtil.loadImage("/animationFile/fight/dodge.png");
        fightImages[15] = DrawUtil.loadImage("/fightmenu/11.png");
        fightImages[18] = DrawUtil.loadImage("/fightmenu/8.png");
        fightImages[19] = DrawUtil.loadImage("/fightmenu/0.png");
        fightImages[20] = null;
        fightImages[21] = null;
        fightImages[22] = null;
        fightImages[23] = DrawUtil.loadImage("/gamemenu/6.png");
        fightImages[24] = null;
        fightImages[25] = null;
        fightImages[26] = DrawUtil.loadImage("/fightmenu/9.png");
        fightImages[27] = DrawUtil.loadImage("/fightmenu/10.png");
        fightImages[28] = DrawUtil.loadImage("/fightmenu/12.png");
        fightImages[29] = DrawUtil.loadImage("/fightmenu/14.png");
        // Both slots share one image, so drawing code may use either index.
        fightImages[30] = fightImages[23];
        fightImages[31] = DrawUtil.loadImage("/animationFile/fight/immune.png");
        fightImages[32] = DrawUtil.loadImage("/fightmenu/16.png");
        fightImages[33] = DrawUtil.loadImage("/gamemenu/block.png");
        fightImages[34] = null;
        fightImages[35] = null;
        fightImages[36] = null;
        fightImages[37] = null;
        fightImages[38] = null;
        fightImages[39] = null;
        fightImages[40] = null;
        fightImages[41] = null;
        fightImages[42] = null;
        fightImages[43] = null;
        fightImages[44] = null;
        fightImages[45] = DrawUtil.loadImage("/systemmenu/0.png");
        fightImages[46] = DrawUtil.loadImage("/gamemenu/46.png");
        heroes = new HeroUnit[GameScreen.heroes.length];
        int spare = 0;
        int extra = 0;
        int other = 0;
        // Each unit's animation path comes from the hero's heroClass, and partyIndex is set to h,
        // so a unit's index and partyIndex agree for the whole battle.
        for (int h = 0; h < GameScreen.heroes.length; h++) {
            heroes[h] = new HeroUnit(new StringBuffer().append("/animationFile/hero10")
                    .append(GameScreen.heroes[h].heroClass).toString(), 0);
            heroes[h].setAction(0);
            ((HeroUnit) heroes[h]).partyIndex = h;
        }
        // Fixed spots for one to three heroes; any other party size keeps whatever position
        // HeroUnit starts with.
        switch (heroes.length) {
            case 1:
                heroes[0].x = 202;
                heroes[0].y = 197;
                break;
            case 2:
                heroes[0].x = 205;
                heroes[0].y = 225;
                heroes[1].x = 205;
                heroes[1].y = 185;
                break;
            case 3:
                heroes[1].x = 200;
                heroes[1].y = 155;
                heroes[0].x = 180;
                heroes[0].y = 202;
                heroes[2].x = 202;
                heroes[2].y = 238;
                break;
            default:
                break;
        }
        int monsterCount = 0;
        int len;
        // Random encounter: a roll below 20 gives one monster, below 50 two and below 100 three.
        // Each monster then picks a kind from FieldDirector.encounterTable on its own, so kinds
        // may repeat.
        if (freshBattle) {
            int roll;
            if ((roll = DrawUtil.random(100)) < 20) {
                monsterCount = 1;
            } else if (roll < 50) {
                monsterCount = 2;
            } else if (roll < 100) {
                monsterCount = 3;
            }
            // encounterTable holds {type, stat row} pairs, so half its length is the number of
            // kinds.
            int kinds = FieldDirector.encounterTable.length / 2;
            System.out.println(new StringBuffer().append("\u6709\u51e0\u79cd\u602a n = ").append(kinds).toString());
            len = monsterCount * 2;
            System.out.println(new StringBuffer().append("\u6218\u6597\u6709\u51e0\u4e2a\u602a*2 len = ").append(len)
                    .toString());
            encounterData = new byte[len];
            for (int pos = 0; pos < len; pos += 2) {
                int pick = DrawUtil.random(kinds);
                System.out.println(new StringBuffer().append("\u62bd\u5230\u8c01\u4e86 ran = ").append(pick).toString());
                // The picked pair is copied as is: pick * 2 addresses its type and pick * 2 + 1
                // its stat row.
                encounterData[pos] = FieldDirector.encounterTable[pick * 2];
                encounterData[pos + 1] = FieldDirector.encounterTable[pick * 2 + 1];
                System.out.println(new StringBuffer().append(GameScreen.dropTables[encounterData[pos + 1]].length)
                        .append("\u4e2a\u7269\u54c1").toString());
                // Each drop row is {item id, percent chance}; a roll below the percent adds the
                // item, and every row is rolled on its own, so one monster can drop several items.
                for (int drop = 0; drop < GameScreen.dropTables[encounterData[pos + 1]].length; drop++) {
                    if (DrawUtil.random(100) < GameScreen.dropTables[encounterData[pos + 1]][drop][1]) {
                        addDrop((short) GameScreen.dropTables[encounterData[pos + 1]][drop][0]);
                        System.out.println(new StringBuffer().append("\u6dfb\u52a0\u7269\u54c1 ")
                                .append(GameScreen.dropTables[encounterData[pos + 1]][drop][0]).toString());
                    }
                }
            }
            // With no drop rolled dropList would still be null; the empty array lets the result
            // screen loop over it.
            if (dropList == null) {
                dropList = new short[0];
            }
            for (int n = 0; n < dropList.length; n++) {
                System.out.print(new StringBuffer().append(dropList[n]).append(" ").toString());
            }
            System.out.println();
            monsters = new MonsterUnit[len / 2];
        } else {
            len = encounterData.length;
            monsters = new MonsterUnit[len / 2];
            for (int pos = 0; pos < len; pos += 2) {
                System.out.println(new StringBuffer().append(GameScreen.dropTables[encounterData[pos + 1]].length)
                        .append("\u4e2a\u7269\u54c1").toString());
                for (int drop = 0; drop < GameScreen.dropTables[encounterData[pos + 1]].length; drop++) {
                    if (DrawUtil.random(100) < GameScreen.dropTables[encounterData[pos + 1]][drop][1]) {
                        addDrop((short) GameScreen.dropTables[encounterData[pos + 1]][drop][0]);
                        System.out.println(new StringBuffer().append("\u6dfb\u52a0\u7269\u54c1 ")
                                .append(GameScreen.dropTables[encounterData[pos + 1]][drop][0]).toString());
                    }
                }
            }
            if (dropList == null) {
                dropList = new short[0];
            }
        }
        // Rewards start at zero and accumulate per monster in the loop below.
        experience = 0;
        expByHero[0] = 0;
        expByHero[1] = 0;
        totalGold = 0;
        int pos = 0;
        int slot = 0;
        while (pos < len) {
            byte monsterType = encounterData[pos];
            // The monster type picks the animation file; the stat row picks stats, skills and
            // drops.
            monsters[slot] = new MonsterUnit(new StringBuffer().append("/animationFile/monster").append(monsterType).toString(), 0, monsterType);
            monsters[slot].setAction(0);
            byte statRow = encounterData[pos + 1];
            // Only the first nine stat columns are copied; stats[9], taken from column 11, lifts
            // the HP bar above the monster, and stats[10] is set below as the maximum HP.
            System.arraycopy(GameScreen.monsterStats[statRow], 0, monsters[slot].stats, 0, 9);
            monsters[slot].skillTable = GameScreen.monsterSkills[statRow];
            monsters[slot].stats[9] = GameScreen.monsterStats[statRow][11];
            // Random encounters replace the table stats with values derived from progressLevel
            // plus the table values; scripted ones keep the table stats and take experience and
            // gold from columns 9 and 10.
            if (freshBattle) {
                if (bossMode) {
                    // Boss attack bonus percent: 10 plus 3 per three levels. At progressLevel 12
                    // it is 10 + 12 / 3 * 3 = 22; the normal formula below gives 5 + 12 / 4 * 3 =
                    // 14.
                    int bonus = 10 + GameScreen.progressLevel / 3 * 3;
                    monsters[slot].stats[1] = GameData.statAtLevel(GameScreen.progressLevel, 0) * bonus / 100
                            + (GameData.statAtLevel(GameScreen.progressLevel, 2) + GameData.statAtLevel(GameScreen.progressLevel, 6)) / 2;
                    // Bosses add a random part of up to a fifth of their attack before the table
                    // attack.
                    monsters[slot].stats[1] += DrawUtil.random(monsters[slot].stats[1] / 5) + GameScreen.monsterStats[statRow][1];
                    // Fewer heroes weaken the monster by 30% per missing hero: 1000 attack stays
                    // 1000 with three heroes, becomes 700 with two and 400 with one.
                    monsters[slot].stats[1] -= monsters[slot].stats[1] * (3 - heroes.length) * 30 / 100;
                    // Boss HP starts at statAtLevel(level, 5) * 145 / 100 * 4 and then varies from
                    // minus 10% to about plus 40%: a base of 580 becomes 522 plus random(290).
                    monsters[slot].stats[0] = GameData.statAtLevel(GameScreen.progressLevel, 5) * 145 / 100 * 4;
                    monsters[slot].stats[0] = monsters[slot].stats[0] - monsters[slot].stats[0] / 10 + DrawUtil.random(monsters[slot].stats[0] / 2);
                    // Each full ten levels multiply HP by 1.2; at level 25 that happens twice, so
                    // 600 becomes 720 and then 864.
                    int boosts = GameScreen.progressLevel / 10;
                    for (int n = 0; n < boosts; n++) {
                        monsters[slot].stats[0] = monsters[slot].stats[0] * 120 / 100;
                    }
                    monsters[slot].stats[0] += GameScreen.monsterStats[statRow][0];
                    // HP gets the same 30% cut per missing hero as attack, after the table HP is
                    // added.
                    monsters[slot].stats[0] -= monsters[slot].stats[0] * (3 - heroes.length) * 30 / 100;
                    // Defense and ward use the same bonus percent on their level stats plus the
                    // table value.
                    monsters[slot].stats[2] = GameData.statAtLevel(GameScreen.progressLevel, 1) * bonus / 100 + GameScreen.monsterStats[statRow][2];
                    monsters[slot].stats[6] = GameData.statAtLevel(GameScreen.progressLevel, 5) * bonus / 100 + GameScreen.monsterStats[statRow][6];
                    // Boss experience is expForLevel(level) / divisor * 2, with divisor 4 plus 3
                    // per ten levels; level 25 gives a divisor of 10.
                    int expDivisor = 4 + GameScreen.progressLevel / 10 * 3;
                    experience += GameData.expForLevel(GameScreen.progressLevel) / expDivisor * 2;
                    // Boss gold: 25 plus 18 per ten levels, 61 at level 25.
                    totalGold += GameScreen.progressLevel / 10 * 18 + 25;
                    System.out.println("boss:");
                    System.out.println(new StringBuffer().append("hp = ").append(monsters[slot].stats[0]).toString());
                    System.out.println(new StringBuffer().append("\u7269\u653b = ").append(monsters[slot].stats[1]).toString());
                    System.out.println(new StringBuffer().append("\u7269\u9632 = ").append(monsters[slot].stats[2]).toString());
                    System.out.println(new StringBuffer().append("\u9b54\u9632 = ").append(monsters[slot].stats[6]).toString());
                    System.out.println(new StringBuffer().append("\u7ecf\u9a8c = ").append(experience).toString());
                    System.out.println(new StringBuffer().append("\u91d1\u94b1 = ").append(totalGold).toString());
                    System.out.println();
                } else {
                    // Normal monsters get a smaller attack bonus and no random attack part.
                    int bonus = 5 + GameScreen.progressLevel / 4 * 3;
                    monsters[slot].stats[1] = GameData.statAtLevel(GameScreen.progressLevel, 0) * bonus / 100
                            + (GameData.statAtLevel(GameScreen.progressLevel, 2) + GameData.statAtLevel(GameScreen.progressLevel, 6)) / 2;
                    monsters[slot].stats[1] += GameScreen.monsterStats[statRow][1];
                    monsters[slot].stats[1] -= monsters[slot].stats[1] * (3 - heroes.length) * 30 / 100;
                    monsters[slot].stats[0] = GameData.statAtLevel(GameScreen.progressLevel, 5) * 145 / 100 * 4;
                    // Normal monsters vary HP only from minus 10% to about plus 10%: a base of 580
                    // becomes 522 plus random(116).
                    monsters[slot].stats[0] = monsters[slot].stats[0] - monsters[slot].stats[0] / 10 + DrawUtil.random(monsters[slot].stats[0] / 5);
                    int boosts = GameScreen.progressLevel / 10;
                    for (int n = 0; n < boosts; n++) {
                        monsters[slot].stats[0] = monsters[slot].stats[0] * 120 / 100;
                    }
                    monsters[slot].stats[0] += GameScreen.monsterStats[statRow][0];
                    monsters[slot].stats[0] -= monsters[slot].stats[0] * (3 - heroes.length) * 30 / 100;
                    monsters[slot].stats[2] = GameData.statAtLevel(GameScreen.progressLevel, 1) * bonus / 100 + GameScreen.monsterStats[statRow][2];
                    monsters[slot].stats[6] = GameData.statAtLevel(GameScreen.progressLevel, 5) * bonus / 100 + GameScreen.monsterStats[statRow][6];
                    int expDivisor = 4 + GameScreen.progressLevel / 10 * 3;
                    // Normal monsters give half the boss experience with the same divisor.
                    experience += GameData.expForLevel(GameScreen.progressLevel) / expDivisor;
                    // Normal gold: 12 plus 9 per ten levels, 30 at level 25.
                    totalGold += GameScreen.progressLevel / 10 * 9 + 12;
                    System.out.println(new StringBuffer().append("hp = ").append(monsters[slot].stats[0]).toString());
                    System.out.println(new StringBuffer().append("\u7269\u653b = ").append(monsters[slot].stats[1]).toString());
                    System.out.println(new StringBuffer().append("\u7269\u9632 = ").append(monsters[slot].stats[2]).toString());
                    System.out.println(new StringBuffer().append("\u9b54\u9632 = ").append(monsters[slot].stats[6]).toString());
                    System.out.println(new StringBuffer().append("\u7ecf\u9a8c = ").append(experience).toString());
                    System.out.println(new StringBuffer().append("\u91d1\u94b1 = ").append(totalGold).toString());
                    System.out.println();
                }
            } else {
                // Scripted monsters take gold from column 10 and experience from column 9 of their
                // stat row.
                totalGold += GameScreen.monsterStats[statRow][10];
                experience += GameScreen.monsterStats[statRow][9];
            }
            // Companion h + 1 gets the running experience total plus its soulBonus(10) percent,
            // where a return of 1 means no bonus. Recomputing after every monster keeps the share
            // in step with the cumulative total: 200 with bonus 15 becomes 230.
            for (int h = 0; h < heroes.length - 1; h++) {
                expByHero[h] = experience;
                int soulBonus;
                if ((soulBonus = GameScreen.heroes[h + 1].soulBonus(10)) != 1) {
                    System.out.println("\u6c14\u9b42\u5f15");
                    expByHero[h] += expByHero[h] * soulBonus / 100;
                }
            }
            // The HP after all adjustments becomes the maximum used for HP bars and the
            // regeneration cap.
            monsters[slot].stats[10] = monsters[slot].stats[0];
            pos += 2;
            slot++;
        }
        int goldFactor;
        // Gold is multiplied by Unlocks.values[3] * 2, or left as is when that is 0: a value of 1
        // doubles the reward.
        if ((goldFactor = Unlocks.values[3] * 2) == 0) {
            goldFactor = 1;
        }
        totalGold *= goldFactor;
        // The placement row is chosen by monster count, so three monsters use row 2 and its three
        // spots.
        for (int n = 0; n < len / 2; n++) {
            monsters[n].x = monsterPositions[len / 2 - 1][n][0];
            monsters[n].y = monsterPositions[len / 2 - 1][n][1];
            monsters[n].homeX = monsterPositions[len / 2 - 1][n][0];
            monsters[n].homeY = monsterPositions[len / 2 - 1][n][1];
        }
        // Sets the battle music file; it only plays when sound is enabled, looping with count -1.
        GameConfig.soundPlayer.fileName = "6.mid";
        FieldDirector.stepCounter = 0;
        if (GameConfig.soundEnabled) {
            GameConfig.soundPlayer.stop();
            GameConfig.soundPlayer.setLoopCount(-1);
            GameConfig.soundPlayer.play();
        }
        for (int h = 0; h < heroes.length; h++) {
            heroes[h].hpChange = 0;
            heroes[h].applyHpChange();
        }
        // Pointer, command ring and soul animations are created per battle and released by
        // endBattle where it holds them.
        pointerAnim = new Animation("/animationFile/point", 0);
        menuAnim = new Animation("/animationFile/menu", 0);
        spiritAnim = new Animation("/animationFile/tamashi", 0);
        particleImage = DrawUtil.loadImage("/CG/lizi4.png");
        // Particle slots stay empty until a monster dies; state 22 then fills that monster's row.
        hitEffects = new HitEffect[monsters.length][10];
        // The strategy icon and the hint exist only when companions are present.
        if (heroes.length > 1) {
            strategyAnim = new Animation("/animationFile/strategy", 0);
            strategyAnim.setAction(GameData.strategy);
            showHint = true;
        }
        if (hasSummon) {
            killMenuAnim = new Animation("/animationFile/menusha", 0);
        }
        activeUnit = 0;
        attackMode = 0;
        // The round counter starts at 1 with the hero side active (bit 16 clear).
        turnSerial = 1;
        actedFlags = new boolean[heroes.length];
        // Taken before any experience is gained, so the result screen can show per-stat gains and
        // the level before the level up.
        statSnapshot = new int[heroes.length][7];
        for (int h = 0; h < heroes.length; h++) {
            statSnapshot[h][0] = GameScreen.heroes[h].attack;
            statSnapshot[h][1] = GameScreen.heroes[h].defense;
            statSnapshot[h][2] = GameScreen.heroes[h].blockRate;
            statSnapshot[h][3] = GameScreen.heroes[h].magic;
            statSnapshot[h][4] = GameScreen.heroes[h].ward;
            statSnapshot[h][5] = GameScreen.heroes[h].luck;
            statSnapshot[h][6] = GameScreen.heroes[h].level;
        }
        for (int h = 0; h < heroes.length; h++) {
            actedFlags[h] = false;
        }
        // Heroes first, monsters after; sortUnitsByDepth reorders this array only, not heroes or
        // monsters.
        allUnits = new BattleUnit[heroes.length + monsters.length];
        for (int h = 0; h < heroes.length; h++) {
            allUnits[h] = heroes[h];
        }
        for (int n = 0; n < monsters.length; n++) {
            allUnits[n + heroes.length] = monsters[n];
        }
        floatLabels = new FloatingLabel[heroes.length];
        for (int n = 0; n < floatLabels.length; n++) {
            floatLabels[n] = new FloatingLabel(n);
        }
        // The queue starts as a single node holding state 1, the command menu.
        actionQueue = new ActionNode(1);
        for (int n = 0; n < floatLabels.length; n++) {
            floatLabels[n].reset();
        }
        // Each hero's state is refreshed before its idle action is set, the same order
        // nextMonsterTurn uses at the end of a round.
        for (int h = 0; h < heroes.length; h++) {
            heroes[h].refreshState(0, this);
            heroes[h].setAction(heroes[h].idleAction);
        }
        // Shared fallback skill animation, drawn by render whenever skillAnim is null.
        BattleScene.defaultSkillAnim = new Animation("/animationFile/skill", 0);
    }

    /**
     * Appends one id by copying into an array one longer; the first call creates a one-entry
     * array. Adding 7 to {3, 5} gives {3, 5, 7}; duplicates are kept, so an item rolled twice is
     * granted twice.
     */
    private static void addDrop(short dropId) {
        if (dropList == null) {
            dropList = new short[1];
            dropList[0] = dropId;
            return;
        }
        short[] newList = new short[dropList.length + 1];
        for (int i = 0; i < dropList.length; i++) {
            newList[i] = dropList[i];
        }
        newList[dropList.length] = dropId;
        dropList = newList;
    }

    /**
     * Releases what startBattle created and clears per-battle state and rewards, including the
     * static dropList. It uses allUnits and summonAnim without null checks, so it expects
     * startBattle to have run.
     */
    public final void endBattle() {
        resetAutoState();
        if (backgroundAnim != null) {
            backgroundAnim.release();
            backgroundAnim = null;
        }
        activeUnit = 0;
        targetIndex = 0;
        lastAction = 0;
        turnSerial = 0;
        stateTimer = 0;
        menuCursor = 0;
        menuPage = 0;
        messageText = "";
        selectedItem = 0;
        itemFlags = 0;
        menuOptions = null;
        useMode = 0;
        targetHero = 0;
        damageScale = 1;
        itemInUse = false;
        enemyTurn = false;
        experience = 0;
        expByHero[0] = 0;
        expByHero[1] = 0;
        totalGold = 0;
        dropList = null;
        int spare = 0;
        // Image arrays are emptied slot by slot and then dropped.
        for (int n = 0; fightImages != null && n < fightImages.length; n++) {
            fightImages[n] = null;
        }
        fightImages = null;
        for (int n = 0; menuImages != null && n < menuImages.length; n++) {
            menuImages[n] = null;
        }
        menuImages = null;
        for (int n = 0; n < allUnits.length; n++) {
            allUnits[n] = null;
        }
        // Fallen heroes get a +1 HP change applied before their units are released.
        for (int h = 0; heroes != null && h < heroes.length; h++) {
            if (heroes[h] != null && !heroes[h].alive) {
                heroes[h].hpChange = 1;
                heroes[h].applyHpChange();
            }
        }
        for (int h = 0; heroes != null && h < heroes.length; h++) {
            heroes[h].release();
            heroes[h] = null;
        }
        heroes = null;
        for (int n = 0; monsters != null && n < monsters.length; n++) {
            monsters[n].release();
            monsters[n] = null;
        }
        monsters = null;
        summonAnim.release();
        if (effectAnim != null) {
            effectAnim.release();
            effectAnim = null;
        }
        if (pointerAnim != null) {
            pointerAnim.release();
            pointerAnim = null;
        }
        // Description lines and the game over strip belong to this battle only.
        messageLines.removeAllElements();
        screenPixels = null;
        if (menuAnim != null) {
            menuAnim.release();
        }
        if (useItemAnim != null) {
            useItemAnim.release();
        }
        // Music stops; the static flags that would carry into the next battle are cleared last.
        GameConfig.soundPlayer.stop();
        ultimateReady = false;
        canRevive = false;
        pendingEvent = null;
        hasSummon = false;
        showHint = false;
    }

    /**
     * Handles one key press for every open state in the queue. Keys come from ActionUtil.mapKey:
     * -1/-2 are up/down, -3/-4 are left/right, -5 confirms, -7 backs out and 51 toggles auto
     * battle. While monsters act, input is ignored.
     */
    public final void handleKey(int keyCode) {
        int key = ActionUtil.mapKey(keyCode);
        // The enemy turn runs without input, so every key is dropped, including the auto mode
        // toggle.
        if (enemyTurn) {
            return;
        }
        // Key 51 during auto mode turns it off and does nothing else. The same key in state 1
        // turns it on.
        if (autoMode && GameScreen.autoBattleUnlocked && key == 51) {
            resetAutoState();
            return;
        }
        // While auto battle runs, a key only passes when runAutoBattle set autoPending just before
        // calling; it is cleared here so the next real key is ignored again.
        if (autoMode && !autoPending && GameScreen.autoBattleUnlocked) {
            return;
        }
        if (autoMode && GameScreen.autoBattleUnlocked) {
            autoPending = false;
        }
        int value = 0;
        int index = 0;
        int spare = 0;
        // Every open state of the current node sees the same key. Branches that call finishStep or
        // add states may replace actionQueue, and the loop then reads the new node's arrays.
        for (int step = 0; step < actionQueue.states.length; step++) {
            if (!actionQueue.done[step]) {
                stateSwitch: switch (actionQueue.states[step]) {
                    case 1:
                        // main command menu
                        switch (key) {
                            // Back swaps between the two strategy values when companions are
                            // present. battleLines has nine entries, so 7 + strategy stays in
                            // range only for strategies 0 and 1.
                            case -7:
                                if (heroes.length > 1) {
                                    GameData.strategy = GameData.strategy == GameConfig.strategyFirst
                                            ? GameConfig.strategySecond : GameConfig.strategyFirst;
                                    floatLabels[0].show(battleLines[7 + GameData.strategy]);
                                    strategyAnim.setAction(GameData.strategy);
                                }
                                continue;
                            case -5: {
                                // Attack: the target starts at the highest-indexed living monster.
                                // The scan expects at least one living monster; with none, index
                                // would run below 0.
                                if (commandType == 1) {
                                    index = monsters.length - 1;
                                    while (true) {
                                        if (monsters[index].alive) {
                                            targetIndex = index;
                                            lastAction = actionQueue.states[step];
                                            usingSkill = false;
                                            // The hero with partyIndex 1 skips target choice:
                                            // state 2 is queued and confirmed at once through a
                                            // recursive handleKey(-5).
                                            if (((HeroUnit) heroes[activeUnit]).partyIndex == 1) {
                                                queueNext(2, actionQueue);
                                                finishStep(step);
                                                handleKey(-5);
                                                return;
                                            }
                                            // With a single visible monster, autoTargetIfSingle
                                            // has already queued and confirmed state 2; otherwise
                                            // the player chooses in state 2.
                                            if (!autoTargetIfSingle(step)) {
                                                queueNext(2, actionQueue);
                                                finishStep(step);
                                            }
                                            break stateSwitch;
                                        }
                                        index--;
                                    }
                                }
                                // Commands 0, 2, 3, 4 and 6 go on below; attack never reaches this
                                // point, and 5 is ignored here.
                                if (commandType != 0 && commandType != 2 && commandType != 3 && commandType != 4
                                        && commandType != 6) {
                                    continue;
                                }
                                switch (commandType) {
                                    case 0:
                                        // Skills list the hero's skillIds and describe the first
                                        // one at skillLevels[0], wrapped to 110 pixels.
                                        menuOptions = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillIds;
                                        messageLines.removeAllElements();
                                        DrawUtil.wrapText(messageLines, GameData.formatDescription(
                                                GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillIds[0],
                                                GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillLevels[0]), 110, 0);
                                        break;
                                    // Shop: commandType becomes 5 and the list holds the thirteen
                                    // item ids 80 to 92 with the first selected. savedCommand
                                    // brings back 2 when the list closes.
                                    case 2: {
                                        savedCommand = commandType;
                                        commandType = 5;
                                        menuOptions = null;
                                        menuOptions = new int[13];
                                        selectedItem = 80;
                                        value = 80;
                                        int n = 0;
                                        while (n < 13) {
                                            menuOptions[n] = value;
                                            n++;
                                            value++;
                                        }
                                        selectedItem = menuOptions[0];
                                        messageLines.removeAllElements();
                                        DrawUtil.wrapText(messageLines, GameScreen.itemNames[selectedItem][1], 75, 0);
                                        menuCursor = 0;
                                        menuPage = 0;
                                        queueNext(6, actionQueue);
                                        finishStep(step);
                                        for (int l = 0; l < floatLabels.length; l++) {
                                            floatLabels[l].clear();
                                        }
                                        break;
                                    }
                                    // Items: only inventory slots whose item has 0x08 set in the
                                    // high byte are listed, counted first and then stored as slot
                                    // indexes. With slots holding ids {4, 7, 9} where 4 and 9
                                    // qualify, menuOptions becomes {0, 2}.
                                    case 3:
                                        MenuScreen.usableCount = 0;
                                        for (int n = 0; n < MenuScreen.itemCount; n++) {
                                            if ((GameScreen.itemTable[MenuScreen.itemSlots[n][0]][0] >> 8 & 8) != 0) {
                                                MenuScreen.usableCount++;
                                            }
                                        }
                                        if (MenuScreen.usableCount != 0) {
                                            menuOptions = null;
                                            menuOptions = new int[MenuScreen.usableCount];
                                            value = 0;
                                            for (int n = 0; n < MenuScreen.itemCount; n++) {
                                                if ((GameScreen.itemTable[MenuScreen.itemSlots[n][0]][0] >> 8 & 8) != 0) {
                                                    menuOptions[value] = n;
                                                    value++;
                                                }
                                            }
                                            selectedItem = MenuScreen.itemSlots[menuOptions[0]][0];
                                            messageLines.removeAllElements();
                                            DrawUtil.wrapText(messageLines, GameScreen.itemNames[selectedItem][1], 75, 0);
                                            break;
                                        }
                                        // No usable item: a message shows in state 4 and the
                                        // command menu comes back on the next key.
                                        messageText = "\u65e0\u4efb\u4f55\u836f\u54c1";
                                        lastAction = actionQueue.states[step];
                                        queueNext(4, actionQueue);
                                        finishStep(step);
                                        return;
                                    case 4:
                                        // Passives list passiveIds and describe the first one at
                                        // skillLevels[4].
                                        menuOptions = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].passiveIds;
                                        messageLines.removeAllElements();
                                        DrawUtil.wrapText(messageLines, GameData.formatDescription(
                                                GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].passiveIds[0],
                                                GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillLevels[4]), 110, 0);
                                        break;
                                    // Kill menu: with its animation present and unlock 7 set,
                                    // FieldDirector event 8 starts, and state 27 later opens
                                    // target choice for it. Without the animation a message shows.
                                    // In every case the key handling ends here.
                                    case 6:
                                        if (killMenuAnim != null) {
                                            if (Unlocks.values[7] != 0) {
                                                FieldDirector.startEvent(8);
                                                return;
                                            }
                                        } else {
                                            messageText = "\u79d2\u6740\u6682\u672a\u5f00\u542f";
                                            lastAction = actionQueue.states[step];
                                            queueNext(4, actionQueue);
                                            finishStep(step);
                                        }
                                        return;
                                    default:
                                        break;
                                }
                                // Skills, passives and a filled item list open the submenu (state
                                // 6) at its first entry and clear the speech bubbles.
                                menuCursor = 0;
                                menuPage = 0;
                                queueNext(6, actionQueue);
                                finishStep(step);
                                for (int l = 0; l < floatLabels.length; l++) {
                                    floatLabels[l].clear();
                                }
                                continue;
                            }
                            // Entries 0 to 2 cycle backwards (0 to 2, 2 to 1, 1 to 0); from 3, 4
                            // or 5 the highlight jumps to 2, resetting the kill menu highlight
                            // when leaving 5.
                            case -4: {
                                int option;
                                if ((option = menuAnim.action) != 3 && option != 4 && option != 5) {
                                    if (--option < 0) {
                                        option = 2;
                                    }
                                } else {
                                    if (option == 5) {
                                        killMenuAnim.setAction(0);
                                    }
                                    option = 2;
                                }
                                menuAnim.setAction(option);
                                if (option < 5) {
                                    commandType = menuCommands[option];
                                }
                                continue;
                            }
                            // Entries 0 to 2 cycle forwards (0 to 1, 1 to 2, 2 to 0); from 3, 4 or
                            // 5 the highlight jumps to 1.
                            case -3: {
                                int option;
                                if ((option = menuAnim.action) != 3 && option != 4 && option != 5) {
                                    if (++option == 3) {
                                        option = 0;
                                    }
                                } else {
                                    if (option == 5) {
                                        killMenuAnim.setAction(0);
                                    }
                                    option = 1;
                                }
                                menuAnim.setAction(option);
                                if (option < 5) {
                                    commandType = menuCommands[option];
                                }
                                continue;
                            }
                            // Down walks the column 0, 4, 5, 3 and back to 0, where 5 exists only
                            // with killMenuAnim; without it the walk is 0, 4, 3, 0. From 1 or 2 it
                            // jumps to 4.
                            case -2: {
                                int option;
                                if ((option = menuAnim.action) != 1 && option != 2) {
                                    if (--option < 0) {
                                        option = 4;
                                    } else if (option == 3) {
                                        if (killMenuAnim != null) {
                                            option = 5;
                                            killMenuAnim.setAction(1);
                                        }
                                    } else if (option == 2) {
                                        option = 0;
                                    } else if (option == 4) {
                                        option = 3;
                                        killMenuAnim.setAction(0);
                                    }
                                } else {
                                    option = 4;
                                }
                                menuAnim.setAction(option);
                                // Entry 5 has no slot in menuCommands and maps to commandType 6.
                                if (option < 5) {
                                    commandType = menuCommands[option];
                                    continue;
                                }
                                commandType = 6;
                                continue;
                            }
                            // Up walks the same column the other way: 0, 3, 5, 4, 0, or 0, 3, 4, 0
                            // without the kill menu. From 1 or 2 it jumps to 3.
                            case -1: {
                                int option;
                                if ((option = menuAnim.action) != 1 && option != 2) {
                                    if (++option == 1) {
                                        option = 3;
                                    } else if (option == 4) {
                                        if (killMenuAnim != null) {
                                            option = 5;
                                            killMenuAnim.setAction(1);
                                        }
                                    } else if (option == 5) {
                                        option = 0;
                                    } else if (option == 6) {
                                        option = 4;
                                        killMenuAnim.setAction(0);
                                    }
                                } else {
                                    option = 3;
                                }
                                menuAnim.setAction(option);
                                if (option < 5) {
                                    commandType = menuCommands[option];
                                    continue;
                                }
                                commandType = 6;
                                continue;
                            }
                            // Key 51 starts auto battle when unlocked; the check at the top of
                            // handleKey turns it off again.
                            case 51:
                                if (GameScreen.autoBattleUnlocked) {
                                    autoMode = true;
                                    autoTimer = 0;
                                    System.out.println("\u81ea\u52a8\u6218\u6597");
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 2:
                        // choosing a monster target
                        switch (key) {
                            // Back reopens the state recorded in lastAction; finishStep after the
                            // switch closes state 2.
                            case -7:
                                queueNext(lastAction, actionQueue);
                                break;
                            case -5:
                                // The hero's spot is saved so state 23 can return it there after
                                // the action.
                                savedX = heroes[activeUnit].x;
                                savedY = heroes[activeUnit].y;
                                heroes[activeUnit].acted = true;
                                if (usingSkill) {
                                    queueNext(21, actionQueue);
                                    heroes[activeUnit].setAction(3);
                                    // Skills chosen from the skill list pay MP; special skills pay
                                    // rage instead.
                                    if (commandType == 0) {
                                        // Skill cost: MP comes from GameData.skillStats[skill][5 + level]
                                        // and is clamped at 0. Using a skill also adds 10 rage,
                                        // capped at maxRage.
                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp -= GameData.skillStats[BattleScene.currentSkill][5 + skillLevel];
                                        if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp < 0) {
                                            GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp = 0;
                                        }
                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage += 10;
                                        if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage >= GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage) {
                                            GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage;
                                        }
                                    } else {
                                        // Special skills cost rage, read from the same skillStats
                                        // column scheme.
                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage
                                                - GameData.skillStats[menuOptions[menuPage + menuCursor]][GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex]
                                                .getSkillLevel(menuOptions[menuPage + menuCursor]) + 5];
                                    }
                                    // Skills 10 to 12 start the screen flash: alpha and frame
                                    // count begin at 0, and update raises the alpha of every pixel
                                    // each frame.
                                    switch (BattleScene.currentSkill) {
                                        case 10:
                                        case 11:
                                        case 12:
                                            flashPixels = new int[GameConfig.screenWidth * 16 + 2];
                                            flashPixels[0] = 0;
                                            flashPixels[1] = 0;
                                            for (int p = 2; p < flashPixels.length; p++) {
                                                flashPixels[p] = value << 24 | index & 0xffffff;
                                            }
                                            flashActive = true;
                                            showSkillName = true;
                                            System.out.println("\u9ed1\u5c4f\u6280");
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Plain attack: action 5, a 10 pixel step toward lower x, bit
                                    // 1 in actionFlags and 10 rage capped at maxRage.
                                    heroes[activeUnit].setAction(5);
                                    heroes[activeUnit].x -= 10;
                                    actionFlags |= 1;
                                    queueNext(21, actionQueue);
                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage += 10;
                                    if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage >= GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage) {
                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage;
                                    }
                                }
                                stateTimer = 0;
                                break;
                            // These keys step to the previous living monster with wrap-around; at
                            // least one monster must be alive or the loop never ends.
                            case -4:
                            case -1:
                                do {
                                    targetIndex = --targetIndex < 0 ? monsters.length - 1 : targetIndex;
                                } while (!monsters[targetIndex].alive);
                                continue;
                            // These keys step to the next living monster, wrapping to index 0.
                            case -3:
                            case -2:
                                do {
                                    targetIndex = ++targetIndex < monsters.length ? targetIndex : 0;
                                } while (!monsters[targetIndex].alive);
                                continue;
                            default:
                                continue;
                        }
                        // Reached only after back or confirm; arrow keys continue before it.
                        finishStep(step);
                        break;
                    case 4:
                        // Any key closes the message and reopens lastAction.
                        queueNext(lastAction, actionQueue);
                        finishStep(step);
                        break;
                    case 5:
                        // Resets the bubbles and the ring highlight and returns to the command
                        // menu.
                        for (int l = 0; l < floatLabels.length; l++) {
                            floatLabels[l].reset();
                        }
                        menuAnim.setAction(0);
                        queueNext(1, actionQueue);
                        finishStep(step);
                        break;
                    case 6: {
                        // skill, item and shop sub menus
                        if (key == -7) {
                            // Back closes the submenu, restores the command saved by the shop and
                            // returns to state 1.
                            descScroll = 0;
                            descScrollTimer = 0;
                            queueNext(1, actionQueue);
                            finishStep(step);
                            if (commandType == 5) {
                                commandType = savedCommand;
                            }
                            return;
                        }
                        switch (commandType) {
                            case 0:
                            case 4:
                                // A skill is usable when the hero's MP (skill list) or rage
                                // (special list) reaches skillStats[id][level + 5]; otherwise
                                // confirm only rebuilds the description.
                                if (key == -5) {
                                    if (commandType == 0
                                            ? GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp >= GameData.skillStats[menuOptions[menuPage + menuCursor]][GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex]
                                            .getSkillLevel(menuOptions[menuPage + menuCursor]) + 5]
                                            : GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage >= GameData.skillStats[menuOptions[menuPage + menuCursor]][GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex]
                                            .getSkillLevel(menuOptions[menuPage + menuCursor]) + 5]) {
                                        // The default target is the highest-indexed living
                                        // monster, as for attacks.
                                        index = monsters.length - 1;
                                        while (!monsters[index].alive) {
                                            index--;
                                        }
                                        targetIndex = index;
                                        // lastAction ends as 6, the state being handled, so
                                        // backing out of target choice reopens this submenu.
                                        lastAction = 6;
                                        lastAction = actionQueue.states[step];
                                        usingSkill = true;
                                        if (commandType == 0) {
                                            BattleScene.currentSkill = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillIds[menuPage + menuCursor];
                                            skillLevel = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getSkillLevel(BattleScene.currentSkill);
                                            System.out.println(new StringBuffer().append("iCurrentSkillID = ")
                                                    .append(BattleScene.currentSkill).toString());
                                            System.out.println(new StringBuffer().append("iSkillLV = ").append(skillLevel)
                                                    .toString());
                                        } else {
                                            BattleScene.currentSkill = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].passiveIds[menuPage + menuCursor];
                                            skillLevel = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getSkillLevel(BattleScene.currentSkill);
                                        }
                                        // loadSkillAnimation replaces skillAnim only for ids 0 and
                                        // 13.
                                        loadSkillAnimation(BattleScene.currentSkill);
                                        if (BattleScene.defaultSkillAnim != null) {
                                            BattleScene.defaultSkillAnim.setAction(0);
                                            heroes[activeUnit].setAction(0);
                                        } else {
                                            System.out.println("\u7a7a\u7684\u554a");
                                        }
                                        // target type of the chosen skill
                                        switch (GameData.skillInfo[menuOptions[menuPage + menuCursor]][4]) {
                                            case 0: {
                                                // A single-target attack skill goes through target
                                                // choice unless only one monster is visible.
                                                if (GameData.skillInfo[menuOptions[menuPage + menuCursor]][1] == 1) {
                                                    if (!autoTargetIfSingle(step)) {
                                                        queueNext(2, actionQueue);
                                                        finishStep(step);
                                                    }
                                                    break;
                                                }
                                                System.out.println("\u7fa4\u4f53");
                                                switch (BattleScene.currentSkill) {
                                                    case 10:
                                                    case 11:
                                                    case 12:
                                                        flashPixels = new int[GameConfig.screenWidth * 16 + 2];
                                                        flashPixels[0] = 0;
                                                        flashPixels[1] = 0;
                                                        for (int p = 2; p < flashPixels.length; p++) {
                                                            flashPixels[p] = value << 24 | index & 0xffffff;
                                                        }
                                                        flashActive = true;
                                                        showSkillName = true;
                                                        System.out.println("\u9ed1\u5c4f\u6280");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // An area attack starts at once without target
                                                // choice; MP or rage is charged as in state 2.
                                                heroes[activeUnit].acted = true;
                                                heroes[activeUnit].setAction(3);
                                                queueNext(21, actionQueue);
                                                finishStep(step);
                                                savedX = heroes[activeUnit].x;
                                                savedY = heroes[activeUnit].y;
                                                stateTimer = 0;
                                                if (commandType == 0) {
                                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp -= GameData.skillStats[BattleScene.currentSkill][5 + skillLevel];
                                                    if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp < 0) {
                                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp = 0;
                                                    }
                                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage += 10;
                                                    if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage >= GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage) {
                                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage;
                                                    }
                                                } else {
                                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage
                                                            - GameData.skillStats[menuOptions[menuPage + menuCursor]][GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex]
                                                            .getSkillLevel(menuOptions[menuPage + menuCursor]) + 5];
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // A single-target skill for heroes opens hero choice
                                                // in state 42 starting on the caster, with
                                                // attackMode 2; otherwise the skill starts at once.
                                                targetDead = false;
                                                if (GameData.skillInfo[menuOptions[menuPage + menuCursor]][1] == 1) {
                                                    targetHero = activeUnit;
                                                    queueNext(42, actionQueue);
                                                    finishStep(step);
                                                    attackMode = 2;
                                                    System.out.println("\u7ed9\u961f\u53cb");
                                                    break;
                                                }
                                                savedX = heroes[activeUnit].x;
                                                savedY = heroes[activeUnit].y;
                                                heroes[activeUnit].acted = true;
                                                heroes[activeUnit].setAction(3);
                                                queueNext(21, actionQueue);
                                                finishStep(step);
                                                if (commandType == 0) {
                                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp -= GameData.skillStats[BattleScene.currentSkill][5 + skillLevel];
                                                    if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp < 0) {
                                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp = 0;
                                                    }
                                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage += 10;
                                                    if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage >= GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage) {
                                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage;
                                                    }
                                                } else {
                                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage
                                                            - GameData.skillStats[menuOptions[menuPage + menuCursor]][GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex]
                                                            .getSkillLevel(menuOptions[menuPage + menuCursor]) + 5];
                                                }
                                                switch (BattleScene.currentSkill) {
                                                    case 10:
                                                    case 11:
                                                    case 12:
                                                        flashPixels = new int[GameConfig.screenWidth * 16 + 2];
                                                        flashPixels[0] = 0;
                                                        flashPixels[1] = 0;
                                                        for (int p = 2; p < flashPixels.length; p++) {
                                                            flashPixels[p] = value << 24 | index & 0xffffff;
                                                        }
                                                        flashActive = true;
                                                        showSkillName = true;
                                                        System.out.println("\u9ed1\u5c4f\u6280");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            // Self skills pass through state 42 with the caster as
                                            // target and are confirmed at once by the recursive
                                            // call.
                                            case 2:
                                                targetHero = activeUnit;
                                                queueNext(42, actionQueue);
                                                finishStep(step);
                                                handleKey(-5);
                                                break;
                                            // Revive skills need a fallen hero; with none, the key
                                            // is dropped and the submenu stays open. Otherwise
                                            // hero choice starts on the first fallen hero after
                                            // the caster.
                                            case 3: {
                                                int deadFound = 0;
                                                for (int h = 0; h < heroes.length; h++) {
                                                    if (!heroes[h].alive) {
                                                        deadFound = 1;
                                                    }
                                                }
                                                if (deadFound == 0) {
                                                    return;
                                                }
                                                targetDead = true;
                                                targetHero = activeUnit;
                                                targetHero = nextHero(targetHero);
                                                queueNext(42, actionQueue);
                                                finishStep(step);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        descScroll = 0;
                                        descScrollTimer = 0;
                                    }
                                } else if (key == -1) {
                                    menuCursor--;
                                    if (menuCursor < 0) {
                                        menuCursor = 0;
                                        if (menuPage > 0) {
                                            menuPage--;
                                        }
                                    }
                                    descScroll = 0;
                                    descScrollTimer = 0;
                                } else if (key == -2) {
                                    // Down moves the highlight unless cursor + 1 reaches the
                                    // option count; past row 3 it stays and the page scrolls while
                                    // entries remain. With six options at page 0, row 3, one press
                                    // shows entries 1 to 4 with entry 4 highlighted.
                                    menuCursor += menuCursor + 1 >= menuOptions.length ? 0 : 1;
                                    if (menuCursor > 3) {
                                        menuCursor = 3;
                                        if (menuPage + 4 < menuOptions.length) {
                                            menuPage++;
                                        }
                                    }
                                    descScroll = 0;
                                    descScrollTimer = 0;
                                }
                                // The description is rebuilt after every key, including a confirm
                                // that left the menu open.
                                messageLines.removeAllElements();
                                if (commandType == 4) {
                                    DrawUtil.wrapText(messageLines, GameData.formatDescription(
                                            GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].passiveIds[menuPage + menuCursor],
                                            GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getSkillLevel(
                                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].passiveIds[menuPage + menuCursor])), 110, 0);
                                    break;
                                }
                                DrawUtil.wrapText(messageLines, GameData.formatDescription(
                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillIds[menuPage + menuCursor],
                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getSkillLevel(
                                                GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillIds[menuPage + menuCursor])), 110, 0);
                                break;
                            case 3:
                                if (key == -5) {
                                    descScroll = 0;
                                    descScrollTimer = 0;
                                    itemUser = activeUnit;
                                    itemFlags = GameScreen.itemTable[selectedItem][0] >> 8;
                                    // 0x10 items check hero conditions across the party: kind 0
                                    // needs canRevive, kind 1 a hero with any condition above 0,
                                    // kind 2 condition 1, kind 4 condition 2; kind 3 and higher
                                    // kinds end as unusable.
                                    if ((itemFlags & 0x10) != 0) {
                                        attackMode = -1;
                                        switch (itemFlags & 7) {
                                            case 0:
                                                if (canRevive) {
                                                    attackMode = 100;
                                                }
                                                break;
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                                attackMode = 1;
                                                for (int h = 0; h < heroes.length; h++) {
                                                    if (heroes[h] != null && ((itemFlags & 7) == 1 && heroes[h].condition > 0
                                                            || (itemFlags & 7) == 2 && heroes[h].condition == 1
                                                            || (itemFlags & 7) == 4 && heroes[h].condition == 2)) {
                                                        attackMode = 1;
                                                        targetHero = activeUnit;
                                                        queueNext(7, actionQueue);
                                                        finishStep(step);
                                                        return;
                                                    }
                                                }
                                                attackMode = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (attackMode == -1) {
                                            messageText = "\u65e0\u6cd5\u4f7f\u7528";
                                            lastAction = actionQueue.states[step];
                                            queueNext(4, actionQueue);
                                            finishStep(step);
                                            return;
                                        }
                                        targetHero = activeUnit;
                                        queueNext(7, actionQueue);
                                        finishStep(step);
                                        return;
                                    }
                                    // 0x20 items target the first fallen hero with targetDead set;
                                    // with no fallen hero they are refused.
                                    if ((itemFlags & 0x20) != 0) {
                                        for (int h = 0; h < heroes.length; h++) {
                                            if (heroes[h] != null && !heroes[h].alive) {
                                                attackMode = 0;
                                                targetHero = h;
                                                targetDead = true;
                                                queueNext(7, actionQueue);
                                                finishStep(step);
                                                return;
                                            }
                                        }
                                        messageText = "\u65e0\u6cd5\u4f7f\u7528";
                                        lastAction = actionQueue.states[step];
                                        queueNext(4, actionQueue);
                                        finishStep(step);
                                        return;
                                    }
                                    // 0x40 items act on every living hero; all other items on one
                                    // hero, with the choice starting at the user.
                                    if ((itemFlags & 0x40) != 0) {
                                        targetDead = false;
                                        attackMode = 1;
                                    } else {
                                        targetDead = false;
                                        attackMode = 2;
                                    }
                                    targetHero = activeUnit;
                                    queueNext(7, actionQueue);
                                    finishStep(step);
                                    return;
                                }
                                if (key == -1) {
                                    menuCursor--;
                                    if (menuCursor < 0) {
                                        menuCursor = 0;
                                        if (menuPage > 0) {
                                            menuPage--;
                                        }
                                    }
                                    descScroll = 0;
                                    descScrollTimer = 0;
                                } else if (key == -2) {
                                    menuCursor += menuCursor + 1 >= menuOptions.length ? 0 : 1;
                                    if (menuCursor > 3) {
                                        menuCursor = 3;
                                        if (menuPage + 4 < menuOptions.length) {
                                            menuPage++;
                                        }
                                    }
                                    descScroll = 0;
                                    descScrollTimer = 0;
                                }
                                messageLines.removeAllElements();
                                // selectedItem follows the highlight through the slot table, so
                                // confirm acts on the highlighted item.
                                selectedItem = MenuScreen.itemSlots[menuOptions[menuPage + menuCursor]][0];
                                DrawUtil.wrapText(messageLines, GameScreen.itemNames[selectedItem][1], 75, 0);
                                break;
                            case 5:
                                // Buying checks gold through DrawUtil.hasGold, adds one item and
                                // subtracts the price from column 1; either way the message
                                // returns to this list.
                                if (key == -5) {
                                    if (DrawUtil.hasGold(GameScreen.itemTable[selectedItem][1])) {
                                        messageText = "\u8d2d\u4e70\u6210\u529f";
                                        MenuScreen.addItemToSlots(selectedItem, 1);
                                        MenuScreen.gold -= GameScreen.itemTable[selectedItem][1];
                                    } else {
                                        messageText = "\u91d1\u94b1\u4e0d\u8db3";
                                    }
                                    lastAction = actionQueue.states[step];
                                    queueNext(4, actionQueue);
                                    finishStep(step);
                                    return;
                                }
                                // The shop list pages like the other lists.
                                if (key == -1) {
                                    menuCursor--;
                                    if (menuCursor < 0) {
                                        menuCursor = 0;
                                        if (menuPage > 0) {
                                            menuPage--;
                                        }
                                    }
                                    descScroll = 0;
                                    descScrollTimer = 0;
                                } else if (key == -2) {
                                    menuCursor += menuCursor + 1 >= menuOptions.length ? 0 : 1;
                                    if (menuCursor > 3) {
                                        menuCursor = 3;
                                        if (menuPage + 4 < menuOptions.length) {
                                            menuPage++;
                                        }
                                    }
                                    descScroll = 0;
                                    descScrollTimer = 0;
                                }
                                messageLines.removeAllElements();
                                // Shop entries are item ids, so selectedItem is the entry itself.
                                selectedItem = menuOptions[menuPage + menuCursor];
                                DrawUtil.wrapText(messageLines, GameScreen.itemNames[selectedItem][1], 75, 0);
                                break;
                            default:
                                continue;
                        }
                        break;
                    }
                    case 7: {
                        // choosing the hero an item is used on
                        if (key == -7) {
                            // Back returns to the submenu without using the item.
                            queueNext(6, actionQueue);
                            finishStep(step);
                            break;
                        }
                        if (key == -5) {
                            // A revive item reloads the stage instead: loadStage 0, or 7 after a
                            // scripted battle, which also sets freshBattle again; the item is
                            // removed from its slot first.
                            if (attackMode == 100) {
                                GameScreen.loadStage = 0;
                                if (!freshBattle) {
                                    freshBattle = true;
                                    GameScreen.loadStage = 7;
                                }
                                MenuScreen.removeSlot(menuOptions[menuPage + menuCursor]);
                                GameScreen.loading = true;
                                return;
                            }
                            // activeUnit is restored from itemUser before the item takes effect.
                            activeUnit = itemUser;
                            // Party items act on every living hero: kind 0 heals HP by maxHp *
                            // percent / 100 + flat (columns 2 and 3), kind 1 MP the same way, kind
                            // 2 both by percent only; other kinds do nothing. maxHp 400 with 25
                            // percent and 50 flat heals 150.
                            if ((itemFlags & 0x40) != 0) {
                                for (int h = 0; h < heroes.length; h++) {
                                    heroes[h].hpChange = 0;
                                    heroes[h].mpChange = 0;
                                    if (heroes[h].alive) {
                                        if ((value = GameScreen.itemTable[selectedItem][0] >> 8 & 7) == 0) {
                                            index = GameScreen.heroes[h].maxHp;
                                            heroes[h].hpChange = index * GameScreen.itemTable[selectedItem][2] / 100 + GameScreen.itemTable[selectedItem][3];
                                            heroes[h].applyHpChange();
                                        } else {
                                            if (value == 1) {
                                                index = GameScreen.heroes[h].maxMp;
                                                heroes[h].mpChange = index * GameScreen.itemTable[selectedItem][2] / 100 + GameScreen.itemTable[selectedItem][3];
                                            } else {
                                                if (value != 2) {
                                                    continue;
                                                }
                                                heroes[h].hpChange = GameScreen.heroes[h].maxHp * GameScreen.itemTable[selectedItem][2] / 100;
                                                heroes[h].mpChange = GameScreen.heroes[h].maxMp * GameScreen.itemTable[selectedItem][2] / 100;
                                                heroes[h].applyHpChange();
                                            }
                                            heroes[h].applyMpChange();
                                        }
                                    }
                                }
                            } else {
                                // Single-target items only handle kinds 0 and 1.
                                heroes[targetHero].hpChange = 0;
                                heroes[targetHero].mpChange = 0;
                                if ((value = GameScreen.itemTable[selectedItem][0] >> 8 & 7) == 0) {
                                    index = GameScreen.heroes[targetHero].maxHp;
                                    heroes[targetHero].hpChange = index * GameScreen.itemTable[selectedItem][2] / 100 + GameScreen.itemTable[selectedItem][3];
                                    heroes[targetHero].applyHpChange();
                                } else if (value == 1) {
                                    index = GameScreen.heroes[targetHero].maxMp;
                                    heroes[targetHero].mpChange = index * GameScreen.itemTable[selectedItem][2] / 100 + GameScreen.itemTable[selectedItem][3];
                                    heroes[targetHero].applyMpChange();
                                }
                            }
                            // menuOptions[menuPage + menuCursor] is the inventory slot index, so
                            // the used item is taken from that slot.
                            MenuScreen.removeSlot(menuOptions[menuPage + menuCursor]);
                            // The user has now acted; state 8 plays its animation and moves the
                            // turn on.
                            heroes[activeUnit].acted = true;
                            actionFlags |= 2;
                            heroes[activeUnit].setAction(5);
                            stateTimer = 0;
                            useMode = 0;
                            queueNext(8, actionQueue);
                            finishStep(step);
                            break;
                        }
                        // Arrows move among heroes whose alive flag differs from targetDead.
                        switch (key) {
                            case -4:
                            case -1:
                                targetHero = previousHero(targetHero);
                                break;
                            case -3:
                            case -2:
                                targetHero = nextHero(targetHero);
                                break;
                            default:
                                continue;
                        }
                        break;
                    }
                    case 14:
                        // result screen
                        switch (endPhase) {
                            // Confirm on the experience page: each hero gains its share, the lead
                            // hero experience and companion h expByHero[h - 1], level 99 heroes
                            // nothing. Heroes are then checked in order, and the first that levels
                            // up stops the walk in phase 2.
                            case 1:
                                switch (key) {
                                    case -5:
                                        for (int h = 0; h < GameScreen.heroes.length; h++) {
                                            int gained;
                                            if (GameScreen.heroes[h].level == 99) {
                                                gained = 0;
                                            } else if (h != 0) {
                                                gained = expByHero[h - 1];
                                            } else {
                                                gained = experience;
                                            }
                                            heroes[h].addExperience(gained);
                                        }
                                        while (levelUpHero < heroes.length) {
                                            // levelUp is called until it returns false, so several
                                            // levels are applied at once and the banner shows the
                                            // total.
                                            while (heroes[levelUpHero].levelUp()) {
                                                endPhase = 2;
                                                stateTimer = 0;
                                            }
                                            if (endPhase == 2) {
                                                return;
                                            }
                                            levelUpHero++;
                                        }
                                        // No hero levelled up, so the drops page comes next.
                                        endPhase = 4;
                                        continue;
                                    default:
                                        continue;
                                }
                            case 2:
                                // Any key moves from the level banner to the stat gains page.
                                endPhase = 3;
                                continue;
                            case 3:
                                // Resumes at levelUpHero, which was not advanced, so that hero is
                                // checked once more before the walk goes on to the next ones.
                                while (levelUpHero < heroes.length) {
                                    while (heroes[levelUpHero].levelUp()) {
                                        endPhase = 2;
                                        stateTimer = 0;
                                    }
                                    if (endPhase == 2) {
                                        return;
                                    }
                                    levelUpHero++;
                                }
                                endPhase = 4;
                                continue;
                            case 4:
                                // Grants drops, with -2 entries raising the stone count, and gold,
                                // then asks GameScreen to reload: loadStage 0, or 7 after a
                                // scripted battle.
                                for (int n = 0; n < dropList.length; n++) {
                                    if (dropList[n] == -2) {
                                        MenuScreen.stoneCount++;
                                    } else {
                                        MenuScreen.addItemToSlots(dropList[n], 1);
                                    }
                                }
                                MenuScreen.gold += totalGold;
                                GameScreen.loadStage = 0;
                                if (!freshBattle) {
                                    freshBattle = true;
                                    GameScreen.loadStage = 7;
                                }
                                GameScreen.loading = true;
                                continue;
                            default:
                                continue;
                        }
                    case 16:
                        // Confirm on the game over screen switches the MIDlet to state 3.
                        if (key == -5) {
                            GameMIDlet.instance.changeState(3);
                        }
                        break;
                    case 27:
                        // During a battle event, keys go to FieldDirector instead.
                        FieldDirector.handleKey(key);
                        break;
                    case 42:
                        // choosing the hero a skill is cast on
                        switch (key) {
                            case -7:
                                queueNext(6, actionQueue);
                                finishStep(step);
                                continue;
                            case -6:
                            case -5:
                                // Confirm starts the skill on the chosen hero and charges MP or
                                // rage like the other skill paths.
                                heroes[activeUnit].acted = true;
                                queueNext(21, actionQueue);
                                heroes[activeUnit].setAction(3);
                                finishStep(step);
                                savedX = heroes[activeUnit].x;
                                savedY = heroes[activeUnit].y;
                                stateTimer = 0;
                                if (commandType == 0) {
                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp -= GameData.skillStats[BattleScene.currentSkill][5 + skillLevel];
                                    if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp < 0) {
                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp = 0;
                                    }
                                    GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage += 10;
                                    if (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage >= GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage) {
                                        GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].maxRage;
                                    }
                                    continue;
                                }
                                GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage -= GameData.skillStats[menuOptions[menuPage + menuCursor]][GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex]
                                        .getSkillLevel(menuOptions[menuPage + menuCursor]) + 5];
                                continue;
                            // Left and down step back, right and up step forward through heroes
                            // matching targetDead.
                            case -4:
                            case -2:
                                targetHero = previousHero(targetHero);
                                continue;
                            case -3:
                            case -1:
                                targetHero = nextHero(targetHero);
                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws one frame in layers: background and flash, pointer and skill layers, units in depth
     * order, souls, monster HP bars, party panel, state overlays and menus, floating numbers and
     * HP/MP changes, then the FieldDirector layer, top bar, hint and speech bubbles. Some overlays
     * change state as they draw: ultimateReady starts castUltimate, and the game over fade raises
     * its alpha.
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Everything up to the FieldDirector layer is drawn shaken by shakeX and shakeY.
        graphics.translate(shakeX, shakeY);
        backgroundAnim.draw(graphics, 0, -1);
        DrawUtil.resetClip(graphics);
        // The strip data starts at offset 2 because the first two ints of flashPixels hold the
        // alpha and frame count.
        if (flashActive) {
            for (int row = 0; row < (GameConfig.screenHeight + 15 >> 4); row++) {
                // Draws the same 16-pixel strip at every 16th row. Rounding up covers heights
                // that are not a multiple of 16.
                graphics.drawRGB(flashPixels, 2, GameConfig.screenWidth, 0, row << 4, GameConfig.screenWidth, 16, true);
            }
        }
        // After the flash, update sets overlayColor to 0 and the whole screen is filled with it.
        if (overlayColor != -1) {
            graphics.setColor(overlayColor);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        if (showSkillName) {
            graphics.setColor(-1);
            String skillName;
            // While state 43 is the node's first state a fixed name is shown; otherwise the
            // highlighted entry of the skill or special list is named, centred by anchor 17.
            if (actionQueue.states[0] == 43) {
                skillName = "\u5c01\u5929\u5370";
            } else if (commandType == 0) {
                skillName = GameData.skillTexts[GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillIds[menuPage + menuCursor]][0];
            } else {
                skillName = GameData.skillTexts[GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].passiveIds[menuPage + menuCursor]][0];
            }
            graphics.drawString(skillName, GameConfig.halfWidth, 25, 17);
        }
        int spare = 0;
        int extra = 0;
        // Updated once per frame here, not once per state.
        pointerAnim.update();
        // First pass over the open states draws layers that belong under the units.
        for (int step = 0; step < actionQueue.states.length; step++) {
            if (!actionQueue.done[step]) {
                switch (actionQueue.states[step]) {
                    // Menu states point at the active hero using action 0.
                    case 1:
                    case 5:
                    case 18:
                        if (pointerAnim.action == 1) {
                            pointerAnim.setAction(0);
                        }
                        pointerAnim.draw(graphics, heroes[activeUnit].x, heroes[activeUnit].y);
                        break;
                    case 2:
                        // Target choice points at the chosen monster using action 1.
                        if (pointerAnim.action == 0) {
                            pointerAnim.setAction(1);
                        }
                        pointerAnim.draw(graphics, monsters[targetIndex].x, monsters[targetIndex].y);
                        break;
                    case 7:
                    case 42:
                        // Whole-party modes (1 and 100) put a pointer on every living hero.
                        if (attackMode != 1 && attackMode != 100) {
                            if (pointerAnim.action == 1) {
                                pointerAnim.setAction(0);
                            }
                            pointerAnim.draw(graphics, heroes[targetHero].x, heroes[targetHero].y);
                            break;
                        }
                        for (int h = 0; h < heroes.length; h++) {
                            if (heroes[h].alive) {
                                if (pointerAnim.action == 1) {
                                    pointerAnim.setAction(0);
                                }
                                pointerAnim.draw(graphics, heroes[h].x, heroes[h].y);
                            }
                        }
                        continue;
                    case 21:
                        // State 21 draws its skill layer before the units.
                        skillScene.paint(graphics);
                        continue;
                    default:
                        continue;
                }
            }
        }
        // Units draw in the order left by sortUnitsByDepth, each with its status; a unit flagged
        // for a skill effect gets skillAnim, or the default animation, at its effect offset.
        for (int u = 0; u < allUnits.length; u++) {
            if (!allUnits[u].hidden) {
                allUnits[u].drawUnit(graphics);
                allUnits[u].drawStatus(battleRenderer, graphics);
                if (allUnits[u].showSkillEffect) {
                    (skillAnim != null ? skillAnim : BattleScene.defaultSkillAnim)
                            .draw(graphics, allUnits[u].x + ((BattleUnit) allUnits[u]).effectX,
                                    allUnits[u].y + ((BattleUnit) allUnits[u]).effectY);
                }
            }
        }
        // Dead monsters keep showing their soul and particles until state 13 marks the soul taken.
        for (int mi = 0; mi < monsters.length; mi++) {
            if (!monsters[mi].alive && !monsters[mi].soulTaken) {
                spiritAnim.draw(graphics, hitEffects[mi][0].x, hitEffects[mi][0].y);
                for (int p = 0; p < hitEffects[mi].length; p++) {
                    hitEffects[mi][p].draw(graphics, particleImage);
                }
            }
        }
        int targeting = 0;
        // shared scan index, also read by the game over fade below
        int pos;
        // While the player picks a target, the regular HP bars are hidden and only the target's
        // bar is drawn in the second pass.
        for (pos = 0; pos < actionQueue.states.length; pos++) {
            if (actionQueue.states[pos] == 2 && !enemyTurn) {
                targeting = 1;
                break;
            }
        }
        if (targeting == 0) {
            for (pos = 0; pos < monsters.length; pos++) {
                if (!monsters[pos].hidden) {
                    // Negative HP is clamped to 0 here, which also changes the stored value.
                    if (monsters[pos].stats[0] < 0) {
                        monsters[pos].stats[0] = 0;
                    }
                    // Bars are lifted 20 pixels and by the monster's headOffset and stats[9].
                    graphics.translate(0, -20);
                    // Bar width in 10-bit fixed point: 300 of 1200 HP gives (300 << 10) / 1200 =
                    // 256, times 42 is 10752, shifted back is 10 of 42 pixels. A maximum HP of 0
                    // would divide by zero.
                    int barWidth = (monsters[pos].stats[0] << 10) / monsters[pos].stats[10] * 42 >> 10;
                    DrawUtil.drawFrame(graphics, fightImages[11], 1, monsters[pos].x - 21,
                            monsters[pos].y + ((MonsterUnit) monsters[pos]).headOffset - monsters[pos].stats[9], 42, 6);
                    DrawUtil.drawFrame(graphics, fightImages[11], 0, monsters[pos].x - 21,
                            monsters[pos].y + ((MonsterUnit) monsters[pos]).headOffset - monsters[pos].stats[9], barWidth, 6);
                    battleRenderer.drawStatusIcons(monsters[pos], graphics);
                    // A 5 by 7 clip with the strip shifted 50 pixels left shows one cell of
                    // fightImages[30], with the current HP right-aligned before it and the maximum
                    // after it.
                    graphics.setClip(monsters[pos].x - 3, monsters[pos].y + ((MonsterUnit) monsters[pos]).headOffset - monsters[pos].stats[9] - 8, 5, 7);
                    graphics.drawImage(fightImages[30], monsters[pos].x - 53,
                            monsters[pos].y + ((MonsterUnit) monsters[pos]).headOffset - monsters[pos].stats[9] - 8, 0);
                    DrawUtil.drawNumberRight(graphics, fightImages[30], monsters[pos].x - 3,
                            monsters[pos].y + ((MonsterUnit) monsters[pos]).headOffset - monsters[pos].stats[9] - 8, 5, 7,
                            DrawUtil.digitCount(monsters[pos].stats[0]), monsters[pos].stats[0], 4);
                    DrawUtil.drawNumber(graphics, fightImages[30], monsters[pos].x + 2,
                            monsters[pos].y + ((MonsterUnit) monsters[pos]).headOffset - monsters[pos].stats[9] - 8, 5, 7,
                            DrawUtil.digitCount(monsters[pos].stats[10]), monsters[pos].stats[10], 4);
                    graphics.translate(0, 20);
                }
            }
        }
        drawPartyPanel(graphics);
        // Second pass draws overlays above the units.
        for (int step = 0; step < actionQueue.states.length; step++) {
            if (!actionQueue.done[step]) {
                switch (actionQueue.states[step]) {
                    case 1:
                    case 5:
                        // The flag is consumed here, so castUltimate runs from the draw call and
                        // closes this menu state.
                        if (ultimateReady) {
                            ultimateReady = false;
                            castUltimate(step);
                        }
                        break;
                    case 2:
                    // The target's bar is drawn without headOffset, followed by a black banner
                    // with the monster name taken from its stat row in encounterData.
                    case 12: {
                        graphics.translate(0, -20);
                        int barWidth = (monsters[targetIndex].stats[0] << 10) / monsters[targetIndex].stats[10] * 42 >> 10;
                        DrawUtil.drawFrame(graphics, fightImages[11], 1, monsters[targetIndex].x - 21,
                                monsters[targetIndex].y - monsters[targetIndex].stats[9], 42, 6);
                        DrawUtil.drawFrame(graphics, fightImages[11], 0, monsters[targetIndex].x - 21,
                                monsters[targetIndex].y - monsters[targetIndex].stats[9], barWidth, 6);
                        battleRenderer.drawStatusIcons(monsters[targetIndex], graphics);
                        graphics.setClip(monsters[targetIndex].x - 3, monsters[targetIndex].y - monsters[targetIndex].stats[9] - 8, 5, 7);
                        graphics.drawImage(fightImages[30], monsters[targetIndex].x - 53,
                                monsters[targetIndex].y - monsters[targetIndex].stats[9] - 8, 0);
                        DrawUtil.drawNumberRight(graphics, fightImages[30], monsters[targetIndex].x - 3,
                                monsters[targetIndex].y - monsters[targetIndex].stats[9] - 8, 5, 7,
                                DrawUtil.digitCount(monsters[targetIndex].stats[0]), monsters[targetIndex].stats[0], 4);
                        DrawUtil.drawNumber(graphics, fightImages[30], monsters[targetIndex].x + 2,
                                monsters[targetIndex].y - monsters[targetIndex].stats[9] - 8, 5, 7,
                                DrawUtil.digitCount(monsters[targetIndex].stats[10]), monsters[targetIndex].stats[10], 4);
                        graphics.translate(0, 20);
                        DrawUtil.resetClip(graphics);
                        graphics.setColor(0);
                        graphics.fillRect(0, 18, GameConfig.screenWidth, 25);
                        graphics.setColor(-1);
                        graphics.drawString(GameScreen.monsterNames[encounterData[targetIndex * 2 + 1]], GameConfig.halfWidth, 20, 17);
                        continue;
                    }
                    case 4: {
                        // Message box: 176 by 26 pixels at the screen centre, three nested fills
                        // and the centred text.
                        int boxX = (GameConfig.screenWidth - 176) / 2;
                        int boxY = GameConfig.halfHeight - 15;
                        graphics.setClip(boxX, boxY, 176, 26);
                        graphics.setColor(4469521);
                        graphics.fillRect(boxX, boxY, 176, 26);
                        graphics.setColor(15654314);
                        graphics.fillRect(boxX + 1, boxY + 1, 174, 24);
                        graphics.setColor(3351057);
                        graphics.fillRect(boxX + 2, boxY + 2, 172, 22);
                        graphics.setColor(15524828);
                        graphics.drawString(messageText, GameConfig.halfWidth, boxY + 2, 17);
                        continue;
                    }
                    case 6:
                        drawCommandMenu(graphics);
                        continue;
                    case 8:
                        switch (useMode) {
                            case 0:
                                // Item effect: drawn only once actionFlags is back to 0, over the
                                // target or over every living hero for modes 1 and 100.
                                if (actionFlags == 0) {
                                    if (effectAnim != null) {
                                        effectAnim.update();
                                    }
                                    if (attackMode != 1 && attackMode != 100) {
                                        if (effectAnim != null) {
                                            effectAnim.draw(graphics, heroes[targetHero].x, heroes[targetHero].y);
                                        }
                                        continue;
                                    }
                                    for (pos = 0; pos < heroes.length; pos++) {
                                        if (heroes[pos].alive && effectAnim != null) {
                                            effectAnim.draw(graphics, heroes[pos].x, heroes[pos].y);
                                        }
                                    }
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 14:
                        pos = 0;
                        // Result screen; each phase draws its own box.
                        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        switch (endPhase) {
                            case 0:
                                // Phase 0 draws only the growing box.
                                drawResultFrame(graphics, GameConfig.halfWidth - 80, GameConfig.halfHeight - resultBoxHeight / 2, 160, resultBoxHeight);
                                continue;
                            case 1:
                                drawResultFrame(graphics, GameConfig.halfWidth - 80, GameConfig.halfHeight - resultBoxHeight / 2, 160, resultBoxHeight);
                                graphics.setColor(14531413);
                                graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c", GameConfig.halfWidth, GameConfig.halfHeight - resultBoxHeight / 2 + 11, 17);
                                // One line per hero, 21 pixels apart, with the same share rules as
                                // the confirm in handleKey.
                                for (pos = 0; pos < GameScreen.heroes.length; pos++) {
                                    int gained;
                                    if (GameScreen.heroes[pos].level == 99) {
                                        gained = 0;
                                    } else if (pos != 0) {
                                        gained = expByHero[pos - 1];
                                    } else {
                                        gained = experience;
                                    }
                                    graphics.drawString(new StringBuffer().append(GameScreen.characterNames[GameScreen.heroes[pos].heroClass])
                                                    .append("\u83b7\u5f97:").append(gained).toString(), GameConfig.halfWidth - 80 + 12,
                                            GameConfig.halfHeight - resultBoxHeight / 2 + 11 + 24 + pos * 21, 0);
                                }
                                continue;
                            case 2:
                                // Level banner: the hero's name and the level before (from
                                // statSnapshot) and after.
                                drawResultFrame(graphics, GameConfig.halfWidth - 80, GameConfig.halfHeight - 33, 160, 67);
                                graphics.setColor(14531413);
                                graphics.drawString(new StringBuffer().append(GameScreen.characterNames[GameScreen.heroes[levelUpHero].heroClass])
                                        .append("\u5347\u7ea7\u4e86").toString(), GameConfig.halfWidth, GameConfig.halfHeight - 33 + 11, 17);
                                graphics.drawString(new StringBuffer().append(statSnapshot[levelUpHero][6]).append("\u7ea7->")
                                        .append(GameScreen.heroes[levelUpHero].level).append("\u7ea7").toString(), GameConfig.halfWidth, GameConfig.halfHeight - 33 + 35, 17);
                                continue;
                            case 3:
                                // Stat gains against statSnapshot in three rows and two columns,
                                // labels anchored by their bottom-left corner (36).
                                drawResultFrame(graphics, GameConfig.halfWidth - 80, GameConfig.halfHeight - 56, 160, 112);
                                graphics.setColor(14531413);
                                graphics.drawString(GameScreen.characterNames[GameScreen.heroes[levelUpHero].heroClass], GameConfig.halfWidth, GameConfig.halfHeight - 56 + 11, 17);
                                graphics.drawString("\u653b", GameConfig.halfWidth - 80 + 12, GameConfig.halfHeight - 56 + 14 + 42, 36);
                                graphics.drawString("\u5fa1", GameConfig.halfWidth - 80 + 12, GameConfig.halfHeight - 56 + 14 + 63, 36);
                                graphics.drawString("\u6321", GameConfig.halfWidth - 80 + 12, GameConfig.halfHeight - 56 + 14 + 84, 36);
                                graphics.drawString("\u672f", GameConfig.halfWidth + 12, GameConfig.halfHeight - 56 + 14 + 42, 36);
                                graphics.drawString("\u754c", GameConfig.halfWidth + 12, GameConfig.halfHeight - 56 + 14 + 63, 36);
                                graphics.drawString("\u8fd0", GameConfig.halfWidth + 12, GameConfig.halfHeight - 56 + 14 + 84, 36);
                                DrawUtil.drawNumberRight(graphics, fightImages[23], GameConfig.halfWidth - 12, GameConfig.halfHeight - 56 + 14 + 42 - 11, 5, 7,
                                        DrawUtil.digitCount(GameScreen.heroes[levelUpHero].attack - statSnapshot[levelUpHero][0]), GameScreen.heroes[levelUpHero].attack - statSnapshot[levelUpHero][0], 4);
                                DrawUtil.drawNumberRight(graphics, fightImages[23], GameConfig.halfWidth - 12, GameConfig.halfHeight - 56 + 14 + 63 - 11, 5, 7,
                                        DrawUtil.digitCount(GameScreen.heroes[levelUpHero].defense - statSnapshot[levelUpHero][1]), GameScreen.heroes[levelUpHero].defense - statSnapshot[levelUpHero][1], 4);
                                // Block rate and luck gains are drawn in two parts: a two-digit
                                // field on the right and gain / 100 on the left, joined by one
                                // cell of the digit strip. A gain of 250 puts 2 on the left.
                                graphics.setClip(GameConfig.halfWidth - 12 - 5, GameConfig.halfHeight - 56 + 14 + 84 - 11, 5, 7);
                                graphics.drawImage(fightImages[23], GameConfig.halfWidth - 12 - 5 - 60, GameConfig.halfHeight - 56 + 14 + 84 - 11, 0);
                                DrawUtil.drawNumberRight(graphics, fightImages[23], GameConfig.halfWidth - 12 - 5, GameConfig.halfHeight - 56 + 14 + 84 - 11, 5, 7, 2,
                                        GameScreen.heroes[levelUpHero].blockRate - statSnapshot[levelUpHero][2], 4);
                                graphics.setClip(GameConfig.halfWidth - 12 - 17, GameConfig.halfHeight - 56 + 14 + 84 - 11, 5, 7);
                                graphics.drawImage(fightImages[23], GameConfig.halfWidth - 12 - 17 - 55, GameConfig.halfHeight - 56 + 14 + 84 - 11, 0);
                                DrawUtil.drawNumberRight(graphics, fightImages[23], GameConfig.halfWidth - 12 - 17, GameConfig.halfHeight - 56 + 14 + 84 - 11, 5, 7,
                                        DrawUtil.digitCount((GameScreen.heroes[levelUpHero].blockRate - statSnapshot[levelUpHero][2]) / 100), (GameScreen.heroes[levelUpHero].blockRate - statSnapshot[levelUpHero][2]) / 100, 4);
                                DrawUtil.drawNumberRight(graphics, fightImages[23], GameConfig.halfWidth + 80 - 12, GameConfig.halfHeight - 56 + 14 + 42 - 11, 5, 7,
                                        DrawUtil.digitCount(GameScreen.heroes[levelUpHero].magic - statSnapshot[levelUpHero][3]), GameScreen.heroes[levelUpHero].magic - statSnapshot[levelUpHero][3], 4);
                                DrawUtil.drawNumberRight(graphics, fightImages[23], GameConfig.halfWidth + 80 - 12, GameConfig.halfHeight - 56 + 14 + 63 - 11, 5, 7,
                                        DrawUtil.digitCount(GameScreen.heroes[levelUpHero].ward - statSnapshot[levelUpHero][4]), GameScreen.heroes[levelUpHero].ward - statSnapshot[levelUpHero][4], 4);
                                graphics.setClip(GameConfig.halfWidth + 80 - 12 - 5, GameConfig.halfHeight - 56 + 14 + 84 - 11, 5, 7);
                                graphics.drawImage(fightImages[23], GameConfig.halfWidth + 80 - 12 - 5 - 60, GameConfig.halfHeight - 56 + 14 + 84 - 11, 0);
                                DrawUtil.drawNumberRight(graphics, fightImages[23], GameConfig.halfWidth + 80 - 12 - 5, GameConfig.halfHeight - 56 + 14 + 84 - 11, 5, 7, 2,
                                        GameScreen.heroes[levelUpHero].luck - statSnapshot[levelUpHero][5], 4);
                                graphics.setClip(GameConfig.halfWidth + 80 - 12 - 17, GameConfig.halfHeight - 56 + 14 + 84 - 11, 5, 7);
                                graphics.drawImage(fightImages[23], GameConfig.halfWidth + 80 - 12 - 17 - 55, GameConfig.halfHeight - 56 + 14 + 84 - 11, 0);
                                DrawUtil.drawNumberRight(graphics, fightImages[23], GameConfig.halfWidth + 80 - 12 - 17, GameConfig.halfHeight - 56 + 14 + 84 - 11, 5, 7,
                                        DrawUtil.digitCount((GameScreen.heroes[levelUpHero].luck - statSnapshot[levelUpHero][5]) / 100), (GameScreen.heroes[levelUpHero].luck - statSnapshot[levelUpHero][5]) / 100, 4);
                                // fightImages[46] sits left of each gain, shifted 4 pixels per
                                // digit so it stays next to the number.
                                graphics.setClip(GameConfig.halfWidth - 12 - 7 - DrawUtil.digitCount(GameScreen.heroes[levelUpHero].attack - statSnapshot[levelUpHero][0]) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 42 - 11, 7, 7);
                                graphics.drawImage(fightImages[46], GameConfig.halfWidth - 12 - 7 - DrawUtil.digitCount(GameScreen.heroes[levelUpHero].attack - statSnapshot[levelUpHero][0]) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 42 - 11, 0);
                                graphics.setClip(GameConfig.halfWidth - 12 - 7 - DrawUtil.digitCount(GameScreen.heroes[levelUpHero].defense - statSnapshot[levelUpHero][1]) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 63 - 11, 7, 7);
                                graphics.drawImage(fightImages[46], GameConfig.halfWidth - 12 - 7 - DrawUtil.digitCount(GameScreen.heroes[levelUpHero].defense - statSnapshot[levelUpHero][1]) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 63 - 11, 0);
                                graphics.setClip(GameConfig.halfWidth - 12 - 7 - 18 - DrawUtil.digitCount((GameScreen.heroes[levelUpHero].blockRate - statSnapshot[levelUpHero][2]) / 100) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 84 - 11, 7, 7);
                                graphics.drawImage(fightImages[46],
                                        GameConfig.halfWidth - 12 - 7 - 18 - DrawUtil.digitCount((GameScreen.heroes[levelUpHero].blockRate - statSnapshot[levelUpHero][2]) / 100) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 84 - 11, 0);
                                graphics.setClip(GameConfig.halfWidth + 80 - 12 - 7 - DrawUtil.digitCount(GameScreen.heroes[levelUpHero].magic - statSnapshot[levelUpHero][3]) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 42 - 11, 7, 7);
                                graphics.drawImage(fightImages[46], GameConfig.halfWidth + 80 - 12 - 7 - DrawUtil.digitCount(GameScreen.heroes[levelUpHero].magic - statSnapshot[levelUpHero][3]) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 42 - 11, 0);
                                graphics.setClip(GameConfig.halfWidth + 80 - 12 - 7 - DrawUtil.digitCount(GameScreen.heroes[levelUpHero].ward - statSnapshot[levelUpHero][4]) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 63 - 11, 7, 7);
                                graphics.drawImage(fightImages[46], GameConfig.halfWidth + 80 - 12 - 7 - DrawUtil.digitCount(GameScreen.heroes[levelUpHero].ward - statSnapshot[levelUpHero][4]) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 63 - 11, 0);
                                graphics.setClip(GameConfig.halfWidth + 80 - 12 - 7 - 18 - DrawUtil.digitCount((GameScreen.heroes[levelUpHero].luck - statSnapshot[levelUpHero][5]) / 100) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 84 - 11, 7, 7);
                                graphics.drawImage(fightImages[46],
                                        GameConfig.halfWidth + 80 - 12 - 7 - 18 - DrawUtil.digitCount((GameScreen.heroes[levelUpHero].luck - statSnapshot[levelUpHero][5]) / 100) * 4,
                                        GameConfig.halfHeight - 56 + 14 + 84 - 11, 0);
                                continue;
                            case 4:
                                // Drops box: 67 pixels plus 21 per drop, centred; two drops give
                                // 109.
                                drawResultFrame(graphics, GameConfig.halfWidth - 80, GameConfig.halfHeight - (67 + dropList.length * 21) / 2, 160, 67 + dropList.length * 21);
                                graphics.setColor(14531413);
                                graphics.drawString("\u6218\u6597\u83b7\u5f97", GameConfig.halfWidth,
                                        GameConfig.halfHeight - (67 + dropList.length * 21) / 2 + 11, 17);
                                graphics.drawString(new StringBuffer().append("\u83b7\u5f97:\u91d1\u94b1").append(totalGold)
                                        .toString(), GameConfig.halfWidth - 80 + 12, GameConfig.halfHeight - (67 + dropList.length * 21) / 2 + 35, 0);
                                for (pos = 0; pos < dropList.length; pos++) {
                                    String line;
                                    // A -2 entry shows a fixed line in levelColors[3]; items use
                                    // the color picked by their table column 5.
                                    if (dropList[pos] == -2) {
                                        graphics.setColor(MenuScreen.levelColors[3]);
                                        line = "\u83b7\u5f97:\u771f\u51431\u70b9";
                                    } else {
                                        graphics.setColor(MenuScreen.levelColors[GameScreen.itemTable[dropList[pos]][5]]);
                                        line = new StringBuffer().append("\u83b7\u5f97:").append(GameScreen.itemNames[dropList[pos]][0])
                                                .toString();
                                    }
                                    graphics.drawString(line, GameConfig.halfWidth - 80 + 12,
                                            GameConfig.halfHeight - (67 + dropList.length * 21) / 2 + 56 + pos * 21, 0);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 16:
                        // game over fade
                        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        // All strip pixels share one alpha, so any index reads it. The alpha rises
                        // by 8 (134217728 is 8 << 24) per frame while below 130: 0, 8, ..., 128,
                        // 136, then it stops.
                        if ((screenPixels[pos] >> 24 & 0xff) < 130) {
                            for (int p = 0; p < screenPixels.length; p++) {
                                screenPixels[p] += 134217728;
                            }
                        }
                        for (pos = 0; pos < (GameConfig.screenHeight + 15 >> 4); pos++) {
                            graphics.drawRGB(screenPixels, 0, GameConfig.screenWidth, 0, pos << 4, GameConfig.screenWidth, 16, true);
                        }
                        // fightImages[1] is the image gameOver loads, centred with anchor 3.
                        graphics.drawImage(fightImages[1], GameConfig.halfWidth, GameConfig.halfHeight, 3);
                        continue;
                    case 18:
                        break;
                    case 21: {
                        // Draws the summon effect over every living monster in action 2, switching
                        // it to action 0 while a skill is set and to action 1 when none is.
                        int found = 0;
                        for (pos = 0; pos < monsters.length; pos++) {
                            if (monsters[pos].alive && ((Animation) monsters[pos]).action == 2) {
                                found = 1;
                                summonAnim.draw(graphics, monsters[pos].x, monsters[pos].y);
                            }
                        }
                        if (found != 0) {
                            if (BattleScene.currentSkill != -1) {
                                if (summonAnim.action == 1) {
                                    summonAnim.setAction(0);
                                }
                            } else if (BattleScene.currentSkill == -1 && summonAnim.action == 0) {
                                summonAnim.setAction(1);
                            }
                            summonAnim.update();
                        }
                        skillScene.paintOverlay(graphics);
                        continue;
                    }
                    case 24:
                    case 25:
                        skillScene.drawMonsterAction(graphics);
                        continue;
                    case 28:
                        battleRenderer.drawBuff(graphics);
                        continue;
                    case 29:
                        battleRenderer.drawDebuff(graphics);
                        continue;
                    case 30:
                        // Regeneration numbers rise through floatOffsets[1] and switch image once
                        // frameIndex reaches 5.
                        for (int mi = 0; mi < monsters.length; mi++) {
                            if (monsters[mi].regen != 0 && monsters[mi].alive) {
                                DrawUtil.drawNumber(graphics, fightImages[frameIndex >= floatOffsets[0].length - 3 ? 28 : 15],
                                        monsters[mi].x - DrawUtil.digitCount(monsters[mi].regen) * 14 / 2,
                                        monsters[mi].y + floatOffsets[1][frameIndex], 14, 18, DrawUtil.digitCount(monsters[mi].regen), monsters[mi].regen, 14);
                            }
                        }
                        for (pos = 0; pos < heroes.length; pos++) {
                            if (heroes[pos].hpRegen != 0 && heroes[pos].alive) {
                                DrawUtil.drawNumber(graphics, fightImages[frameIndex >= floatOffsets[0].length - 3 ? 28 : 15],
                                        heroes[pos].x - DrawUtil.digitCount(heroes[pos].hpRegen) * 14 / 2,
                                        heroes[pos].y + floatOffsets[1][frameIndex], 14, 18, DrawUtil.digitCount(heroes[pos].hpRegen), heroes[pos].hpRegen, 14);
                            }
                        }
                        continue;
                    case 33:
                        battleRenderer.drawStatusApply(graphics);
                        continue;
                    case 41:
                        battleRenderer.drawHeroStatusApply(graphics);
                        continue;
                    case 43:
                        skillScene.paintEffect(graphics);
                        continue;
                    default:
                        continue;
                }
                // Reached only by states that leave the switch with break (1, 5 and 18): the
                // command ring and, when present, the kill menu above it.
                menuAnim.draw(graphics, GameConfig.halfWidth, GameConfig.halfHeight);
                if (killMenuAnim != null) {
                    killMenuAnim.draw(graphics, GameConfig.halfWidth, GameConfig.halfHeight - 84);
                }
            }
        }
        // Each damage entry is {value, style, frame}: 0 draws fightImages[14] anchored at its
        // bottom centre, a negative value fightImages[31], a positive one digits that switch to
        // fightImages[27] on the last three frames. Style k reads offsets from rows 2k and 2k + 1.
        for (int h = 0; h < heroes.length; h++) {
            for (int n = 0; n < heroes[h].numberVisible.length; n++) {
                if (heroes[h].numberVisible[n]) {
                    if (heroes[h].damageNumbers[n][0] == 0) {
                        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        graphics.drawImage(fightImages[14], heroes[h].x + floatOffsets[heroes[h].damageNumbers[n][1] << 1][heroes[h].damageNumbers[n][2]],
                                heroes[h].y + floatOffsets[(heroes[h].damageNumbers[n][1] << 1) + 1][heroes[h].damageNumbers[n][2]], 33);
                    } else if (heroes[h].damageNumbers[n][0] < 0) {
                        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        graphics.drawImage(fightImages[31], heroes[h].x,
                                heroes[h].y + floatOffsets[(heroes[h].damageNumbers[n][1] << 1) + 1][heroes[h].damageNumbers[n][2]], 17);
                    } else {
                        DrawUtil.drawNumber(graphics, fightImages[heroes[h].damageNumbers[n][2] >= floatOffsets[0].length - 3 ? 27 : 26],
                                heroes[h].x - DrawUtil.digitCount(heroes[h].damageNumbers[n][0]) * 14 / 2
                                        + floatOffsets[heroes[h].damageNumbers[n][1] << 1][heroes[h].damageNumbers[n][2]],
                                heroes[h].y + floatOffsets[(heroes[h].damageNumbers[n][1] << 1) + 1][heroes[h].damageNumbers[n][2]], 14, 18,
                                DrawUtil.digitCount(heroes[h].damageNumbers[n][0]), heroes[h].damageNumbers[n][0], 14);
                    }
                }
            }
        }
        // Monster numbers work the same, except that negative values are flipped to positive in
        // place and drawn as digits.
        for (int mi = 0; mi < monsters.length; mi++) {
            if (!monsters[mi].hidden) {
                for (int n = 0; n < monsters[mi].numberVisible.length; n++) {
                    if (monsters[mi].numberVisible[n]) {
                        if (monsters[mi].damageNumbers[n][0] == 0) {
                            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                            graphics.drawImage(fightImages[14],
                                    monsters[mi].x - fightImages[14].getWidth() / 2
                                            + floatOffsets[monsters[mi].damageNumbers[n][1] << 1][monsters[mi].damageNumbers[n][2]],
                                    monsters[mi].y + floatOffsets[(monsters[mi].damageNumbers[n][1] << 1) + 1][monsters[mi].damageNumbers[n][2]], 0);
                        } else {
                            if (monsters[mi].damageNumbers[n][0] < 0) {
                                monsters[mi].damageNumbers[n][0] = -monsters[mi].damageNumbers[n][0];
                            }
                            DrawUtil.drawNumber(graphics, fightImages[monsters[mi].damageNumbers[n][2] >= floatOffsets[0].length - 3 ? 27 : 26],
                                    monsters[mi].x - DrawUtil.digitCount(monsters[mi].damageNumbers[n][0]) * 14 / 2
                                            + floatOffsets[monsters[mi].damageNumbers[n][1] << 1][monsters[mi].damageNumbers[n][2]],
                                    monsters[mi].y + floatOffsets[(monsters[mi].damageNumbers[n][1] << 1) + 1][monsters[mi].damageNumbers[n][2]], 14, 18,
                                    DrawUtil.digitCount(monsters[mi].damageNumbers[n][0]), monsters[mi].damageNumbers[n][0], 14);
                        }
                    }
                }
            }
        }
        // HP and MP changes float up by bobOffsets while stateTimer is below 7. At timer 6 they
        // are cleared first, so they show on frames 0 to 5, the last two with images 28 and 29. At
        // timer 2 the HP value sits 46 + 24 pixels above the hero.
        int timer;
        if ((timer = stateTimer) < bobOffsets.length) {
            for (int h = 0; h < heroes.length; h++) {
                if (heroes[h].alive) {
                    if (timer == bobOffsets.length - 1) {
                        heroes[h].hpChange = 0;
                        heroes[h].mpChange = 0;
                    }
                    if (timer >= bobOffsets.length - 3) {
                        if (heroes[h].hpChange != 0) {
                            DrawUtil.drawValue(graphics, fightImages[28], heroes[h].hpChange, heroes[h].x, heroes[h].y - 46 - bobOffsets[timer], 14, 18,
                                    false);
                        }
                        if (heroes[h].mpChange == 0) {
                            continue;
                        }
                        DrawUtil.drawValue(graphics, fightImages[29], heroes[h].mpChange, heroes[h].x, heroes[h].y - 30 - bobOffsets[timer], 14, 18, false);
                    } else {
                        if (heroes[h].hpChange != 0) {
                            DrawUtil.drawValue(graphics, fightImages[15], heroes[h].hpChange, heroes[h].x, heroes[h].y - 46 - bobOffsets[timer], 14, 18,
                                    false);
                        }
                        if (heroes[h].mpChange == 0) {
                            continue;
                        }
                        DrawUtil.drawValue(graphics, fightImages[13], heroes[h].mpChange, heroes[h].x, heroes[h].y - 30 - bobOffsets[timer], 14, 18, false);
                    }
                }
            }
        }
        // Shake is undone so the FieldDirector layer and the top bar stay still.
        graphics.translate(-shakeX, -shakeY);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        FieldDirector.paint(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConfig.screenWidth, topBarHeight);
        // Phase 2 blinks: the text shows while introTimer / 5 is even, so frames 0 to 4 show, 5 to
        // 9 hide, and so on.
        if (showHint) {
            graphics.setColor(-1);
            switch (introPhase) {
                case 0:
                case 1:
                    graphics.drawString("\u53f3\u8f6f\u952e\u8bbe\u7f6e\u89d2\u8272\u6218\u6597\u7b56\u7565", introX, 0, 0);
                    break;
                case 2:
                    if (introTimer / 5 % 2 == 0) {
                        graphics.drawString("\u53f3\u8f6f\u952e\u8bbe\u7f6e\u89d2\u8272\u6218\u6597\u7b56\u7565", introX, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        // Bubbles centre on their hero when half their width fits right of it, otherwise they end
        // at the screen edge. Width 120 at hero x 200 on a 240 screen: 60 is not below 40, so the
        // bubble starts at 120 and is drawn from 108 after the 12 pixel margin.
        for (int l = 0; l < floatLabels.length; l++) {
            if (floatLabels[l].text != null) {
                int anchorX = heroes[floatLabels[l].heroIndex].x;
                int top = heroes[floatLabels[l].heroIndex].y - 97;
                int width;
                int left;
                int shift;
                if ((width = floatLabels[l].text.length() * DrawUtil.charWidth) >> 1 < GameConfig.screenWidth - anchorX) {
                    left = anchorX;
                    shift = width >> 1;
                } else {
                    left = GameConfig.screenWidth;
                    shift = width;
                }
                int bubbleX = left - shift;
                DrawUtil.resetClip(graphics);
                drawSpeechBubble(graphics, bubbleX - 12, top, width);
                graphics.setColor(floatLabels[l].color());
                graphics.drawString(floatLabels[l].text, bubbleX - 12, top + 3, 0);
            }
        }
    }

    /**
     * Draws a bubble: menuImages[7] as right cap at x + width through DrawUtil.drawRegion, a
     * two-color band as tall as the cap, the tail from menuImages[8] below the middle, and the
     * left cap anchored by its top-right corner (24) at x.
     */
    private void drawSpeechBubble(Graphics graphics, int x, int y, int width) {
        DrawUtil.drawRegion(graphics, menuImages[7], 0, 0, menuImages[7].getWidth(), menuImages[7].getHeight(), x + width, y, 2);
        graphics.setColor(1873408);
        graphics.fillRect(x, y, width, menuImages[7].getHeight());
        graphics.setColor(-1);
        graphics.fillRect(x, y + 1, width, menuImages[7].getHeight() - 2);
        graphics.drawImage(menuImages[8], x + (width >> 1), y + 23, 0);
        graphics.drawImage(menuImages[7], x, y, 24);
    }

    /**
     * Side 0 checks the monsters, any other value the heroes; true when none is alive, which
     * includes an empty side.
     */
    public final boolean isSideDefeated(int side) {
        int spare = 0;
        if (side == 0) {
            for (int n = 0; n < monsters.length; n++) {
                if (monsters[n].alive) {
                    return false;
                }
            }
        } else {
            for (int n = 0; n < heroes.length; n++) {
                if (heroes[n].alive) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Plays the hero turn by pressing keys through handleKey on a timer. In state 1 it picks a
     * strategy, an entry and a menu, then presses left for the skill menu or down for the attack
     * until commandType matches, and confirms; in states 2 and 6 it confirms or moves down until
     * menuCursor equals autoCommand. Auto mode stops on the result and game over screens.
     */
    private void runAutoBattle() {
        for (int step = 0; step < actionQueue.states.length; step++) {
            if (!actionQueue.done[step]) {
                switch (actionQueue.states[step]) {
                    case 1:
                        // State 1 acts when the timer is 1, states 2 and 6 when it is 2; each
                        // action resets it to 0 before the tick, so with one open state the menu
                        // acts every frame and target or list steps every other frame.
                        if (autoTimer == 1) {
                            autoPending = true;
                            autoStrategy = findSingleTarget();
                            autoCommand = chooseAutoCommand(activeUnit);
                            int menu = chooseAutoMenu(activeUnit, autoCommand);
                            // Pressing down (left for menu 0) until commandType matches the wanted
                            // menu entry, then confirming.
                            handleKey(commandType != menu ? menu == 0 ? -3 : -2 : -5);
                            autoTimer = 0;
                        }
                        tickAutoTimer();
                        break;
                    case 2:
                        if (autoTimer == 2) {
                            autoPending = true;
                            handleKey(-5);
                            autoTimer = 0;
                        }
                        tickAutoTimer();
                        break;
                    case 6:
                        if (autoTimer == 2) {
                            autoPending = true;
                            handleKey(menuCursor != autoCommand ? -2 : -5);
                            autoTimer = 0;
                        }
                        tickAutoTimer();
                        break;
                    case 14:
                    case 16:
                        autoMode = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the list entry the auto player wants for heroIndex under autoStrategy. Several
     * monsters: hero 0 takes entry 3, heroes 1 and 2 entry 2. One monster at 50 HP or more: hero 0
     * takes 2 if the target has a status of type 4, else 1; hero 1 takes 0 if it has type 0, else
     * 1; hero 2 takes 1. Every other case gives 0.
     */
    private int chooseAutoCommand(int heroIndex) {
        switch (autoStrategy) {
            case 0:
                switch (heroIndex) {
                    case 0:
                        return 3;
                    case 1:
                        return 2;
                    case 2:
                        return 2;
                    default:
                        return 0;
                }
            case 1:
                switch (heroIndex) {
                    case 0:
                        if (monsters[autoTarget].statuses != null) {
                            for (int n = 0; n < monsters[autoTarget].statuses.length; n++) {
                                if (monsters[autoTarget].statuses[n].type == 4) {
                                    return 2;
                                }
                            }
                        }
                        return 1;
                    case 1:
                        if (monsters[autoTarget].statuses != null) {
                            for (int n = 0; n < monsters[autoTarget].statuses.length; n++) {
                                if (monsters[autoTarget].statuses[n].type == 0) {
                                    return 0;
                                }
                            }
                        }
                        return 1;
                    case 2:
                        return 1;
                    default:
                        return 0;
                }
            default:
                break;
        }
        return 0;
    }

    /**
     * Counts up and wraps to 0 at 100000.
     */
    private void tickAutoTimer() {
        if (++autoTimer == 100000) {
            autoTimer = 0;
        }
    }

    /**
     * Picks 0 (skill menu) or 1 (attack) for commandType. Too little MP for skillStats[skillId][5
     * + skillLevel] forces an attack and strategy 3; otherwise strategy 2 attacks and the rest use
     * skills. heroIndex indexes GameScreen.heroes directly.
     */
    private int chooseAutoMenu(int heroIndex, int skillId) {
        if (GameScreen.heroes[heroIndex].curMp < GameData.skillStats[skillId][5 + skillLevel]) {
            System.out.println("MP\u4e0d\u8db3\u666e\u653b\u5427");
            autoStrategy = 3;
            return 1;
        }
        switch (autoStrategy) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Counts visible monsters, remembering the last one in autoTarget. One visible monster below
     * 50 HP gives 2, one at 50 or more gives 1, and none or several give 0.
     */
    private int findSingleTarget() {
        int visible = 0;
        for (int n = 0; n < monsters.length; n++) {
            if (!monsters[n].hidden) {
                visible++;
                autoTarget = n;
            }
        }
        if (visible == 1) {
            if (monsters[autoTarget].stats[0] < 50) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Turns auto battle off and clears its pacing and choices.
     */
    private void resetAutoState() {
        autoMode = false;
        autoPending = false;
        autoTimer = 0;
        autoCommand = 0;
        autoTarget = 0;
        autoStrategy = 0;
    }

    /**
     * Advances one frame: bubbles, gem effects, auto battle, flash, scripted event check, idle
     * animations, then each open state of the current node, then floating numbers, stateTimer,
     * draw order and the hint or top bar. A scripted event ends the frame early, and the state
     * loop stops once a state finishes its node, so the next node starts on the following frame.
     */
    public final void update() {
        for (int l = 0; l < floatLabels.length; l++) {
            if (floatLabels[l].text != null) {
                floatLabels[l].update();
            }
        }
        // Companions only: a running gem effect jitters the panel by alternating 0/-1 and 0/1
        // until the effect reports done, which frees the slot and stops the jitter.
        for (int h = 1; h < heroes.length; h++) {
            for (int g = 0; g < heroes[h].gemSlots.length; g++) {
                if (heroes[h].gemSlots[g] != -1) {
                    if (heroes[h].gemEffects[g].update()) {
                        heroes[h].gemSlots[g] = -1;
                        heroes[h].panelShakeX = 0;
                        heroes[h].panelShakeY = 0;
                    } else {
                        heroes[h].panelShakeX = heroes[h].panelShakeX == 0 ? -1 : 0;
                        heroes[h].panelShakeY = heroes[h].panelShakeY == 0 ? 1 : 0;
                    }
                }
            }
        }
        if (autoMode) {
            runAutoBattle();
        }
        // Reset so states 32 and 38 to 40 advance their animations once in this frame.
        hurtChecked = false;
        faintChecked = false;
        if (flashActive) {
            // The alpha climbs by 25 per frame and the count ends the flash at 10: 25, 50, ...,
            // 250, after which the screen is filled with overlayColor 0.
            flashPixels[0] += 25;
            for (int p = 2; p < flashPixels.length; p++) {
                flashPixels[p] = flashPixels[0] << 24 | flashPixels[p] & 0xffffff;
            }
            if (++flashPixels[1] == 10) {
                flashActive = false;
                overlayColor = 0;
            }
        }
        // pendingEvent holds {turn, side} at which a scripted event interrupts the battle
        if (pendingEvent != null && (turnSerial & 0xffff) == pendingEvent[0] && turnSerial >> 16 == pendingEvent[1]) {
            // The event fires once: pendingEvent is cleared, GameScreen is told, and the rest of
            // the frame is skipped.
            pendingEvent = null;
            GameScreen.eventTrigger = 1;
            return;
        }
        // Only idle-type actions advance here (heroes 0, 8 and 11; monsters 0 and 2); other
        // actions are advanced by the states that started them.
        for (int h = 0; h < heroes.length; h++) {
            if (((Animation) heroes[h]).action == 0 || ((Animation) heroes[h]).action == 8 || ((Animation) heroes[h]).action == 11) {
                heroes[h].update();
            }
        }
        for (int n = 0; n < monsters.length; n++) {
            if (((Animation) monsters[n]).action == 0 || ((Animation) monsters[n]).action == 2) {
                monsters[n].update();
            }
        }
        if (heroes.length > 1) {
            strategyAnim.update();
        }
        if (hasSummon) {
            killMenuAnim.update();
        }
        // finishStep sets ActionNode.advanced when a node finishes; the loop checks it so the next
        // node's states wait a frame.
        ActionNode.advanced = false;
        for (int step = 0; step < actionQueue.states.length; step++) {
            if (!actionQueue.done[step]) {
                if (ActionNode.advanced) {
                    break;
                }
                switch (actionQueue.states[step]) {
                    case 0:
                    case 2:
                        // States 0 and 2 only act during the enemy turn, once stateTimer passes 5.
                        if (enemyTurn && ++stateTimer > 5) {
                            if (actionQueue.states[step] == 0) {
                                int next;
                                // A monster attack (attackMode -1) tries each {skill, percent}
                                // pair of the acting monster's skillTable in order; the first roll
                                // below its percent casts that skill through state 24. With {5,
                                // 30, 7, 20}, a first roll below 30 casts 5, else a second roll
                                // below 20 casts 7, else it is a plain attack.
                                if (attackMode == -1) {
                                    savedX = monsters[targetIndex].x;
                                    savedY = monsters[targetIndex].y;
                                    for (int s = 0; s < monsters[targetIndex].skillTable.length; s += 2) {
                                        if (DrawUtil.random(100) < monsters[targetIndex].skillTable[s + 1]) {
                                            BattleScene.currentSkill = monsters[targetIndex].skillTable[s];
                                            if (BattleScene.currentSkill >= 0) {
                                                loadSkillAnimation(1);
                                            }
                                            queueNext(24, actionQueue);
                                            finishStep(step);
                                            return;
                                        }
                                        BattleScene.currentSkill = -1;
                                    }
                                    // Before a plain attack the target hero may defend, with its
                                    // block rate as the percent chance; defending halves damage in
                                    // the hit methods.
                                    if (DrawUtil.random(100) < GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getBlockRate()) {
                                        heroes[activeUnit].defending = true;
                                    }
                                    next = 24;
                                } else {
                                    // Any other attackMode sends the monster through state 8 with
                                    // useMode 2.
                                    useMode = 2;
                                    next = 8;
                                }
                                queueNext(next, actionQueue);
                                finishStep(step);
                                break;
                            }
                            // On the enemy side state 2 picks the attacked hero: a roll below the
                            // monster's stats[3] doubles damage, then a random hero is chosen and
                            // the next living one used if that hero is down. At least one hero
                            // must be alive.
                            stateTimer = -1;
                            damageScale = 1;
                            attackMode = -1;
                            if (DrawUtil.random(100) < monsters[targetIndex].stats[3]) {
                                damageScale = 2;
                            }
                            activeUnit = DrawUtil.random(heroes.length);
                            while (!heroes[activeUnit].alive) {
                                activeUnit = ++activeUnit >= heroes.length ? 0 : activeUnit;
                            }
                            queueNext(0, actionQueue);
                            finishStep(step);
                        }
                        break;
                    case 1: {
                        // While the menu is open, ready bubbles get a line from pickBattleLine.
                        menuAnim.update();
                        for (int l = 0; l < floatLabels.length; l++) {
                            if (floatLabels[l].isReady()) {
                                floatLabels[l].show(pickBattleLine(l, actionQueue.states[step]));
                            }
                        }
                        break;
                    }
                    case 6:
                        switch (commandType) {
                            case 0:
                            case 3:
                            case 4:
                            case 5:
                                // Descriptions taller than 130 pixels scroll: 20 frames at the
                                // top, then one pixel per frame until 10 pixels past the overflow,
                                // then 15 frames before restarting. Lines totalling 160 pixels
                                // scroll to 40.
                                if (messageLines.size() * DrawUtil.lineHeight > 130) {
                                    if (descScrollTimer == 20) {
                                        descScroll++;
                                    }
                                    if (descScroll >= messageLines.size() * DrawUtil.lineHeight - 130 + 10 || descScroll <= 0) {
                                        descScrollTimer++;
                                    }
                                    if (descScrollTimer >= 35) {
                                        descScroll = 0;
                                        descScrollTimer = 0;
                                    }
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 8:
                        // Second half of state 8: waits for the effect and moves on.
                        if (itemInUse) {
                            switch (useMode) {
                                case 0:
                                    if (effectAnim != null && effectAnim.isFinished()) {
                                        itemInUse = false;
                                        // A negative itemFlags reopens the command menu as a
                                        // branch instead of moving to the next hero.
                                        if (itemFlags < 0) {
                                            queueParallel(1, actionQueue);
                                            finishStep(step);
                                            continue;
                                        }
                                        nextHeroTurn(step);
                                        break;
                                    }
                                    continue;
                                case 2:
                                    // Monster path: goes straight to state 23.
                                    stateTimer = -1;
                                    queueNext(23, actionQueue);
                                    finishStep(step);
                                    itemInUse = false;
                                    continue;
                                case 3: {
                                    effectAnim.update();
                                    if (effectAnim.isFinished()) {
                                        itemInUse = false;
                                        effectAnim.release();
                                        effectAnim = null;
                                        nextHeroTurn(step);
                                        break;
                                    }
                                    continue;
                                }
                                default:
                                    continue;
                            }
                            break;
                        }
                        // First half: once the user animation finishes, the effect is created and
                        // the change applied according to attackMode.
                        switch (useMode) {
                            case 0:
                                if (heroes[activeUnit].update()) {
                                    stateTimer = 0;
                                    itemInUse = true;
                                    heroes[activeUnit].setAction(heroes[activeUnit].idleAction);
                                    actionFlags = 0;
                                    if (effectAnim != null) {
                                        effectAnim.release();
                                    }
                                    effectAnim = null;
                                    effectAnim = new Animation("/animationFile/useDurg", 0);
                                    // A revive item (100) only plays the effect; a 0x10 item of
                                    // kind 0 goes on to state 15, and other 0x10 kinds apply
                                    // nothing here.
                                    if (attackMode != 100) {
                                        if ((itemFlags & 0x10) != 0) {
                                            switch (itemFlags & 7) {
                                                case 0:
                                                    queueNext(15, actionQueue);
                                                    finishStep(step);
                                                    return;
                                                default:
                                                    continue;
                                            }
                                        }
                                        int kind = GameScreen.itemTable[selectedItem][0] >> 8 & 7;
                                        // Modes 0 and 2 apply to targetHero; mode 1 applies to
                                        // every living hero by kind: 0 HP, 1 MP, 2 both.
                                        switch (attackMode) {
                                            case 0:
                                                heroes[targetHero].applyHpChange();
                                                break;
                                            case 1:
                                                for (int h = 0; h < heroes.length; h++) {
                                                    if (heroes[h].alive) {
                                                        if (kind == 0) {
                                                            heroes[h].applyHpChange();
                                                        } else {
                                                            if (kind != 1) {
                                                                if (kind != 2) {
                                                                    continue;
                                                                }
                                                                heroes[h].applyHpChange();
                                                            }
                                                            heroes[h].applyMpChange();
                                                        }
                                                    }
                                                }
                                                break;
                                            case 2:
                                                if (kind == 0) {
                                                    heroes[targetHero].applyHpChange();
                                                    break;
                                                }
                                                heroes[targetHero].applyMpChange();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                continue;
                            // useMode 3 plays the effect once, then restarts it with the hero in
                            // action 0 for the second half.
                            case 3: {
                                effectAnim.update();
                                if (effectAnim.isFinished()) {
                                    effectAnim.release();
                                    effectAnim = null;
                                    effectAnim = new Animation("/animationFile/useDurg", 0);
                                    heroes[activeUnit].setAction(0);
                                    itemInUse = true;
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    case 13: {
                        // souls of fallen monsters fly to the active hero
                        int allFaded = 1;
                        int collected = 0;
                        // Soul timeline in stateTimer: below 10 the particles drift, at 10 they
                        // aim at a point 15 pixels right of and 45 above the active hero, from 11
                        // to 13 they move there, and at 14 the soul is taken.
                        for (int mi = 0; mi < monsters.length; mi++) {
                            if (!monsters[mi].alive) {
                                for (int p = 0; p < hitEffects[mi].length; p++) {
                                    if (stateTimer < 10) {
                                        hitEffects[mi][p].update();
                                    } else if (stateTimer == 10) {
                                        hitEffects[mi][p].setTarget(heroes[activeUnit].x + 15, heroes[activeUnit].y - 45);
                                    } else if (stateTimer < 14) {
                                        hitEffects[mi][p].moveToTarget();
                                    } else if (stateTimer == 14) {
                                        monsters[mi].soulTaken = true;
                                        collected = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        // The spirit animation plays action 2 until it ends, then switches to
                        // action 4.
                        switch (spiritAnim.action) {
                            case 1:
                                spiritAnim.update();
                                break;
                            case 2:
                                if (spiritAnim.update()) {
                                    spiritAnim.setAction(4);
                                }
                                break;
                            case 4:
                                spiritAnim.update();
                                break;
                            default:
                                break;
                        }
                        // Dead monsters are hidden only in a frame where every death animation
                        // reports finished.
                        for (int mi = 0; mi < monsters.length; mi++) {
                            if (!monsters[mi].alive && !monsters[mi].hidden && !monsters[mi].update()) {
                                allFaded = 0;
                            }
                        }
                        if (allFaded != 0) {
                            for (int mi = 0; mi < monsters.length; mi++) {
                                if (!monsters[mi].alive) {
                                    monsters[mi].hidden = true;
                                }
                            }
                        }
                        // After collecting, the battle continues with the next hero or, with no
                        // monster left, sets mission flag 195 when tracking is on and opens the
                        // result screen.
                        if (collected != 0) {
                            if (!isSideDefeated(0)) {
                                nextHeroTurn(step);
                                break;
                            }
                            if (GameConfig.eventTracking) {
                                GameScreen.missionData[195] = 1;
                            }
                            stateTimer = 0;
                            endPhase = 0;
                            clearHeroStatuses();
                            queueNext(14, actionQueue);
                            finishStep(step);
                        }
                        break;
                    }
                    case 14:
                        switch (endPhase) {
                            case 0: {
                                int targetHeight;
                                // The box grows by half the remaining distance and snaps when
                                // within 1 pixel: toward 109 from 0 it reads 54, 81, 95, 102, 105,
                                // 107, 108 and then 109.
                                if ((targetHeight = 25 + (GameScreen.heroes.length + 1) * 21) - resultBoxHeight <= 1) {
                                    resultBoxHeight = targetHeight;
                                    endPhase = 1;
                                    levelUpHero = 0;
                                    continue;
                                }
                                resultBoxHeight += (targetHeight - resultBoxHeight) / 2;
                                continue;
                            }
                            default:
                                continue;
                        }
                    case 21:
                        // skillScene runs the hero's skill or attack and closes the state itself.
                        skillScene.update(step);
                        break;
                    case 22: {
                        // After a hero acts, every still-alive monster at 0 HP or less dies:
                        // action 3, ten particles at random offsets around it, and the spirit
                        // animation starts.
                        heroes[activeUnit].setAction(heroes[activeUnit].idleAction);
                        stateTimer = -1;
                        int killed = 0;
                        for (int mi = 0; mi < monsters.length; mi++) {
                            if (monsters[mi].stats[0] <= 0 && monsters[mi].alive) {
                                monsters[mi].alive = false;
                                monsters[mi].setAction(3);
                                killed = 1;
                                spiritAnim.setAction(2);
                                stateTimer = 0;
                                for (int p = 0; p < hitEffects[mi].length; p++) {
                                    hitEffects[mi][p] = new HitEffect(DrawUtil.randomRange(monsters[mi].x - 15, monsters[mi].x + 15),
                                            DrawUtil.randomRange(monsters[mi].y - 30, monsters[mi].y - 15), DrawUtil.randomRange(-3, 3), DrawUtil.randomRange(-2, -5),
                                            DrawUtil.randomRange(5, 20), DrawUtil.random(1));
                                }
                            }
                        }
                        // Kills lead to the soul state 13 with the command menu queued as a
                        // branch; otherwise the next hero acts.
                        if (killed != 0) {
                            if (effectAnim != null) {
                                effectAnim.release();
                                effectAnim = null;
                            }
                            queueNext(13, actionQueue);
                            queueParallel(1, actionQueue);
                            finishStep(step);
                            return;
                        }
                        nextHeroTurn(step);
                        break;
                    }
                    case 23:
                        // Clears hit flags, then either sends the acting monster home (state 26)
                        // or returns the hero to savedX/savedY. The hero case takes two frames:
                        // the first moves it, the second finds x equal to savedX and goes to state
                        // 22.
                        stateTimer = -1;
                        for (int h = 0; h < heroes.length; h++) {
                            heroes[h].hit = false;
                        }
                        for (int mi = 0; mi < monsters.length; mi++) {
                            monsters[mi].hit = false;
                        }
                        if (enemyTurn) {
                            monsters[targetIndex].setAction(0);
                            queueNext(26, actionQueue);
                            finishStep(step);
                            break;
                        }
                        if (heroes[activeUnit].x != savedX) {
                            heroes[activeUnit].x = savedX;
                            heroes[activeUnit].y = savedY;
                            break;
                        }
                        heroes[activeUnit].setAction(heroes[activeUnit].idleAction);
                        queueNext(22, actionQueue);
                        finishStep(step);
                        break;
                    case 24:
                        skillScene.updateMonsterAction(step);
                        break;
                    case 25:
                        skillScene.updateMonsterAction(step);
                        break;
                    case 26:
                        // monster returns home after acting
                        if (useMode == 2) {
                            // The useMode 2 path waits more than 10 frames before the monster
                            // returns.
                            if (stateTimer > 10) {
                                stateTimer = -1;
                                useMode = -1;
                                monsters[targetIndex].x = monsters[targetIndex].homeX;
                                monsters[targetIndex].y = monsters[targetIndex].homeY;
                                if (attackMode == 1) {
                                    for (int h = 0; h < heroes.length; h++) {
                                        if (heroes[h].alive) {
                                            heroes[h].setAction(heroes[h].idleAction);
                                        }
                                    }
                                } else if (heroes[activeUnit].defending) {
                                    heroes[activeUnit].setAction(heroes[activeUnit].idleAction);
                                }
                                // With a hero still standing, the next monster acts. If all fell
                                // in a scripted battle whose pendingEvent[0] is not 999, the
                                // battle ends through a stage reload (loadStage 6) instead of a
                                // loss.
                                if (!isSideDefeated(1)) {
                                    nextMonsterTurn(step);
                                    break;
                                }
                                battleResult = 1;
                                if (!freshBattle && pendingEvent[0] != 999) {
                                    clearHeroStatuses();
                                    stateTimer = 0;
                                    freshBattle = true;
                                    queueNext(-1, actionQueue);
                                    finishStep(step);
                                    GameScreen.loadStage = 6;
                                    GameScreen.loading = true;
                                    break;
                                }
                                // With unlock 7, reviveAvailable revives the party at once,
                                // canRevive starts event 6, and otherwise the game is over. Both
                                // survivals set paused.
                                if (Unlocks.values[7] != 0) {
                                    if (!reviveAvailable) {
                                        if (!canRevive) {
                                            gameOver();
                                            return;
                                        }
                                        FieldDirector.startEvent(6);
                                    } else {
                                        reviveParty();
                                    }
                                    paused = true;
                                    return;
                                }
                                gameOver();
                                return;
                            }
                            break;
                        }
                        // Other monster paths: the monster is placed home at once and the same
                        // defeat handling follows, reloading with loadStage 7 instead of 6.
                        monsters[targetIndex].x = monsters[targetIndex].homeX;
                        monsters[targetIndex].y = monsters[targetIndex].homeY;
                        if (monsters[targetIndex].x <= monsters[targetIndex].homeX) {
                            useMode = -1;
                            monsters[targetIndex].x = monsters[targetIndex].homeX;
                            monsters[targetIndex].y = monsters[targetIndex].homeY;
                            stateTimer = -1;
                            if (!isSideDefeated(1)) {
                                nextMonsterTurn(step);
                                break;
                            }
                            battleResult = 1;
                            if (!freshBattle && pendingEvent[0] != 999) {
                                clearHeroStatuses();
                                stateTimer = 0;
                                freshBattle = true;
                                queueNext(-1, actionQueue);
                                finishStep(step);
                                GameScreen.loadStage = 7;
                                GameScreen.loading = true;
                                break;
                            }
                            if (Unlocks.values[7] != 0) {
                                if (!reviveAvailable) {
                                    if (!canRevive) {
                                        gameOver();
                                        return;
                                    }
                                    FieldDirector.startEvent(6);
                                } else {
                                    reviveParty();
                                }
                                paused = true;
                                return;
                            }
                            gameOver();
                            return;
                        }
                        break;
                    case 27:
                        // When the event finishes, its id picks the next step: 1 chains to event
                        // 2, 2 and 8 open and confirm target choice, 3 to 13 except 8 reopen
                        // lastAction, and 14 leaves the battle for MIDlet state 4 with the lead
                        // hero at full HP.
                        FieldDirector.update();
                        if (FieldDirector.finished) {
                            switch (FieldDirector.currentEvent) {
                                case 1:
                                    FieldDirector.currentEvent = 2;
                                    FieldDirector.beginStep(0);
                                    break;
                                case 2:
                                    queueNext(2, actionQueue);
                                    finishStep(step);
                                    handleKey(-5);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                    queueNext(lastAction, actionQueue);
                                    finishStep(step);
                                    break;
                                case 8:
                                    queueNext(2, actionQueue);
                                    finishStep(step);
                                    handleKey(-5);
                                    break;
                                case 14:
                                    GameConfig.entryId = 98;
                                    GameConfig.nextStateStep = 0;
                                    GameMIDlet.instance.changeState(4);
                                    GameScreen.heroes[0].curHp = GameScreen.heroes[0].maxHp;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 28:
                        battleRenderer.updateBuff(step);
                        break;
                    case 29:
                        battleRenderer.updateDebuff(step);
                        break;
                    case 30:
                        // regeneration tick
                        frameIndex++;
                        // Regeneration applies on the ninth frame: monsters capped at stats[10],
                        // heroes at maxHp. A hero reaching the cap also refreshes its state and
                        // idle action.
                        if (frameIndex == 9) {
                            frameIndex = 0;
                            for (int mi = 0; mi < monsters.length; mi++) {
                                if (monsters[mi].alive) {
                                    monsters[mi].stats[0] += monsters[mi].regen;
                                    if (monsters[mi].stats[0] > monsters[mi].stats[10]) {
                                        monsters[mi].stats[0] = monsters[mi].stats[10];
                                    }
                                }
                            }
                            for (int h = 0; h < heroes.length; h++) {
                                if (heroes[h].alive) {
                                    GameScreen.heroes[h].curHp += heroes[h].hpRegen;
                                    if (GameScreen.heroes[h].curHp > GameScreen.heroes[h].maxHp) {
                                        GameScreen.heroes[h].curHp = GameScreen.heroes[h].maxHp;
                                        heroes[h].refreshState(0, this);
                                        heroes[h].setAction(heroes[h].idleAction);
                                    }
                                }
                            }
                            finishStep(step);
                        }
                        break;
                    case 31:
                        // Once the monster's animation ends it is hidden; the battle ends when no
                        // monster is alive.
                        if (monsters[targetIndex].update()) {
                            monsters[targetIndex].hidden = true;
                            if (!isSideDefeated(0)) {
                                finishStep(step);
                                break;
                            }
                            if (GameConfig.eventTracking) {
                                GameScreen.missionData[195] = 1;
                            }
                            stateTimer = 0;
                            endPhase = 0;
                            clearHeroStatuses();
                            queueNext(14, actionQueue);
                            finishStep(step);
                        }
                        break;
                    case 32: {
                        int fainting = 0;
                        // Fainting heroes (action 12) advance once per frame and switch to action
                        // 13 when done; the state closes when no hero is in action 12.
                        if (!faintChecked) {
                            for (int h = 0; h < heroes.length; h++) {
                                switch (((HeroUnit) heroes[h]).partyIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        if (((Animation) heroes[h]).action == 12 && heroes[h].update()) {
                                            heroes[h].setAction(13);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        for (int h = 0; h < heroes.length; h++) {
                            switch (((HeroUnit) heroes[h]).partyIndex) {
                                case 0:
                                case 1:
                                case 2:
                                    if (((Animation) heroes[h]).action == 12) {
                                        fainting = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (fainting == 0) {
                            finishStep(step);
                        }
                        faintChecked = true;
                        break;
                    }
                    // States 33 to 37 hand status work to BattleRenderer; nextMonsterTurn queues
                    // 34 to 37 at the end of each round, and 37 hands the turn back to the heroes.
                    case 33:
                        battleRenderer.updateStatusApply(step);
                        break;
                    case 34:
                        battleRenderer.tickMonsterStatuses(monsters, step);
                        break;
                    case 35:
                        battleRenderer.tickHeroStatuses(heroes, step);
                        break;
                    case 36:
                        // State 36 closes as soon as it runs.
                        finishStep(step);
                        break;
                    case 37:
                        battleRenderer.endRoundStatuses(monsters, heroes);
                        nextHeroTurn(step);
                        break;
                    case 38:
                    case 39:
                    case 40: {
                        // Hurt heroes (actions 7, 9, 10) advance once per frame; when the
                        // animation ends, a hero at 0 HP or less falls (action 2, faint state 32
                        // added to this node) and the rest go idle. The state closes when no hero
                        // is hurt.
                        if (!hurtChecked) {
                            for (int h = 0; h < heroes.length; h++) {
                                switch (((HeroUnit) heroes[h]).partyIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        if (((Animation) heroes[h]).action != 7 && ((Animation) heroes[h]).action != 9 && ((Animation) heroes[h]).action != 10
                                                || !heroes[h].update()) {
                                            break;
                                        }
                                        if (GameScreen.heroes[((HeroUnit) heroes[h]).partyIndex].curHp <= 0) {
                                            heroes[h].setAction(2);
                                            addToStep(32, actionQueue);
                                            break;
                                        }
                                        heroes[h].setAction(heroes[h].idleAction);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        int hurting = 0;
                        for (int h = 0; h < heroes.length; h++) {
                            switch (((HeroUnit) heroes[h]).partyIndex) {
                                case 0:
                                case 1:
                                case 2:
                                    if (((Animation) heroes[h]).action != 7 && ((Animation) heroes[h]).action != 9 && ((Animation) heroes[h]).action != 10) {
                                        break;
                                    }
                                    hurting = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (hurting == 0) {
                            finishStep(step);
                        }
                        hurtChecked = true;
                        break;
                    }
                    case 41:
                        battleRenderer.updateHeroStatusApply(step);
                        break;
                    case 43:
                        skillScene.killAll(step);
                        break;
                    case 44: {
                        // Hero 0 plays action 5 then 6, then moves 45 pixels toward lower x in
                        // action 1 and goes on to state 20; hero 2 jumps to 50 pixels right of the
                        // target first.
                        heroes[activeUnit].update();
                        switch (activeUnit) {
                            case 0:
                                if (heroes[activeUnit].isFinished()) {
                                    if (((Animation) heroes[activeUnit]).action == 5) {
                                        heroes[activeUnit].setAction(6);
                                        continue;
                                    }
                                    heroes[activeUnit].setAction(1);
                                    heroes[activeUnit].x -= 45;
                                    queueNext(20, actionQueue);
                                    finishStep(step);
                                    stateTimer = -1;
                                }
                                continue;
                            case 2:
                                if (heroes[activeUnit].isFinished()) {
                                    heroes[activeUnit].x = monsters[targetIndex].x + 50;
                                    heroes[activeUnit].y = monsters[targetIndex].y + 1;
                                    heroes[activeUnit].setAction(1);
                                    queueNext(20, actionQueue);
                                    finishStep(step);
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    default:
                        break;
                }
            }
        }
        // Floating numbers advance one frame and disappear when the frame reaches the x row length
        // of their style; style 0 shows 8 frames.
        for (int mi = 0; mi < monsters.length; mi++) {
            if (!monsters[mi].hidden) {
                for (int n = 0; n < monsters[mi].numberVisible.length; n++) {
                    if (monsters[mi].numberVisible[n]) {
                        monsters[mi].damageNumbers[n][2]++;
                        if (monsters[mi].damageNumbers[n][2] == floatOffsets[monsters[mi].damageNumbers[n][1] << 1].length) {
                            monsters[mi].numberVisible[n] = false;
                        }
                    }
                }
            }
        }
        for (int h = 0; h < heroes.length; h++) {
            for (int n = 0; n < heroes[h].numberVisible.length; n++) {
                if (heroes[h].numberVisible[n]) {
                    heroes[h].damageNumbers[n][2]++;
                    if (heroes[h].damageNumbers[n][2] == floatOffsets[heroes[h].damageNumbers[n][1] << 1].length) {
                        heroes[h].numberVisible[n] = false;
                    }
                }
            }
        }
        // stateTimer wraps past 100000.
        if (++stateTimer > 100000) {
            stateTimer = 0;
        }
        sortUnitsByDepth();
        // While the hint shows, the top bar keeps its height. introX halves each frame (240, 120,
        // 60, 30, 15, 7, 3, 1, 0) before the hold.
        if (showHint) {
            switch (introPhase) {
                case 0:
                    if (introX >= 1) {
                        introX >>= 1;
                        return;
                    }
                    introX = 0;
                    introPhase = 1;
                    return;
                case 1:
                    if (++introTimer == 10) {
                        introPhase = 2;
                        introTimer = 0;
                        return;
                    }
                    break;
                case 2:
                    if (++introTimer == 35) {
                        showHint = false;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (topBarHeight > 0) {
            topBarHeight -= 4;
        }
    }

    /**
     * Removes every status from every hero by removing entry 0 as many times as the list was long,
     * which counts on removeStatus moving the remaining entries forward.
     */
    public final void clearHeroStatuses() {
        for (int h = 0; h < heroes.length; h++) {
            if (heroes[h].statuses != null) {
                int length = heroes[h].statuses.length;
                for (int n = 0; n < length; n++) {
                    battleRenderer.removeStatus(heroes[h], 0);
                }
            }
        }
    }

    /**
     * Hands the action to the first monster that is alive, has not acted and is not disabled,
     * through state 2. When none is left the round ends: acted flags and defending clear, heroes
     * refresh, turnSerial counts up with the enemy bit cleared, and the status states 34 to 37 are
     * queued as branches.
     */
    private void nextMonsterTurn(int step) {
        int spare = 0;
        for (int mi = 0; mi < monsters.length; mi++) {
            targetIndex = mi;
            if (monsters[targetIndex] != null && monsters[targetIndex].alive && !monsters[targetIndex].acted
                    && !BattleRenderer.isMonsterDisabled(monsters[mi])) {
                monsters[targetIndex].acted = true;
                stateTimer = -1;
                queueNext(2, actionQueue);
                finishStep(step);
                return;
            }
        }
        for (int mi = 0; mi < monsters.length; mi++) {
            if (monsters[mi] != null && monsters[mi].alive) {
                monsters[mi].acted = false;
            }
        }
        for (int h = 0; h < heroes.length; h++) {
            if (heroes[h].alive) {
                heroes[h].defending = false;
                heroes[h].refreshState(0, this);
                heroes[h].setAction(heroes[h].idleAction);
            }
        }
        activeUnit = 0;
        // 0x10003 becomes 0x10004 and the mask leaves 4: round 4, hero side.
        turnSerial++;
        turnSerial &= 0xffff;
        stateTimer = 0;
        enemyTurn = false;
        turnStage = 0;
        activeUnit = 0;
        targetIndex = 0;
        queueParallel(34, actionQueue);
        queueParallel(35, actionQueue);
        queueParallel(36, actionQueue);
        queueParallel(37, actionQueue);
        frameIndex = 0;
        finishStep(step);
    }

    /**
     * Finds the next hero, starting at activeUnit and wrapping once round the party, that is
     * alive, has not acted and is not disabled. Hero 0 gets the command menu; heroes 1 and 2 act
     * on their own with an attack or a status-chosen skill. When nobody is left the enemy turn
     * starts.
     */
    private void nextHeroTurn(int step) {
        for (int h = 0; h < heroes.length; h++) {
            heroes[h].hit = false;
        }
        for (int mi = 0; mi < monsters.length; mi++) {
            monsters[mi].hit = false;
        }
        targetDead = false;
        BattleScene.currentSkill = -1;
        for (int n = 0; n < heroes.length; n++) {
            // With activeUnit 1 in a party of three, heroes 1, 2 and 0 are tried in that order.
            if (heroes[activeUnit] != null && heroes[activeUnit].alive && !heroes[activeUnit].acted && !BattleRenderer.isHeroDisabled(heroes[activeUnit])) {
                menuAnim.setAction(0);
                commandType = 1;
                // The command menu is queued as a branch for every chosen hero, before the
                // companion case.
                queueParallel(1, actionQueue);
                finishStep(step);
                for (int l = 0; l < floatLabels.length; l++) {
                    floatLabels[l].reset();
                }
                heroes[activeUnit].autoSkill = -1;
                // A status of type 3 sets autoSkill to its level; a level of 2 ends the search at
                // once.
                if (heroes[activeUnit].statuses != null) {
                    for (int s = 0; s < heroes[activeUnit].statuses.length; s++) {
                        if (heroes[activeUnit].statuses[s].type == 3) {
                            heroes[activeUnit].autoSkill = heroes[activeUnit].statuses[s].level;
                            if (heroes[activeUnit].autoSkill == 2) {
                                break;
                            }
                        }
                    }
                }
                // companions act on their own
                switch (activeUnit) {
                    case 0:
                        BattleScene.currentSkill = -1;
                        return;
                    case 1:
                    case 2:
                        heroes[activeUnit].acted = true;
                        savedX = heroes[activeUnit].x;
                        savedY = heroes[activeUnit].y;
                        // partyIndex 2 picks a random living monster; partyIndex 1 aims at monster
                        // 1 in groups of two or three, falling back to 0 when the others are down.
                        if (((HeroUnit) heroes[activeUnit]).partyIndex == 2) {
                            targetIndex = DrawUtil.random(monsters.length);
                            while (!monsters[targetIndex].alive) {
                                targetIndex = ++targetIndex >= monsters.length ? 0 : targetIndex;
                            }
                        } else if (((HeroUnit) heroes[activeUnit]).partyIndex == 1) {
                            switch (monsters.length) {
                                case 1:
                                    targetIndex = 0;
                                    break;
                                case 2:
                                    targetIndex = monsters[1].alive ? 1 : 0;
                                    break;
                                case 3:
                                    if (!monsters[1].alive && !monsters[2].alive) {
                                        targetIndex = 0;
                                        break;
                                    }
                                    targetIndex = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Without an auto skill the companion makes a plain attack, as in state 2.
                        if (heroes[activeUnit].autoSkill == -1) {
                            heroes[activeUnit].setAction(5);
                            heroes[activeUnit].x -= 10;
                            actionFlags |= 1;
                        } else {
                            // autoSkill 2 uses skill slot 2; any other level uses the slot
                            // matching GameData.strategy.
                            int skillSlot = heroes[activeUnit].autoSkill != 2 ? GameData.strategy : 2;
                            usingSkill = true;
                            BattleScene.currentSkill = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].skillIds[skillSlot];
                            skillLevel = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getSkillLevel(BattleScene.currentSkill);
                            loadSkillAnimation(BattleScene.currentSkill);
                            commandType = 0;
                            if (BattleScene.defaultSkillAnim != null) {
                                BattleScene.defaultSkillAnim.setAction(0);
                            }
                            heroes[activeUnit].setAction(3);
                            // Skills 6 and 9 start a screen flash with all pixels 0.
                            switch (BattleScene.currentSkill) {
                                case 6:
                                case 9:
                                    flashPixels = new int[GameConfig.screenWidth * 16 + 2];
                                    flashPixels[0] = 0;
                                    flashPixels[1] = 0;
                                    for (int p = 2; p < flashPixels.length; p++) {
                                        flashPixels[p] = 0;
                                    }
                                    flashActive = true;
                                    showSkillName = true;
                                    System.out.println("\u9ed1\u5c4f\u6280");
                                    break;
                                default:
                                    break;
                            }
                        }
                        queueNext(21, actionQueue);
                        stateTimer = 0;
                        finishStep(step);
                        // A dead target is replaced by the first living monster.
                        if (!monsters[targetIndex].alive) {
                            for (int mi = 0; mi < monsters.length; mi++) {
                                if (monsters[mi].alive) {
                                    targetIndex = mi;
                                    return;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Steps to the next hero with wrap-around: 2 becomes 0 in a party of three.
            activeUnit = ++activeUnit % heroes.length;
        }
        // Nobody left: acted flags clear, bit 16 of turnSerial marks the enemy side, and
        // nextMonsterTurn picks the first monster.
        for (int h = 0; h < heroes.length; h++) {
            if (heroes[h].alive) {
                heroes[h].acted = false;
            }
        }
        stateTimer = 0;
        turnSerial |= 0x10000;
        enemyTurn = true;
        nextMonsterTurn(step);
    }

    /**
     * Draws one 80-pixel panel per hero along the bottom 67 pixels. Hero 0 has HP, MP and rage
     * bars; companions have an HP bar, gem slots and the strategy icon. Bars are clipped to
     * DrawUtil.barWidth(48, current, max).
     */
    private void drawPartyPanel(Graphics graphics) {
        int top = GameConfig.screenHeight - 67;
        DrawUtil.resetClip(graphics);
        for (int h = 0; h < heroes.length; h++) {
            graphics.translate(heroes[h].panelShakeX, heroes[h].panelShakeY);
            graphics.drawImage(menuImages[0], 1 + h * 80, top, 0);
            if (h != 0) {
                graphics.drawImage(menuImages[2], 1 + h * 80 + 6, top + 47, 0);
            }
            graphics.translate(-heroes[h].panelShakeX, -heroes[h].panelShakeY);
        }
        // Marker over the active hero's panel.
        graphics.drawImage(menuImages[5], 1 + activeUnit * 80 + 2, top + 4, 0);
        for (int h = 0; h < heroes.length; h++) {
            DrawUtil.drawFrame(graphics, menuImages[1], h, 1 + h * 80 + 8, top + 14, 64, 17);
            // Fallen heroes get the tiled overlay over their frame.
            if (!heroes[h].alive) {
                DrawUtil.fillTiled(graphics, 1 + h * 80 + 8, top + 14, 64, 17, fightImages[33]);
            }
            if (h == 0) {
                DrawUtil.drawFrame(graphics, menuImages[4], 0, 10, top + 34, 9, 27);
            } else {
                DrawUtil.drawFrame(graphics, menuImages[4], 0, 1 + h * 80 + 9, top + 36, 9, 9);
                // Gem slots sit 14 pixels apart; a running gem effect draws over its slot.
                for (int g = 0; g < GameScreen.heroes[h].gemSlotCount; g++) {
                    DrawUtil.drawFrame(graphics, menuImages[6], GameScreen.heroes[h].gems[0][g] + 1, 1 + h * 80 + 6 + g * 14, top + 49, 11, 12);
                }
                for (int g = 0; g < heroes[h].gemSlots.length; g++) {
                    if (heroes[h].gemSlots[g] != -1) {
                        heroes[h].gemEffects[g].draw(graphics, 1 + h * 80 + 6 + heroes[h].gemSlots[g] * 14, top + 49 + 12);
                    }
                }
                strategyAnim.draw(graphics, 1 + h * 80 + 51, top + 13);
            }
        }
        for (int h = 0; h < heroes.length; h++) {
            DrawUtil.drawFrame(graphics, menuImages[3], 3, 1 + h * 80 + 21, top + 40, 48, 5);
            if (h == 0) {
                DrawUtil.drawFrame(graphics, menuImages[3], 3, 1 + h * 80 + 21, top + 48, 48, 5);
                DrawUtil.drawFrame(graphics, menuImages[3], 3, 1 + h * 80 + 21, top + 56, 48, 5);
            }
            graphics.setClip(1 + h * 80 + 21, top + 40, DrawUtil.barWidth(48, GameScreen.heroes[h].curHp, GameScreen.heroes[h].maxHp), 5);
            graphics.drawImage(menuImages[3], 1 + h * 80 + 21, top + 40, 0);
            // Current HP is right-aligned before one cell of the digit strip and the maximum
            // follows it.
            graphics.setClip(1 + h * 80 + 40, top + 35, 5, 7);
            graphics.drawImage(fightImages[23], 1 + h * 80 + 40 - 50, top + 35, 0);
            DrawUtil.drawNumber(graphics, fightImages[23], 1 + h * 80 + 40 + 5, top + 35, 5, 7, DrawUtil.digitCount(GameScreen.heroes[h].maxHp), GameScreen.heroes[h].maxHp, 4);
            DrawUtil.drawNumberRight(graphics, fightImages[23], 1 + h * 80 + 40, top + 35, 5, 7, DrawUtil.digitCount(GameScreen.heroes[h].curHp), GameScreen.heroes[h].curHp, 4);
            if (h == 0) {
                // MP and rage use the same bar image drawn 5 and 10 pixels higher, so a different
                // 5-pixel band of menuImages[3] shows through the clip.
                graphics.setClip(1 + h * 80 + 21, top + 48, DrawUtil.barWidth(48, GameScreen.heroes[h].curMp, GameScreen.heroes[h].maxMp), 5);
                graphics.drawImage(menuImages[3], 1 + h * 80 + 21, top + 48 - 5, 0);
                graphics.setClip(1 + h * 80 + 40, top + 35 + 8, 5, 7);
                graphics.drawImage(fightImages[23], 1 + h * 80 + 40 - 50, top + 35 + 8, 0);
                DrawUtil.drawNumber(graphics, fightImages[23], 1 + h * 80 + 40 + 5, top + 35 + 8, 5, 7, DrawUtil.digitCount(GameScreen.heroes[h].maxMp), GameScreen.heroes[h].maxMp, 4);
                DrawUtil.drawNumberRight(graphics, fightImages[23], 1 + h * 80 + 40, top + 35 + 8, 5, 7, DrawUtil.digitCount(GameScreen.heroes[h].curMp), GameScreen.heroes[h].curMp, 4);
                graphics.setClip(1 + h * 80 + 21, top + 56, DrawUtil.barWidth(48, GameScreen.heroes[h].rage, GameScreen.heroes[h].maxRage), 5);
                graphics.drawImage(menuImages[3], 1 + h * 80 + 21, top + 56 - 10, 0);
                graphics.setClip(1 + h * 80 + 40, top + 35 + 16, 5, 7);
                graphics.drawImage(fightImages[23], 1 + h * 80 + 40 - 50, top + 35 + 16, 0);
                DrawUtil.drawNumber(graphics, fightImages[23], 1 + h * 80 + 40 + 5, top + 35 + 16, 5, 7, DrawUtil.digitCount(GameScreen.heroes[h].maxRage), GameScreen.heroes[h].maxRage, 4);
                DrawUtil.drawNumberRight(graphics, fightImages[23], 1 + h * 80 + 40, top + 35 + 16, 5, 7, DrawUtil.digitCount(GameScreen.heroes[h].rage), GameScreen.heroes[h].rage, 4);
            }
        }
    }

    /**
     * Tiled fill, three 1-pixel rings in three colors, then a border drawn 4 pixels outside the
     * box.
     */
    private void drawMenuFrame(Graphics graphics, int x, int y, int width, int height) {
        DrawUtil.fillTiled(graphics, x, y, width, height, fightImages[33]);
        for (int ring = 0; ring < 3; ring++) {
            switch (ring) {
                case 0:
                    graphics.setColor(2297600);
                    break;
                case 1:
                    graphics.setColor(16774603);
                    break;
                case 2:
                    graphics.setColor(5457693);
                    break;
                default:
                    break;
            }
            graphics.drawRect(x + ring, y + ring, width - 1 - 2 * ring, height - 1 - 2 * ring);
        }
        DrawUtil.drawBorder(graphics, x - 4, y - 4, width + 8, height + 8, fightImages[45]);
    }

    /**
     * Same drawing as drawMenuFrame.
     */
    private void drawResultFrame(Graphics graphics, int x, int y, int width, int height) {
        DrawUtil.fillTiled(graphics, x, y, width, height, fightImages[33]);
        for (int ring = 0; ring < 3; ring++) {
            switch (ring) {
                case 0:
                    graphics.setColor(2297600);
                    break;
                case 1:
                    graphics.setColor(16774603);
                    break;
                case 2:
                    graphics.setColor(5457693);
                    break;
                default:
                    break;
            }
            graphics.drawRect(x + ring, y + ring, width - 1 - 2 * ring, height - 1 - 2 * ring);
        }
        DrawUtil.drawBorder(graphics, x - 4, y - 4, width + 8, height + 8, fightImages[45]);
    }

    /**
     * Draws the open submenu 20 pixels higher: a four-row list on the left and the scrolling
     * description on the right. Skills and specials use two 120-pixel panes; items and the shop
     * use a 155-pixel list with a quantity or price column and the gold total.
     */
    private void drawCommandMenu(Graphics graphics) {
        int spare = 0;
        int extra = 0;
        graphics.translate(0, -20);
        switch (commandType) {
            case 0:
            case 4: {
                int length = menuOptions.length;
                drawMenuFrame(graphics, 0, 100, 120, 145);
                graphics.setColor(12832398);
                graphics.drawString("\u540d\u79f0", 15, 108, 0);
                DrawUtil.drawScrollBar(graphics, 105, 140, menuOptions.length, 75, menuPage, 3, null);
                graphics.setColor(12832398);
                for (int n = 0; n < 5; n++) {
                    graphics.drawLine(10, 129 + n * 24, 85, 129 + n * 24);
                }
                for (int n = 0; n < 4 && n < length; n++) {
                    // Entries the hero cannot pay for, in MP or rage, are drawn in the dimmer
                    // color.
                    if (commandType == 0
                            ? GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].curMp
                            < GameData.skillStats[menuOptions[menuPage + n]][GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getSkillLevel(menuOptions[menuPage + n]) + 5]
                            : GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].rage
                            < GameData.skillStats[menuOptions[menuPage + n]][GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getSkillLevel(menuOptions[menuPage + n]) + 5]) {
                        graphics.setColor(12832398);
                    } else {
                        graphics.setColor(14544622);
                    }
                    graphics.drawString(GameData.skillTexts[menuOptions[menuPage + n]][0], 15, 130 + n * 24, 0);
                }
                drawMenuFrame(graphics, 120, 100, 120, 145);
                graphics.setColor(14544622);
                // The clip keeps scrolled description lines inside the pane.
                graphics.setClip(123, 102, 110, 140);
                int size = messageLines.size();
                for (int n = 0; n < size; n++) {
                    graphics.drawString((String) messageLines.elementAt(n), 123, 103 + n * 20 - descScroll, 20);
                }
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The cursor image follows menuCursor in 24-pixel rows.
                graphics.drawImage(fightImages[19], 5, 135 + menuCursor * 24, 0);
                break;
            }
            case 3:
            case 5: {
                int length = menuOptions.length;
                drawMenuFrame(graphics, 0, 100, 155, 145);
                graphics.setColor(12832398);
                graphics.drawString("\u540d\u79f0", 15, 108, 0);
                graphics.drawString(commandType == 3 ? "\u6570\u91cf" : "\u4ef7\u94b1", 100, 108, 0);
                DrawUtil.drawScrollBar(graphics, 140, 140, menuOptions.length, 75, menuPage, 3, null);
                graphics.setColor(12832398);
                for (int n = 0; n < 5; n++) {
                    graphics.drawLine(10, 129 + n * 24, 130, 129 + n * 24);
                }
                for (int n = 0; n < 4 && n < length; n++) {
                    String amount;
                    if (commandType == 5) {
                        graphics.setColor(MenuScreen.levelColors[GameScreen.itemTable[menuOptions[menuPage + n]][5]]);
                        graphics.drawString(GameScreen.itemNames[menuOptions[menuPage + n]][0], 15, 130 + n * 24, 0);
                        amount = new StringBuffer().append("").append(GameScreen.itemTable[menuOptions[menuPage + n]][1]).toString();
                    } else {
                        graphics.setColor(MenuScreen.levelColors[GameScreen.itemTable[MenuScreen.itemSlots[menuOptions[menuPage + n]][0]][5]]);
                        graphics.drawString(GameScreen.itemNames[MenuScreen.itemSlots[menuOptions[menuPage + n]][0]][0], 15, 130 + n * 24, 0);
                        amount = Integer.toString(MenuScreen.itemSlots[menuOptions[menuPage + n]][1]);
                    }
                    graphics.drawString(amount, 110, 130 + n * 24, 17);
                }
                graphics.drawImage(fightImages[18], 50, GameConfig.screenHeight - 94, 0);
                DrawUtil.drawAmount(graphics, fightImages[30], MenuScreen.gold, 70, GameConfig.screenHeight - 91, 5, 7, 4, true);
                drawMenuFrame(graphics, 155, 100, 85, 145);
                graphics.setColor(14544622);
                graphics.setClip(157, 102, 80, 140);
                int size = messageLines.size();
                for (int n = 0; n < size; n++) {
                    graphics.drawString((String) messageLines.elementAt(n), 158, 103 + n * 20 - descScroll, 20);
                }
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.drawImage(fightImages[19], 5, 135 + menuCursor * 24, 0);
                break;
            }
            default:
                break;
        }
        graphics.translate(0, 20);
    }

    /**
     * Deals a monster hit against ward: (monster attack - ward) / divisor, at least 0, times
     * damageScale, and halved while defending. Anything under 10 becomes a random 10..19. Example:
     * 80 attack, 30 ward, divisor 2 gives 25; doubled it is 50, and defending makes it 25.
     */
    public final void applyMonsterMagicHit(int divisor, int heroIndex) {
        if (!heroes[heroIndex].alive) {
            return;
        }
        // Defending heroes get the hurt state 38 and action 9, others state 40 and action 10;
        // addToStep puts the state beside the ones already open.
        if (heroes[heroIndex].defending) {
            addToStep(38, actionQueue);
            switch (((HeroUnit) heroes[heroIndex]).partyIndex) {
                case 0:
                case 1:
                case 2:
                    heroes[heroIndex].setAction(9);
                    break;
                default:
                    break;
            }
        } else {
            addToStep(40, actionQueue);
            switch (((HeroUnit) heroes[heroIndex]).partyIndex) {
                case 0:
                case 1:
                case 2:
                    heroes[heroIndex].setAction(10);
                    break;
                default:
                    break;
            }
        }
        // targetIndex is the acting monster during the enemy turn.
        int damage = (monsters[targetIndex].stats[1] - GameScreen.heroes[((HeroUnit) heroes[heroIndex]).partyIndex].ward) / divisor;
        if (damage < 0) {
            damage = 0;
        }
        damage *= damageScale;
        if (heroes[heroIndex].defending) {
            damage >>= 1;
        }
        heroes[heroIndex].takeDamage(damage < 10 ? DrawUtil.random(10) + 10 : damage, this);
    }

    /**
     * Same as applyMonsterMagicHit, but uses defense and multiplies by factor. Dead heroes are not
     * skipped here.
     */
    public final void applyMonsterPhysicalHit(int factor, int heroIndex) {
        // Same hurt handling as applyMonsterMagicHit.
        if (heroes[heroIndex].defending) {
            addToStep(38, actionQueue);
            switch (((HeroUnit) heroes[heroIndex]).partyIndex) {
                case 0:
                case 1:
                case 2:
                    heroes[heroIndex].setAction(9);
                    break;
                default:
                    break;
            }
        } else {
            addToStep(40, actionQueue);
            switch (((HeroUnit) heroes[heroIndex]).partyIndex) {
                case 0:
                case 1:
                case 2:
                    heroes[heroIndex].setAction(10);
                    break;
                default:
                    break;
            }
        }
        // Attack 80, defense 30 and factor 2 give 100; with defending it becomes 50.
        int damage = (monsters[targetIndex].stats[1] - GameScreen.heroes[((HeroUnit) heroes[heroIndex]).partyIndex].defense) * factor;
        if (damage < 0) {
            damage = 0;
        }
        damage *= damageScale;
        if (heroes[heroIndex].defending) {
            damage >>= 1;
        }
        heroes[heroIndex].takeDamage(damage < 10 ? DrawUtil.random(10) + 10 : damage, this);
    }

    /**
     * Damage of the active hero's attack on a monster: a roll below the monster's stats[4] dodges
     * (0); otherwise (attack - defense) / divisor plus rng.nextInt() % (attack / 10), at least 1,
     * doubled on a critical hit. Java's % keeps the sign of nextInt, so the jitter can be
     * negative; an attack below 10 makes the modulus 0 and throws ArithmeticException. Attack 120,
     * defense 40, divisor 2 gives 40 plus between -11 and 11.
     */
    public final int calcPhysicalDamage(int divisor, int monsterIndex) {
        damageScale = 1;
        if (DrawUtil.random(100) < monsters[monsterIndex].stats[4]) {
            return 0;
        }
        int damage;
        if ((damage = (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].attack - monsters[monsterIndex].stats[2]) / divisor
                + DrawUtil.rng.nextInt() % (GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].attack / 10)) <= 0) {
            damage = 1;
        }
        if (criticalHit) {
            damage *= 2;
        }
        return damage;
    }

    /**
     * Companions whose soulBonus(2) is not 1 heal magic * bonus / 100 HP, at least 1: magic 60
     * with bonus 20 heals 12.
     */
    public final void applyBloodDrain() {
        int spare = 0;
        int bonus;
        if (activeUnit != 0 && (bonus = GameScreen.heroes[activeUnit].soulBonus(2)) != 1) {
            System.out.println("\u8840\u9b42\u5f15");
            heroes[activeUnit].hpChange = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].magic * bonus / 100;
            if (heroes[activeUnit].hpChange == 0) {
                heroes[activeUnit].hpChange = 1;
            }
            heroes[activeUnit].applyHpChange();
        }
    }

    /**
     * For soul slots 0 to 2 of the active hero, finds the slot, resolves it through the hero's
     * unit and removes the result from the hero's data, in that order.
     */
    public final void applySoulEffects() {
        for (int n = 0; n < 3; n++) {
            GameScreen.heroes[activeUnit].removeSoul(heroes[activeUnit].resolveSoul(GameScreen.heroes[activeUnit].findSoulSlot(n)));
        }
    }

    /**
     * Magic damage: (magic - ward) at least 1, doubled on a critical hit, times percent / 100, at
     * least 1. For companions soulBonus(0) adds its percent, and soulBonus(1) recomputes the
     * damage against ward cut to pierceBonus percent, replacing the value so far. Magic 200, ward
     * 80, percent 150 give 180; with pierceBonus 50 the ward counts as 40 and the damage is 240.
     */
    public final int calcMagicDamage(int percent, int monsterIndex) {
        damageScale = 1;
        int power;
        if ((power = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].magic - monsters[monsterIndex].stats[6]) <= 0) {
            power = 1;
        }
        if (criticalHit) {
            power *= 2;
        }
        int damage;
        if ((damage = power * percent / 100) <= 0) {
            damage = 1;
        }
        if (activeUnit != 0) {
            int spare = 0;
            int rageBonus;
            if ((rageBonus = GameScreen.heroes[activeUnit].soulBonus(0)) != 1) {
                System.out.println("\u72c2\u9b42\u5f15");
                damage += damage * rageBonus / 100;
            }
            int pierceBonus;
            if ((pierceBonus = GameScreen.heroes[activeUnit].soulBonus(1)) != 1) {
                System.out.println("\u9510\u9b42\u5f15");
                int piercing;
                if ((piercing = GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].magic - monsters[monsterIndex].stats[6] * pierceBonus / 100) <= 0) {
                    piercing = 1;
                }
                if (criticalHit) {
                    piercing *= 2;
                }
                if ((damage = piercing * percent / 100) <= 0) {
                    damage = 1;
                }
            }
        }
        return damage;
    }

    /**
     * Returns false as soon as a second visible monster is found. Otherwise the one visible
     * monster, or with none the unchanged targetIndex, becomes the target: state 2 is queued, this
     * step closed and the choice confirmed through handleKey(-5).
     */
    private boolean autoTargetIfSingle(int step) {
        int visible = 0;
        for (int mi = 0; mi < monsters.length; mi++) {
            if (!monsters[mi].hidden) {
                visible++;
                targetIndex = mi;
                if (visible == 2) {
                    return false;
                }
            }
        }
        queueNext(2, actionQueue);
        finishStep(step);
        handleKey(-5);
        return true;
    }

    // adds a state that runs alongside the current chain
    public static void queueParallel(int state, ActionNode node) {
        Object spare = null;
        ActionNode current = node;
        ActionNode last;
        // Walks branch links from node to the last one and hangs the new node there, with
        // branchParent pointing back so finishStep can climb up.
        while (true) {
            last = current;
            if (current.branch == null) {
                break;
            }
            current = last.branch;
        }
        last.branch = new ActionNode(state);
        last.branch.branchParent = last;
    }

    // adds a state that runs after the current chain
    public static void queueNext(int state, ActionNode node) {
        Object spare = null;
        ActionNode current = node;
        ActionNode last;
        // Walks next links to the end of the chain and appends there, with previous pointing back
        // for finishStep.
        while (true) {
            last = current;
            if (current.next == null) {
                break;
            }
            current = last.next;
        }
        last.next = new ActionNode(state);
        last.next.previous = last;
    }

    /**
     * Grows the node's states, timers and done arrays by one and opens the new state at the end
     * with timer 0, so it runs beside the states already there. The copy lengths come from
     * actionQueue, so callers pass actionQueue as node.
     */
    private void addToStep(int state, ActionNode node) {
        int[] states = new int[node.states.length + 1];
        int[] timers = new int[node.timers.length + 1];
        boolean[] done = new boolean[node.done.length + 1];
        System.arraycopy(node.states, 0, states, 0, actionQueue.states.length);
        System.arraycopy(node.timers, 0, timers, 0, actionQueue.states.length);
        System.arraycopy(node.done, 0, done, 0, actionQueue.states.length);
        states[states.length - 1] = state;
        timers[timers.length - 1] = 0;
        done[done.length - 1] = false;
        node.states = states;
        node.timers = timers;
        node.done = done;
    }

    /**
     * Marks one state done; when every state of the node is done the node is complete and
     * actionQueue moves on. It follows next links first, then branch links, and stops at the first
     * node not yet complete. At a dead end it climbs back through previous links, detaching each
     * finished successor, or through branchParent, detaching the finished branch. Reaching the
     * root resets it to a single open state 1.
     */
    public final void finishStep(int step) {
        this.actionQueue.done[step] = true;
        for (int n = 0; n < this.actionQueue.done.length; n++) {
            if (!this.actionQueue.done[n]) {
                return;
            }
        }
        // Tells update to stop its state loop for this frame.
        ActionNode.advanced = true;
        // Root [1] with next [2]: finishing the root's only state makes the node holding state 2
        // current.
        ActionNode marked = this.actionQueue;
        boolean complete = true;
        walk: while (true) {
            marked.complete = complete;
            while (this.actionQueue != null) {
                while (this.actionQueue != null) {
                    if (!this.actionQueue.complete) {
                        return;
                    }
                    if (this.actionQueue.next != null) {
                        this.actionQueue = this.actionQueue.next;
                        continue;
                    }
                    if (this.actionQueue.branch == null) {
                        break;
                    }
                    this.actionQueue = this.actionQueue.branch;
                }
                // A finished branch hanging here becomes current.
                if (this.actionQueue.branch != null && this.actionQueue.branch.complete) {
                    this.actionQueue = this.actionQueue.branch;
                    return;
                }
                if (this.actionQueue.previous == null) {
                    if (this.actionQueue.branchParent != null) {
                        this.actionQueue = this.actionQueue.branchParent;
                        this.actionQueue.branch.branchParent = null;
                        this.actionQueue.branch = null;
                        continue;
                    }
                    // back at the root: restart with the command menu
                    this.actionQueue.states = null;
                    this.actionQueue.timers = null;
                    this.actionQueue.done = null;
                    this.actionQueue.states = new int[1];
                    this.actionQueue.states[0] = 1;
                    this.actionQueue.timers = new int[1];
                    this.actionQueue.timers[0] = 0;
                    this.actionQueue.done = new boolean[1];
                    this.actionQueue.done[0] = false;
                    // The reset root is marked incomplete, so the next walk stops on it at once
                    // and state 1 runs.
                    marked = this.actionQueue;
                    complete = false;
                    continue walk;
                }
                this.actionQueue = this.actionQueue.previous;
                this.actionQueue.next.previous = null;
                this.actionQueue.next = null;
            }
            return;
        }
    }

    /**
     * Insertion sort of allUnits by y, smaller y first so lower units draw over them; on equal y a
     * larger depth goes first. Units already in order are not moved, so a frame with no movement
     * costs one comparison per unit.
     */
    private void sortUnitsByDepth() {
        int spare = 0;
        Object spareRef = null;
        int extra = 0;
        for (int n = 1; n < allUnits.length; n++) {
            int current = n;
            int before = n - 1;
            while (allUnits[current].y < allUnits[before].y
                    || allUnits[current].y == allUnits[before].y && ((BattleUnit) allUnits[current]).depth > ((BattleUnit) allUnits[before]).depth) {
                BattleUnit swap = allUnits[current];
                allUnits[current] = allUnits[before];
                allUnits[before] = swap;
                if (--before < 0 || --current < 0) {
                    break;
                }
            }
        }
    }

    /**
     * Steps forward with wrap-around to the next hero whose alive flag differs from targetDead:
     * living heroes when false, fallen ones when true. Three heroes with hero 1 fallen: from 0 it
     * returns 2. The loop never ends when no hero qualifies, and comes back to the start when only
     * the starting hero does.
     */
    private int nextHero(int heroIndex) {
        do {
            heroIndex++;
            heroIndex %= heroes.length;
        } while (heroes[heroIndex].alive == targetDead);
        return heroIndex;
    }

    /**
     * Same as nextHero, stepping backward.
     */
    private int previousHero(int heroIndex) {
        do {
            if (--heroIndex < 0) {
                heroIndex = heroes.length - 1;
            }
        } while (heroes[heroIndex].alive == targetDead);
        return heroIndex;
    }

    /**
     * Starts skill 13 through state 43: hero 0 plays action 3, the active hero is marked acted, a
     * screen flash with all pixels 0 starts with the skill name, and the hero's spot is saved.
     */
    private void castUltimate(int step) {
        heroes[0].setAction(3);
        BattleScene.currentSkill = 13;
        loadSkillAnimation(BattleScene.currentSkill);
        heroes[activeUnit].acted = true;
        queueNext(43, actionQueue);
        flashPixels = new int[GameConfig.screenWidth * 16 + 2];
        flashPixels[0] = 0;
        flashPixels[1] = 0;
        for (int p = 2; p < flashPixels.length; p++) {
            flashPixels[p] = 0;
        }
        flashActive = true;
        showSkillName = true;
        System.out.println("\u9ed1\u5c4f\u6280");
        savedX = heroes[activeUnit].x;
        savedY = heroes[activeUnit].y;
        stateTimer = 0;
        finishStep(step);
    }

    /**
     * Restores every hero's HP, MP and rage, grants experience worth five level-ups (stopping at
     * level 99), sets every battle unit alive and idle, and strips statuses of types 0, 1 and 4.
     */
    private void reviveParty() {
        System.out.println("\u590d\u6d3b");
        for (int h = 0; h < GameScreen.heroes.length; h++) {
            GameScreen.heroes[h].curHp = GameScreen.heroes[h].maxHp;
            GameScreen.heroes[h].curMp = GameScreen.heroes[h].maxMp;
            GameScreen.heroes[h].rage = GameScreen.heroes[h].maxRage;
        }
        for (int h = 0; h < GameScreen.heroes.length; h++) {
            for (int n = 0; n < 5 && GameScreen.heroes[h].level != 99; n++) {
                GameScreen.heroes[h].exp += GameScreen.heroes[h].expNeeded;
                GameScreen.heroes[h].tryLevelUp();
            }
        }
        for (int h = 0; h < heroes.length; h++) {
            heroes[h].alive = true;
            for (int s = 0; heroes[h].statuses != null && s < heroes[h].statuses.length; s++) {
                // s is stepped back after a removal so the entry now at s is checked too.
                if (heroes[h].statuses[s].type == 0 || heroes[h].statuses[s].type == 1 || heroes[h].statuses[s].type == 4) {
                    battleRenderer.removeStatus(heroes[h], s);
                    s--;
                }
            }
            heroes[h].idleAction = 0;
            heroes[h].setAction(0);
        }
        reviveAvailable = false;
    }

    /**
     * Loads a skill animation into skillAnim only for ids 0 and 13; other ids leave skillAnim as
     * it was, so render keeps the last one or the default.
     */
    public final void loadSkillAnimation(int skillId) {
        switch (skillId) {
            case 0:
                skillAnim = new Animation("/animationFile/addmagic1", 0);
                break;
            case 13:
                skillAnim = new Animation("/animationFile/maho13", 0);
                break;
            default:
                break;
        }
        System.out.println(new StringBuffer().append("\u6210\u529f\u52a0\u8f7d").append(skillId).append("\u6280\u80fd")
                .toString());
    }

    /**
     * Switches to the game over screen by overwriting the current node's first state with 16
     * instead of queueing it. The fade strip starts at alpha 0 and render raises it; freshBattle
     * and loadStage 0 prepare the next load.
     */
    public final void gameOver() {
        freshBattle = true;
        GameScreen.loadStage = 0;
        screenPixels = new int[GameConfig.screenWidth << 4];
        for (int p = 0; p < screenPixels.length; p++) {
            screenPixels[p] = 16711680;
        }
        fightImages[1] = DrawUtil.loadImage("/animationFile/fight/gameOver.png");
        enemyTurn = false;
        actionQueue.states[0] = 16;
        actionQueue.done[0] = false;
        for (int l = 0; l < floatLabels.length; l++) {
            floatLabels[l].clear();
        }
    }

    /**
     * Rolls the active hero's luck as a percent chance and keeps the result in criticalHit for the
     * damage methods.
     */
    public final boolean rollCritical() {
        criticalHit = DrawUtil.random(100) < GameScreen.heroes[((HeroUnit) heroes[activeUnit]).partyIndex].getLuck();
        return criticalHit;
    }

    private String pickBattleLine(int labelIndex, int state) {
        switch (state) {
            case 1:
                switch (heroes[floatLabels[labelIndex].heroIndex].idleAction) {
                    case 1:
                        return battleLines[5];
                    case 2:
                        return null;
                    default:
                        return battleLines[DrawUtil.random(4)];
                }
            default:
                return null;
        }
    }
}
