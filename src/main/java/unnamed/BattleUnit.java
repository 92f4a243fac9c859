package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗单位(英雄与怪物的共同部分)
 */
public class BattleUnit extends Animation {
	/** 同时显示的浮动数字个数 */
	private static final int NUMBER_COUNT = 8;

	/** 是否活着 */
	public boolean alive = true;
	/** 不再绘制 */
	public boolean hidden = false;
	/** 本回合已行动 */
	public boolean acted = false;
	/** 被技能的附加效果命中 */
	public boolean hit = false;
	/** 在身上绘制技能效果 */
	public boolean showSkillEffect = false;
	/** 技能效果的绘制偏移 */
	public int effectX = 0;
	public int effectY = 0;
	/** 浮动数字是否显示 */
	public boolean[] numberVisible = new boolean[NUMBER_COUNT];
	/** 浮动数字[数值(0闪避, 负数免疫), 飘动方式0/1, 帧] */
	public int[][] damageNumbers = new int[NUMBER_COUNT][3];
	/** 身上的状态, 没有时为null */
	public StatusEffect[] statuses = null;

	/**
	 * 创建战斗单位
	 * @param path 动画文件路径
	 * @param id 动作ID
	 */
	public BattleUnit(String path, int id) {
		super(path, id);
	}

	/** 在(x, y)绘制 */
	public void drawUnit(Graphics g) {
		draw(g, x, y);
	}

	/** 在身上(脚下一行)绘制状态图标 */
	public void drawStatus(BattleRenderer renderer, Graphics g) {
		renderer.drawStatusIcons(this, x - 14, y - 10, g);
	}

	/** 记下一个浮动数字(不扣血), 没有空位时顶替最早的一个 */
	public void takeDamage(int value) {
		int n = 0;
		// Take the first free slot. While the slots scanned are all busy, keep the one with the
		// highest frame count, which is the oldest number.
		for (int i = 0; i < NUMBER_COUNT; i++) {
			if (!numberVisible[i]) {
				n = i;
				break;
			}
			if (damageNumbers[i][2] > damageNumbers[n][2]) {
				n = i;
			}
		}
		numberVisible[n] = true;
		damageNumbers[n][0] = value;
		// The drift style (0 or 1) is picked at random, and the frame count restarts at 0.
		damageNumbers[n][1] = DrawUtil.random(2);
		damageNumbers[n][2] = 0;
	}
}
