package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Battles from a new game. One battle starts by walking into scene 5's roaming monster; the others
 * are entered the way GameScreen enters one when a monster is touched (loading from stage 0), on the
 * start scene's encounter table; the random generator is seeded for the number of monsters. Field
 * suck and attack modes run on the same monster.
 */
public class BattleTest {
	/** A new game from the main menu, on the field. */
	private static void newGame() throws Exception {
		Host.start();
		// Scene 3 is the game menu; two fire presses (-5) start a new game.
		Host.open(3);
		Host.press(-5);
		Host.press(-5);
		// Runs until no scene change is pending and the field has loaded, then two more frames so
		// it updates.
		for (int i = 0; i < 100 && (Host.canvas.pendingScene != -1 || !Host.canvas.loaded); i++) {
			Host.frames(1);
		}
		Host.frames(2);
		assertTrue(Host.canvas.scene instanceof GameScreen);
	}

	/** Enters a battle against n monsters (1..3), as a touched monster does (GameScreen.updateAll). */
	static BattleScene2 battle(int n) {
		// The count follows the roll: 0..19 gives one monster, 20..49 two, 50..99 three. The first
		// seed whose first roll falls in the band is used, and a fresh Random with that seed
		// replays the roll.
		int low = n == 1 ? 0 : n == 2 ? 20 : 50;
		for (long seed = 0;; seed++) {
			int roll = (new Random(seed).nextInt() >>> 1) % 100;
			if (roll >= low && roll < low + (n == 2 ? 30 : n == 1 ? 20 : 50)) {
				DrawUtil.rng = new Random(seed);
				break;
			}
		}
		// Loading from stage 0, as the class doc describes for a touched monster.
		GameScreen.loading = true;
		GameScreen.loadStage = 0;
		BattleScene2 b = open();
		assertEquals(n, BattleScene2.monsters.length);
		return b;
	}

	/** Runs the loading until the battle is open. */
	private static BattleScene2 open() {
		for (int i = 0; i < 10 && GameScreen.loading; i++) {
			Host.frames(1);
		}
		// 4 is the battle state the other tests watch.
		assertEquals(4, GameScreen.screenState);
		return ((GameScreen) Host.canvas.scene).subScreen;
	}

	/** Presses the keys, then runs frames until the leader's command menu is open again or the battle is decided. */
	private static void turn(BattleScene2 b, int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			Host.press(keys[i]);
			Host.frames(1);
		}
		// Stops on 14 (result), 16 (party wiped), or state 1 alone on the heroes' side, which is
		// the leader's menu again; 1500 frames at most.
		for (int t = 0; t < 1500 && GameScreen.screenState == 4; t++) {
			Host.frames(1);
			int s = b.actionQueue.states[0];
			if (s == 14 || s == 16 || s == 1 && b.actionQueue.states.length == 1 && !b.enemyTurn) {
				return;
			}
		}
	}

	/** Plays the turns with the same keys until the result screen, confirms it and returns to the field. */
	private static void win(BattleScene2 b, int[] keys) {
		// Up to 20 turns; state 16 means the party lost, so the test fails at once.
		for (int r = 0; r < 20 && b.actionQueue.states[0] != 14; r++) {
			assertTrue(b.actionQueue.states[0] != 16);
			turn(b, keys);
		}
		// Confirms every 8 frames until the field is back, then lets it settle for 5 frames.
		for (int i = 0; i < 20 && GameScreen.screenState == 4; i++) {
			Host.frames(8);
			Host.press(-5);
		}
		Host.frames(5);
		assertEquals(0, GameScreen.screenState);
		assertFalse(GameScreen.loading);
	}

	/** How many of an item the party carries. */
	private static int carried(int id) {
		int n = 0;
		for (int i = 0; i < MenuScreen.itemCount; i++) {
			// An item split over several slots is summed.
			n += MenuScreen.itemSlots[i][0] == id ? MenuScreen.itemSlots[i][1] : 0;
		}
		return n;
	}

	private static final int[] ATTACK = {-5, -5};
	/**
	 * Left, fire, down, fire; the test using it checks that mana falls by skill 1's cost.
	 */
	private static final int[] GROUP_SKILL = {-3, -5, -2, -5};
	/**
	 * Up, fire, fire; the test using it checks that rage falls by 100.
	 */
	private static final int[] RAGE_SKILL = {-1, -5, -5};

	/** From the start scene through its east exit into scene 5, where a monster roams. */
	private static Enemy toSceneFive() throws Exception {
		newGame();
		// Holding right for 80 frames leaves through the east exit.
		FieldTest.hold(-4, 80);
		FieldTest.waitLoaded();
		assertEquals(5, GameConfig.sceneId);
		return GameScreen.monsters[0];
	}

	/** Holds the arrow toward the monster, one frame at a time, until it leaves the field. */
	private static void walkInto(Enemy m) {
		GameData h = GameScreen.heroes[0];
		for (int i = 0; i < 300 && m.active; i++) {
			// Closes in on x until within 3 px, then moves on y. Each press lasts one frame and is
			// released so its held bit clears.
			int k = h.screenX < m.screenX - 3 ? -4 : h.screenX > m.screenX + 3 ? -3 : h.screenY > m.screenY ? -1 : -2;
			Host.canvas.keyPressed(k);
			Host.frames(1);
			Host.canvas.keyReleased(k);
		}
	}

	@Test
	public void walkingIntoAMonsterStartsABattleThatEndsWhereItBegan() throws Exception {
		Enemy m = toSceneFive();
		Scene field = Host.canvas.scene;
		walkInto(m);
		assertTrue(GameScreen.loading);
		// Recorded before the battle so the return to the same spot can be checked.
		int x = GameScreen.heroes[0].posX;
		int y = GameScreen.heroes[0].posY;
		int viewX = Camera.getX();
		BattleScene2 b = open();
		// a new game keeps the gold of the one before
		int gold = MenuScreen.gold + b.totalGold;
		int exp = b.experience;
		short[] drops = BattleScene2.dropList;
		win(b, GROUP_SKILL);
		assertSame(field, Host.canvas.scene);
		assertEquals(x, GameScreen.heroes[0].posX);
		assertEquals(y, GameScreen.heroes[0].posY);
		assertEquals(viewX, Camera.getX());
		assertFalse(m.active);
		assertEquals(gold, MenuScreen.gold);
		// three monsters' experience raises a level
		GameData h = GameScreen.heroes[0];
		// At level 2 the experience spent on the level, expForLevel(1), is added back before
		// comparing.
		assertEquals(exp, h.level == 1 ? h.exp : h.exp + GameData.expForLevel(1));
		assertEquals(drops.length, carried(80) + carried(81));
		assertNull(b.heroes);
	}

	@Test
	public void suckAndAttackModeGiveTheirRewardsAndALevel() throws Exception {
		Enemy m = toSceneFive();
		// as the event that teaches sucking (unlockSkill(0)) and a stone bought in the shop would
		GameScreen.unlockSkill(0);
		MenuScreen.stoneCount = 1;
		int gold = MenuScreen.gold;
		// Key 48 is the 0 key; the loop waits for sucking to end.
		Host.press(48);
		for (int i = 0; i < 100 && GameScreen.suckingMode; i++) {
			Host.frames(1);
		}
		assertFalse(m.active);
		assertEquals(0, MenuScreen.stoneCount);
		// Sucking gives 36 gold and 18 experience for this monster.
		assertEquals(gold + 36, MenuScreen.gold);
		assertEquals(18, GameScreen.heroes[0].exp);
		// the monster comes back after 400 frames; attack mode as the scene's random pick 0
		Host.frames(400);
		GameScreen.targetMode = 0;
		// Key 49 is the 1 key.
		Host.press(49);
		assertTrue(GameScreen.attackMode);
		walkInto(m);
		assertEquals(0, m.hp);
		assertEquals(gold + 72, MenuScreen.gold);
		assertEquals(2, GameScreen.heroes[0].level);
		// 18 + 18 = 36 experience reaches level 2 at 30, leaving 6.
		assertEquals(36 - 30, GameScreen.heroes[0].exp);
		// a touch in attack mode starts no battle
		assertFalse(GameScreen.loading);
	}

	@Test
	public void mpSkillWinsAgainstThree() throws Exception {
		newGame();
		BattleScene2 b = battle(3);
		int mp = GameScreen.heroes[0].curMp;
		turn(b, GROUP_SKILL);
		assertEquals(mp - GameData.skillStats[1][5], GameScreen.heroes[0].curMp);
		for (int i = 0; i < 3; i++) {
			// Current HP (stats[0]) below max (stats[10]) shows the skill hit all three monsters.
			assertTrue(BattleScene2.monsters[i].stats[0] < BattleScene2.monsters[i].stats[10]);
		}
		win(b, GROUP_SKILL);
	}

	@Test
	public void rageSkillWins() throws Exception {
		newGame();
		BattleScene2 b = battle(3);
		int rage = GameScreen.heroes[0].rage;
		turn(b, RAGE_SKILL);
		assertEquals(rage - 100, GameScreen.heroes[0].rage);
		// Result state 14 after one turn: the rage skill ends the battle at once.
		assertEquals(14, b.actionQueue.states[0]);
		win(b, ATTACK);
	}

	@Test
	public void battleShopSellsForGoldAndTheItemHeals() throws Exception {
		newGame();
		win(battle(3), GROUP_SKILL);
		int gold = MenuScreen.gold;
		int count = carried(80);
		BattleScene2 b = battle(1);
		// Down, fire, fire buys item 80; column 1 of itemTable is its price.
		Host.press(-2);
		Host.press(-5);
		Host.press(-5);
		assertEquals("购买成功", BattleScene2.messageText);
		assertEquals(gold - GameScreen.itemTable[80][1], MenuScreen.gold);
		assertEquals(count + 1, carried(80));
		Host.press(-5);
		// The right soft key (-7) leaves the shop for the command menu (state 1).
		Host.press(-7);
		assertEquals(1, b.actionQueue.states[0]);
		// Set to 50 so the heal in column 3 is not cut off at max HP.
		GameScreen.heroes[0].curHp = 50;
		Host.press(-4);
		Host.press(-5);
		Host.press(-5);
		Host.press(-5);
		assertEquals(50 + GameScreen.itemTable[80][3], GameScreen.heroes[0].curHp);
		assertEquals(count, carried(80));
		turn(b, new int[0]);
		assertEquals(1, b.actionQueue.states[0]);
	}

	@Test
	public void awakeningIsAppliedAndExpires() throws Exception {
		newGame();
		BattleScene2 b = battle(2);
		// skill 2 on the leader himself
		turn(b, new int[] {-3, -5, -2, -2, -5, -5});
		assertNotNull(b.heroes[0].statuses);
		assertEquals(3, b.heroes[0].statuses[0].type);
		// a red icon strip, so that the icon shows on the leader
		b.fightImages[32] = Image.createImage(90, 9);
		Graphics red = b.fightImages[32].getGraphics();
		red.setColor(0xff0000);
		red.fillRect(0, 0, 90, 9);
		assertEquals(0xff0000, iconPixel(b.heroes[0]));
		turn(b, ATTACK);
		assertEquals(1, b.actionQueue.states[0]);
		assertNull(b.heroes[0].statuses);
		assertTrue(iconPixel(b.heroes[0]) != 0xff0000);
	}

	/** The painted pixel where the unit's first status icon goes. */
	private static int iconPixel(BattleUnit u) {
		// The first icon's pixel is at (x - 10, y - 6); the mask drops the alpha byte.
		return Host.paintedPixels()[(u.y - 6) * GameConfig.screenWidth + u.x - 10] & 0xffffff;
	}

	@Test
	public void levelUpOnTheResultScreen() throws Exception {
		newGame();
		int attack = GameScreen.heroes[0].attack;
		boolean shown = false;
		for (int n = 0; n < 8 && GameScreen.heroes[0].level == 1; n++) {
			BattleScene2 b = battle(1);
			for (int r = 0; r < 20 && b.actionQueue.states[0] != 14; r++) {
				turn(b, ATTACK);
			}
			for (int i = 0; i < 20 && GameScreen.screenState == 4; i++) {
				Host.frames(8);
				Host.press(-5);
				shown |= b.endPhase == 2 || b.endPhase == 3;
			}
			Host.frames(5);
		}
		assertTrue(shown);
		assertEquals(2, GameScreen.heroes[0].level);
		assertEquals(attack + 10, GameScreen.heroes[0].attack);
		assertEquals(GameScreen.heroes[0].maxHp, GameScreen.heroes[0].curHp);
	}

	@Test
	public void wipedPartyEndsInGameOverAndFireGoesToTheMainMenu() throws Exception {
		newGame();
		BattleScene2 b = battle(3);
		// Key 51 is the 3 key; auto mode must be off so the turns follow the keys.
		Host.press(51);
		assertFalse(b.autoMode);
		for (int r = 0; r < 30 && b.actionQueue.states[0] != 16; r++) {
			turn(b, ATTACK);
		}
		assertEquals(16, b.actionQueue.states[0]);
		assertEquals(0, GameScreen.heroes[0].curHp);
		Host.frames(3);
		Host.press(-5);
		Host.frames(3);
		assertTrue(Host.canvas.scene instanceof GameMenuScreen);
	}

	@Test
	public void awakenedCompanionCastsItsOwnSkill() throws Exception {
		newGame();
		// a party of three, as a loaded game holds it
		GameScreen.heroes = new GameData[] {GameMenuScreen.heroes[0], GameMenuScreen.heroes[1], GameMenuScreen.heroes[2]};
		// companion 2 also holds an experience soul (10): 30 percent more experience for it alone
		GameScreen.heroes[2].gems[0][1] = 10;
		GameScreen.heroes[2].gemSlotCount = 2;
		BattleScene2 b = battle(2);
		assertEquals(b.experience, b.expByHero[0]);
		assertEquals(b.experience + b.experience * 30 / 100, b.expByHero[1]);
		Host.press(-7);
		// One press of the right soft key switches to GameConfig.strategySecond; the second press
		// follows it.
		assertEquals(GameConfig.strategySecond, GameData.strategy);
		Host.press(-7);
		// skill 2 on companion 1
		turn(b, new int[] {-3, -5, -2, -2, -5, -3, -5});
		assertEquals(3, b.heroes[1].statuses[0].type);
		assertNull(b.heroes[0].statuses);
		Host.press(-5);
		Host.press(-5);
		// Waits up to 300 frames for the companion's own skill (4) to be cast.
		for (int t = 0; t < 300 && BattleScene.currentSkill != 4; t++) {
			Host.frames(1);
		}
		assertEquals(1, b.activeUnit);
		int hp = BattleScene2.monsters[0].stats[0] + BattleScene2.monsters[1].stats[0];
		turn(b, new int[0]);
		assertTrue(BattleScene2.monsters[0].stats[0] + BattleScene2.monsters[1].stats[0] < hp);
	}

	@Test
	public void dodgeCriticalAndGuardRules() throws Exception {
		newGame();
		BattleScene2 b = battle(1);
		MonsterUnit m = BattleScene2.monsters[0];
		m.stats[4] = 100;
		// A 100% dodge gives 0 damage.
		assertEquals(0, b.calcPhysicalDamage(1, 0));
		m.stats[4] = 0;
		m.stats[2] = 0;
		b.criticalHit = false;
		int plain = b.calcPhysicalDamage(1, 0);
		// With no defence a plain hit lands 63..77 and a critical hit 126..154, double the range.
		assertTrue(plain >= 63 && plain <= 77);
		b.criticalHit = true;
		int crit = b.calcPhysicalDamage(1, 0);
		assertTrue(crit >= 126 && crit <= 154);
		// a guarding hero takes half of a monster's blow
		m.stats[1] = 260;
		b.targetIndex = 0;
		int hp = GameScreen.heroes[0].curHp;
		b.heroes[0].defending = true;
		b.applyMonsterMagicHit(1, 0);
		// Guarding halves the blow after ward: with ward 20 the hero loses (260 - 20) / 2 = 120.
		assertEquals(hp - (260 - GameScreen.heroes[0].ward) / 2, GameScreen.heroes[0].curHp);
	}

	@Test
	public void frozenMonsterLosesItsTurnAndArmourBreakWearsOff() throws Exception {
		newGame();
		BattleScene2 b = battle(1);
		MonsterUnit m = BattleScene2.monsters[0];
		// 10000 HP keeps the monster alive through the checks that follow.
		m.stats[0] = 10000;
		m.stats[10] = 10000;
		m.statuses = new StatusEffect[] {new StatusEffect(5)};
		int hp = GameScreen.heroes[0].curHp;
		turn(b, ATTACK);
		// The frozen monster loses its turn, so the hero's HP is unchanged.
		assertEquals(hp, GameScreen.heroes[0].curHp);
		int defense = m.stats[2];
		// skill 0 breaks the armour for 3 rounds, counting the one it is cast in
		turn(b, new int[] {-3, -5, -5});
		// A 40% break: defence 50 becomes 50 - 20 = 30. It holds through the next round and is
		// restored on the third, when the status list empties.
		assertEquals(defense - defense * 40 / 100, m.stats[2]);
		turn(b, ATTACK);
		assertEquals(defense - defense * 40 / 100, m.stats[2]);
		turn(b, ATTACK);
		assertEquals(defense, m.stats[2]);
		assertNull(m.statuses);
	}
}
