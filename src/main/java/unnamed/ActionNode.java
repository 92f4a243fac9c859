package unnamed;

/**
 * 战斗状态队列的节点
 *
 * 一个节点里的几个状态在同一帧内一起执行; next/previous连接其后执行的节点,
 * branch/branchParent连接主链结束后执行的并行节点。遍历由BattleScene2负责。
 */
public final class ActionNode {
	/** 本轮循环中已推进到新节点, 当帧停止执行 */
	public static boolean advanced = false;

	/** 状态号 */
	public int[] states = null;
	/** 各状态的计时 */
	public int[] timers = null;
	/** 各状态是否已完成 */
	public boolean[] done = null;

	/** 之后执行的节点 */
	public ActionNode next = null;
	/** 前一个节点 */
	public ActionNode previous = null;
	/** 并行节点 */
	public ActionNode branch = null;
	/** 并行节点的来源 */
	public ActionNode branchParent = null;

	/** 所有状态都已完成 */
	public boolean complete = false;

	/**
	 * 创建节点
	 * @param state 状态号
	 */
	public ActionNode(int state) {
		// A node starts with one state, and the three arrays stay parallel: the same index gives a
		// state, its timer (0) and its done flag (false).
		states = new int[] {state};
		timers = new int[] {0};
		done = new boolean[] {false};
	}
}
