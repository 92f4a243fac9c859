package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import controller.GameMIDlet;

/** Starts the game once in MicroEmulator without a window, then drives its canvas frame by frame. */
final class Host {
	static GameCanvas canvas = null;
	static Graphics screen = null;

	static GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--appclassloader", "system", "controller.GameMIDlet"});
			for (int i = 0; GameMIDlet.canvas == null && i < 500; i++) {
				Thread.sleep(10);
			}
			canvas = GameMIDlet.canvas;
			// Stop the game's own loop so that the tests step the frames themselves.
			canvas.running = false;
			Thread.sleep(300);
			screen = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight).getGraphics();
		}
		return canvas;
	}

	/** Makes the scene current, as the canvas does after a switch. */
	static void show(Scene scene) {
		canvas.pendingScene = -1;
		canvas.scene = scene;
		canvas.loaded = false;
	}

	/** Runs n frames: logic, then drawing. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.step();
			canvas.paint(screen);
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}
}
