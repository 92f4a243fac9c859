/*
 * Loads frame-based sprite animations from text resources and plays them one game frame at a time.
 * Each path is parsed once, and the image and frame table are shared through a static cache, so
 * every sprite built from one file uses the same data. update moves to the next frame at most once
 * per canvas tick by comparing against GameCanvas.tick, so several callers in the same tick all
 * see the same result. draw clips to the current frame's source rectangle and then restores the
 * caller's clip.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画精灵
 *
 * 动画文件为文本: 第一行是图片路径, 其后依次是动作数, 每个动作的帧数, 以及每帧的
 * 七个整数: 图片区域 sx sy w h, 相对绘制点的偏移 dx dy, 显示的帧数(游戏帧)。
 */
public class Animation {
	/** 已解析的动画文件(路径 -> {Image, int[][][]}) */
	private static Hashtable cache = new Hashtable();

	/** 文件路径 */
	public String name = null;
	/** 动作图片 */
	private Image image = null;
	/** 动作[帧][sx, sy, w, h, dx, dy, time] */
	private int[][][] actions = null;

	/** 当前动作 */
	public int action = 0;
	/** 当前帧 */
	public int frame = 0;
	/** 当前动作的最后一帧 */
	public int lastFrame = 0;
	/** 当前帧已显示的游戏帧数 */
	private int frameTime = 0;
	/** 当前动作已播放完一遍 */
	private boolean finished = false;
	/** 最近一次推进时的画布帧号, 每帧最多推进一次 */
	private int lastTick = -1;
	/** 最近一次推进的结果 */
	private boolean lastResult = false;

	/** 位置 */
	public int x = 0;
	public int y = 0;
	/** 屏幕位置 */
	public int screenX = 0;
	public int screenY = 0;

	public boolean active = true;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean dirty = false;
	public int state = 0;
	public int stage = 0;
	public int actionId = 0;
	public int kind = 0;
	public int flags = 0;
	public int depth = 0;

	/**
	 * 创建动画
	 * @param path 动画文件路径
	 * @param id 动作ID
	 */
	public Animation(String path, int id) {
		name = path;
		actionId = id;
		// Entries are only ever added, so a parsed file stays shared by later sprites with the
		// same path.
		Object[] data = (Object[]) cache.get(path);
		if (data == null) {
			data = parse(path);
			cache.put(path, data);
		}
		image = (Image) data[0];
		actions = (int[][][]) data[1];
		setAction(0);
	}

	/** 读取动画文件 */
	private static Object[] parse(String path) {
		// This is the result if reading fails before the action count is parsed: one action with
		// one empty frame, so setAction(0) still works and draw skips it because its width is
		// zero.
		int[][][] acts = new int[1][1][7];
		Image img = null;
		try {
			InputStream is = Animation.class.getResourceAsStream(path);
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = is.read()) != -1) {
				sb.append((char) c);
			}
			is.close();
			String text = sb.toString();
			// A one-element array lets nextToken return the token and also move the shared read
			// position forward.
			int[] pos = new int[1];
			img = DrawUtil.loadImage(nextToken(text, pos));
			acts = new int[Integer.parseInt(nextToken(text, pos))][][];
			for (int i = 0; i < acts.length; i++) {
				acts[i] = new int[Integer.parseInt(nextToken(text, pos))][7];
				for (int j = 0; j < acts[i].length; j++) {
					for (int k = 0; k < 7; k++) {
						acts[i][j][k] = Integer.parseInt(nextToken(text, pos));
					}
				}
			}
		} catch (Exception e) {
			System.out.println("animation " + path + ": " + e);
		}
		return new Object[] {img, acts};
	}

	/** 下一个以空白分隔的词 */
	private static String nextToken(String text, int[] pos) {
		int i = pos[0];
		// Characters up to and including space count as separators, so line breaks and tabs
		// separate tokens as well.
		while (text.charAt(i) <= ' ') {
			i++;
		}
		int start = i;
		while (i < text.length() && text.charAt(i) > ' ') {
			i++;
		}
		pos[0] = i;
		return text.substring(start, i);
	}

	/** 切换动作, 从第一帧开始 */
	public void setAction(int a) {
		action = a;
		frame = 0;
		frameTime = 0;
		finished = false;
		// This is the index of the final frame; for example, an action with 4 frames gives 3.
		lastFrame = actions[action].length - 1;
	}

	/** 跳到某一帧, 从该帧重新播放 */
	public void setFrame(int f) {
		frame = f;
		frameTime = 0;
		finished = false;
	}

	/**
	 * 推进一帧, 每个画布帧最多推进一次
	 * @return 动作是否在这一步播完
	 */
	public boolean update() {
		// A second call in the same canvas tick returns the cached result without advancing again.
		if (lastTick != GameCanvas.tick) {
			lastTick = GameCanvas.tick;
			lastResult = false;
			// Worked example: with a time of 3, the frame changes on the 3rd tick. Passing
			// lastFrame wraps back to frame 0 and reports true only in that tick.
			if (++frameTime >= actions[action][frame][6]) {
				frameTime = 0;
				if (++frame > lastFrame) {
					frame = 0;
					finished = true;
					lastResult = true;
				}
			}
		}
		return lastResult;
	}

	/** 推进一帧(同一画布帧内不重复), 返回动作是否已播完 */
	public boolean isFinished() {
		// update advances only once per tick, so calling both this and update in one tick still
		// moves one step. finished stays true after the first full play until setAction or
		// setFrame clears it.
		update();
		return finished;
	}

	/** 在(x, y)绘制当前帧(只画该帧的区域), 之后恢复裁剪区 */
	public void draw(Graphics g, int px, int py) {
		int[] f = actions[action][frame];
		if (image != null && f[2] > 0 && f[3] > 0) {
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			// The clip is set to the frame's on-screen rectangle and the whole image is drawn
			// shifted by (sx, sy), so only that region shows. For example, sx=48 moves the image
			// 48 pixels left so that its column 48 lands at px+dx.
			g.setClip(px + f[4], py + f[5], f[2], f[3]);
			g.drawImage(image, px + f[4] - f[0], py + f[5] - f[1], Graphics.TOP | Graphics.LEFT);
			g.setClip(cx, cy, cw, ch);
		}
	}

	/** 在屏幕位置绘制 */
	public void render(Graphics g) {
		draw(g, screenX, screenY);
	}

	/** 设置状态及对应动作, 状态不变时不重新开始 */
	public void setState(int s) {
		// Only a changed state resets the action, so calling this every frame with the same state
		// does not restart the animation. The state number is used directly as the action index.
		if (state != s) {
			state = s;
			setAction(s);
		}
	}

	/** 更新屏幕位置, 可见时返回true */
	public boolean updatePosition() {
		return visible;
	}

	/** 屏幕上的点是否落在当前帧内 */
	public boolean containsPoint(int px, int py) {
		// The hit test uses screenX and screenY, not the world x and y, together with the current
		// frame's offset and size.
		int[] f = actions[action][frame];
		int left = screenX + f[4];
		int top = screenY + f[5];
		return px >= left && px < left + f[2] && py >= top && py < top + f[3];
	}

	/** 移动 */
	public void moveBy(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/** 回到初始动作 */
	public void init() {
		setAction(0);
	}

	/** 释放资源 */
	public void release() {
		image = null;
		// A one-frame empty table replaces the data so that later setAction(0) and draw calls
		// still work. The cached copy used by other sprites is not touched.
		actions = new int[1][1][7];
		setAction(0);
	}
}
