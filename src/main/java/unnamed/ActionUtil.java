package unnamed;

/**
 * 按键工具
 */
public final class ActionUtil {
	/** 按住的方向键: 1上, 2下, 4左, 8右 */
	public static int keyState = 0;

	/**
	 * 把设备键码换成游戏键码: -1上, -2下, -3左, -4右, -5确定, -6左软键, -7右软键;
	 * 数字键2/8/4/6/5作方向与确定, 其余键码不变(已换过的键码再换不变)
	 */
	public static int mapKey(int key) {
		// Mapped codes are negative and fall to default, so mapping a code twice gives the same
		// result.
		switch (key) {
			case 50:
				return -1;
			case 56:
				return -2;
			case 52:
				return -3;
			case 54:
				return -4;
			case 53:
				return -5;
			default:
				return key;
		}
	}
}
