package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 场景基类
 */
public abstract class Scene {
	/** 游戏画布引用 */
	public GameCanvas game = null;

	/** 加载步骤计数器 */
	public int stepCount = 0;

	/**
	 * 加载一帧资源
	 * @return 是否加载完成
	 */
	public abstract boolean load();

	/** 渲染一帧 */
	public abstract void render(Graphics graphics);

	/** 更新逻辑 */
	public abstract void update();

	/** 按键按下事件 */
	public abstract void onKey(int key);

	/** 按键释放事件 */
	public abstract void onKeyReleased(int key);

	/** 释放资源 */
	public abstract void release();
}
