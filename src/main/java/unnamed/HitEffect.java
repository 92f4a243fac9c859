package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 粒子特效
 *
 * 标题、场景与歌词画面中上升的光点, 以及战斗中飞向主角的魂魄。
 */
public final class HitEffect {
	/** 位置(粒子中心) */
	public int x = 0;
	public int y = 0;

	/** 每帧移动量 */
	private int vx = 0;
	private int vy = 0;

	/** 出发前等待的帧数 */
	private int life = 0;

	/** 剩余等待帧数 */
	private int wait = 0;

	/** 粒子图中的帧号 */
	private int variant = 0;

	/** 出发位置 */
	private int startX = 0;
	private int startY = 0;

	/** 飞向目标时每帧的移动量 */
	private int stepX = 0;
	private int stepY = 0;

	/**
	 * 创建粒子
	 * @param x X坐标
	 * @param y Y坐标
	 * @param vx 每帧横向移动量
	 * @param vy 每帧纵向移动量
	 * @param life 出发前等待的帧数
	 * @param variant 粒子图中的帧号
	 */
	public HitEffect(int x, int y, int vx, int vy, int life, int variant) {
		this.x = x;
		this.y = y;
		this.vx = vx;
		this.vy = vy;
		this.life = life;
		this.variant = variant;
		startX = x;
		startY = y;
		// The first move also waits life frames.
		wait = life;
	}

	/** 更新: 等待结束后按速度移动, 移出屏幕后回到出发位置重新开始 */
	public void update() {
		if (wait > 0) {
			wait--;
			return;
		}
		x += vx;
		y += vy;
		// Resets once more than 16 px past the top, left or right edge, then waits life frames
		// again.
		if (y < -16 || x < -16 || x > GameConfig.screenWidth + 16) {
			x = startX;
			y = startY;
			wait = life;
		}
	}

	/** 设置目标, 之后调用三次moveToTarget到达 */
	public void setTarget(int tx, int ty) {
		// Integer division truncates, so three steps can stop short: a distance of 10 gives a step
		// of 3, which ends 1 px away.
		stepX = (tx - x) / 3;
		stepY = (ty - y) / 3;
	}

	/** 向目标移动一步 */
	public void moveToTarget() {
		x += stepX;
		y += stepY;
	}

	/** 绘制: 粒子图按短边切成方形帧, 取第variant帧, 以(x, y)为中心 */
	public void draw(Graphics g, Image img) {
		int w = img.getWidth();
		int h = img.getHeight();
		// E.g. a 64x16 image has size 16 and 4 frames; variant 5 gives frame 1, and the image is
		// drawn 16 px left so that frame falls in the clip.
		int size = w < h ? w : h;
		int frame = variant % ((w > h ? w : h) / size);
		int left = x - size / 2;
		int top = y - size / 2;
		// Saved because clipRect only narrows the clip; it is restored after drawing.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(left, top, size, size);
		if (w > h) {
			g.drawImage(img, left - frame * size, top, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(img, left, top - frame * size, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}
}
