/*
 * Runs the game at about one frame per 60 ms: each step first swaps in any scene requested through
 * changeScene, then calls the scene's load once per frame until it returns true, and only after
 * that calls its update. paint draws the scene once it is loaded and a plain loading screen before
 * then. Key events update the shared ActionUtil.keyState at once but reach the scene only when it
 * is loaded and no switch is waiting, so a scene never sees keys while it loads or while it is
 * being replaced.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import controller.GameMIDlet;

/**
 * 游戏画布
 *
 * 每帧先执行待切换的场景, 然后加载当前场景直到完成(其间显示加载画面), 之后更新并绘制。
 */
public class GameCanvas extends Canvas implements Runnable {
	/** 每帧毫秒数 */
	private static final int FRAME_TIME = 60;

	/** 已运行的帧数 */
	public static int tick = 0;

	/** 当前场景 */
	Scene scene = new LogoScreen(this);

	/** 当前场景是否已加载完成 */
	boolean loaded = false;

	/** 下一帧要切换到的场景编号, -1为无 */
	int pendingScene = -1;

	/** 主循环是否运行 */
	boolean running = true;

	/**
	 * 请求切换场景, 在下一帧开始时执行
	 * @param id 场景编号
	 */
	public void changeScene(int id) {
		// Only the id is stored; a second call before the next step replaces the first one.
		pendingScene = id;
	}

	/** 创建编号对应的场景, 没有时返回null */
	private Scene createScene(int id) {
		switch (id) {
			case 3:
				return new GameMenuScreen(this);
			case 4:
				return new GameScreen(this);
			case 11:
				return new WorldMapScreen(this);
			default:
				return null;
		}
	}

	/** 执行一帧的逻辑 */
	public void step() {
		// pendingScene is cleared only when createScene gives a scene, so an id with no case stays
		// pending.
		if (pendingScene != -1) {
			Scene next = createScene(pendingScene);
			if (next != null) {
				pendingScene = -1;
				// The outgoing scene is released before the new one is installed, and loaded is
				// reset so the new scene's load runs from the next line.
				scene.release();
				scene = next;
				loaded = false;
			}
		}
		// tick counts every frame, loading frames included.
		tick++;
		if (!loaded) {
			// The frame that finishes loading does not also update; update starts on the following
			// frame.
			loaded = scene.load();
		} else {
			scene.update();
		}
	}

	/** 主循环 */
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			// Example: a step and paint taking 20 ms leave 40 ms of sleep; one taking 70 ms gives
			// -10, which the next line raises to 1 ms.
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				// An interrupt ends the loop after this frame.
				running = false;
			}
		}
	}

	/** 绘制 */
	protected void paint(Graphics g) {
		if (loaded) {
			g.setFont(DrawUtil.font);
			scene.render(g);
		} else {
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.setColor(0xffffff);
			g.setFont(DrawUtil.font);
			g.drawString("加载中...", GameConfig.halfWidth, GameConfig.halfHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** 按键按下; 场景加载完且没有待切换的场景时才交给场景 */
	protected void keyPressed(int keyCode) {
		ActionUtil.keyState |= directionBit(keyCode);
		if (loaded && pendingScene == -1) {
			scene.onKey(keyCode);
		}
	}

	/** 按键释放 */
	protected void keyReleased(int keyCode) {
		ActionUtil.keyState &= ~directionBit(keyCode);
		if (loaded && pendingScene == -1) {
			scene.onKeyReleased(keyCode);
		}
	}

	/** 方向键对应的按住标志: 1上, 2下, 4左, 8右 */
	private static int directionBit(int keyCode) {
		int action = ActionUtil.mapKey(keyCode);
		// Actions -1 to -4 map to bits 0 to 3: -1 gives 1 and -4 gives 1 << 3 = 8; any other key
		// gives 0 and leaves keyState unchanged.
		return action <= -1 && action >= -4 ? 1 << (-1 - action) : 0;
	}

	/** 退出游戏 */
	public void exit() {
		running = false;
		// Clearing running lets run leave its loop after the current frame.
		GameMIDlet.instance.notifyDestroyed();
	}

	/** 打开游戏中心(地址取自MIDlet属性 Game-Center-URL) */
	public void openGameCenter() {
		String url = GameMIDlet.instance.getAppProperty("Game-Center-URL");
		try {
			// With no such property nothing happens; a failure from platformRequest is printed and
			// ignored.
			if (url != null) {
				GameMIDlet.instance.platformRequest(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
