/*
 * Applies and counts down status effects on battle units, and draws their icons and effect
 * animations for BattleScene2's action queue. Each update method waits for the shared
 * BattleScene.defaultSkillAnim to finish, then calls finishStep and may queue a follow-up state,
 * so the queue moves on only after the effect has played. targets holds the units whose effect is
 * playing, from a tick method until its matching update method. Each unit's statuses array grows
 * and shrinks by copying, with null meaning none. The defense-break type (4) lowers defense when
 * it is added and restores it when it is removed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗状态的规则与绘制
 *
 * 技能的附加效果(GameData.effectTable的一行)在状态33落到被击中的怪物身上, 在状态41落到被击中的
 * 主角身上; 回合结束时状态34结算怪物的持续伤害并播放状态特效(29), 状态35播放主角的状态特效(28), 状态37减少回合数并移除到期的状态。
 * 冰封(类型1)的单位不能行动。特效用BattleScene.defaultSkillAnim播放。
 */
public final class BattleRenderer {
	/** 状态图标大小(/fightmenu/16.png, 每格一种图标) */
	private static final int ICON_SIZE = 9;

	/** 所属战斗 */
	private BattleScene2 battle = null;
	/** 正在播放状态特效的单位 */
	private BattleUnit[] targets = null;

	/**
	 * 创建
	 * @param battle 所属战斗
	 */
	public BattleRenderer(BattleScene2 battle) {
		this.battle = battle;
	}

	/** 在怪物血条右侧绘制状态图标 */
	public void drawStatusIcons(MonsterUnit m, Graphics g) {
		// Icons start 23 pixels right of the monster's x. Their y is placed from headOffset,
		// raised by stats[9] and 2 more pixels so they sit above the bar.
		drawStatusIcons(m, m.x + 23, m.y + m.headOffset - m.stats[9] - 2, g);
	}

	/** 从(x, y)起向右绘制单位的状态图标, 之后恢复裁剪区 */
	public void drawStatusIcons(BattleUnit u, int x, int y, Graphics g) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		for (int n = 0; u.statuses != null && n < u.statuses.length; n++) {
			// Column 4 of the effect's table row picks the icon cell. Icons step 10 pixels (9 plus
			// a 1-pixel gap), so the third icon starts at x+20. drawFrame leaves the clip on the
			// last cell, which is why the clip is restored after the loop.
			DrawUtil.drawFrame(g, battle.fightImages[32], GameData.effectTable[u.statuses[n].effect][4], x + n * (ICON_SIZE + 1), y,
					ICON_SIZE, ICON_SIZE);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** 绘制主角身上的状态特效(状态28) */
	public void drawBuff(Graphics g) {
		drawOn(g, targets, false);
	}

	/** 绘制怪物身上的状态特效(状态29) */
	public void drawDebuff(Graphics g) {
		drawOn(g, targets, false);
	}

	/** 绘制落到怪物身上的附加效果(状态33) */
	public void drawStatusApply(Graphics g) {
		// hitOnly limits drawing to the monsters that the side effect actually struck and that are
		// still alive.
		drawOn(g, BattleScene2.monsters, true);
	}

	/** 绘制落到主角身上的附加效果(状态41) */
	public void drawHeroStatusApply(Graphics g) {
		drawOn(g, battle.heroes, true);
	}

	/** 主角状态特效播完后结束 */
	public void updateBuff(int step) {
		if (BattleScene.defaultSkillAnim.isFinished()) {
			targets = null;
			battle.finishStep(step);
		}
	}

	/** 怪物状态特效播完后结束 */
	public void updateDebuff(int step) {
		if (BattleScene.defaultSkillAnim.isFinished()) {
			targets = null;
			battle.finishStep(step);
		}
	}

	/** 特效播完后给被击中的怪物加上状态, 然后接状态23 */
	public void updateStatusApply(int step) {
		if (!BattleScene.defaultSkillAnim.isFinished()) {
			return;
		}
		for (int i = 0; i < BattleScene2.monsters.length; i++) {
			if (BattleScene2.monsters[i].hit && BattleScene2.monsters[i].alive) {
				// Each hit, living monster rolls the chance for the side effect separately.
				StatusEffect s = addStatus(BattleScene2.monsters[i], battle.sideEffect);
				if (s != null && s.type == 0) {
					// 持续伤害按施法者的术计算, 等级为百分比
					s.value = battle.calcMagicDamage(s.level, i);
				}
			}
		}
		// State 23 is queued after the effects are applied so the turn can continue.
		BattleScene2.queueNext(23, battle.actionQueue);
		battle.finishStep(step);
	}

	/** 特效播完后给被击中的主角加上状态(之后的状态23已排好) */
	public void updateHeroStatusApply(int step) {
		if (!BattleScene.defaultSkillAnim.isFinished()) {
			return;
		}
		for (int h = 0; h < battle.heroes.length; h++) {
			if (battle.heroes[h].hit && battle.heroes[h].alive) {
				addStatus(battle.heroes[h], battle.sideEffect);
			}
		}
		// Unlike the monster case, nothing is queued here.
		battle.finishStep(step);
	}

	/** 回合结束: 怪物受持续伤害, 有状态时播放特效(29), 被持续伤害打倒的怪物进入状态31 */
	public void tickMonsterStatuses(MonsterUnit[] monsters, int step) {
		BattleUnit[] list = new BattleUnit[monsters.length];
		int count = 0;
		int dead = -1;
		for (int i = 0; i < monsters.length; i++) {
			MonsterUnit m = monsters[i];
			if (!m.alive || m.statuses == null) {
				continue;
			}
			list[count++] = m;
			for (int n = 0; n < m.statuses.length; n++) {
				if (m.statuses[n].type == 0 && m.statuses[n].value > 0) {
					// takeDamage only records the floating number, so the health in stats[0] is
					// lowered separately on the next line.
					m.takeDamage(m.statuses[n].value);
					m.stats[0] -= m.statuses[n].value;
				}
			}
			if (m.stats[0] <= 0) {
				m.alive = false;
				m.soulTaken = true;
				m.setAction(3);
				// 状态31只处理一个怪物, 同时倒下的其它怪物直接隐藏
				if (dead != -1) {
					monsters[dead].hidden = true;
				}
				// dead ends up as the last monster to fall in this pass. For example, if monsters
				// 0 and 2 both fall, monster 0 is hidden and monster 2 goes to state 31.
				dead = i;
			}
		}
		if (count > 0) {
			// The animation is chosen from the first listed unit's first status, and it is drawn
			// over every listed unit.
			startEffect(list, count);
			BattleScene2.queueNext(29, battle.actionQueue);
		}
		if (dead != -1) {
			battle.targetIndex = dead;
			BattleScene2.queueNext(31, battle.actionQueue);
		}
		battle.finishStep(step);
	}

	/** 回合结束: 有状态的主角播放状态特效(28) */
	public void tickHeroStatuses(HeroUnit[] heroes, int step) {
		BattleUnit[] list = new BattleUnit[heroes.length];
		int count = 0;
		for (int h = 0; h < heroes.length; h++) {
			if (heroes[h].alive && heroes[h].statuses != null) {
				list[count++] = heroes[h];
			}
		}
		if (count > 0) {
			startEffect(list, count);
			BattleScene2.queueNext(28, battle.actionQueue);
		}
		battle.finishStep(step);
	}

	/** 回合结束: 所有状态回合数减一, 到期的移除 */
	public void endRoundStatuses(MonsterUnit[] monsters, HeroUnit[] heroes) {
		// One combined index walks the monsters first and then the heroes; for example, with 3
		// monsters, i=4 is heroes[1].
		for (int i = 0; i < monsters.length + heroes.length; i++) {
			BattleUnit u = i < monsters.length ? monsters[i] : heroes[i - monsters.length];
			for (int n = 0; u.statuses != null && n < u.statuses.length; n++) {
				// rounds counts down, so a status with 1 round left is removed at this end of
				// round.
				if (--u.statuses[n].rounds <= 0) {
					removeStatus(u, n);
					// removeStatus shifts the later entries down by one, so the same index is
					// checked again.
					n--;
				}
			}
		}
	}

	/** 移除一个状态(破甲还原防御), 数组随之缩短, 空了为null */
	public void removeStatus(BattleUnit u, int index) {
		StatusEffect s = u.statuses[index];
		if (s.type == 4) {
			// The amount that was subtracted when the status was applied is added back.
			changeDefense(u, s.value);
		}
		if (u.statuses.length == 1) {
			// null, not an empty array, means no statuses; the loops in this class test for null.
			u.statuses = null;
			return;
		}
		StatusEffect[] list = new StatusEffect[u.statuses.length - 1];
		for (int n = 0, k = 0; n < u.statuses.length; n++) {
			if (n != index) {
				list[k++] = u.statuses[n];
			}
		}
		u.statuses = list;
	}

	/** 怪物是否不能行动 */
	public static boolean isMonsterDisabled(MonsterUnit m) {
		return hasType(m.statuses, 1);
	}

	/** 主角是否不能行动 */
	public static boolean isHeroDisabled(HeroUnit h) {
		return hasType(h.statuses, 1);
	}

	/** 是否有某类型的状态 */
	private static boolean hasType(StatusEffect[] list, int type) {
		for (int n = 0; list != null && n < list.length; n++) {
			if (list[n].type == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按几率加上一个状态; 已有同类型的则重新计回合
	 * @return 新加的状态, 没有加上时为null
	 */
	private StatusEffect addStatus(BattleUnit u, int effect) {
		// Column 1 is the percent chance: with 30, rolls 0 to 29 succeed and rolls 30 to 99 fail.
		if (DrawUtil.random(100) >= GameData.effectTable[effect][1]) {
			return null;
		}
		for (int n = 0; u.statuses != null && n < u.statuses.length; n++) {
			// A unit holds at most one status per type. A repeat refreshes rounds (column 2) and
			// level (column 6) but returns null, so the caller does not recompute its value.
			if (u.statuses[n].type == GameData.effectTable[effect][0]) {
				u.statuses[n].rounds = GameData.effectTable[effect][2];
				u.statuses[n].level = GameData.effectTable[effect][6];
				return null;
			}
		}
		StatusEffect s = new StatusEffect(effect);
		if (s.type == 4) {
			// 破甲: 防御减少等级的百分比
			s.value = (u instanceof MonsterUnit ? ((MonsterUnit) u).stats[2]
					: GameScreen.heroes[((HeroUnit) u).partyIndex].defense) * s.level / 100;
			// Worked example: defense 80 and level 25 give a value of 20, so defense drops to 60
			// until removeStatus adds the 20 back.
			changeDefense(u, -s.value);
		}
		int length = u.statuses == null ? 0 : u.statuses.length;
		StatusEffect[] list = new StatusEffect[length + 1];
		for (int n = 0; n < length; n++) {
			list[n] = u.statuses[n];
		}
		list[length] = s;
		u.statuses = list;
		return s;
	}

	/** 改变单位的防御 */
	private static void changeDefense(BattleUnit u, int d) {
		if (u instanceof MonsterUnit) {
			((MonsterUnit) u).stats[2] += d;
		} else {
			GameScreen.heroes[((HeroUnit) u).partyIndex].defense += d;
		}
	}

	/** 开始在这些单位上播放第一个单位第一个状态的特效 */
	private void startEffect(BattleUnit[] list, int count) {
		targets = new BattleUnit[count];
		System.arraycopy(list, 0, targets, 0, count);
		// Column 5 of the effect's table row selects the action of the shared effect animation.
		BattleScene.defaultSkillAnim.setAction(GameData.effectTable[targets[0].statuses[0].effect][5]);
	}

	/** 在各单位的位置绘制特效, hitOnly时只画被附加效果击中的 */
	private static void drawOn(Graphics g, BattleUnit[] list, boolean hitOnly) {
		for (int n = 0; list != null && n < list.length; n++) {
			// && binds tighter than ||, so this reads !hitOnly || (hit && alive).
			if (!hitOnly || list[n].hit && list[n].alive) {
				BattleScene.defaultSkillAnim.draw(g, list[n].x, list[n].y);
			}
		}
	}
}
