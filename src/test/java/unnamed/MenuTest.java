/*
 * Drives the field menu with simulated key presses and frames on the Host canvas, then checks
 * static game state and the named members of gs.missionPanel. Each test starts a new game through
 * FieldTest and sets the static fields it checks (party, bag, gold, stones) before pressing keys,
 * because the menu reads and writes those statics directly. SaveTest reuses the package-visible
 * helpers keys, errors and field, so changing their behaviour affects both classes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MenuTest {
	/** 新游戏, 同伴一入队(如入队事件所做) */
	static GameScreen newGameWithCompanion() throws Exception {
		GameScreen gs = FieldTest.newGame();
		// Replaces the static party with two members, the current leader and entry 1 of
		// GameMenuScreen.heroes, so pages that step through heroes have a second one to reach.
		GameScreen.heroes = new GameData[] { GameScreen.heroes[0], GameMenuScreen.heroes[1] };
		return gs;
	}

	/** 依次按键, 每键后走一帧 */
	static void keys(int... ks) {
		for (int i = 0; i < ks.length; i++) {
			Host.press(ks[i]);
			// Running one frame after each press lets the scene handle that key before the next
			// one arrives.
			Host.frames(1);
		}
	}

	/** 运行并返回打印到System.err的内容(场景把异常打印出来) */
	static String errors(Runnable r) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try {
			r.run();
		} finally {
			// Restoring System.err in finally means a runnable that throws still leaves later
			// output going to the original stream.
			System.setErr(err);
		}
		// An empty result means the scene printed nothing while r ran, and the tests assert
		// exactly that with "".
		return out.toString();
	}

	static Object field(MenuScreen m, String name) throws Exception {
		// Reads a panel member by name through Host.get, for state the test cannot reach with a
		// plain field access.
		return Host.get(m, name);
	}

	@Test
	public void statusPageShowsTheHeroesTheEquipmentTooltipAndTheSockets() throws Exception {
		GameScreen gs = newGameWithCompanion();
		String err = errors(() -> {
			keys(-6, -5, -5);
			Host.frames(12);
		});
		assertEquals("", err);
		assertEquals(Boolean.TRUE, field(gs.missionPanel, "pendingTrigger"));
		// 同伴一: 第三行是魂引孔
		err = errors(() -> {
			keys(-7, -4, -5, -2, -2);
			Host.frames(12);
		});
		assertEquals("", err);
		assertEquals(1, ((Integer) field(gs.missionPanel, "heroIndex")).intValue());
		assertEquals(Boolean.TRUE, field(gs.missionPanel, "pendingTrigger"));
	}

	@Test
	public void itemsPageUsesAMedicineSellsAndSocketsASoulGem() throws Exception {
		GameScreen gs = newGameWithCompanion();
		// 如事件给的物品
		MenuScreen.addItemToSlots(80, 3);
		MenuScreen.addItemToSlots(95, 1);
		// HP starts at 10 so the medicine's effect shows: the assertion below expects 70, a gain
		// of 60.
		GameScreen.heroes[0].curHp = 10;
		// Gold starts at 0, so the 10 asserted after the sale is exactly what one item sold for.
		MenuScreen.gold = 0;
		// 物品页, 药品栏: 使用, 给主角
		keys(-6, -2, -5, -5, -5, -5, -5);
		assertEquals("使用成功", field(gs.missionPanel, "message"));
		assertEquals(70, GameScreen.heroes[0].curHp);
		// The count in slot 0 drops to 2 after one use, and the sale below brings it to 1.
		assertEquals(2, MenuScreen.itemSlots[0][1]);
		// 卖出一个止血草, 得半价
		keys(-7, -5, -2, -5, -6);
		assertEquals(10, MenuScreen.gold);
		assertEquals(1, MenuScreen.itemSlots[0][1]);
		// 魂引栏: 镶嵌到同伴一, 旧的魂引回到包里
		keys(-7, -4, -4, -5, -5, -5, -2, -5);
		// The panel sits in subState 5 just before the last press that completes the socketing.
		assertEquals(5, gs.missionPanel.subState);
		keys(-5);
		assertEquals(2, GameScreen.heroes[1].gems[0][0]);
		assertEquals(95, GameScreen.heroes[1].gems[1][0]);
		// The replaced gem comes back as the last bag entry, with id 93.
		assertEquals(93, MenuScreen.itemSlots[MenuScreen.itemCount - 1][0]);
	}

	/** 画一帧, 数出明亮的灰色像素(完成的任务标题为灰色, 未完成的为黄色) */
	static int greys() {
		int[] px = Host.paintedPixels();
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			int r = (px[i] >> 16) & 0xff;
			// A pixel counts only when its red, green and blue bytes are equal and red is above
			// 0x70: 0x808080 counts, while 0x707070 and 0x808081 do not.
			if (r > 0x70 && r == ((px[i] >> 8) & 0xff) && r == (px[i] & 0xff)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void missionsPageHasThreeTabsAndGreysFinishedEntries() throws Exception {
		GameScreen gs = FieldTest.newGame();
		// No mission has been added yet, so key 55 gives only the tip message asserted next.
		Host.press(55);
		assertEquals("暂时无任务", gs.tipMessage);
		keys(-7, -7);
		// 如事件接下两个任务, 完成第一个, 得一个成就
		MenuScreen.addMission(0);
		MenuScreen.addMission(1);
		MenuScreen.addExtraMission(2);
		keys(55);
		assertEquals(2, gs.missionPanel.page);
		assertFalse(gs.missionPanel.rootMenu);
		int before = greys();
		// Taking counts before and after markMissionDone isolates the colour change of that one
		// title from everything else drawn on the page.
		MenuScreen.markMissionDone(0);
		assertTrue(greys() > before);
		// 浏览: 光标下移, 显示冒号后的说明
		keys(-5, -2);
		assertEquals(1, ((Integer) field(gs.missionPanel, "itemCursor")).intValue());
		assertTrue(((java.util.Vector) field(gs.missionPanel, "messageLines")).size() > 0);
		keys(-7, -4);
		assertEquals(1, ((Integer) field(gs.missionPanel, "cursor")).intValue());
		keys(-4);
		assertEquals(2, ((Integer) field(gs.missionPanel, "cursor")).intValue());
		// Two more frames check that the last tab keeps painting without printing an exception.
		assertEquals("", errors(() -> Host.frames(2)));
	}

	@Test
	public void stonePageAndKeyThreeOpenTheZifuPanel() throws Exception {
		FieldTest.newGame();
		// Two stones allow exactly two unlocks, one through the menu page and one through key 51,
		// which leaves the count at 0.
		MenuScreen.stoneCount = 2;
		keys(-6, -1, -1, -5, -5);
		// The panel runs in screenState 10 while it is open, and leaving it with -7 returns to 0.
		assertEquals(10, GameScreen.screenState);
		assertFalse(GameScreen.showMissionPanel);
		// 第二层, 开启起点左边的节点
		keys(-2, -5);
		assertTrue(MapData.cells[1][36].unlocked);
		assertEquals(1, MenuScreen.stoneCount);
		keys(-7);
		assertEquals(0, GameScreen.screenState);
		keys(51, -5, -5);
		assertTrue(MapData.cells[0][30].unlocked);
		// Only the chosen node opens, and its neighbour in column 29 stays locked.
		assertFalse(MapData.cells[0][29].unlocked);
		assertEquals(0, MenuScreen.stoneCount);
		assertEquals("", errors(() -> keys(-7, -7)));
		assertEquals(0, GameScreen.screenState);
	}

	@Test
	public void systemPageContinuesTogglesTheSoundAndPagesTheHelp() throws Exception {
		GameScreen gs = FieldTest.newGame();
		keys(-6, -1, -5, -2, -2, -2, -5);
		// This reads the option before any toggle, so the test relies on sound starting enabled in
		// a new game.
		assertTrue(GameConfig.soundEnabled);
		keys(-5);
		assertFalse(GameConfig.soundEnabled);
		keys(-2, -5);
		assertEquals(4, gs.missionPanel.subState);
		keys(-4);
		assertEquals(2, ((Integer) field(gs.missionPanel, "pageNo")).intValue());
		keys(-7, -1, -1, -1, -1, -5);
		assertEquals(0, GameScreen.screenState);
		assertFalse(GameScreen.showMissionPanel);
	}

	@Test
	public void systemPageGoesBackToTheMainMenu() throws Exception {
		FieldTest.newGame();
		MenuScreen.gold = 50;
		keys(-6, -1, -5, -1, -5);
		keys(-6);
		FieldTest.waitLoaded();
		assertTrue(Host.canvas.scene instanceof GameMenuScreen);
		// Returning to the main menu resets gold from 50 to 0.
		assertEquals(0, MenuScreen.gold);
	}

	@Test
	public void theMallStaysClosed() throws Exception {
		GameScreen gs = FieldTest.newGame();
		keys(-7);
		assertEquals("商城暂未开启", gs.tipMessage);
		// The mall key only sets the tip, and screenState stays at 0.
		assertEquals(0, GameScreen.screenState);
	}
}
