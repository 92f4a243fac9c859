/*
 * Draws a panel over the scene that shows fixed text and has no selectable entries. The right soft
 * key (-7) closes it by setting GameScreen.screenState back to 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 商城面板
 *
 * 只有解锁表[7]开启时才能打开; 没有在售的物品。按右软键回到场景。
 */
public final class BagPanel {
	public BagPanel(GameScreen screen) {
	}

	/** 打开面板 */
	public void open() {
	}

	/** 按键 */
	public void handleKey(int key) {
		if (key == -7) {
			GameScreen.screenState = 0;
		}
	}

	/** 绘制面板 */
	public void paint(Graphics g) {
		// The panel is 160 by 80 pixels and centered on the screen. Its border is drawn 4 pixels
		// outside it on every side.
		int x = GameConfig.halfWidth - 80;
		int y = GameConfig.halfHeight - 40;
		DrawUtil.resetClip(g);
		DrawUtil.fillTiled(g, x, y, 160, 80, GameScreen.uiImages[10]);
		DrawUtil.drawBorder(g, x - 4, y - 4, 168, 88, GameScreen.uiImages[11]);
		DrawUtil.resetClip(g);
		g.setColor(16638384);
		g.drawString("\u5546\u57ce", GameConfig.halfWidth, y + 4, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u6682\u65e0\u5546\u54c1", GameConfig.halfWidth, y + 40, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u8fd4\u56de", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
