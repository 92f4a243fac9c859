package unnamed;

/**
 * 消除小游戏的格子坐标
 *
 * 只按行列比较, 方向不参与: 查重时用方向4(无方向)的格子去找。
 */
public final class MatchCell {
	/** 行 */
	public int row;
	/** 列 */
	public int col;
	/** 来自的方向: 0上 1下 2左 3右 4无 */
	public int dir;

	public MatchCell(MatchBattleScreen owner, int row, int col, int dir) {
		this.row = row;
		this.col = col;
		this.dir = dir;
	}

	/** 行列相同即相等 */
	public boolean equals(Object o) {
		if (!(o instanceof MatchCell)) {
			return false;
		}
		MatchCell c = (MatchCell) o;
		// dir is ignored, so a lookup with a dir-4 cell finds a cell that came from any direction;
		// hashCode likewise uses only row and col.
		return c.row == row && c.col == col;
	}

	public int hashCode() {
		return row * 31 + col;
	}
}
