/*
 * Checks the main menu opened as canvas scene 3: the blinking title, cursor and title animation,
 * settings, help and about, the load list, the exit prompt, and what the return key opens from
 * entry 0. menuAt clears the title with one confirm, then moves the cursor down n entries. state
 * reads the private stateIndex, which is 8 while the menu list shows. Tests press keys, then read
 * private fields through Host.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import controller.GameMIDlet;

public class GameMenuScreenTest {
	/** The main menu past its title, the cursor on entry n. */
	private GameMenuScreen menuAt(int n) throws Exception {
		Host.start();
		GameMenuScreen menu = (GameMenuScreen) Host.open(3);
		Host.press(-5);
		for (int i = 0; i < n; i++) {
			// Each -2 press moves one entry down; the final frame lets the menu update before
			// callers read it.
			Host.press(-2);
		}
		Host.frames(1);
		return menu;
	}

	private int state(GameMenuScreen menu) throws Exception {
		// Host.get looks only at fields declared on the runtime class, and the Integer is unboxed
		// here.
		return ((Integer) Host.get(menu, "stateIndex")).intValue();
	}

	@Test
	public void titleBlinksUntilAnyKeyOpensTheMenu() throws Exception {
		Host.start();
		GameMenuScreen menu = (GameMenuScreen) Host.open(3);
		assertTrue(menu.introShowing);
		int phase = menu.blinkPhase;
		Host.frames(16);
		// Sixteen frames change blinkPhase from its start and from 0; key 49 then closes the title
		// into state 8.
		assertTrue(menu.blinkPhase != phase && menu.blinkPhase != 0);
		Host.press(49);
		assertFalse(menu.introShowing);
		assertEquals(8, state(menu));
	}

	@Test
	public void upAndDownMoveTheCursorAndTheTitleAnimationFollows() throws Exception {
		GameMenuScreen menu = menuAt(2);
		assertEquals(2, ((Integer) Host.get(menu, "menuIndex")).intValue());
		assertEquals(2, menu.mainAnimation.action);
		Host.press(-1);
		Host.press(-1);
		Host.press(-1);
		// From entry 2, three up presses go 1, 0, then wrap to 5, so the list has six entries.
		assertEquals(5, ((Integer) Host.get(menu, "menuIndex")).intValue());
		assertEquals(5, menu.mainAnimation.action);
		Host.press(56);
		assertEquals(0, ((Integer) Host.get(menu, "menuIndex")).intValue());
		// Key 56 from entry 5 goes to entry 0, while the animation shows action 6.
		assertEquals(6, menu.mainAnimation.action);
	}

	@Test
	public void settingsToggleTheMusic() throws Exception {
		GameConfig.soundEnabled = false;
		GameMenuScreen menu = menuAt(2);
		Host.press(-5);
		assertEquals(3, state(menu));
		Host.press(-5);
		// Confirm in settings turns sound on and loads 1.mid with a player; -6 turns it off and
		// drops the player.
		assertTrue(GameConfig.soundEnabled);
		assertEquals("1.mid", GameConfig.soundPlayer.fileName);
		assertNotNull(Host.get(GameConfig.soundPlayer, "player"));
		Host.press(-6);
		assertFalse(GameConfig.soundEnabled);
		assertNull(Host.get(GameConfig.soundPlayer, "player"));
		Host.press(-7);
		assertEquals(8, state(menu));
	}

	@Test
	public void helpAndAboutPageWithLeftAndRightAndGoBack() throws Exception {
		GameMenuScreen menu = menuAt(3);
		Host.press(-5);
		assertEquals(4, state(menu));
		assertEquals(1, menu.pageIndex);
		assertTrue(menu.pageCount >= 2);
		Host.press(-4);
		assertEquals(2, menu.pageIndex);
		Host.press(-3);
		Host.press(-3);
		// Left twice from page 2 stops at page 1 instead of wrapping.
		assertEquals(1, menu.pageIndex);
		Host.frames(1);
		Host.press(-7);
		assertEquals(8, state(menu));
		Host.press(-2);
		Host.press(-5);
		assertEquals(5, state(menu));
		// One entry down from help opens state 5, which has one page, so right keeps page 1.
		assertEquals(1, menu.pageCount);
		Host.press(-4);
		assertEquals(1, menu.pageIndex);
		Host.frames(1);
		Host.press(-7);
		assertEquals(8, state(menu));
	}

	@Test
	public void loadListsThreeEmptySlotsAndGoesBack() throws Exception {
		GameMenuScreen menu = menuAt(1);
		Host.press(-5);
		assertEquals(7, state(menu));
		for (int i = 0; i < 3; i++) {
			assertEquals("无记录", GameConfig.messageTable[i][0]);
		}
		Host.press(-2);
		Host.press(-2);
		assertEquals(2, menu.selectedSlot);
		Host.frames(1);
		// An empty slot asks nothing.
		Host.press(-6);
		// On an empty slot -6 leaves subState at 0; return then resets selectedSlot to 0.
		assertEquals(0, ((Integer) Host.get(menu, "subState")).intValue());
		Host.press(-7);
		assertEquals(8, state(menu));
		assertEquals(0, menu.selectedSlot);
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		GameMenuScreen menu = menuAt(5);
		Host.press(-5);
		assertEquals(6, state(menu));
		Host.press(-7);
		assertEquals(8, state(menu));
		Host.press(-5);
		// Host.start sets running false, so it is set true here to show the exit clearing it.
		Host.canvas.running = true;
		Host.press(-6);
		assertFalse(Host.canvas.running);
		// After confirming exit the game MIDlet is no longer current, so the next Host.start
		// launches it again.
		assertTrue(MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
	}

	@Test
	public void gameCentrePromptOpensAndGoesBack() throws Exception {
		GameMenuScreen menu = menuAt(0);
		Host.press(-7);
		// From entry 0, return opens state 999 and a second return goes back to 8.
		assertEquals(999, state(menu));
		Host.press(-7);
		assertEquals(8, state(menu));
	}
}
