package unnamed;

/**
 * 战斗中的英雄, 生命与法力存在 GameScreen.heroes[partyIndex]
 */
public final class HeroUnit extends BattleUnit {
	/** GameScreen.heroes 中的下标 */
	public int partyIndex = 0;
	/** 待加的生命与法力(显示后由战斗画面清零) */
	public int hpChange = 0;
	public int mpChange = 0;
	/** 防御中, 伤害减半 */
	public boolean defending = false;
	/** 异常状态, 0为无 */
	public int condition = 0;
	/** 待机动作: 0正常 1虚弱 2倒下 */
	public int idleAction = 0;
	/** 每次回复的生命 */
	public int hpRegen = 0;
	/** 觉醒等级, -1为无 */
	public int autoSkill = -1;
	/** 正在播放效果的魂孔, -1为空闲 */
	public int[] gemSlots = {-1, -1, -1, -1, -1};
	/** 魂孔效果 */
	public Animation[] gemEffects = new Animation[5];
	/** 队伍栏抖动 */
	public int panelShakeX = 0;
	public int panelShakeY = 0;

	/**
	 * 创建英雄
	 * @param path 动画文件路径
	 * @param id 动作ID
	 */
	public HeroUnit(String path, int id) {
		super(path, id);
	}

	/** 把 hpChange 加到生命上(不清零) */
	public void applyHpChange() {
		GameData hero = GameScreen.heroes[partyIndex];
		// Clamped to 0..maxHp, e.g. 90 + 30 with maxHp 100 gives 100; hpChange is not cleared, so
		// a second call adds it again.
		hero.curHp = Math.max(0, Math.min(hero.maxHp, hero.curHp + hpChange));
		refreshState(0, null);
		// The idle pose is applied only when the current action number is 2 or below.
		if (action <= 2) {
			setAction(idleAction);
		}
	}

	/** 把 mpChange 加到法力上(不清零) */
	public void applyMpChange() {
		GameData hero = GameScreen.heroes[partyIndex];
		hero.curMp = Math.max(0, Math.min(hero.maxMp, hero.curMp + mpChange));
	}

	/** 按生命更新存活与待机动作(虚弱: 不足三成) */
	public void refreshState(int mode, BattleScene2 battle) {
		GameData hero = GameScreen.heroes[partyIndex];
		alive = hero.curHp > 0;
		// Integer math: maxHp 100 is weak below 30, and maxHp 15 is weak below 4 (30*15/100 = 4).
		idleAction = !alive ? 2 : hero.curHp < 30 * hero.maxHp / 100 ? 1 : 0;
	}

	/** 受到伤害: 扣生命并显示数字 */
	public void takeDamage(int damage, BattleScene2 battle) {
		GameData hero = GameScreen.heroes[partyIndex];
		// HP stops at 0 and the state is refreshed before the base takeDamage shows the number.
		hero.curHp = Math.max(0, hero.curHp - damage);
		refreshState(0, battle);
		takeDamage(damage);
	}

	/** 增加经验 */
	public void addExperience(int n) {
		GameScreen.heroes[partyIndex].exp += n;
	}

	/** 升一级, 经验不够时返回false */
	public boolean levelUp() {
		return GameScreen.heroes[partyIndex].tryLevelUp();
	}

	/**
	 * 消耗魂孔中的魂引, 在队伍栏的孔上播放效果
	 * @param slot 魂孔, -1为没有
	 * @return 要移除的魂孔, 没有时为-1
	 */
	public int resolveSoul(int slot) {
		if (slot != -1) {
			// slot indexes the five-element arrays, so it must be 0..4; gemSlots[slot] = slot
			// marks that slot as playing.
			gemEffects[slot] = new Animation("/animationFile/tamashi", 0);
			gemEffects[slot].setAction(2);
			gemSlots[slot] = slot;
		}
		return slot;
	}
}
