package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 场景导演
 *
 * 读取场景数据, 运行场景事件(对话、过场、剧情战斗)。场景文件格式与事件脚本尚未提供:
 * 读取场景时只填入空的场景数据, 事件开始后立即结束。
 */
public final class FieldDirector {
	/** 当前场景 */
	public static GameScreen screen = null;
	/** 读档时镜头的位置 */
	public static int savedX = 0;
	public static int savedY = 0;
	/** 场景音乐编号 */
	public static int musicId = 0;
	/** 音乐开始后的帧数 */
	public static int eventTimer = 0;
	/** 战斗音乐开始后的帧数 */
	public static int stepCounter = 0;
	/** 出口或区域触发的事件参数 */
	public static int lastSkillId = 0;
	/** 触发脚本给出的区域 */
	public static int pendingZone = 0;
	/** 选项光标 */
	public static int selectedIndex = 0;
	/** 战斗背景编号 */
	public static int backgroundId = 0;
	/** 脚本步骤 */
	public static int scriptStep = 0;
	/** 当前步骤已结束 */
	public static boolean finished = true;
	/** 场景开始时的提示文字 */
	public static String hintText = "";
	/** 场景名称(存档标签) */
	public static String sceneName = "";
	/** 事件中仍显示界面 */
	public static boolean showHud = false;
	/** 震屏 */
	public static boolean shaking = false;
	/** 震屏参数: 横向偏移, 纵向偏移, 持续帧数, 已过帧数 */
	public static int[] shake = new int[4];
	/** 奖励表(物品编号, 数量) */
	public static byte[] slotData = new byte[0];
	/** 遇敌表(怪物编号, 怪物表行) */
	public static byte[] encounterTable = new byte[0];

	/** 创建并登记为当前场景的导演 */
	public FieldDirector(GameScreen s) {
		screen = s;
	}

	/** 读取场景GameConfig.defaultState, 入口GameConfig.nextState(-1为读档位置) */
	public static void loadScene() {
		GameScreen.enemies = new ActionSprite[0];
		GameScreen.chests = new ActionSprite[0];
		GameScreen.monsters = new Enemy[0];
		GameScreen.zoneRects = new byte[0][];
		GameScreen.zoneDrops = new byte[0][];
		GameScreen.bugbearZones = new int[0][];
		GameScreen.bugbearZoneDrops = new int[0][];
		slotData = new byte[0];
		encounterTable = new byte[0];
		hintText = "";
		sceneName = "";
		Camera.tiles = null;
		Camera.blocks = null;
		Camera.mapCols = GameConfig.screenWidth / Camera.TILE;
		Camera.mapRows = GameConfig.screenHeight / Camera.TILE + 1;
		if (GameConfig.nextState != -1) {
			GameScreen.heroes[0].setPosition(Camera.mapCols * Camera.TILE / 2, Camera.mapRows * Camera.TILE / 2);
		}
		finished = true;
	}

	/** 重新读取当前场景 */
	public static void reloadScene() {
		loadScene();
	}

	/** 进入大地图 */
	public static void init() {
		WorldMapScreen.nodeSceneIds = new int[] { 1, 5, 11, 16, 21, 26, 33, 58, 48, 42, 53, 64 };
		finished = true;
	}

	/**
	 * 开始场景事件
	 * @param id 事件编号
	 */
	public static void openBattle(int id) {
		scriptStep = 0;
		finished = false;
	}

	/** 开始脚本步骤 */
	public static void beginStep(int n) {
		finished = false;
	}

	/** 更新事件, 事件结束后回到自由行走 */
	public static void update() {
		eventTimer++;
		finished = true;
		if (GameScreen.screenState == 1) {
				GameScreen.screenState = 0;
		}
	}

	/** 绘制事件画面 */
	public static void paint(Graphics g) {
	}

	/** 事件中的按键 */
	public static void handleKey(int key) {
		if (key == -5 || key == -6) {
			finished = true;
		}
	}

	/** 事件中的按键释放 */
	public static void onKeyReleased(int key) {
	}

	/** 离开场景 */
	public static void release() {
		finished = true;
		shaking = false;
		showHud = false;
	}
}
