/*
 * Shows a new LogoScreen on the shared canvas and runs 60 frames to the music prompt. The left
 * soft key turns music on, the right turns it off, and each requests canvas scene 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogoScreenTest {
	private GameCanvas runLogoThenPress(int key) throws Exception {
		GameCanvas canvas = Host.canvas;
		Host.show(new LogoScreen(canvas));
		// The still logo, the logo animation, then the music prompt.
		Host.frames(60);
		Host.press(key);
		return canvas;
	}

	@Test
	public void leftSoftKeyTurnsMusicOnAndAsksForTheMenu() throws Exception {
		Host.start();
		GameConfig.soundEnabled = false;
		// Not while the logo still shows
		Host.show(new LogoScreen(Host.canvas));
		Host.frames(10);
		Host.press(-6);
		// After 10 frames the logo still shows, so -6 requests no scene and leaves sound off.
		assertEquals(-1, Host.canvas.pendingScene);
		assertFalse(GameConfig.soundEnabled);
		GameCanvas canvas = runLogoThenPress(-6);
		assertTrue(GameConfig.soundEnabled);
		assertEquals(3, canvas.pendingScene);
	}

	@Test
	public void rightSoftKeyTurnsMusicOffAndAsksForTheMenu() throws Exception {
		Host.start();
		GameConfig.soundEnabled = true;
		GameCanvas canvas = runLogoThenPress(-7);
		assertFalse(GameConfig.soundEnabled);
		assertEquals(3, canvas.pendingScene);
	}
}
