/*
 * Saves and loads game progress through record-store slots, using MenuTest's key helpers to drive
 * the system page and the main menu, then checks the restored statics. play() builds a
 * recognisable state (a companion, a level, a bag entry, gold, a finished mission, an opened chest
 * and a new position) that each round trip must reproduce. wipe() runs after every test: it
 * deletes the store and reruns Bootstrap.init, so each test begins with empty slots. Tests that
 * load first reset progress in memory, so matching values can only come from the saved record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
	/** 清掉存档, 别的测试看到三个空位 */
	@After
	public void wipe() throws Exception {
		try {
			// deleteRecordStore throws when no store exists yet; that case is ignored so that init
			// still runs.
			RecordStore.deleteRecordStore(Bootstrap.STORE);
		} catch (Exception e) {
		}
		Bootstrap.init();
	}

	/** 在场景里从系统页存入存档位slot: 存档栏, 选位, 确认 */
	static void saveTo(int slot) {
		MenuTest.keys(-6, -1, -5, -2, -5);
		for (int i = 0; i < slot; i++) {
			// One -2 press per slot index: slot 0 needs none and slot 2 needs two.
			MenuTest.keys(-2);
		}
		MenuTest.keys(-5, -5, -7, -7, -7);
	}

	/** 主菜单读取存档位slot */
	static void loadFromMainMenu(int slot) {
		Host.open(3);
		MenuTest.keys(-5, -2, -5);
		for (int i = 0; i < slot; i++) {
			MenuTest.keys(-2);
		}
		MenuTest.keys(-5, -5);
		// Waits for the scene load to finish before the caller reads its state.
		FieldTest.waitLoaded();
	}

	/** 走出进度: 同伴入队、物品、金钱、任务(如事件所做), 开宝箱, 再走几步 */
	static void play() throws Exception {
		MenuTest.newGameWithCompanion();
		FieldTest.hold(-2, 25);
		Host.frames(10);
		FieldTest.hold(-3, 6);
		GameScreen.heroes[1].level = 7;
		MenuScreen.addItemToSlots(95, 4);
		MenuScreen.gold = 321;
		MenuScreen.addMission(3);
		// The mission is both added and marked done, so the save has to carry the mission list and
		// the done flag.
		MenuScreen.markMissionDone(3);
	}

	@Test
	public void saveQuitStartAgainAndLoadFromTheMainMenu() throws Exception {
		play();
		int x = FieldTest.leader().posX;
		int y = FieldTest.leader().posY;
		// Holds the boxOpened index of scene 3's first chest; that flag is cleared before loading
		// and must come back as 1.
		int chest = GameScreen.sceneBoxStart[3];
		int items = MenuScreen.itemCount;
		saveTo(1);
		assertEquals("青石村", GameConfig.messageTable[1][0]);
		String date = GameConfig.messageTable[1][1];
		// 主菜单退出游戏
		MenuTest.keys(-6, -1, -5, -1, -5, -6);
		FieldTest.waitLoaded();
		MenuTest.keys(-5, -1, -5, -6);
		// 再次启动: 程序的GameConfig重新读取存档标签(同一JVM中静态块不会再运行, 故在此调用)
		Host.start();
		for (int i = 0; i < 3; i++) {
			// Blanking every label first means the assertions after init pass only if
			// Bootstrap.init reads the labels back from the store.
			GameConfig.messageTable[i] = new String[3];
		}
		Bootstrap.init();
		assertEquals("青石村", GameConfig.messageTable[1][0]);
		assertEquals(date, GameConfig.messageTable[1][1]);
		// Slot 0 was never written, so it keeps the empty-slot label.
		assertEquals("无记录", GameConfig.messageTable[0][0]);
		// 新启动的程序里还没有进度
		MenuScreen.resetItemData();
		MenuScreen.gold = 0;
		// Clearing the bag, gold and chest flag here means the values asserted after loading must
		// come from the record.
		GameScreen.boxOpened[chest] = 0;
		loadFromMainMenu(1);
		assertTrue(Host.canvas.scene instanceof GameScreen);
		assertEquals(3, GameConfig.sceneId);
		assertEquals(x, FieldTest.leader().posX);
		assertEquals(y, FieldTest.leader().posY);
		assertEquals(2, GameScreen.heroes.length);
		assertEquals(7, GameScreen.heroes[1].level);
		assertEquals(items, MenuScreen.itemCount);
		assertEquals(95, MenuScreen.itemSlots[items - 1][0]);
		assertEquals(4, MenuScreen.itemSlots[items - 1][1]);
		assertEquals(321, MenuScreen.gold);
		assertEquals(3, MenuScreen.missions[0]);
		assertTrue(GameScreen.missionDone[3]);
		assertEquals(1, GameScreen.boxOpened[chest]);
		// The first chest of the loaded scene shows action 2, which matches the restored opened
		// flag.
		assertEquals(2, GameScreen.chests[0].action);
	}

	@Test
	public void theSystemPageOverwritesAndLoadsASlot() throws Exception {
		play();
		int x = FieldTest.leader().posX;
		saveTo(0);
		MenuTest.keys(-6, -1, -5, -2, -5, -5);
		// A second save into the occupied slot 0 asks for confirmation through dialogText before
		// overwriting it.
		assertEquals("是否替换记录", Host.get(((GameScreen) Host.canvas.scene).missionPanel, "dialogText"));
		MenuTest.keys(-5, -7, -7, -7);
		// 去了别的场景, 花了钱
		MenuScreen.gold = 5;
		// Moving to scene 5 and spending gold means that loading back scene 3, gold 321 and the
		// same x proves the slot was read.
		GameConfig.sceneId = 5;
		GameConfig.entryId = 0;
		Host.open(4);
		MenuTest.keys(-6, -1, -5, -2, -2, -5, -5, -5);
		FieldTest.waitLoaded();
		assertEquals(0, GameScreen.screenState);
		assertEquals(3, GameConfig.sceneId);
		assertEquals(x, FieldTest.leader().posX);
		assertEquals(321, MenuScreen.gold);
		assertEquals(2, GameScreen.heroes.length);
	}

	@Test
	public void aClearedSaveLoadsAsTheSecondPlaythrough() throws Exception {
		play();
		// The leader has moved off y 204, so the start position asserted after loading cannot be
		// left over from play().
		assertTrue(FieldTest.leader().posY != 204);
		// 通关时存下的记录(游戏结尾如此命名)
		new MenuScreen().saveRecord(2, "通关存档");
		loadFromMainMenu(2);
		// 从起始场景的入口重新开始, 只有主角, 能力与财物留下
		assertEquals(GameConfig.startScene, GameConfig.sceneId);
		assertEquals(252, FieldTest.leader().posX);
		assertEquals(204, FieldTest.leader().posY);
		assertEquals(1, GameScreen.heroes.length);
		// Hero 1 keeps level 7 in GameMenuScreen.heroes even though the party shrinks to the
		// leader alone.
		assertEquals(7, GameMenuScreen.heroes[1].level);
		assertEquals(321, MenuScreen.gold);
		assertFalse(GameConfig.newGamePlus);
		// 在没有NPC的场景五通关: 起始场景有九个NPC, 存档只有场景五的零个
		GameConfig.sceneId = 5;
		GameConfig.entryId = 0;
		Host.open(4);
		// Setting gold to 654 before the second cleared save checks that the new amount is
		// carried, not the 321 from play().
		MenuScreen.gold = 654;
		new MenuScreen().saveRecord(2, "通关存档");
		loadFromMainMenu(2);
		assertEquals(GameConfig.startScene, GameConfig.sceneId);
		assertEquals(7, GameMenuScreen.heroes[1].level);
		assertEquals(654, MenuScreen.gold);
	}

	@Test
	public void aWholeZifuRowRaisesItsSkillForTheSaveAndTheBattle() throws Exception {
		FieldTest.newGame();
		// With 31 stones, the first 30 unlocks leave skill 0 at level 0 and the 31st raises it to
		// 1.
		MenuScreen.stoneCount = 31;
		MenuTest.keys(51);
		for (int i = 0; i < 30; i++) {
			MenuTest.keys(-5);
		}
		assertEquals(0, FieldTest.leader().getSkillLevel(0));
		MenuTest.keys(-5);
		assertEquals(1, FieldTest.leader().getSkillLevel(0));
		MenuTest.keys(-7);
		saveTo(0);
		loadFromMainMenu(0);
		assertEquals(1, FieldTest.leader().getSkillLevel(0));
		BattleTest.battle(1);
		int mp = FieldTest.leader().curMp;
		MenuTest.keys(-3, -5, -5);
		// MP drops by exactly GameData.skillStats[0][6], which shows the saved skill level is used
		// in battle.
		assertEquals(mp - GameData.skillStats[0][6], FieldTest.leader().curMp);
	}

	@Test
	public void theRecordsAreWrittenWhereTheGameReadsThem() throws Exception {
		FieldTest.newGame();
		saveTo(2);
		// Record 4 begins with a short equal to the missionData length, then that many bytes, then
		// an int that the test expects to be 3.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveStore.load(4)));
		assertEquals(GameScreen.missionData.length, in.readShort());
		in.skipBytes(GameScreen.missionData.length);
		assertEquals(3, in.readInt());
		// Record 5 holds two bytes per Unlocks value, and the byte at index 14 is 0 for a new
		// game.
		assertEquals(2 * Unlocks.values.length, SaveStore.load(5).length);
		assertEquals(0, SaveStore.load(5)[7 * 2]);
		// SaveStore.load(2) returns null here, even though slot 2 was just saved.
		assertEquals(null, SaveStore.load(2));
	}
}
