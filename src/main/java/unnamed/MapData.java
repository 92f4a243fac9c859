package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 紫府面板
 *
 * 三层节点, 新游戏每层只开启一个起点。按右软键回到场景。
 */
public final class MapData {
	/** 节点[层][序号], 大小固定(存档不记数量) */
	public static MapCell[][] cells = new MapCell[3][40];

	static {
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				cells[i][j] = new MapCell();
			}
		}
	}

	/** 打开面板 */
	public void open() {
	}

	/** 更新逻辑 */
	public void update() {
	}

	/** 按键 */
	public void handleKey(int key) {
		if (key == -7) {
			GameScreen.screenState = 0;
		}
	}

	/** 绘制节点, 已开启的为亮色 */
	public void paint(Graphics g) {
		int x = GameConfig.halfWidth - 100;
		int y = GameConfig.halfHeight - 50;
		DrawUtil.resetClip(g);
		DrawUtil.fillTiled(g, x, y, 200, 100, GameScreen.uiImages[10]);
		DrawUtil.drawBorder(g, x - 4, y - 4, 208, 108, GameScreen.uiImages[11]);
		DrawUtil.resetClip(g);
		g.setColor(16638384);
		g.drawString("\u7d2b\u5e9c", GameConfig.halfWidth, y + 4, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				g.setColor(cells[i][j].unlocked ? 16638384 : 4469521);
				g.fillRect(x + j * 5, y + 36 + i * 16, 4, 8);
			}
		}
		g.setColor(16638384);
		g.drawString("\u8fd4\u56de", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
