/*
 * Keeps the unlock state in a static grid built once by the static initializer, so every panel
 * instance shares it. Up and down keys move a wrapping row cursor; confirm spends one stone from
 * MenuScreen.stoneCount to unlock the next node leftward in that row, and unlocking node 0 may
 * raise skillLevels[0] of GameMenuScreen.heroes[row]. While a tip is set, the next key only
 * dismisses it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 紫府面板
 *
 * 三层节点, 新游戏每层只开启最后一个。每花一块三生石, 选中的层向左多开启一个节点。按右软键回到场景。
 * 第r层属于职业r的英雄: 一层全部开启(最左的节点亮起)时, 该英雄的紫府技能(技能0、4、7, 等级在
 * skillLevels[0])升一级, 最高到GameData.skillStats中有耗蓝的等级。
 */
public final class MapData {
	/** 节点[层][序号], 三层各32、38、30个; 大小固定(存档不记数量) */
	public static MapCell[][] cells = { new MapCell[32], new MapCell[38], new MapCell[30] };
	/** 各层(职业)的紫府技能 */
	private static final int[] SKILLS = { 0, 4, 7 };
	/** 选中的层 */
	private int row = 0;
	/** 提示, 按任意键消失 */
	private String tip = "";

	static {
		// Every slot is filled here, so later code can read cells[i][j] without null checks.
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				cells[i][j] = new MapCell();
			}
		}
	}

	/** 打开面板 */
	public void open() {
		row = 0;
		tip = "";
	}

	/** 更新逻辑 */
	public void update() {
	}

	/** 按键: 上下选层, 确定开启节点, 右软键离开 */
	public void handleKey(int key) {
		if (!tip.equals("")) {
			tip = "";
			return;
		}
		switch (key) {
		case -1:
			// Up from row 0 wraps to the last row; down from the last row wraps to row 0.
			row = row == 0 ? cells.length - 1 : row - 1;
			break;
		case -2:
			row = row == cells.length - 1 ? 0 : row + 1;
			break;
		case -5:
		case -6:
			int j = nextCell(row);
			if (j == -1) {
				tip = "\u5df2\u5168\u90e8\u5f00\u542f";
			} else if (MenuScreen.stoneCount <= 0) {
				tip = "\u4e09\u751f\u77f3\u4e0d\u8db3";
			} else {
				MenuScreen.stoneCount--;
				cells[row][j].unlocked = true;
				GameData hero = GameMenuScreen.heroes[row];
				// The level rises only below 4 and only if the skill has a non-zero entry at
				// column 6 + level; for example, level 1 checks column 7.
				if (j == 0 && hero.skillLevels[0] < 4 && GameData.skillStats[SKILLS[row]][6 + hero.skillLevels[0]] != 0) {
					hero.skillLevels[0]++;
				}
			}
			break;
		case -7:
			// Leaving only sets GameScreen.screenState back to 0; row and tip are reset by open.
			GameScreen.screenState = 0;
			break;
		}
	}

	/** 该层下一个可开启的节点(已开启节点左边的第一个), 没有时为-1 */
	private static int nextCell(int r) {
		// The scan stops at j = 1, so node 0 is returned through j - 1. A row with no unlocked
		// node, or one fully unlocked, gives -1.
		for (int j = cells[r].length - 1; j > 0; j--) {
			if (cells[r][j].unlocked && !cells[r][j - 1].unlocked) {
				return j - 1;
			}
		}
		return -1;
	}

	/** 绘制节点, 已开启的为亮色, 选中的层前有光标 */
	public void paint(Graphics g) {
		int x = GameConfig.halfWidth - 100;
		int y = GameConfig.halfHeight - 50;
		DrawUtil.resetClip(g);
		DrawUtil.fillTiled(g, x, y, 200, 100, GameScreen.uiImages[10]);
		DrawUtil.drawBorder(g, x - 4, y - 4, 208, 108, GameScreen.uiImages[11]);
		DrawUtil.resetClip(g);
		g.setColor(16638384);
		g.drawString("\u7d2b\u5e9c", GameConfig.halfWidth, y + 4, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u4e09\u751f\u77f3 " + MenuScreen.stoneCount, x + 196, y + 96, Graphics.BOTTOM | Graphics.RIGHT);
		// The cursor uses the same y as its row in the loop below: 36 + row * 16.
		g.fillRect(x + 1, y + 36 + row * 16, 2, 8);
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				g.setColor(cells[i][j].unlocked ? 16638384 : 4469521);
				// Nodes are 4 px wide at a 5 px pitch, so the 38-node row spans 190 px of the 200
				// px panel.
				g.fillRect(x + 5 + j * 5, y + 36 + i * 16, 4, 8);
			}
		}
		g.setColor(16638384);
		g.drawString("\u8fd4\u56de", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		if (!tip.equals("")) {
			g.drawString(tip, GameConfig.halfWidth, y + 80, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
