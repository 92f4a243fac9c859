package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Graphics;

/**
 * 场景导演
 *
 * 读取场景数据, 运行场景事件(对话、过场、剧情战斗)。事件脚本尚未提供: 事件开始后立即结束。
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
	/** 读取中的场景文件与位置 */
	private static String text = null;
	private static int pos = 0;

	/** 创建并登记为当前场景的导演 */
	public FieldDirector(GameScreen s) {
		screen = s;
	}

	/**
	 * 读取场景GameConfig.defaultState, 入口GameConfig.nextState(-1为读档位置)
	 *
	 * 场景文件 /scene/map<场景号> 为UTF-8文本, 以空白分隔, 依次为:
	 * 名称 提示 天气 音乐 怪物等级 战斗背景; 图块图片 列数 行数; 图块表(-1为空); 通行表;
	 * 入口(x y 朝向); NPC(动画 事件号 x y 类型 标志 阶段 条件数 条件(任务 值 区域)...);
	 * 宝箱(动画 x y); 怪物(动画 列 行 游荡方式 战斗号); 出口(左 上 右 下 场景 入口 条件数 条件(任务 值 事件)...);
	 * 事件区(左 上 右 下 方式 条件数 条件...); 奖励(物品 数量); 遇敌(怪物号 怪物表行)。
	 * 每组前为个数; 坐标为世界像素, 区域为图块。
	 */
	public static void loadScene() {
		int scene = GameConfig.defaultState;
		try {
			InputStream is = FieldDirector.class.getResourceAsStream("/scene/map" + scene);
			Reader in = new InputStreamReader(is, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
			in.close();
			text = sb.toString();
			pos = 0;
		} catch (Exception e) {
			System.out.println("scene " + scene + ": " + e);
			return;
		}
		sceneName = next();
		hintText = next();
		int weather = nextInt();
		musicId = nextInt();
		GameScreen.progressLevel = nextInt();
		backgroundId = nextInt();
		Camera.tileImage = DrawUtil.loadImage(next());
		Camera.mapCols = nextInt();
		Camera.mapRows = nextInt();
		Camera.tiles = new short[Camera.mapRows][Camera.mapCols];
		Camera.blocks = new byte[Camera.mapRows][Camera.mapCols];
		for (int r = 0; r < Camera.mapRows; r++) {
			for (int col = 0; col < Camera.mapCols; col++) {
				Camera.tiles[r][col] = (short) nextInt();
			}
		}
		for (int r = 0; r < Camera.mapRows; r++) {
			for (int col = 0; col < Camera.mapCols; col++) {
				Camera.blocks[r][col] = (byte) nextInt();
			}
		}
		int[][] entries = new int[nextInt()][3];
		for (int i = 0; i < entries.length; i++) {
			for (int k = 0; k < 3; k++) {
				entries[i][k] = nextInt();
			}
		}
		GameScreen.enemies = new ActionSprite[nextInt()];
		for (int i = 0; i < GameScreen.enemies.length; i++) {
			ActionSprite npc = new ActionSprite(next(), nextInt());
			npc.setPosition(nextInt(), nextInt());
			npc.kind = nextInt();
			npc.flags = nextInt();
			npc.stage = nextInt();
			npc.script = new int[nextInt() * 3];
			for (int k = 0; k < npc.script.length; k++) {
				npc.script[k] = nextInt();
			}
			GameScreen.enemies[i] = npc;
		}
		GameScreen.chests = new ActionSprite[nextInt()];
		for (int i = 0; i < GameScreen.chests.length; i++) {
			GameScreen.chests[i] = new ActionSprite(next(), 0);
			GameScreen.chests[i].setPosition(nextInt(), nextInt());
			// 已开过的宝箱保持打开
			if (GameScreen.boxOpened[GameScreen.sceneBoxStart[scene] + i] == 1) {
				GameScreen.chests[i].setAction(2);
			}
		}
		GameScreen.monsters = new Enemy[nextInt()];
		for (int i = 0; i < GameScreen.monsters.length; i++) {
			String path = next();
			int gx = nextInt();
			int gy = nextInt();
			GameScreen.monsters[i] = new Enemy(path, 0, nextInt());
			GameScreen.monsters[i].respawn(gx, gy);
			GameScreen.monsters[i].battleId = nextInt();
		}
		GameScreen.zoneRects = new byte[nextInt()][6];
		GameScreen.zoneDrops = new byte[GameScreen.zoneRects.length][];
		for (int i = 0; i < GameScreen.zoneRects.length; i++) {
			for (int k = 0; k < 6; k++) {
				GameScreen.zoneRects[i][k] = (byte) nextInt();
			}
			GameScreen.zoneDrops[i] = new byte[nextInt() * 3];
			for (int k = 0; k < GameScreen.zoneDrops[i].length; k++) {
				GameScreen.zoneDrops[i][k] = (byte) nextInt();
			}
		}
		GameScreen.bugbearZones = new int[nextInt()][5];
		GameScreen.bugbearZoneDrops = new int[GameScreen.bugbearZones.length][];
		for (int i = 0; i < GameScreen.bugbearZones.length; i++) {
			for (int k = 0; k < 5; k++) {
				GameScreen.bugbearZones[i][k] = nextInt();
			}
			GameScreen.bugbearZoneDrops[i] = new int[nextInt() * 3];
			for (int k = 0; k < GameScreen.bugbearZoneDrops[i].length; k++) {
				GameScreen.bugbearZoneDrops[i][k] = nextInt();
			}
		}
		slotData = new byte[nextInt() * 2];
		for (int k = 0; k < slotData.length; k++) {
			slotData[k] = (byte) nextInt();
		}
		encounterTable = new byte[nextInt() * 2];
		for (int k = 0; k < encounterTable.length; k++) {
			encounterTable[k] = (byte) nextInt();
		}
		text = null;
		// 读档时位置、天气由存档给出
		if (GameConfig.nextState != -1) {
			int[] entry = entries[GameConfig.nextState];
			GameScreen.heroes[0].setPosition(entry[0], entry[1]);
			GameScreen.heroes[0].setAction(entry[2]);
			screen.initEffect(weather);
		}
		finished = true;
	}

	/** 下一个以空白分隔的词 */
	private static String next() {
		while (text.charAt(pos) <= ' ') {
			pos++;
		}
		int start = pos;
		while (pos < text.length() && text.charAt(pos) > ' ') {
			pos++;
		}
		return text.substring(start, pos);
	}

	/** 下一个整数 */
	private static int nextInt() {
		return Integer.parseInt(next());
	}

	/** 重新读取当前场景 */
	public static void reloadScene() {
		loadScene();
	}

	/** 进入大地图 */
	public static void init() {
		WorldMapScreen.nodeSceneIds = new int[] { 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181 };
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
