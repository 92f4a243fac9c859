/*
 * Loads a scene's map and objects from a whitespace-separated text resource and runs scripted
 * events, one command at a time, from similar resources. read splits a file into the shared words
 * array and resets pos. loadScene and the event runner both consume words through next and
 * nextInt, so only one file is read at a time, and loading a scene replaces any event script in
 * progress. update runs commands until one sets waiting; a key press in handleKey, the end of the
 * battle or the end of the shake then lets the next update carry on. Most of the state is static
 * and shared with GameScreen, BattleScene2 and the menus.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 场景导演
 *
 * 读取场景数据, 运行场景事件。事件脚本 /scene/event<事件号> 为UTF-8文本, 以空白分隔的命令:
 * say 说话人 文字(按键继续); set 任务 值; if 任务 值 事件(相等时转去该事件的脚本);
 * mission 任务 / side 任务 / achieve 任务(加入主线、支线任务或成就); done 任务(完成); drop 任务(移除);
 * take 物品 数量(交出物品); item 物品 数量; reward 奖励码 数值(主角); join 同伴; skill 技能;
 * battle 怪物数 (怪物号 怪物表行)...(败则事件结束); shop 类型(事件最后一步); match(结果在任务1);
 * lyric 画面(按键继续); scene 场景 入口; shake 横 纵 帧数; weather 天气。
 */
public final class FieldDirector {
	/** 当前场景 */
	public static GameScreen screen = null;
	/** 读档时镜头的位置 */
	public static int savedX = 0;
	public static int savedY = 0;
	/** 场景音乐编号 */
	public static int musicId = 0;
	/** 音乐计时, 场景音乐开始时清零 */
	public static int musicCounter = 0;
	/** 战斗音乐计时, 战斗音乐开始时清零 */
	public static int stepCounter = 0;
	/** 出口或事件区给出的事件号(事件2时运行) */
	public static int zoneEventId = 0;
	/** NPC触发条件给出的区域, 加在NPC的事件号上 */
	public static int pendingZone = 0;
	/** 选项光标, 回到主菜单时清零 */
	public static int selectedIndex = 0;
	/** 战斗背景编号 */
	public static int backgroundId = 0;
	/** 当前事件号 */
	public static int currentEvent = 0;
	/** 事件已结束 */
	public static boolean finished = true;
	/** 场景开始时的提示文字 */
	public static String hintText = "";
	/** 场景名称(存档标签) */
	public static String sceneName = "";
	/** 事件中仍显示界面(事件不开启) */
	public static boolean showHud = false;
	/** 震屏 */
	public static boolean shaking = false;
	/** 震屏参数: 横向偏移, 纵向偏移, 持续帧数, 已过帧数 */
	public static int[] shake = new int[4];
	/** 奖励表(物品编号, 数量) */
	public static byte[] slotData = new byte[0];
	/** 遇敌表(怪物编号, 怪物表行) */
	public static byte[] encounterTable = new byte[0];
	/** 读入的场景文件或事件脚本, 及读到的位置 */
	private static String[] words = null;
	private static int pos = 0;
	/** 等待: 0不等, 1对话按键, 2战斗, 3小游戏, 4过场按键, 5震屏 */
	private static int waiting = 0;
	/** 对话的说话人与各行 */
	private static String speaker = "";
	private static Vector lines = new Vector();
	/** 过场画面 */
	private static LyricScreen lyric = null;

	/** 创建并登记为当前场景的导演 */
	public FieldDirector(GameScreen s) {
		screen = s;
	}

	/**
	 * 读取场景GameConfig.sceneId, 入口GameConfig.entryId(-1为读档位置)
	 *
	 * 场景文件 /scene/map<场景号> 为UTF-8文本, 以空白分隔, 依次为:
	 * 名称 提示 天气 音乐 怪物等级 战斗背景; 图块图片 列数 行数; 图块表(-1为空); 通行表;
	 * 入口(x y 朝向); NPC(动画 事件号 x y 类型 标志 阶段 条件数 条件(任务 值 区域)...);
	 * 宝箱(动画 x y); 怪物(动画 列 行 游荡方式 战斗号); 出口(左 上 右 下 场景 入口 条件数 条件(任务 值 事件)...);
	 * 事件区(左 上 右 下 方式 条件数 条件...); 奖励(物品 数量); 遇敌(怪物号 怪物表行)。
	 * 每组前为个数; 坐标为世界像素, 区域为图块。
	 */
	public static void loadScene() {
		int scene = GameConfig.sceneId;
		// A missing file returns before any Camera or GameScreen state is replaced.
		if (!read("/scene/map" + scene)) {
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
		// Both grids are sized from the counts just read and filled row by row: all tile numbers
		// first, then all passability values.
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
			// Java evaluates arguments left to right, so the path and then the event number are
			// read here, and x and y are read on the next line.
			ActionSprite npc = new ActionSprite(next(), nextInt());
			npc.setPosition(nextInt(), nextInt());
			npc.kind = nextInt();
			npc.flags = nextInt();
			npc.stage = nextInt();
			// Each condition takes three numbers, so the count read is multiplied by 3.
			npc.script = new int[nextInt() * 3];
			for (int k = 0; k < npc.script.length; k++) {
				npc.script[k] = nextInt();
			}
			GameScreen.enemies[i] = npc;
		}
		GameScreen.chests = new ActionSprite[nextInt()];
		// Chest i of this scene maps to boxOpened[sceneBoxStart[scene] + i]; for example, a start
		// of 12 makes the third chest index 14.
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
			// x and y are read into locals first because the Enemy constructor consumes the next
			// number (the wander mode) before respawn places the enemy.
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
			// Drops come in groups of three numbers, so the count is multiplied by 3; every value
			// is narrowed to a byte.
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
		// Entries come in pairs, so the count read is doubled.
		slotData = new byte[nextInt() * 2];
		for (int k = 0; k < slotData.length; k++) {
			slotData[k] = (byte) nextInt();
		}
		encounterTable = new byte[nextInt() * 2];
		for (int k = 0; k < encounterTable.length; k++) {
			encounterTable[k] = (byte) nextInt();
		}
		// The parsed words are let go once the scene is built; a later event reads its own script.
		words = null;
		// 读档时位置、天气由存档给出
		if (GameConfig.entryId != -1) {
			int[] entry = entries[GameConfig.entryId];
			// 主角是队员表的第一人(二周目读档到这里时队伍还未读出)
			GameMenuScreen.heroes[0].setPosition(entry[0], entry[1]);
			GameMenuScreen.heroes[0].setAction(entry[2]);
			screen.initEffect(weather);
		}
		// No event is running after a scene has loaded.
		finished = true;
	}

	/** 场景文件中NPC的个数(二周目读档时跳过存档场景的NPC记录) */
	public static int enemyCount(int scene) {
		if (!read("/scene/map" + scene)) {
			return 0;
		}
		// 名称至图块图片为前7个词, 其后为列数、行数、图块表与通行表、入口, 再是NPC个数
		int cells = Integer.parseInt(words[7]) * Integer.parseInt(words[8]) * 2;
		// Worked example: 10 columns by 8 rows give cells 160, so the entry count is words[169];
		// with 2 entries, the NPC count is words[176].
		return Integer.parseInt(words[10 + cells + Integer.parseInt(words[9 + cells]) * 3]);
	}

	/**
	 * 读入文本文件(UTF-8), 以空白分隔成词
	 * @return 文件存在
	 */
	private static boolean read(String path) {
		Vector v = new Vector();
		try {
			InputStream is = FieldDirector.class.getResourceAsStream(path);
			Reader in = new InputStreamReader(is, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				// Any character up to and including space ends a word, so words never contain
				// spaces. The last word is kept even without whitespace after it.
				if (c > ' ') {
					sb.append((char) c);
				} else if (sb.length() > 0) {
					v.addElement(sb.toString());
					sb.setLength(0);
				}
			}
			in.close();
			if (sb.length() > 0) {
				v.addElement(sb.toString());
			}
		} catch (Exception e) {
			System.out.println(path + ": " + e);
			// On failure, words and pos keep their previous values.
			return false;
		}
		words = new String[v.size()];
		v.copyInto(words);
		pos = 0;
		return true;
	}

	/** 下一个词 */
	private static String next() {
		return words[pos++];
	}

	/** 下一个整数 */
	private static int nextInt() {
		return Integer.parseInt(next());
	}

	/** 进入大地图 */
	public static void init() {
		WorldMapScreen.nodeSceneIds = new int[] { 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181 };
		finished = true;
	}

	/**
	 * 开始场景事件
	 * @param id 事件号; 2为出口或事件区给出的事件, NPC的事件号另加触发区域
	 */
	public static void startEvent(int id) {
		// For example, NPC event 40 triggered with pendingZone 2 runs event 42. For id 2,
		// zoneEventId is used in its place, and pendingZone is still added.
		currentEvent = (id == 2 ? zoneEventId : id) + pendingZone;
		beginStep(0);
	}

	/**
	 * 从第n个词起运行当前事件的脚本
	 * @param n 词的位置
	 */
	public static void beginStep(int n) {
		// A missing script marks the event finished, so the next update ends it.
		finished = !read("/scene/event" + currentEvent);
		// Starting at word n lets a script begin partway through.
		pos = n;
		waiting = 0;
	}

	/** 运行事件, 直到需要等待或事件结束 */
	public static void update() {
		// Wait cases: 1 waits for handleKey; 2 passes frames to the battle sub-screen while
		// renderMode is 4; 4 updates the cutscene until handleKey closes it; 5 waits until shaking
		// is false. Any other value, including 3, carries on right away.
		switch (waiting) {
		case 1:
			return;
		case 2:
			if (GameScreen.renderMode == 4) {
				screen.subScreen.update();
				return;
			}
			// 战败则事件结束
			if (BattleScene2.battleResult == 1) {
				end();
				return;
			}
			break;
		case 4:
			lyric.update();
			return;
		case 5:
			if (shaking) {
				return;
			}
			break;
		}
		waiting = 0;
		// Commands run back to back within one frame until one of them sets waiting or the script
		// ends.
		while (waiting == 0) {
			// finished is tested first, so after a command calls end() and words becomes null,
			// words.length is never read.
			if (finished || pos >= words.length) {
				end();
				return;
			}
			run(next());
		}
	}

	/** 运行一条命令 */
	private static void run(String cmd) {
		if (cmd.equals("say")) {
			speaker = next();
			lines.removeAllElements();
			// Text is wrapped 24 pixels narrower than the screen; paint shows at most 3 of the
			// lines.
			DrawUtil.wrapText(lines, next(), GameConfig.screenWidth - 24);
			waiting = 1;
		} else if (cmd.equals("set")) {
			int m = nextInt();
			// Mission values are stored as bytes, and refreshEnemies runs straight after so map
			// objects reflect the new value.
			GameScreen.missionData[m] = (byte) nextInt();
			GameScreen.refreshEnemies();
		} else if (cmd.equals("if")) {
			int m = nextInt();
			int v = nextInt();
			int e = nextInt();
			// On a match, the script jumps to the start of event e and its words replace the
			// current ones. With no match, the next command runs.
			if (GameScreen.missionData[m] == v) {
				currentEvent = e;
				beginStep(0);
			}
		} else if (cmd.equals("mission")) {
			MenuScreen.addMission(nextInt());
		} else if (cmd.equals("side")) {
			MenuScreen.addSideMission(nextInt());
		} else if (cmd.equals("achieve")) {
			MenuScreen.addExtraMission(nextInt());
		} else if (cmd.equals("done")) {
			MenuScreen.markMissionDone(nextInt());
		} else if (cmd.equals("drop")) {
			MenuScreen.removeMission(nextInt());
		} else if (cmd.equals("take")) {
			int id = nextInt();
			int n = nextInt();
			int held = 0;
			for (int i = 0; i < MenuScreen.itemCount; i++) {
				// Counts every slot that holds the item, so a stack split across several slots
				// still adds up.
				held += MenuScreen.itemSlots[i][0] == id ? MenuScreen.itemSlots[i][1] : 0;
			}
			// 带的不够时事件在这里结束
			if (held < n) {
				// end() sets finished, so the loop in update stops before the next command.
				end();
			} else {
				MenuScreen.consumeItem(id, n);
			}
		} else if (cmd.equals("item")) {
			int id = nextInt();
			MenuScreen.addItemToSlots(id, nextInt());
		} else if (cmd.equals("reward")) {
			int code = nextInt();
			GameScreen.heroes[0].applyReward(code, nextInt());
		} else if (cmd.equals("join")) {
			join(GameMenuScreen.heroes[nextInt()]);
		} else if (cmd.equals("skill")) {
			GameScreen.unlockSkill(nextInt());
		} else if (cmd.equals("battle")) {
			// The encounter list is pairs of monster number and table row, each narrowed to a
			// byte.
			BattleScene2.encounterData = new byte[nextInt() * 2];
			for (int k = 0; k < BattleScene2.encounterData.length; k++) {
				BattleScene2.encounterData[k] = (byte) nextInt();
			}
			BattleScene2.freshBattle = false;
			// 战斗中不插入事件; 不为999时战败回到事件
			BattleScene2.pendingEvent = new int[] { -1, 0 };
			BattleScene2.battleResult = 0;
			// These loading flags start the battle load, and waiting 2 holds the script until the
			// battle is over.
			GameScreen.loading = true;
			GameScreen.loadStage = 0;
			waiting = 2;
		} else if (cmd.equals("shop")) {
			int type = nextInt();
			// end() runs before the shop opens, so no later command in this script runs.
			end();
			screen.menuPanel = new EquipShopMenu();
			screen.menuPanel.open(type);
			GameScreen.screenState = 7;
		} else if (cmd.equals("match")) {
			// The mission value at index slotUnlocked[3] is reset before the match starts.
			GameScreen.missionData[GameConfig.slotUnlocked[3]] = 0;
			GameScreen.matchPanel = new MatchBattleScreen();
			GameScreen.matchPanel.loadImages();
			GameScreen.screenState = GameScreen.renderMode = 8;
			waiting = 3;
		} else if (cmd.equals("lyric")) {
			lyric = new LyricScreen(nextInt());
			waiting = 4;
		} else if (cmd.equals("scene")) {
			GameConfig.sceneId = nextInt();
			GameConfig.entryId = nextInt();
			end();
			// loadScene reads sceneId and entryId from GameConfig, so they are stored before the
			// scene change.
			GameMIDlet.instance.changeState(4);
		} else if (cmd.equals("shake")) {
			shake[0] = nextInt();
			shake[1] = nextInt();
			shake[2] = nextInt();
			// Elapsed frames start at 0; waiting 5 holds the script while shaking stays true.
			shake[3] = 0;
			shaking = true;
			waiting = 5;
		} else if (cmd.equals("weather")) {
			// The current weather's resources are released before the new effect is set up.
			screen.releaseResources(GameScreen.sceneType);
			screen.initEffect(nextInt());
		}
	}

	/** 同伴入队, 站在队尾之后跟随 */
	private static void join(GameData h) {
		// The party array grows by one through copying. The new member is placed on the last
		// member's position and faces the same way (action mod 4).
		GameData last = GameScreen.heroes[GameScreen.heroes.length - 1];
		GameData[] party = new GameData[GameScreen.heroes.length + 1];
		System.arraycopy(GameScreen.heroes, 0, party, 0, GameScreen.heroes.length);
		party[GameScreen.heroes.length] = h;
		GameScreen.heroes = party;
		// 前一人重新记录脚步, 记满后新同伴开始跟随
		last.historyFull = false;
		last.historyIndex = 0;
		h.historyFull = false;
		h.historyIndex = 0;
		h.setPosition(last.posX, last.posY);
		h.setAction(last.action % 4);
		h.active = true;
		h.enabled = true;
		h.updatePosition();
	}

	/** 事件结束, 回到自由行走 */
	private static void end() {
		finished = true;
		waiting = 0;
		pendingZone = 0;
		words = null;
		if (GameScreen.screenState == 1) {
			GameScreen.screenState = 0;
		}
	}

	/** 绘制对话框或过场画面 */
	public static void paint(Graphics g) {
		if (lyric != null) {
			lyric.render(g);
			return;
		}
		if (waiting != 1) {
			return;
		}
		// The box is 70 pixels tall and sits 4 pixels above the bottom edge. It is drawn as three
		// nested rectangles, each inset 1 pixel from the last.
		int y = GameConfig.screenHeight - 74;
		DrawUtil.resetClip(g);
		g.setColor(4469521);
		g.fillRect(4, y, GameConfig.screenWidth - 8, 70);
		g.setColor(15654314);
		g.fillRect(5, y + 1, GameConfig.screenWidth - 10, 68);
		g.setColor(3351057);
		g.fillRect(6, y + 2, GameConfig.screenWidth - 12, 66);
		g.setColor(16638384);
		g.drawString(speaker, 12, y + 4, 20);
		g.setColor(15524828);
		for (int i = 0; i < lines.size() && i < 3; i++) {
			// Anchor 20 is TOP|LEFT. Line i sits one text line lower than the line before it, and
			// the first line starts one line below the speaker's name.
			g.drawString((String) lines.elementAt(i), 12, y + 6 + (i + 1) * DrawUtil.lineHeight, 20);
		}
	}

	/** 事件中的按键: 确认键翻过对话; 过场文字出完后任意键继续; 战斗中交给战斗 */
	public static void handleKey(int key) {
		switch (waiting) {
		case 1:
			// Only select (-5) or the left soft key (-6), the codes produced by ActionUtil.mapKey,
			// close the dialogue.
			if (key == -5 || key == -6) {
				waiting = 0;
			}
			break;
		case 2:
			if (GameScreen.renderMode == 4) {
				screen.subScreen.handleKey(key);
			}
			break;
		case 4:
			// The cutscene closes only once all of its text is revealed; key presses before that
			// have no effect here.
			if (lyric.revealed == lyric.totalReveal) {
				lyric.release();
				lyric = null;
				waiting = 0;
			}
			break;
		}
	}

	/** 事件中的按键释放 */
	public static void onKeyReleased(int key) {
	}

	/** 离开场景 */
	public static void release() {
		// Resets all event state when the scene is left, so no dialogue, cutscene or shake carries
		// over into the next scene.
		finished = true;
		waiting = 0;
		words = null;
		lyric = null;
		shaking = false;
		showHud = false;
	}
}
