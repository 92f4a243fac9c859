/*
 * Plays a lyric cutscene in one of three variants: a background, or black for variant 2, with
 * rising spark particles and vertical lines of characters that appear one by one. A full-screen
 * black overlay fades out over the first 10 update ticks. After that, update moves the particles.
 * Each render call draws the lyrics and advances the reveal counter by one step. The counter runs
 * from 0 to totalReveal. Each line owns a span of length*3+6 steps. Once the counter passes a
 * line's span, the next line starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 歌词动画场景
 *
 * 显示场景背景图, 文字逐字浮现
 */
public final class LyricScreen {

	/** 当前场景编号 */
	public int variant = 0;

	/** 场景背景图 */
	public Image background = null;

	/** 粒子图 */
	public Image sparkImage = null;

	/** 粒子数组 */
	public HitEffect[] particles = new HitEffect[10];

	/** 背景图宽度 */
	public int imageWidth = 0;

	/** 背景图高度 */
	public int imageHeight = 0;

	/** 当前帧计数 */
	public int frame = 0;

	/** 渐变遮罩像素缓冲区 */
	public int[] fadeBuffer = null;

	/** 歌词原始字符串 */
	public String[] lines = null;

	/** 歌词字符数组 */
	public char[][] chars = (char[][])null;

	/** 歌词显示位置 */
	public int[][] positions = (int[][])null;

	/** 当前可见行数 */
	public int visibleLines = 1;

	/** 当前显示进度 */
	public int revealed = 0;

	/** 当前行起始进度 */
	public int lineStart = 0;

	/** 歌词显示总进度 */
	public int totalReveal = 0;

	/**
	 * 创建歌词场景
	 *
	 * @param variant 场景编号
	 */
	public LyricScreen(int variant) {
		this.variant = variant;
		// Variant 2 has no background image; render fills the screen with black instead.
		if (this.variant != 2) {
			background = DrawUtil.loadImage((new StringBuffer()).append("/CG/cg").append(this.variant).append(".png").toString());
		}
		int i = 0;
		switch (this.variant) {
			case 0:
			chars = new char[7][];
			lines = (new String[] {
				"\u4E91\u9B13\u82B1\u989C\u91D1\u6B65\u6447", "\u4E0D\u987B\u56DE\u6247\u969C\u6E05\u6B4C", "\u5507\u4E0D\u70B9\u800C\u7EA2", "\u7709\u4E0D\u753B\u800C\u7FE0", "\u5DE7\u7B11\u5029\u516E", "\u7F8E\u76EE\u7707\u516E",
				"\u62C2\u4E71\u5C11\u5E74\u5FC3"
			});
			positions = (new int[][] {
				new int[] {
				164, 40
			}, new int[] {
				142, 72
			}, new int[] {
				118, 85
			}, new int[] {
				95, 65
			}, new int[] {
				73, 89
			}, new int[] {
				73, 173
			}, new int[] {
				51, 119
			}
		});
			break;

			case 1:
			chars = new char[6][];
			lines = (new String[] {
				"\u6C34\u6EF4\u6D9F\u6F2A\u7EC8\u6D88\u6563", "\u6728\u8BB0\u8F6E\u56DE\u604B\u6B64\u751F", "\u51CC\u9704\u82B1\u6735\u5760\u800C\u6D6E\u6F02", "\u5FD8\u5374\u70DF\u706B\u82E5\u68A6", "\u541B\u5E94\u6709\u8BED", "\u53EA\u5F71\u5411\u8C01\u53BB"
			});
			positions = (new int[][] {
				new int[] {
				164, 65
			}, new int[] {
				142, 87
			}, new int[] {
				118, 100
			}, new int[] {
				95, 80
			}, new int[] {
				73, 114
			}, new int[] {
				51, 134
			}
		});
			break;

			case 2:
			chars = new char[12][];
			lines = (new String[] {
				"\u9752\u5C71\u5904\u5904\u84BF", "\u96E8\u75BE\u98CE\u8427\u8427", "\u5996\u4E5F\u597D", "\u9B54\u4E5F\u597D", "\u5C11\u5E74\u6012", "\u5929\u5730\u54ED", "\u9B3C\u795E\u53F7", "\u5927\u5730\u6C5F\u5C71", "\u8840\u6D77\u6ED4\u6ED4", "\u95EE\u4E16\u95F4",
				"\u4F55\u8C13\u60C5", "\u4F55\u8C13\u9053"
			});
			positions = (new int[][] {
				new int[] {
				195, 47
			}, new int[] {
				174, 73
			}, new int[] {
				154, 98
			}, new int[] {
				154, 165
			}, new int[] {
				127, 90
			}, new int[] {
				127, 155
			}, new int[] {
				127, 218
			}, new int[] {
				101, 64
			}, new int[] {
				101, 148
			}, new int[] {
				75, 101
			}, new int[] {
				51, 123
			}, new int[] {
				29, 143
			}
		});
			break;

			default:
			break;
		}
		// Relies on chars having the same number of rows as lines; an unknown variant leaves chars
		// null and fails here.
		for (int line = 0; line < chars.length; line++) {
			chars[line] = lines[line].toCharArray();
		}

		totalReveal = totalLength(chars);
		sparkImage = DrawUtil.loadImage("/CG/lizi3.png");
		for (int p = 0; p < particles.length; p++) {
			// Sparks start randomly below the 280-pixel image area and move upward, since the
			// vertical speed range is negative.
			particles[p] = new HitEffect(DrawUtil.randomRange(50, 250), DrawUtil.randomRange(280, 320), DrawUtil.randomRange(-3, 3), DrawUtil.randomRange(-2, -5), DrawUtil.randomRange(2, 50),
			                             DrawUtil.random(4));
		}
		imageWidth = 240;
		imageHeight = 280;
		// One strip of 16 full-width rows, plus two header slots; render stamps this strip down
		// the screen to cover it.
		fadeBuffer = new int[GameConfig.screenWidth * 16 + 2];
		// [0] 保存当前透明度, [1] 为占位, 像素从下标2开始
		fadeBuffer[0] = 255;
		fadeBuffer[1] = 0;
		for (int px = 2; px < fadeBuffer.length; px++) {
			// 0xFF000000 with i = 0: every overlay pixel starts as opaque black.
			fadeBuffer[px] = -16777216 | i;
		}
	}

	/** 渲染 */
	public final void render(Graphics graphics) {
		graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		if (variant == 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		} else {
			// The 240x280 image is right-aligned and centred vertically; (screenHeight -
			// imageHeight) >> 1 is the letterbox height, for example 20 on a 320-pixel screen.
			graphics.drawImage(background, GameConfig.screenWidth - imageWidth, GameConfig.screenHeight - imageHeight >> 1, 0);
		}
		if (frame >= 10) {
			for (int i = 0; i < particles.length; i++) {
				particles[i].draw(graphics, sparkImage);
			}
		}
		drawLyrics(graphics);
		DrawUtil.resetClip(graphics);
		graphics.setColor(0);
		// Black bars above and below the image hide any particles or text that spill outside the
		// image area.
		graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight - imageHeight >> 1);
		graphics.fillRect(0, GameConfig.screenHeight - (GameConfig.screenHeight - imageHeight >> 1), GameConfig.screenWidth, GameConfig.screenHeight - imageHeight >> 1);
		// The continue prompt appears only once every step has been revealed; anchor 40 is
		// RIGHT|BOTTOM.
		if (revealed == totalReveal) {
			graphics.setColor(-1);
			graphics.drawString("\u7EE7\u7EED", GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, 40);
		}
		if (frame < 10) {
			// Rounding up also covers a partial last row; 320 gives 20 strips.
			for (int row = 0; row < (GameConfig.screenHeight + 15 >> 4); row++) {
				// Offset 2 skips the two header slots, and scanlength equals the screen width, so
				// each call blits 16 opaque-to-transparent rows.
				graphics.drawRGB(fadeBuffer, 2, GameConfig.screenWidth, 0, row << 4, GameConfig.screenWidth, 16, true);
			}
		}
	}

	/**
	 * 绘制逐字显示的歌词
	 *
	 * @param graphics 图形上下文
	 */
	private void drawLyrics(Graphics graphics) {
		int brightness = 0;
		DrawUtil.resetClip(graphics);
		graphics.setColor(-1);
		// When the last line's span is finished, lineStart equals totalReveal and every line is
		// drawn at full brightness.
		if (lineStart == totalReveal) {
			for (int line = 0; line < chars.length; line++) {
				for (int i = 0; i < chars[line].length; i++) {
					graphics.setColor(0xffecba);
					drawOutlinedChar(graphics, chars[line][i], positions[line][0], positions[line][1] + i * 20, 0, 10);
				}
			}
		} else {
			for (int j = 0; j < visibleLines; j++) {
				// Only the newest line is being revealed; earlier visible lines take the
				// full-brightness branch below.
				if (j == visibleLines - 1 || visibleLines == 1) {
					for (int k = 0; k < chars[j].length && k * 3 < revealed - lineStart; k++) {
						// Each character starts 3 steps after the previous one and its brightness
						// is capped at 10. For example, with progress 7, character 0 is at level
						// 7, character 1 at level 4 and character 2 is not shown yet.
						int level = (revealed - lineStart) - k * 3 >= 10 ? 10 : (revealed - lineStart) - k * 3;
						graphics.setColor(25 * level, 23 * level, 18 * level);
						// Levels 1 to 3 are skipped, level 4 draws a plain glyph, and from level 5
						// the glyph gets an outline.
						if (level >= 4) {
							if (level == 4) {
								graphics.drawChar(chars[j][k], positions[j][0], positions[j][1] + k * 20, 0);
							} else {
								drawOutlinedChar(graphics, chars[j][k], positions[j][0], positions[j][1] + k * 20, 0, level);
							}
						}
					}

				} else {
					for (int l = 0; l < chars[j].length; l++) {
						graphics.setColor(0xffecba);
						drawOutlinedChar(graphics, chars[j][l], positions[j][0], positions[j][1] + l * 20, 0, 10);
					}
				}
			}

		}
		if (revealed < totalReveal) {
			revealed++;
			// A line's span ends after 3 steps per character plus 6 spare steps; the next line
			// then starts with its own progress at zero.
			if (revealed == chars[visibleLines - 1].length * 3 + 6 + lineStart) {
				visibleLines = visibleLines > chars.length ? chars.length : visibleLines + 1;
				lineStart = revealed;
			}
		}
	}

	/**
	 * 计算总显示进度(每字3步, 每行另加6步)
	 *
	 * @param chars 字符二维数组
	 * @return 总显示进度
	 */
	private static int totalLength(char[][] chars) {
		int total = 0;
		for (int i = 0; i < chars.length; i++) {
			// For example, two lines of 5 and 7 characters give 21 + 27 = 48 steps.
			total += chars[i].length * 3 + 6;
		}

		return total;
	}

	/**
	 * 绘制带描边的汉字
	 *
	 * @param graphics 图形上下文
	 * @param c 汉字
	 * @param x X坐标
	 * @param y Y坐标
	 * @param anchor 锚点
	 * @param brightness 亮度
	 */
	private void drawOutlinedChar(Graphics graphics, char c, int x, int y, int anchor, int brightness) {
		int fillColor = 0;
		int outlineColor = 0;
		if (variant != 0 && variant != 2) {
			outlineColor = 0x234a;
			fillColor = 0xe7fbfb;
		} else {
			outlineColor = 0x178b;
			fillColor = 0xa2fffe;
		}
		// Colour channels are scaled as brightness/10 of the base colour; the integer divide comes
		// first, so at brightness 10 outline 0x234a gives green 30 and blue 70.
		graphics.setColor(0 * brightness, (outlineColor >> 8 & 0xff) / 10 * brightness, (outlineColor & 0xff) / 10 * brightness);
		// Eight one-pixel offsets around the glyph form the outline before the fill is drawn on
		// top.
		graphics.drawChar(c, x - 1, y - 1, anchor);
		graphics.drawChar(c, x, y - 1, anchor);
		graphics.drawChar(c, x + 1, y - 1, anchor);
		graphics.drawChar(c, x - 1, y, anchor);
		graphics.drawChar(c, x + 1, y, anchor);
		graphics.drawChar(c, x - 1, y + 1, anchor);
		graphics.drawChar(c, x, y + 1, anchor);
		graphics.drawChar(c, x + 1, y + 1, anchor);
		// Only the red byte of fillColor is used; green and blue are always 25 per brightness
		// unit, so 250 at full brightness.
		graphics.setColor((fillColor >> 16 & 0xff) / 10 * brightness, 25 * brightness, 25 * brightness);
		graphics.drawChar(c, x, y, anchor);
	}

	/** 更新动画 */
	public final void update() {
		if (frame < 10) {
			// 10 ticks lower the alpha from 255 to 5 by steps of 25, and every pixel keeps its RGB
			// bits.
			fadeBuffer[0] -= 25;
			for (int i = 2; i < fadeBuffer.length; i++) {
				fadeBuffer[i] = (fadeBuffer[0] << 24) | (fadeBuffer[i] & 0xffffff);
			}
		} else {
			for (int p = 0; p < particles.length; p++) {
				particles[p].update();
			}
		}
		frame++;
		// This keeps the frame counter bounded, past the fade.
		if (frame > 100000) {
			// Wrapping back to 10 rather than 0 keeps the fade from running again.
			frame = 10;
		}
	}

	/** 释放资源 */
	public final void release() {
		frame = 0;
		background = null;
		sparkImage = null;
		particles = null;
		fadeBuffer = null;
		lines = null;
		chars = (char[][])null;
		positions = (int[][])null;
		System.gc();
	}
}
