package unnamed;

/**
 * 角色头顶的对话气泡
 *
 * 显示一段时间后自动消失; 指令菜单打开时, 隐藏满一段随机时间后可以换一句新台词。
 */
public final class FloatingLabel {
	/** 显示的帧数 */
	private static final int SHOW_TIME = 25;

	/** 文字, null为隐藏 */
	public String text = null;
	/** 所属角色 */
	public int heroIndex = 0;

	/** 已显示的帧数 */
	private int timer = 0;
	/** 隐藏后已等待的帧数 */
	private int wait = 0;
	/** 下一句前要等待的帧数 */
	private int delay = 0;

	/**
	 * 创建气泡
	 * @param heroIndex 所属角色
	 */
	public FloatingLabel(int heroIndex) {
		this.heroIndex = heroIndex;
		// Starts hidden, with a fresh random wait before the first line.
		reset();
	}

	/** 显示文字, null则隐藏 */
	public void show(String s) {
		text = s;
		timer = 0;
		wait = 0;
	}

	/** 隐藏 */
	public void clear() {
		text = null;
	}

	/** 隐藏并重新开始等待 */
	public void reset() {
		text = null;
		timer = 0;
		wait = 0;
		delay = DrawUtil.randomRange(40, 90);
	}

	/** 更新逻辑, 显示够时间后隐藏 */
	public void update() {
		// Shown for SHOW_TIME frames, then hidden; reset() also draws the next wait.
		if (++timer >= SHOW_TIME) {
			reset();
		}
	}

	/** 是否该说新的一句 */
	public boolean isReady() {
		// The wait only counts while nothing is shown.
		if (text != null) {
			return false;
		}
		// Resets before returning true, so the caller must call show() itself; the fresh delay
		// covers the line after that.
		if (++wait >= delay) {
			reset();
			return true;
		}
		return false;
	}

	/** 文字颜色 */
	public int color() {
		return 0;
	}
}
