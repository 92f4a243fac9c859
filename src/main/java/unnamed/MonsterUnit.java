package unnamed;

/**
 * 战斗中的怪物
 */
public final class MonsterUnit extends BattleUnit {
	/** 属性: 0生命 1攻击 2防御 3双倍伤害% 4闪避% 6魔防 9血条高度 10最大生命 */
	public int[] stats = new int[11];
	/** 技能表 {技能, 几率%} */
	public int[] skillTable = null;
	/** 出手方式(动画号) */
	public int actionType = 0;
	/** 原位 */
	public int homeX = 0;
	public int homeY = 0;
	/** 魂魄已收走 */
	public boolean soulTaken = false;
	/** 血条的额外高度偏移 */
	public int headOffset = 0;
	/** 每次回复的生命 */
	public int regen = 0;

	/**
	 * 创建怪物
	 * @param path 动画文件路径
	 * @param id 动作ID
	 * @param type 出手方式
	 */
	public MonsterUnit(String path, int id, int type) {
		super(path, id);
		// actionType is kept apart from the animation id passed to the base class.
		actionType = type;
	}
}
