/*
 * Shared helpers for drawing and random numbers used across the game's screens. They cover image
 * loading that returns null on failure, bounded random numbers, text wrapping measured with one
 * small system font, sprite-sheet cells, digit strips, tiled panels, borders and bars. fillTiled
 * and the helpers built on it restore the caller's clip, unlike the cell and digit helpers.
 * Several helpers share one dark color for outlines and backgrounds.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图与随机数工具
 *
 * 切图与画数字的方法为每一格自行设置裁剪区, 画完后裁剪区留在最后一格, 由调用者 resetClip。
 */
public final class DrawUtil {
	/** 游戏字体 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** 行高 */
	public static int lineHeight = font.getHeight();

	/** 一个汉字的宽度 */
	public static int charWidth = font.charWidth('汉');

	/** 随机数 */
	public static Random rng = new Random();

	/** 读取图片, 失败返回null */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("image " + path + ": " + e);
			return null;
		}
	}

	/** 0至n-1的随机数, n不大于0时为0 */
	public static int random(int n) {
		// nextInt can return a negative number, so the unsigned shift first turns any value into a
		// non-negative one below 2^31 before % n.
		return n <= 0 ? 0 : (rng.nextInt() >>> 1) % n;
	}

	/** a与b之间(含两端, 不分大小)的随机数 */
	public static int randomRange(int a, int b) {
		int low = Math.min(a, b);
		// For example, randomRange(5, 2) gives 2 + random(4), which is 2 to 5 inclusive.
		return low + random(Math.abs(a - b) + 1);
	}

	/** 金钱是否足够 */
	public static boolean hasGold(int price) {
		// Reads the gold total kept in MenuScreen.
		return MenuScreen.gold >= price;
	}

	/** 裁剪区恢复为全屏 */
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	/** 按宽度折行, 行加入 lines ('\n' 强制换行) */
	public static void wrapText(Vector lines, String text, int width, int flags) {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				// A '\n' emits the current line even when it is empty, so two newlines in a row
				// give a blank line.
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			// A character that would push the line past width starts a new line. The non-empty
			// check means one character wider than width still gets a line of its own instead of
			// producing an empty line.
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
	}

	/** 按宽度折行 */
	public static void wrapText(Vector lines, String text, int width) {
		wrapText(lines, text, width, 0);
	}

	/** 画w*h格子图中的第frame格(按行排列) */
	public static void drawFrame(Graphics g, Image img, int frame, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// There is at least one column, so an image narrower than a cell still draws cell 0
		// instead of dividing by zero. For example, a 45-pixel-wide sheet of 9-pixel cells has 5
		// columns, so frame 7 is row 1, column 2.
		int cols = Math.max(1, img.getWidth() / w);
		drawGridTile(g, img, frame / cols, frame % cols, x, y, w, h);
	}

	/** 画w*h格子图中第row行第col列的格子 */
	public static void drawGridTile(Graphics g, Image img, int row, int col, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		// The whole image is shifted so the chosen cell lands at (x, y), and the clip hides the
		// rest. The clip is left set to this cell.
		g.drawImage(img, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
	}

	/** 画图片的一块区域, transform 同 Sprite (2为左右翻转) */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
		g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** 以透明度alpha(0-255)画图片的一块区域 */
	public static void drawImageClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int alpha) {
		int[] rgb = new int[w * h];
		// Copies only the w by h source region into the buffer, one row of w pixels at a time.
		img.getRGB(rgb, 0, w, sx, sy, w, h);
		int a = Math.max(0, Math.min(255, alpha));
		for (int i = 0; i < rgb.length; i++) {
			// Scales each pixel's own alpha by a/255 and keeps its color; for example, an opaque
			// pixel at alpha 128 becomes 128. drawRGB is then called with processAlpha true so the
			// pixels blend.
			rgb[i] = ((((rgb[i] >>> 24) * a) / 255) << 24) | (rgb[i] & 0xFFFFFF);
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}

	/** 十进制位数 */
	public static int digitCount(int value) {
		int n = 1;
		// The sign is ignored: -123 counts 3 digits, and 0 counts 1.
		for (int v = Math.abs(value); v >= 10; v /= 10) {
			n++;
		}
		return n;
	}

	/** 从左边x起画n位数字, 数字图每格cw*ch, 间距spacing */
	public static void drawNumber(Graphics g, Image img, int x, int y, int cw, int ch, int n, int value, int spacing) {
		int v = Math.abs(value);
		// Digits fill from the right, so short values get leading zero cells and extra high digits
		// are dropped. For example, n=3 draws 42 as 0, 4, 2 and 1234 as 2, 3, 4.
		for (int i = n - 1; i >= 0; i--) {
			drawFrame(g, img, v % 10, x + i * spacing, y, cw, ch);
			v /= 10;
		}
	}

	/** 从左边x起画n位数字 */
	public static void drawNumber(Graphics g, Image img, int x, int y, int cw, int ch, int n, int value) {
		drawNumber(g, img, x, y, cw, ch, n, value, cw);
	}

	/** 右边对齐x画n位数字 */
	public static void drawNumberRight(Graphics g, Image img, int x, int y, int cw, int ch, int n, int value, int spacing) {
		// The left x is set so that the last cell ends at x; for example, n=3 with spacing 8 and
		// cw 8 starts at x-24.
		drawNumber(g, img, x - (n - 1) * spacing - cw, y, cw, ch, n, value, spacing);
	}

	/** 右边对齐x画n位数字 */
	public static void drawNumberRight(Graphics g, Image img, int x, int y, int cw, int ch, int n, int value) {
		drawNumberRight(g, img, x, y, cw, ch, n, value, cw);
	}

	/** 画数值, right为真时右边对齐x, 否则以x居中 */
	public static void drawValue(Graphics g, Image img, int value, int x, int y, int cw, int ch, boolean right) {
		int n = digitCount(value);
		// Centered numbers start half their width left of x; for example, 3 digits of width 6
		// start at x-9.
		drawNumber(g, img, right ? x - n * cw : x - n * cw / 2, y, cw, ch, n, value, cw);
	}

	/** 画数值, right为真时右边对齐x, 否则从左边x起 */
	public static void drawAmount(Graphics g, Image img, int value, int x, int y, int cw, int ch, int spacing, boolean right) {
		if (right) {
			drawNumberRight(g, img, x, y, cw, ch, digitCount(value), value, spacing);
		} else {
			drawNumber(g, img, x, y, cw, ch, digitCount(value), value, spacing);
		}
	}

	/** 按比例的长度, max不大于0时为0 */
	public static int barWidth(int full, int cur, int max) {
		if (max <= 0) {
			return 0;
		}
		// The result is clamped to 0 through full. For example, full 40, cur 30 and max 120 give
		// 10, and any cur above max still gives 40.
		return Math.max(0, Math.min(full, full * cur / max));
	}

	/** 用图片平铺矩形(在当前裁剪区内), 之后恢复裁剪区 */
	public static void fillTiled(Graphics g, int x, int y, int w, int h, Image img) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the current clip, so tiles never spill outside either the
		// rectangle or the caller's clip.
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += img.getHeight()) {
			for (int tx = x; tx < x + w; tx += img.getWidth()) {
				g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** 用图片画矩形外圈4像素的边框 */
	public static void drawBorder(Graphics g, int x, int y, int w, int h, Image img) {
		fillTiled(g, x, y, w, 4, img);
		fillTiled(g, x, y + h - 4, w, 4, img);
		// The side strips skip the 4-pixel corners that the top and bottom strips already cover.
		fillTiled(g, x, y + 4, 4, h - 8, img);
		fillTiled(g, x + w - 4, y + 4, 4, h - 8, img);
	}

	/** 画带边线的色块 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
		g.setColor(0x282A2E);
		// The outline is drawn one pixel in so it fits inside w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** 用图片平铺的带边线的横条 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, Image img) {
		fillTiled(g, x, y, w, h, img);
		g.setColor(0x282A2E);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** 卖出界面中金钱与数量的底板 */
	public static void drawPanel(Graphics g) {
		drawBox(g, 27, 75, 122, 60, 0x6C685C);
	}

	/** 菜单底色 */
	public static void fillBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x282A2E);
		g.fillRect(x, y, w, h);
	}

	/** 竖直滚动条: 共total项, 长len, 当前pos, 一屏visible项; img为滑块图, 可为null */
	public static void drawScrollBar(Graphics g, int x, int y, int total, int len, int pos, int visible, Image img) {
		// The thumb length is proportional to the share of items that are visible, with a minimum
		// of 4 pixels, and it fills the track when everything fits. For example, 20 items with 5
		// visible and len 60 give a 15-pixel thumb, and pos 15 puts it at top 45.
		int thumb = total <= visible ? len : Math.max(4, len * visible / total);
		int top = total <= visible ? 0 : (len - thumb) * pos / Math.max(1, total - visible);
		g.setColor(0x282A2E);
		g.fillRect(x, y, 4, len);
		if (img != null) {
			// With an image, the top is capped so the image's height stays inside the track.
			g.drawImage(img, x + 2, y + Math.min(top, len - img.getHeight()), Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setColor(0xC3CE8E);
			g.fillRect(x, y + Math.min(top, len - thumb), 4, thumb);
		}
	}

	/** 水平滑块: 共steps档, 长len, 当前pos; img为滑块图 */
	public static void drawSlider(Graphics g, int x, int y, int steps, int len, int pos, int style, Image img) {
		g.setColor(0x282A2E);
		g.fillRect(x, y - 1, len, 3);
		// The knob moves across steps-1 intervals; for example, 5 steps over 80 pixels put pos 2
		// at x+40.
		int knob = x + (steps > 1 ? len * pos / (steps - 1) : 0);
		if (img != null) {
			g.drawImage(img, knob, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** 带描边的文字 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int outline, int text, int anchor) {
		g.setFont(font);
		g.setColor(outline);
		// Four one-pixel offsets in the outline color form the outline before the text is drawn on
		// top in its own color.
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(text);
		g.drawString(s, x, y, anchor);
	}

	/** 雨滴: 从(x, y)起向左下画长len的斜线 */
	public static void drawRainDrop(Graphics g, int len, int x, int y, int type) {
		// The line slopes left by half its length as it falls; for example, len 10 from (50, 0)
		// ends at (45, 10).
		g.drawLine(x, y, x - len / 2, y + len);
	}

	/** 屏幕底部软键栏 */
	public static void drawSoftKeyBar(Graphics g) {
		g.setColor(0);
		// A black strip one text line high along the bottom edge of the screen.
		g.fillRect(0, GameConfig.screenHeight - lineHeight, GameConfig.screenWidth, lineHeight);
	}
}
