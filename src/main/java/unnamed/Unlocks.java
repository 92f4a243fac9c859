package unnamed;

/**
 * 解锁表(记录5), 只由存档读写
 */
public final class Unlocks {
	/** 解锁值: [2]生命上限档, [3]奖励倍数, [5]御剑不耗血, [7]商城 */
	public static byte[] values = new byte[8];
	/** 附加值 */
	public static byte[] extras = new byte[8];
}
