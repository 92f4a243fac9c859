/*
 * Runs the startup sequence: an orange screen with a logo image, then a logo animation on white,
 * then a prompt asking whether to turn on music. update advances the phase counter, render picks
 * what to draw from that counter, and onKey only responds once the prompt is showing. Either
 * soft-key answer sets GameConfig.soundEnabled and asks the canvas to switch to scene 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 标志动画场景
 *
 * 显示Logo图片与Logo动画, 然后询问是否开启音乐
 */
public final class LogoScreen extends Scene {
	/** 播放进度计数 */
	private int phase = 0;

	/** Logo图片数组 */
	private Image[] logoImages = null;

	/** Logo动画 */
	private Animation logoAnim = null;

	/**
	 * 创建标志动画场景
	 * @param game 游戏画布引用
	 */
	public LogoScreen(GameCanvas game) {
		this.game = game;
	}

	/**
	 * 加载Logo资源
	 * @return 是否加载完成
	 */
	public final boolean load() {
		// While stepCount is 0, every call loads the resources and reports completion; the else
		// branch only runs if stepCount was set elsewhere.
		if (stepCount == 0) {
			// Starting at -1 means the logo image shows for phase values -1 to 19, 21 update
			// ticks, before the animation starts.
			phase = -1;
			// Only slot 0 is filled; slot 1 stays null, which release tolerates.
			logoImages = new Image[2];
			// 加载Logo图片
			logoImages[0] = DrawUtil.loadImage("/logo/logo0.png");
			// 加载Logo动画
			logoAnim = new Animation("/animationFile/logo", 0);
			return true;
		}
		stepCount++;
		return false;
	}

	/** 渲染一帧 */
	public final void render(Graphics graphics) {
		graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		if (phase < 55) {
			if (phase < 20) {
				// 显示Logo图片
				graphics.setColor(0xff9000);
				graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				// Anchor 17 is HCENTER|TOP, so the image is centred horizontally 88 pixels above
				// the screen middle.
				graphics.drawImage(logoImages[0], GameConfig.halfWidth, GameConfig.halfHeight - 88, 17);
			} else {
				// 显示Logo动画
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				logoAnim.draw(graphics, GameConfig.halfWidth, GameConfig.halfHeight - 20);
				logoAnim.update();
			}
		} else {
			// 音乐开关选择画面
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			graphics.setColor(0x71151e);
			graphics.setFont(DrawUtil.font);
			graphics.drawString("是否开启音乐", GameConfig.halfWidth, GameConfig.halfHeight, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("是", 0, GameConfig.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("否", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/** 更新逻辑 */
	public final void update() {
		phase++;
	}

	/** 按键按下事件 */
	public final void onKey(int key) {
		// Keys are ignored until the music prompt shows, so that an early press does not skip
		// the logo.
		if (phase >= 55) {
			// -6 and -7 are the mapped left and right soft-key codes, matching the labels drawn at
			// the bottom-left and bottom-right corners.
			int action = ActionUtil.mapKey(key);
			switch (action) {
				case -6:
					// 确认 - 开启音乐
					GameConfig.soundEnabled = true;
					game.changeScene(3);
					// Dropping phase below 55 makes onKey ignore any further presses after a
					// choice.
					phase = 1;
					break;
				case -7:
					// 取消 - 关闭音乐
					GameConfig.soundEnabled = false;
					game.changeScene(3);
					phase = 1;
					break;
				default:
					break;
			}
		}
	}

	/** 按键释放事件 */
	public final void onKeyReleased(int key) {
	}

	/** 释放资源 */
	public final void release() {
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = null;
		}
		logoImages = null;
		if (logoAnim != null) {
			logoAnim.release();
			logoAnim = null;
		}
		System.gc();
	}
}
