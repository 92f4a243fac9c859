package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import controller.GameMIDlet;

/** Starts the game once in MicroEmulator without a window, then drives its canvas frame by frame. */
final class Host {
	static GameCanvas canvas = null;
	static Graphics screen = null;

	/** Starts the game, again after a test has ended it; the canvas stays the same. */
	static GameCanvas start() throws Exception {
		// Also restarts when a test has ended the MIDlet, as the exit test does.
		if (canvas == null || MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance) {
			GameMIDlet old = GameMIDlet.instance;
			// The old record stores are kept and handed to the new emulator, so saves survive a
			// restart.
			RecordStoreManager rms = old == null ? null : MIDletBridge.getRecordStoreManager();
			Headless.main(new String[] {"--appclassloader", "system", "controller.GameMIDlet", "--propertiesjad", "game.jad"});
			if (rms != null) {
				// The handset keeps its record stores when the program starts again.
				((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(rms);
			}
			// Waits at most 500 × 10 ms, which is 5 s, for the new instance and its canvas.
			for (int i = 0; (GameMIDlet.instance == old || GameMIDlet.canvas == null) && i < 500; i++) {
				Thread.sleep(10);
			}
			canvas = GameMIDlet.canvas;
			// Stop the game's own loop so that the tests step the frames themselves.
			canvas.running = false;
			// Gives the loop time to see running as false before the tests step frames.
			Thread.sleep(300);
			screen = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight).getGraphics();
		}
		return canvas;
	}

	/** Makes the scene current, as the canvas does after a switch. */
	static void show(Scene scene) {
		canvas.pendingScene = -1;
		canvas.scene = scene;
		// Cleared so that loops waiting on loaded keep stepping until the scene sets it.
		canvas.loaded = false;
	}

	/** Runs n frames: logic, then drawing. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.step();
			canvas.paint(screen);
		}
	}

	/** Opens scene n through the canvas and runs frames until it has loaded. */
	static Scene open(int n) {
		canvas.changeScene(n);
		// Runs at most 100 frames, then returns the current scene even if it has not loaded.
		for (int i = 0; i < 100 && (canvas.pendingScene != -1 || !canvas.loaded); i++) {
			frames(1);
		}
		return canvas.scene;
	}

	/** Reads a field, private ones too. */
	static Object get(Object owner, String name) throws Exception {
		// Finds only fields declared on the runtime class itself. Inherited ones throw
		// NoSuchFieldException.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Paints one frame off screen and returns its pixels. */
	static int[] paintedPixels() {
		Image img = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
		canvas.paint(img.getGraphics());
		int[] rgb = new int[GameConfig.screenWidth * GameConfig.screenHeight];
		img.getRGB(rgb, 0, GameConfig.screenWidth, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		return rgb;
	}

	static void press(int key) {
		// No frame runs between press and release, so handlers must act on the press itself.
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}
}
