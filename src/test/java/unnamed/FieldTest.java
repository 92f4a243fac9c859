/*
 * Checks the field by keys and frames on the shared canvas: starting a new game, walking and
 * blocking, exits, the world map, a chest and rain. newGame picks the first main-menu entry
 * through chooseNewGame, then waits with waitLoaded. EventTest builds its walks on hold and
 * newGame. Every wait is capped by a frame count, so a stuck scene fails an assert rather than
 * hanging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest {
	/** 新游戏: 主菜单第一项, 等场景3读完 */
	static GameScreen newGame() throws Exception {
		chooseNewGame();
		waitLoaded();
		return (GameScreen) Host.canvas.scene;
	}

	/** 在主菜单选新游戏, 场景3还未读 */
	static void chooseNewGame() throws Exception {
		Host.start();
		GameConfig.soundEnabled = false;
		Host.open(3);
		// Canvas scene 3 is the main menu: the first confirm leaves its title, the second, a frame
		// later, picks the first entry.
		Host.press(-5);
		Host.frames(1);
		Host.press(-5);
	}

	static void waitLoaded() {
		// Waits up to 100 frames until no scene is pending and the loaded flag is set.
		for (int i = 0; i < 100 && (Host.canvas.pendingScene != -1 || !Host.canvas.loaded); i++) {
			Host.frames(1);
		}
	}

	/** 按住方向键, 直到请求换场景或满n帧 */
	static void hold(int key, int n) {
		Host.canvas.keyPressed(key);
		// Stops once a scene change is requested, so walking into an exit does not keep the key
		// held on the next scene.
		for (int i = 0; i < n && Host.canvas.pendingScene == -1; i++) {
			Host.frames(1);
		}
		Host.canvas.keyReleased(key);
	}

	static GameData leader() {
		return GameScreen.heroes[0];
	}

	@Test
	public void newGameStartsInSceneThreeAtEntryZero() throws Exception {
		newGame();
		assertEquals(3, GameConfig.sceneId);
		assertEquals(252, leader().posX);
		assertEquals(204, leader().posY);
		assertEquals(9, GameScreen.enemies.length);
		// Entry 0 of scene 3 puts the leader at (252, 204), with 9 enemy slots and 196 mission
		// entries.
		assertEquals(196, GameScreen.missionData.length);
	}

	@Test
	public void heldArrowWalksUntilTheWallAndTheMapScrolls() throws Exception {
		newGame();
		int viewX = Camera.getX();
		Host.canvas.keyPressed(-3);
		for (int i = 0; i < 70; i++) {
			Host.frames(1);
			// The leader must not stand on a blocked tile on any of the 70 frames.
			assertEquals(0, Camera.checkBlock(leader().posX, leader().posY));
		}
		Host.canvas.keyReleased(-3);
		// He ends within two steps of x = 24, and the camera has scrolled left.
		assertTrue(leader().posX < 24 + 2 * Camera.step);
		assertTrue(Camera.getX() < viewX);
	}

	@Test
	public void walkingLeftIntoTheMerchantTurnsHimAndStartsHisEvent() throws Exception {
		newGame();
		hold(-4, 30);
		EventTest.visit(-2, 18, -3);
		assertEquals(3, GameScreen.enemies[6].action);
		assertEquals(66, GameScreen.enemies[6].actionId);
	}

	@Test
	public void keysPressedWhileANewGameLoadsDoNothing() throws Exception {
		chooseNewGame();
		// Keys pressed while the scene loads must not start anything, so screenState is still 0
		// afterwards.
		Host.press(-6);
		Host.frames(1);
		Host.press(-6);
		waitLoaded();
		assertEquals(0, GameScreen.screenState);
	}

	@Test
	public void aChestGivesAFloatingRewardAndStaysOpen() throws Exception {
		newGame();
		hold(-2, 25);
		assertNotNull(GameScreen.floatingTexts);
		Host.frames(10);
		assertEquals(2, GameScreen.chests[0].action);
		// 走出去再回来
		GameConfig.sceneId = 3;
		GameConfig.entryId = 0;
		Host.open(4);
		assertEquals(2, GameScreen.chests[0].action);
	}

	@Test
	public void theEastExitLeadsToSceneFiveAndItsWestExitBack() throws Exception {
		newGame();
		// hold stops at the exit's request; scene 5 then loads with x 60, and the way back puts
		// him at x 420.
		hold(-4, 80);
		waitLoaded();
		assertEquals(5, GameConfig.sceneId);
		assertEquals(60, leader().posX);
		hold(-3, 20);
		waitLoaded();
		assertEquals(3, GameConfig.sceneId);
		assertEquals(420, leader().posX);
	}

	@Test
	public void theNorthExitOpensTheWorldMapAndANodeLoadsItsScene() throws Exception {
		newGame();
		hold(-1, 80);
		waitLoaded();
		WorldMapScreen map = (WorldMapScreen) Host.canvas.scene;
		assertEquals(171, map.heroX);
		hold(-4, 3);
		// Three frames east move the map hero 12 pixels, from 171 to 183.
		assertEquals(183, map.heroX);
		hold(-3, 3);
		// 任务状态5的入口隐藏, 不能进入
		GameScreen.missionData[WorldMapScreen.nodeSceneIds[1]] = 5;
		Host.press(-5);
		// While missionData for node 1's scene is 5, confirm requests no scene; reset to 0, it
		// loads scene 5 at (204, 204).
		assertEquals(-1, Host.canvas.pendingScene);
		GameScreen.missionData[WorldMapScreen.nodeSceneIds[1]] = 0;
		Host.press(-5);
		waitLoaded();
		assertEquals(5, GameConfig.sceneId);
		assertEquals(204, leader().posX);
		assertEquals(204, leader().posY);
	}

	/** 画一帧, 数出非黑的像素 */
	static int litPixels() {
		int[] rgb = Host.paintedPixels();
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			// Masks off alpha, so only a pixel with some red, green or blue counts; a black frame
			// gives 0.
			if ((rgb[i] & 0xffffff) != 0) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void sceneFiveRainsAndSceneThreeIsClear() throws Exception {
		newGame();
		Host.frames(40);
		assertEquals(0, litPixels());
		GameConfig.sceneId = 5;
		GameConfig.entryId = 0;
		Host.open(4);
		Host.frames(40);
		assertEquals(1, GameScreen.sceneType);
		assertTrue(litPixels() > 0);
	}
}
