package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shop panel in the field. The tests open it as the event command `shop` does
 * (FieldDirector.run), without walking to its merchant: a new game, the two companions joined to
 * the party, then menuPanel = new EquipShopMenu(); open(type); screenState = 7. Keys and frames go
 * through the canvas (GameScreen runs menuPanel.tick / paint / handleKey in state 7). EventTest
 * opens each shop from its merchant.
 */
public class ShopTest {
	/** New game from the main menu, in free walk, with heroes 1 and 2 joined. */
	static GameScreen field() throws Exception {
		Host.start();
		Host.open(3);
		Host.press(-5);
		Host.frames(1);
		Host.press(-5);
		// Waits at most 200 frames for the scene switch to finish: pendingScene back to -1 and the
		// scene loaded.
		for (int i = 0; i < 200 && (Host.canvas.pendingScene != -1 || !Host.canvas.loaded); i++) {
			Host.frames(1);
		}
		// Three members, so the tests can reach heroes 1 and 2.
		GameScreen.heroes = new GameData[] {GameMenuScreen.heroes[0], GameMenuScreen.heroes[1], GameMenuScreen.heroes[2]};
		assertEquals(0, GameScreen.screenState);
		return (GameScreen) Host.canvas.scene;
	}

	static EquipShopMenu shop(int type) throws Exception {
		GameScreen gs = field();
		gs.menuPanel = new EquipShopMenu();
		gs.menuPanel.open(type);
		// State 7 makes GameScreen drive menuPanel, as the class comment says.
		GameScreen.screenState = 7;
		Host.frames(1);
		return gs.menuPanel;
	}

	/** Presses the keys, one frame after each. */
	static void keys(int[] ks) {
		for (int i = 0; i < ks.length; i++) {
			Host.press(ks[i]);
			Host.frames(1);
		}
	}

	@Test
	public void forgeUpgradesEquipmentForGoldUpToTheTopTier() throws Exception {
		EquipShopMenu shop = shop(0);
		GameData h0 = GameScreen.heroes[0], h1 = GameScreen.heroes[1];
		// Row 1 of the leader: the next tier's price and its three stats (defense, ward, max HP).
		int id = h0.equipment[1];
		// The next tier is the next id in itemTable. Column 1 is its price, and columns 2 and 4
		// are the defense and max HP checked below.
		int price = GameScreen.itemTable[id + 1][1];
		// Five gold is left after this upgrade, which is too little for the tier after it.
		MenuScreen.gold = price + 5;
		int def = h0.defense, hp = h0.maxHp;
		keys(new int[] {-2, -5});
		assertEquals(1, shop.subState);
		assertEquals(GameScreen.itemNames[id + 1][0], shop.labels[1]);
		assertEquals("" + GameScreen.itemTable[id + 1][2], shop.labels[3]);
		// Drawn directly, so that a drawing fault fails here (GameScreen.render catches it).
		shop.paint(Host.screen);
		keys(new int[] {-5, -6});
		assertEquals(5, MenuScreen.gold);
		assertEquals(id + 1, h0.equipment[1]);
		// Stats change by the difference between the two tiers, not by the new tier's full value.
		assertEquals(def + GameScreen.itemTable[id + 1][2] - GameScreen.itemTable[id][2], h0.defense);
		assertEquals(hp + GameScreen.itemTable[id + 1][4] - GameScreen.itemTable[id][4], h0.maxHp);
		assertEquals("升级成功", shop.message);
		// Too little gold for the next tier.
		keys(new int[] {-5, -5, -5});
		assertEquals("金钱不足", shop.message);
		keys(new int[] {-5, -7});
		// Right goes to hero 1; his armour row adds sockets, half its grade rounded up.
		MenuScreen.gold = 1000000;
		keys(new int[] {-4, -2});
		assertEquals(1, shop.heroIndex);
		for (int i = 0; i < 3; i++) {
			keys(new int[] {-5, -5, -6, -5});
		}
		int grade = GameScreen.itemTable[h1.equipment[1]][5];
		// Rounding up: grade 5 gives 3 sockets and grade 4 gives 2.
		assertEquals((grade + 1) / 2, h1.gemSlotCount);
		assertTrue(h1.gemSlotCount > 1);
		// Hero 1's weapon bought up to the top tier, then "已满级".
		keys(new int[] {-1});
		// The last digit of a weapon id is its tier, so this loop buys up to digit 9. Here that is
		// id 19.
		for (int i = h1.equipment[0] % 10; i < 9; i++) {
			keys(new int[] {-5, -5, -6, -5});
		}
		assertEquals(19, h1.equipment[0]);
		keys(new int[] {-5});
		assertEquals("已满级", shop.message);
		assertEquals(0, shop.subState);
	}

	@Test
	public void stonesSellLiveAndCancelGivesAllBack() throws Exception {
		EquipShopMenu shop = shop(2);
		MenuScreen.stoneCount = 3;
		MenuScreen.gold = 0;
		shop.open(2);
		// Four presses, but the amount stops at the 3 stones owned.
		keys(new int[] {-4, -4, -4, -4});
		assertEquals(3, shop.amount);
		shop.paint(Host.screen);
		// The sale is applied live at 1000 gold per stone, before any confirmation: 3 stones give
		// 3000.
		assertEquals(0, MenuScreen.stoneCount);
		assertEquals(3000, MenuScreen.gold);
		// One step down returns a stone and 1000 gold: amount 2, gold 2000.
		keys(new int[] {-3});
		assertEquals(1, MenuScreen.stoneCount);
		assertEquals(2000, MenuScreen.gold);
		// Cancelling restores both counts to their values before the panel opened.
		keys(new int[] {-7});
		assertEquals(3, MenuScreen.stoneCount);
		assertEquals(0, MenuScreen.gold);
		assertEquals(0, GameScreen.screenState);
		// Again: nothing chosen and no gold, then sell one and confirm.
		FieldDirector.screen.menuPanel.open(2);
		GameScreen.screenState = 7;
		keys(new int[] {-5});
		assertEquals("金钱不足", shop.message);
		keys(new int[] {-5, -4, -5, -6});
		assertEquals(0, GameScreen.screenState);
		assertEquals(2, MenuScreen.stoneCount);
		assertEquals(1000, MenuScreen.gold);
	}

	@Test
	public void itemShopsScrollShowTheTextAndBuyIntoTheBag() throws Exception {
		EquipShopMenu shop = shop(3);
		for (int i = 0; i < 20; i++) {
			keys(new int[] {-2});
		}
		// Twenty presses stop at index 12, the last entry of this shop.
		assertEquals(12, shop.cursor + shop.scrollOffset);
		keys(new int[] {-1});
		// This shop charges 80 percent, with integer division rounding down. Twice the cost plus 1
		// leaves exactly 1 gold after two purchases.
		int cost = GameScreen.itemTable[91][1] * 80 / 100;
		MenuScreen.gold = cost * 2 + 1;
		keys(new int[] {-5});
		assertEquals(1, shop.subState);
		assertTrue(shop.lines.size() > 0);
		assertTrue(((String) shop.lines.elementAt(0)).length() > 0);
		shop.paint(Host.screen);
		keys(new int[] {-5, -6, -5, -5, -6, -5});
		assertEquals(1, MenuScreen.gold);
		assertEquals(2, count(91));
		keys(new int[] {-5});
		assertEquals("金钱不足", shop.message);
		keys(new int[] {-5, -7, -7});
		assertEquals(0, GameScreen.screenState);
		// The other shop: ids 93-106 at the listed price.
		shop.open(4);
		GameScreen.screenState = 7;
		for (int i = 0; i < 20; i++) {
			keys(new int[] {-2});
		}
		// Ids 93 to 106 make 14 entries, so the cursor stops at index 13.
		assertEquals(13, shop.cursor + shop.scrollOffset);
		MenuScreen.gold = GameScreen.itemTable[106][1];
		keys(new int[] {-5, -5, -6});
		assertEquals(0, MenuScreen.gold);
		assertEquals(1, count(106));
	}

	private static int count(int id) {
		int n = 0;
		for (int i = 0; i < MenuScreen.itemCount; i++) {
			if (MenuScreen.itemSlots[i][0] == id) {
				n += MenuScreen.itemSlots[i][1];
			}
		}
		return n;
	}

	@Test
	public void leavingAnyShopReturnsToFreeWalkWithTheFollowersOnTheLeader() throws Exception {
		EquipShopMenu shop = shop(0);
		MenuScreen.stoneCount = 1;
		// Back out of each type; the last one confirms a sale.
		int[] types = {0, 2, 3, 4, 2};
		int[][] exits = {{-7}, {-7}, {-7}, {-7}, {-4, -5, -6}};
		for (int t = 0; t < types.length; t++) {
			// Followers are placed 48 pixels off before each open, so matching positions afterward
			// show that leaving moves them onto the leader.
			GameScreen.heroes[1].setPosition(GameScreen.heroes[0].posX + 48, GameScreen.heroes[0].posY);
			GameScreen.heroes[2].setPosition(GameScreen.heroes[0].posX, GameScreen.heroes[0].posY + 48);
			shop.open(types[t]);
			GameScreen.screenState = 7;
			keys(exits[t]);
			assertEquals(0, GameScreen.screenState);
			// Leaving releases the panel's images.
			assertNull(shop.images);
			for (int i = 1; i < 3; i++) {
				assertEquals(GameScreen.heroes[0].posX, GameScreen.heroes[i].posX);
				assertEquals(GameScreen.heroes[0].posY, GameScreen.heroes[i].posY);
			}
		}
	}
}
