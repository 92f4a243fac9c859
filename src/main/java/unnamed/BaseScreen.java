package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上层的子界面(GameScreen.matchPanel)
 */
public abstract class BaseScreen {
	/** 载入图片 */
	public abstract void loadImages();

	/** 绘制 */
	public abstract void render(Graphics g);

	/** 更新逻辑 */
	public abstract void update();

	/** 按键 */
	public abstract void handleKey(int key);
}
