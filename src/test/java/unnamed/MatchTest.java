package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The match mini-game over the field. The tests open it as the event command `match` does
 * (FieldDirector.run), without its NPC: a new game, then matchPanel = new MatchBattleScreen();
 * loadImages(); screenState = renderMode = 8. GameScreen then runs matchPanel.update / paint /
 * handleKey each frame. EventTest opens it from its NPC.
 */
public class MatchTest {
	static MatchBattleScreen match(int gold) throws Exception {
		ShopTest.field();
		MatchBattleScreen m = new MatchBattleScreen();
		GameScreen.matchPanel = m;
		m.loadImages();
		// Both are set to 8, as the match command does.
		GameScreen.screenState = GameScreen.renderMode = 8;
		MenuScreen.gold = gold;
		Host.frames(1);
		return m;
	}

	/** A started game whose falling pair is of types a (lower) and b (upper). */
	static MatchBattleScreen started(int a, int b) throws Exception {
		MatchBattleScreen m = match(100);
		Host.press(-5);
		m.pairType[0] = a;
		m.pairType[1] = b;
		// Falling gems sit in the grid as positive types, and settled ones become negative, as the
		// drop test shows.
		m.gemGrid[m.pairRow[0]][m.pairCol[0]] = a;
		m.gemGrid[m.pairRow[1]][m.pairCol[1]] = b;
		return m;
	}

	/** Runs frames until the game is in state s. */
	static void until(MatchBattleScreen m, int s) {
		// Runs at most 300 frames, after which the state must match.
		for (int i = 0; i < 300 && m.state != s; i++) {
			Host.frames(1);
		}
		assertEquals(s, m.state);
	}

	/** Lets one second pass for the countdown. */
	static void second(MatchBattleScreen m) {
		m.lastTickMs = System.currentTimeMillis() - 1001;
		Host.frames(1);
	}

	@Test
	public void theFeeStartsTheGameAndWithoutItTheGameExits() throws Exception {
		MatchBattleScreen m = match(150);
		assertEquals(-1, m.state);
		Host.press(-5);
		// The fee is 100: 150 gold leaves 50, and the countdown starts at 60.
		assertEquals(0, m.state);
		assertEquals(50, MenuScreen.gold);
		assertEquals(60, m.countdown);
		m = match(50);
		Host.press(-5);
		// With 50 gold the fee cannot be paid, so the state is 4, and the next select leaves
		// without charging.
		assertEquals(4, m.state);
		Host.frames(1);
		Host.press(-5);
		assertEquals(50, MenuScreen.gold);
		assertEquals(1, GameScreen.screenState);
		assertEquals(0, GameScreen.renderMode);
	}

	@Test
	public void thePairFallsMovesTurnsAndDrops() throws Exception {
		MatchBattleScreen m = started(1, 2);
		assertEquals(3, m.pairCol[0]);
		Host.frames(11);
		// After 11 frames the lower gem is on row 2 and the upper gem one row above it.
		assertEquals(2, m.pairRow[0]);
		assertEquals(1, m.pairRow[1]);
		Host.press(-3);
		assertEquals(2, m.pairCol[1]);
		Host.press(-4);
		Host.press(-4);
		assertEquals(4, m.pairCol[0]);
		// Up turns the upper gem to the right of the lower one.
		Host.press(-1);
		assertEquals(5, m.pairCol[1]);
		assertEquals(2, m.pairRow[1]);
		Host.press(-2);
		Host.frames(10);
		// Down drops the pair to row 9, where it settles as -1 and -2.
		assertEquals(-1, m.gemGrid[9][4]);
		assertEquals(-2, m.gemGrid[9][5]);
		// The next pair is falling, slowly again.
		assertEquals(0, m.state);
		assertEquals(3, m.pairCol[0]);
		assertEquals(10, m.fallTarget);
	}

	@Test
	public void threeEqualGemsClearWithTheAnimationAndChain() throws Exception {
		MatchBattleScreen m = started(1, 2);
		m.gemGrid[9][1] = m.gemGrid[9][2] = -1;
		m.gemGrid[9][4] = m.gemGrid[9][5] = -2;
		Host.press(-2);
		until(m, 1);
		// The lower gem joins the two settled 1s in row 9. All three clear to 0 at 10 points each,
		// 30 in all.
		assertEquals(0, m.gemGrid[9][1] + m.gemGrid[9][2] + m.gemGrid[9][3]);
		assertEquals(30, m.score);
		// Drawn directly, so that a drawing fault fails here (GameScreen.render catches it).
		m.render(Host.screen);
		int first = 0;
		for (; m.state == 1; first++) {
			Host.frames(1);
		}
		// The upper gem settles into the row of 2s: a chain, with the whole clear animation again.
		until(m, 1);
		assertEquals(0, m.gemGrid[9][3] + m.gemGrid[9][4] + m.gemGrid[9][5]);
		assertEquals(60, m.score);
		assertEquals(6, m.matchTotal);
		int chain = 0;
		// The chain's clear animation must last as many frames as the first one.
		for (; m.state == 1; chain++) {
			Host.frames(1);
		}
		assertEquals(first, chain);
		until(m, 0);
		// bestCombo counts all six gems of the first clear and the chain.
		assertEquals(6, m.bestCombo);
	}

	@Test
	public void afterSixtySecondsTheResultPaysAndRecordsAWin() throws Exception {
		MatchBattleScreen m = started(1, 2);
		m.score = 200;
		for (int i = 0; i < 60; i++) {
			second(m);
		}
		assertEquals(0, m.countdown);
		assertEquals(0, m.state);
		// At 0 the game still runs, and the next second ends it. The fee left 0 gold, so a score
		// of 200 pays 120 and records a win.
		second(m);
		assertEquals(3, m.state);
		assertEquals(120, MenuScreen.gold);
		assertEquals(1, GameScreen.missionData[GameConfig.slotUnlocked[3]]);
	}

	@Test
	public void playAgainForAFeeOrLeaveBackToTheEvent() throws Exception {
		MatchBattleScreen m = started(1, 2);
		MenuScreen.gold = 100;
		m.countdown = 0;
		second(m);
		assertEquals(3, m.state);
		// A score of 0 pays nothing and records no win.
		assertEquals(0, GameScreen.missionData[GameConfig.slotUnlocked[3]]);
		Host.press(-5);
		// -2 is the play-again prompt. The left soft key pays another 100 and restarts with a
		// cleared grid.
		assertEquals(-2, m.state);
		Host.press(-6);
		assertEquals(0, m.state);
		assertEquals(0, MenuScreen.gold);
		assertEquals(60, m.countdown);
		assertEquals(0, m.gemGrid[9][3]);
		m.countdown = 0;
		second(m);
		Host.press(-5);
		Host.press(-7);
		assertEquals(1, GameScreen.screenState);
		assertEquals(0, GameScreen.renderMode);
		// Leaving releases the images.
		assertNull(m.tigerImage);
	}

	@Test
	public void toppingOutPaysTheRewardTheResultShows() throws Exception {
		MatchBattleScreen m = started(1, 2);
		for (int i = 2; i < 10; i++) {
			// Column 3, rows 2 to 9, alternates -3 and -4, so nothing clears and the next pair
			// cannot enter, and the game tops out.
			m.gemGrid[i][3] = -3 - i % 2;
		}
		m.score = 200;
		MenuScreen.gold = 0;
		until(m, 3);
		assertEquals(120, MenuScreen.gold);
	}

	@Test
	public void aTwoByTwoBlockWithOneMoreClearsOnceAndScoresAsTheCodeSays() throws Exception {
		MatchBattleScreen m = started(1, 1);
		m.gemGrid[7][2] = m.gemGrid[8][2] = m.gemGrid[9][2] = -1;
		Host.press(-2);
		until(m, 1);
		// 10 + 10 + 10, then 50 and 130 for the fourth and fifth gem.
		assertEquals(210, m.score);
		assertEquals(5, m.matchTotal);
		// The pair lands on rows 8 and 9 of column 3, beside the 1s in column 2. That makes a 2x2
		// block plus the gem on row 7, five gems.
		assertTrue(m.gemGrid[7][2] == 0 && m.gemGrid[8][3] == 0 && m.gemGrid[9][3] == 0);
	}
}
