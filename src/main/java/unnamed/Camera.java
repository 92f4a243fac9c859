/*
 * Tracks the map viewport in world pixels and draws the visible tiles and the shadows. Every move
 * goes through moveTo, which keeps the view inside the map and splits it into a starting tile
 * (tileCol, tileRow) and a negative offset within that tile, which paint uses. The map arrays,
 * tile image and map size are static state filled in by the scene loader and cleared by release.
 * init must run after they are set, because it works out the visible tile counts and the movement
 * limits from them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 地图镜头
 *
 * 图块为24像素见方。世界坐标换算屏幕坐标: 屏幕 = 世界 + offsetX - tileCol * 24。
 * 图块表与通行表由场景读取时填写。
 */
public final class Camera {
	/** 图块边长 */
	public static final int TILE = 24;
	/** 主角每步移动的像素 */
	public static int step = 4;
	/** 屏幕左上角所在图块的列与行 */
	public static int tileCol = 0;
	public static int tileRow = 0;
	/** 图块内的偏移(0至-23) */
	public static int offsetX = 0;
	public static int offsetY = 0;
	/** 屏幕可见的图块列数与行数 */
	public static int visibleCols = 0;
	public static int visibleRows = 0;
	/** 主角世界坐标的最大值 */
	public static int maxX = 0;
	public static int maxY = 0;
	/** 地图的列数与行数 */
	public static int mapCols = 0;
	public static int mapRows = 0;
	/** 图块编号[行][列], 负数为空 */
	public static short[][] tiles = null;
	/** 通行表[行][列]: 0可走, 1阻挡, 2以上为事件号, -1停下 */
	public static byte[][] blocks = null;
	/** 图块图片 */
	public static Image tileImage = null;
	/** 影子图片 */
	private static Image shadow = null;
	/** 镜头左上角的世界坐标 */
	private static int viewX = 0;
	private static int viewY = 0;

	/** 进入场景: 读档时回到保存的位置, 否则以主角为中心 */
	public static void init() {
		// One extra column and row cover a tile that is only partly shown when the offset is not
		// zero; for example, a 176-pixel-wide screen gives 176/24+1 = 8 columns.
		visibleCols = GameConfig.screenWidth / TILE + 1;
		visibleRows = GameConfig.screenHeight / TILE + 1;
		// The hero stops half a tile short of the right edge and 4 pixels short of the bottom
		// edge.
		maxX = mapCols * TILE - TILE / 2;
		maxY = mapRows * TILE - 4;
		shadow = DrawUtil.loadImage("/yingzi.png");
		if (GameConfig.entryId == -1) {
			moveTo(FieldDirector.savedX, FieldDirector.savedY);
		} else {
			moveTo(GameScreen.heroes[0].posX - GameConfig.halfWidth, GameScreen.heroes[0].posY - GameConfig.halfHeight);
		}
	}

	/** 战斗结束后恢复镜头 */
	public static void restore() {
		moveTo(viewX, viewY);
	}

	/** 释放地图 */
	public static void release() {
		tiles = null;
		blocks = null;
		tileImage = null;
		shadow = null;
		mapCols = 0;
		mapRows = 0;
	}

	/** 把镜头移到世界坐标(x, y), 不超出地图 */
	private static void moveTo(int x, int y) {
		// This is the largest view origin that keeps the screen inside the map. On a map smaller
		// than the screen it is negative, and the checks below pin the view at 0.
		int limitX = mapCols * TILE - GameConfig.screenWidth;
		int limitY = mapRows * TILE - GameConfig.screenHeight;
		viewX = x > limitX ? limitX : x;
		viewY = y > limitY ? limitY : y;
		if (viewX < 0) {
			viewX = 0;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		tileCol = viewX / TILE;
		tileRow = viewY / TILE;
		// For example, viewX 100 gives tileCol 4 and offsetX -4.
		offsetX = -(viewX % TILE);
		offsetY = -(viewY % TILE);
	}

	/**
	 * 滚动一步
	 * @param dir 0上 1下 2左 3右
	 */
	public static void scroll(int dir) {
		switch (dir) {
		case 0:
			moveTo(viewX, viewY - step);
			break;
		case 1:
			moveTo(viewX, viewY + step);
			break;
		case 2:
			moveTo(viewX - step, viewY);
			break;
		case 3:
			moveTo(viewX + step, viewY);
			break;
		}
	}

	/** 镜头的世界坐标x */
	public static int getX() {
		return viewX;
	}

	/** 镜头的世界坐标y */
	public static int getY() {
		return viewY;
	}

	/**
	 * 世界坐标所在图块的通行值
	 * @return 0可走, 1阻挡, 2以上为事件号, -1停下
	 */
	public static int checkBlock(int wx, int wy) {
		// Any point outside the map, or any point when no map is loaded, counts as walkable (0).
		if (blocks == null || wx < 0 || wy < 0 || wy / TILE >= blocks.length || wx / TILE >= blocks[wy / TILE].length) {
			return 0;
		}
		return blocks[wy / TILE][wx / TILE];
	}

	/** 绘制可见的图块 */
	public static void paint(Graphics g) {
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		if (tiles == null || tileImage == null) {
			return;
		}
		// A tile number t maps to a cell in a sheet that is cols tiles wide; for example, with 8
		// columns, t=19 is row 2, column 3.
		int cols = tileImage.getWidth() / TILE;
		// The loops stop at the map's last row and column even when the screen reaches past them.
		for (int r = tileRow; r <= tileRow + visibleRows && r < mapRows; r++) {
			for (int c = tileCol; c <= tileCol + visibleCols && c < mapCols; c++) {
				int t = tiles[r][c];
				if (t >= 0) {
					g.drawRegion(tileImage, t % cols * TILE, t / cols * TILE, TILE, TILE, Sprite.TRANS_NONE,
							(c - tileCol) * TILE + offsetX, (r - tileRow) * TILE + offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * 在脚下绘制影子
	 * @param big 御剑时的大影子
	 */
	public static void paintShadow(Graphics g, int x, int y, boolean big) {
		if (shadow == null) {
			return;
		}
		g.drawImage(shadow, x, y, Graphics.HCENTER | Graphics.VCENTER);
		if (big) {
			// The big shadow is three copies: the centered one plus two more shifted 4 pixels left
			// and right.
			g.drawImage(shadow, x - 4, y, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(shadow, x + 4, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
