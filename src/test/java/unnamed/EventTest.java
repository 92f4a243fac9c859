/*
 * Walks the leader of a new game to NPCs and tiles in scene 3, then steps each scripted event and
 * checks its results. It checks the speaker, screenState, missionData, items, gold, battles and
 * scene changes. visit builds on FieldTest.hold and holds a second key until
 * GameScreen.screenState leaves 0. next and back each press one key and run one frame, so each
 * call advances the event by at most one step. All checked state sits in static fields, so each
 * test starts with FieldTest.newGame. director reads FieldDirector's private static fields by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 场景事件: 新游戏后走到场景3的NPC、格子前, 由GameScreen开始事件 */
public class EventTest {
	/** 横走a帧, 再按住另一方向直到事件开始 */
	static void visit(int side, int a, int key) {
		// With a = 0 the side key is pressed and released without a frame, so only the held key
		// moves the leader.
		FieldTest.hold(side, a);
		Host.canvas.keyPressed(key);
		// The held key is kept for at most 100 frames and is let go on the first frame the event
		// changes screenState. The assert below fails if no event started, or if it opened another
		// state.
		for (int i = 0; i < 100 && GameScreen.screenState == 0; i++) {
			Host.frames(1);
		}
		Host.canvas.keyReleased(key);
		assertEquals(1, GameScreen.screenState);
		// One more frame runs the started event once, so callers read its state after a full step.
		Host.frames(1);
	}

	/** 翻过一行对话 */
	static void next() {
		// Callers count these calls against dialogue lines: the chief's event takes three.
		Host.press(-5);
		Host.frames(1);
	}

	/** 按返回键 */
	static void back() {
		Host.press(-7);
		Host.frames(1);
	}

	/** FieldDirector的私有字段 */
	static Object director(String name) throws Exception {
		// getDeclaredField finds only fields declared on FieldDirector itself. get(null) works
		// because these fields are static. A wrong name throws NoSuchFieldException and fails the
		// test.
		java.lang.reflect.Field f = FieldDirector.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Sums counts over every slot holding the id. Slots {80,2}, {81,1}, {80,1} give carried(80) =
	 * 3; with no match the result is 0.
	 */
	static int carried(int id) {
		int n = 0;
		for (int i = 0; i < MenuScreen.itemCount; i++) {
			n += MenuScreen.itemSlots[i][0] == id ? MenuScreen.itemSlots[i][1] : 0;
		}
		return n;
	}

	@Test
	public void theChiefSpeaksThreeLinesOneKeyEach() throws Exception {
		FieldTest.newGame();
		visit(-3, 36, -1);
		assertEquals("村长", director("speaker"));
		// Painting once with the chief speaking runs the dialogue drawing.
		FieldDirector.paint(Host.screen);
		next();
		assertEquals("吴良", director("speaker"));
		next();
		assertEquals(1, GameScreen.screenState);
		// The third key ends the event and leaves missionData[190] at 1.
		next();
		assertEquals(0, GameScreen.screenState);
		assertEquals(1, GameScreen.missionData[190]);
	}

	@Test
	public void theChiefsMissionIsListedAndTheTaoistFinishesIt() throws Exception {
		GameScreen gs = FieldTest.newGame();
		visit(-3, 36, -1);
		next();
		next();
		next();
		// Finishing the chief's lines lists mission 0 as the only mission and turns on the mission
		// bar.
		assertEquals(1, MenuScreen.missionCount);
		assertEquals(0, MenuScreen.missions[0]);
		assertTrue(GameScreen.showMissionBar);
		Host.press(55);
		assertEquals(2, gs.missionPanel.page);
		assertEquals("", gs.tipMessage);
		// Up to three returns close the panels; the loop stops once the field is back in state 0.
		for (int i = 0; i < 3 && GameScreen.screenState != 0; i++) {
			back();
		}
		assertEquals(0, GameScreen.screenState);
		assertEquals("", gs.tipMessage);
		// 村长西边的道士
		FieldTest.hold(-2, 14);
		visit(-3, 12, -1);
		assertFalse(GameScreen.missionDone[0]);
		next();
		next();
		// Two lines finish the mission: it is marked done, skill 0 is triggered and stoneCount
		// becomes 3.
		assertTrue(GameScreen.missionDone[0]);
		assertTrue(GameScreen.skills[0].triggered);
		assertEquals(3, MenuScreen.stoneCount);
		assertEquals(0, GameScreen.screenState);
	}

	@Test
	public void theCompanionJoinsAndFollowsTheLeader() throws Exception {
		FieldTest.newGame();
		visit(-3, 24, -1);
		next();
		next();
		assertEquals(2, GameScreen.heroes.length);
		GameData mate = GameScreen.heroes[1];
		// Field and menu hold the same companion object, so a change through either is seen by
		// both.
		assertTrue(mate == GameMenuScreen.heroes[1]);
		assertFalse(GameScreen.enemies[1].enabled);
		int y = mate.posY;
		FieldTest.hold(-2, 20);
		assertEquals(FieldTest.leader().posX, mate.posX);
		// After 20 frames down the companion keeps the leader's x, with y between his start and
		// the leader's, so he trails behind.
		assertTrue(mate.posY > y && mate.posY < FieldTest.leader().posY);
	}

	/** 走到山魈前, 震屏和对话之后进入事件的战斗 */
	static void meetTheShanxiao() throws Exception {
		FieldTest.newGame();
		visit(-3, 36, -2);
		// 先震屏, 震完才说话
		assertTrue(FieldDirector.shaking);
		// The speaker is only set once the shake ends, up to 30 frames; one more frame starts the
		// dialogue.
		for (int i = 0; i < 30 && FieldDirector.shaking; i++) {
			Host.frames(1);
		}
		Host.frames(1);
		assertEquals("山魈", director("speaker"));
		next();
		// Within 10 frames after the line, renderMode turns to 4 for the event's battle.
		for (int i = 0; i < 10 && GameScreen.renderMode != 4; i++) {
			Host.frames(1);
		}
		assertEquals(4, GameScreen.renderMode);
	}

	/** 一直按确认直到战斗结束, 回到场景 */
	static void fightItOut() {
		// Runs up to 300 rounds of 8 frames while the battle shows or loads. Confirm is pressed
		// only when the battle shows and nothing loads.
		for (int i = 0; i < 300 && (GameScreen.renderMode == 4 || GameScreen.loading); i++) {
			Host.frames(8);
			if (GameScreen.renderMode == 4 && !GameScreen.loading) {
				Host.press(-5);
			}
		}
	}

	@Test
	public void theScriptedBattleIsWonAndTheEventGoesOn() throws Exception {
		meetTheShanxiao();
		// With the first monster's stats[0] at 1, pressing only confirm wins the fight.
		BattleScene2.monsters[0].stats[0] = 1;
		fightItOut();
		assertEquals(1, GameScreen.screenState);
		assertEquals("吴良", director("speaker"));
		assertEquals(0, GameScreen.missionData[193]);
		next();
		// missionData[193] turns 5 only with the line after the battle, and the event then loads
		// scene 5.
		assertEquals(5, GameScreen.missionData[193]);
		FieldTest.waitLoaded();
		assertEquals(5, GameConfig.sceneId);
	}

	@Test
	public void aLostScriptedBattleEndsTheEventAndItCanBeFoughtAgain() throws Exception {
		meetTheShanxiao();
		GameScreen.heroes[0].curHp = 1;
		// One hit point for the leader against 10000 in the monster's stats[0] makes the fight
		// lost.
		BattleScene2.monsters[0].stats[0] = 10000;
		fightItOut();
		assertEquals(0, GameScreen.screenState);
		assertEquals(0, GameScreen.missionData[193]);
		assertEquals(3, GameConfig.sceneId);
		GameScreen.heroes[0].curHp = GameScreen.heroes[0].maxHp;
		// After healing, the event starts again right where he stands, with no sideways walk.
		visit(-2, 0, -2);
		assertEquals(1, GameScreen.screenState);
	}

	@Test
	public void eachShopTypeOpensFromItsMerchantAndCloses() throws Exception {
		GameScreen gs = FieldTest.newGame();
		// Each row is {side key, frames, held key} for one merchant; types holds the menuType each
		// should open, index for index.
		int[][] walks = {{-4, 24, -1}, {-4, 12, -1}, {-4, 12, -1}, {-3, 24, -2}};
		int[] types = {0, 2, 3, 4};
		for (int t = 0; t < 4; t++) {
			if (t > 0) {
				// Before each merchant after the first, the leader steps 14 frames away from the
				// last one, opposite its held key: -1 gives -2, -2 gives -1.
				FieldTest.hold(walks[t - 1][2] == -1 ? -2 : -1, 14);
			}
			visit(walks[t][0], walks[t][1], walks[t][2]);
			next();
			assertEquals(7, GameScreen.screenState);
			assertEquals(types[t], gs.menuPanel.menuType);
			Host.press(-7);
			assertEquals(0, GameScreen.screenState);
			// Closing the shop with return ends state 7 and releases menuPanel.images.
			assertNull(gs.menuPanel.images);
		}
	}

	@Test
	public void theMedicPaysForHisErrandOnlyWhenTheHerbIsBrought() throws Exception {
		GameScreen gs = FieldTest.newGame();
		visit(-4, 48, -1);
		next();
		assertEquals(1, GameScreen.missionData[189]);
		Host.press(-7);
		int gold = MenuScreen.gold;
		// 没有止血草: 再说话什么也不变
		FieldTest.hold(-1, 5);
		Host.frames(1);
		assertEquals(0, GameScreen.screenState);
		assertEquals(1, GameScreen.missionData[189]);
		assertFalse(GameScreen.missionDone[1]);
		assertEquals(gold, MenuScreen.gold);
		MenuScreen.addItemToSlots(80, 1);
		visit(-1, 0, -1);
		// The herb is taken as soon as the event starts, before the next line.
		assertEquals(0, carried(80));
		next();
		assertEquals(7, GameScreen.screenState);
		assertEquals(3, gs.menuPanel.menuType);
		assertTrue(GameScreen.missionDone[1]);
		// The paying line opens shop type 3, marks mission 1 done, adds 50 gold and moves
		// missionData[189] to 2.
		assertEquals(gold + 50, MenuScreen.gold);
		assertEquals(2, GameScreen.missionData[189]);
	}

	@Test
	public void theMatchChargesItsFeeAndAWinIsRewarded() throws Exception {
		FieldTest.newGame();
		MenuScreen.gold = 150;
		// 150 gold pays the 100 fee with 50 left; missionData[1] starts at 1 so the test can see
		// the event clear it.
		GameScreen.missionData[1] = 1;
		visit(-3, 48, -2);
		next();
		assertEquals(8, GameScreen.screenState);
		assertEquals(0, GameScreen.missionData[1]);
		MatchBattleScreen m = (MatchBattleScreen) GameScreen.matchPanel;
		Host.press(-5);
		assertEquals(50, MenuScreen.gold);
		m.score = 200;
		m.countdown = 0;
		// Score 200, countdown 0 and a tick over a second old end the round on the next frame as a
		// win.
		m.lastTickMs = System.currentTimeMillis() - 1001;
		Host.frames(1);
		assertEquals(1, GameScreen.missionData[1]);
		Host.press(-5);
		Host.press(-7);
		Host.frames(1);
		assertEquals(1, GameScreen.screenState);
		assertEquals("棋手", director("speaker"));
		next();
		assertEquals(0, GameScreen.screenState);
		assertEquals(1, carried(81));
	}

	@Test
	public void theTabletShowsTheVerseAndAKeyAfterItGoesOn() throws Exception {
		FieldTest.newGame();
		visit(-3, 24, -2);
		// The tablet's event keeps its LyricScreen in FieldDirector's lyric field.
		LyricScreen lyric = (LyricScreen) director("lyric");
		assertNotNull(lyric);
		next();
		assertTrue(lyric == director("lyric"));
		// A key pressed while the verse is revealing does not close it. Only after revealed
		// reaches totalReveal does the next key clear lyric.
		for (int i = 0; i < 400 && lyric.revealed < lyric.totalReveal; i++) {
			Host.frames(1);
		}
		next();
		assertNull(director("lyric"));
		assertEquals("吴良", director("speaker"));
		next();
		assertEquals(0, GameScreen.screenState);
	}
}
