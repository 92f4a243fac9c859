/*
 * Starts the game as a MIDlet: the first start builds one full-screen GameCanvas, runs it on its
 * own thread and shows it, and later starts show that same canvas again. changeState passes scene
 * numbers to it.
 */
package controller;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * 游戏主程序
 */
public class GameMIDlet extends MIDlet {
	/** 当前运行的程序 */
	public static GameMIDlet instance = null;

	/** 游戏画布 */
	public static GameCanvas canvas = null;

	/** 启动程序 */
	protected void startApp() {
		instance = this;
		// This guard keeps a resume after a pause from creating a second canvas and a second
		// game-loop thread.
		if (canvas == null) {
			canvas = new GameCanvas();
			canvas.setFullScreenMode(true);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	/** 暂停程序 */
	protected void pauseApp() {
	}

	/** 结束程序 */
	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * 切换场景
	 * @param scene 场景编号
	 */
	public void changeState(int scene) {
		canvas.changeScene(scene);
	}
}
