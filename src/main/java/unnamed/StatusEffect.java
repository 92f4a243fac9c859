package unnamed;

/**
 * 战斗中单位身上的状态
 *
 * 来自GameData.effectTable的一行: {类型, 几率, 回合数, ?, 图标, 特效动作, 等级}。
 * 类型0持续伤害(只伤怪物), 1冰封(不能行动), 3觉醒, 4破甲。
 */
public final class StatusEffect {
	/** 效果编号(effectTable行号) */
	public int effect = 0;
	/** 类型 */
	public int type = 0;
	/** 等级: 觉醒为2时释放第3个技能, 其它类型为百分比 */
	public int level = 0;
	/** 剩余回合 */
	public int rounds = 0;
	/** 每回合伤害, 或破甲减去的防御 */
	public int value = 0;

	/**
	 * 创建状态
	 * @param effect 效果编号
	 */
	public StatusEffect(int effect) {
		this.effect = effect;
		// Reads columns 0, 2 and 6 of the effect's row, so that row must exist; value stays 0
		// here.
		type = GameData.effectTable[effect][0];
		rounds = GameData.effectTable[effect][2];
		level = GameData.effectTable[effect][6];
	}
}
