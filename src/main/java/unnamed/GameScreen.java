/*
 * Runs the field screen of the game: it builds a scene one load step at a time, either fresh or
 * from a save slot, then each frame moves the lead hero and the party, checks blocks, NPCs,
 * chests, exits and event zones, updates and depth-sorts the sprites, and paints the map, HUD,
 * popups and weather. Most state is public static, so the panels, FieldDirector and the battle
 * code reach it through this class. screenState picks which panel receives keys, updates and
 * painting. Touching a monster sets loading and loadStage, after which update and render take
 * turns moving loadStage to switch into and out of BattleScene2. The static initializer reads the
 * item, mission list, monster and chest tables from resources before any screen exists.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene {
	/**
	 * Seven shorts per item from XExpre.sys: three short pairs, then one more short. Rows line up
	 * with itemNames by item index.
	 */
	public static short[][] itemTable = (short[][]) null;
	/**
	 * Per item, index 0 holds the name and index 1 two description strings joined by one separator
	 * character.
	 */
	public static String[][] itemNames = (String[][]) null;
	/**
	 * One state byte per mission. Enemy scripts, exit drops and zone drops all index it through
	 * the first entry of their triples. It is filled from XMission.sys on a new game or from the
	 * save.
	 */
	public static byte[] missionData = null;
	/**
	 * Read only once from XMissionList.sys; its length also sizes missionDone when initParty
	 * starts a new game.
	 */
	public static String[] missionTitles = null;
	/**
	 * Twelve values per monster from XBugbear.sys: the first is read as an int, the other eleven
	 * as shorts.
	 */
	public static int[][] monsterStats = null;
	/**
	 * Two values per skill entry; a monster whose count is zero gets an empty array.
	 */
	public static int[][] monsterSkills = null;
	/**
	 * Columns 0 to 3 are tile corners and column 4 picks the mode that checkEventZones applies to
	 * the rectangle.
	 */
	public static int[][] bugbearZones = (int[][]) null;
	/**
	 * Parallel to bugbearZones: each row holds triples of mission index, required state and event
	 * id.
	 */
	public static int[][] bugbearZoneDrops = (int[][]) null;
	public static byte[][] zoneRects = (byte[][]) null;
	public static byte[][] zoneDrops = (byte[][]) null;
	public static String[] characterNames = { "\u5434\u826f", "\u738e\u73f0", "\u674e\u5e08\u5e08" };
	/**
	 * Three slot levels saved and restored with the mission state and reset to 0 by initParty.
	 */
	public static byte[] slotLevels = { 0, 0, 0 };
	public static boolean[] slotUnlocked = { false, false, false };
	public static BaseScreen matchPanel = null;
	public EquipShopMenu menuPanel = null;
	public BagPanel mallPanel = null;
	public MenuScreen missionPanel = null;
	/**
	 * Opened by key 51; while screenState is 10 it receives keys, updates and painting.
	 */
	public static MapData zifuPanel = new MapData();
	public BattleScene2 subScreen = null;
	/**
	 * Drawn in place of the lead hero while attackMode is on. Action 1 plays first, and when it
	 * finishes updateAll switches to action targetMode + 6.
	 */
	public static Animation heroAnimation = new Animation("/animationFile/yujian", 0);

	static {
		new Animation("/animationFile/zhuangji", 0);
	}

	/**
	 * Every drawable of the scene, built at load step 15 from all menu heroes, enemies, monsters
	 * and chests, and re-sorted by screen y in each updateAll.
	 */
	public static Animation[] sprites = null;
	/**
	 * The non-hero part of sprites in build order. It is copied once at load step 15 and not
	 * sorted afterwards.
	 */
	public static Animation[] extraSprites = null;
	/**
	 * Active party in walking order. heroes[0] is the lead the keys move, and the others replay
	 * its recorded steps. Entries are the same objects as in GameMenuScreen.heroes.
	 */
	public static GameData[] heroes = null;
	/**
	 * Scene NPCs carrying trigger scripts; refreshEnemies derives their enabled flag and
	 * alertLevel from missionData.
	 */
	public static ActionSprite[] enemies = null;
	/**
	 * A chest with action 0 is unopened and is the only kind that pays on touch. Action 1 plays
	 * until finished, then updateAll sets 2, which a save restore also sets for opened boxes.
	 */
	public static ActionSprite[] chests = null;
	/**
	 * Wandering monsters. On contact with the lead they start a battle, or they are hit in attack
	 * mode or drained in suck mode.
	 */
	public static Enemy[] monsters = null;
	public static boolean monstersEnabled = true;
	/**
	 * While true, update runs only the loadStage transitions, keys and releases are ignored, and
	 * render draws the loading screens.
	 */
	public static boolean loading = false;
	public boolean heroSafe = false;
	/**
	 * Steps through render and update in turn. A monster contact sets 0; render turns 0 into 4; at
	 * 4, render picks 2, 3 or 5 from screenState; update does that work and sets 1; render at 1
	 * clears loading. Stage 7 goes to 8 and then 6, and stage 10 goes to 11.
	 */
	public static int loadStage = 0;
	/** New game plus: the number of enemy records in the save, which is the saved scene's count. */
	private int savedEnemyCount = 0;
	public int hintTimer = 0;
	public boolean showHint = false;
	/**
	 * 0 is the field where the hero walks. 1 routes to FieldDirector, 3 to missionPanel, 4 to
	 * subScreen, 7 to menuPanel, 8 to matchPanel, 9 to mallPanel and 10 to zifuPanel. onKey,
	 * update and render all dispatch on it.
	 */
	public static int screenState = 0;
	/**
	 * 0 paints the map and sprites, 4 paints only subScreen, and 8 paints the camera with
	 * matchPanel on top.
	 */
	public static int renderMode = 0;
	/**
	 * At 1 the dark bands are drawn every frame. A 5% roll sets -2, which fills the screen white
	 * for one frame; -1 and 0 then each last one frame without bands before 1 returns.
	 */
	public static int lightningState = 0;
	public static Image[] effectImages = null;
	/**
	 * Layout depends on sceneType. For types 1 and 3, row 0 holds packed x,y pairs and row 1 holds
	 * two values per drop. For type 2 there is one row of x, y and speed.
	 */
	public static int[][] effectParticles = (int[][]) null;
	public static ActionSprite cloudEffect = null;
	public static int snowCount = 0;
	public static short[] snowPositions = null;
	public static int sceneType = 0;
	/**
	 * Drawn once per fresh load with DrawUtil.random(3). It picks the HUD frame, the offset of
	 * heroAnimation's action and what an attack-mode hit does in updateAll.
	 */
	public static int targetMode = 0;
	/**
	 * Toggled by key 49. While on, the lead's curHp drains once a second, and touching monsters
	 * hits them instead of starting a battle.
	 */
	public static boolean attackMode = false;
	/**
	 * True while heroAnimation plays action 1; keys are swallowed and walking is skipped until
	 * updateAll clears it.
	 */
	public static boolean heroMoving = false;
	public static boolean[] missionDone = null;
	public static boolean showMissionBar = false;
	public static boolean showSideBar = false;
	public static Animation missionBar = new Animation("/animationFile/newmission", 0);
	public static Animation stepBar = new Animation("/animationFile/newstep", 0);
	/**
	 * Reward popups. Each row holds an hudImages index and a number; floatingAges counts frames up
	 * to 30, and floatingY is the row's current y.
	 */
	public static int[][] floatingTexts = (int[][]) null;
	public static int[] floatingAges = null;
	public static int[] floatingY = null;
	public static boolean inMenu = false;
	/**
	 * -1 means no fill. Any other value fills the screen after the map, and shadows are then
	 * skipped.
	 */
	public static int clearColor = -1;
	public static boolean hideMonsters = false;
	public static String[] monsterNames = null;
	public static int[][][] dropTables = null;
	/**
	 * Two skill slots. skills[0].triggered allows suck mode and changes the first HUD icon.
	 */
	public static SkillSlot[] skills = new SkillSlot[2];
	public static boolean firstEntry = true;
	/**
	 * Time base for the once-per-second drain in updateTime; load step 16 resets it.
	 */
	public static long lastTickTime = 0L;
	public static long nowTime = 0L;
	/**
	 * Set by key 48 when skills[0] allows it. It ends when the last monster counted in suckCount
	 * touches the hero.
	 */
	public static boolean suckingMode = false;
	public static int suckCount = 0;
	public static Animation suckAnim = new Animation("/animationFile/xiguai", 0);
	public static Animation suckLightAnim = new Animation("/animationFile/xiguai_light", 0);
	public static boolean showFlash = false;
	/**
	 * During showFlash, stages 0, 1 and 2 fill red, white and red, then the flash stops and the
	 * stage goes back to 0.
	 */
	public static int flashStage = 0;
	public static boolean bossFlag = false;
	/**
	 * Caps chest gold at 25 and raises the exp divisor in applyBattleResult; release resets it to
	 * 0.
	 */
	public static int killCount = 0;
	/** Monster level of the scene, set by the scene loader. */
	public static int progressLevel = 1;
	/** Auto battle unlocked; nothing in the game sets it. */
	public static boolean autoBattleUnlocked = false;
	/** Event raised in battle; written only. */
	public static int eventTrigger = 0;
	public static int pendingCount = 0;
	public static int tickCounter = 0;
	public static int spawnCounter = 0;
	public static int queueSize = 0;
	public static int queueIndex = 0;
	public static ActionSprite[] extraEnemies = null;
	public static Enemy[] extraMonsters = null;
	public Image[] hudImages = null;
	/**
	 * Thirteen HUD images loaded at load step 16: 0 to 8 from /power/, then a digit strip at 9
	 * used by drawNumber, a fill tile, a border image and a bar image.
	 */
	public static Image[] uiImages = new Image[13];
	/**
	 * From box.bin: the index of a scene's first chest in boxOpened. Chest i of scene s is stored
	 * at sceneBoxStart[s] + i.
	 */
	public static int[] sceneBoxStart = null;
	/**
	 * One entry per chest of the whole game, set to 1 once opened; the save stores it after a
	 * length check value.
	 */
	public static int[] boxOpened = null;
	public HitEffect[] particleArray = new HitEffect[10];
	public Image particleImage = null;
	public Image betaArcImg = null;
	/**
	 * Shared by the save branch of load across calls, because each call does one step of the read.
	 */
	private DataInputStream saveStream = null;
	private byte[] saveBytes = null;
	public static boolean showMissionPanel = false;
	/**
	 * When not empty, render shows it in a box and the next key press only clears it.
	 */
	public String tipMessage = "";
	public Animation overlayAnim = null;
	public Image[] overlayImages = null;
	public int frameCounter = 0;
	/**
	 * Chooses which sideways step moveHero tries when a move is blocked. It flips only when that
	 * sideways try is blocked too, so the next frame tries the other side.
	 */
	private boolean moveToggle = false;
	// x/y offsets of the six probe points around the hero used for collision checks
	private byte[] neighborOffsets = { -12, -8, 12, -8, -12, 4, 12, 4, 0, -8, 0, 4 };

	static {
		loadExpressionTable();
		loadMissionList();
		loadBugbearTable();
		loadBoxTable();
	}

	/**
	 * FieldDirector is constructed with this screen; the new object is not kept in any field here.
	 */
	public GameScreen(GameCanvas game) {
		this.game = game;
		new FieldDirector(this);
	}

	/**
	 * Does one loading step per call: stepCount selects the work and is incremented afterwards,
	 * and only step 16 returns true. With a save slot set, steps 0 to 10 read the save in stream
	 * order; without one, the scene is loaded fresh. Steps 11 to 16 are shared: camera, enemy
	 * refresh, party placement, sprite list, then music and HUD images.
	 */
	public final boolean load() {
		// A saveSlot of 0 means there is nothing to restore.
		if (GameConfig.saveSlot != 0) {
			try {
				// New game plus reads the same save layout but drops the saved position, followers
				// and enemy records, so the party starts in the start scene.
				if (GameConfig.newGamePlus) {
					switch (this.stepCount) {
					case 0:
						screenState = 0;
						sceneType = 0;
						saveBytes = SaveStore.load(GameConfig.saveSlot);
						saveStream = new DataInputStream(new ByteArrayInputStream(saveBytes));
						break;
					case 2: {
						// Save layout in stream order: mission byte count and bytes, scene id, x,
						// y, scene type, music, party, per-hero data, enemy records, items, gold
						// and stones, then mission state. Steps without a case read nothing.
						short length = saveStream.readShort();
						missionData = null;
						missionData = new byte[length];
						for (int i = 0; i < length; i++) {
							missionData[i] = saveStream.readByte();
						}
						break;
					}
					case 3:
						GameConfig.sceneId = GameConfig.startScene;
						// The saved scene id only sizes the enemy block read in step 5; the start
						// scene set above wins.
						savedEnemyCount = FieldDirector.enemyCount(saveStream.readInt());
						System.out.println("\u4e8c\u5468\u76ee\u521d\u59cb\u573a\u666fID = " + GameConfig.sceneId);
						GameConfig.entryId = GameConfig.startEntry;
						FieldDirector.loadScene();
						// The saved x, y, scene type and music bytes are read and discarded so the
						// stream stays aligned for step 5.
						saveStream.readInt();
						saveStream.readInt();
						saveStream.readByte();
						saveStream.readByte();
						// sceneType is still 0 from step 0, so this sets up no weather and only
						// records type 0.
						initEffect(sceneType);
						break;
					case 5: {
						// Only the lead remains in the party; the saved follower indices are read
						// and ignored.
						heroes = new GameData[1];
						byte followerCount = saveStream.readByte();
						heroes[0] = GameMenuScreen.heroes[0];
						for (int i = 0; i < followerCount; i++) {
							saveStream.readByte();
						}
						// The lead's start-scene position, action and frame are kept aside,
						// because the per-hero records below overwrite them.
						int mapX = GameMenuScreen.heroes[0].posX;
						int mapY = GameMenuScreen.heroes[0].posY;
						int action = GameMenuScreen.heroes[0].action;
						int frame = GameMenuScreen.heroes[0].frame;
						for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
							GameMenuScreen.heroes[i].load(saveStream);
							GameMenuScreen.heroes[i].historyFull = false;
						}
						GameMenuScreen.heroes[0].posX = mapX;
						GameMenuScreen.heroes[0].posY = mapY;
						GameMenuScreen.heroes[0].setAction(action);
						GameMenuScreen.heroes[0].setFrame(frame);
						// Five ints per enemy of the saved scene are consumed to keep the stream
						// aligned, since the start scene's enemies keep their own state.
						for (int i = 0; i < savedEnemyCount; i++) {
							saveStream.readInt();
							saveStream.readInt();
							saveStream.readInt();
							saveStream.readInt();
							saveStream.readInt();
						}
						break;
					}
					case 6:
						// itemCount rows of two bytes follow, then gold and stone count.
						MenuScreen.itemCount = saveStream.readShort();
						MenuScreen.savedCount = saveStream.readShort();
						MenuScreen.itemSlots = (byte[][]) null;
						MenuScreen.itemSlots = new byte[MenuScreen.itemCount][2];
						for (int i = 0; i < MenuScreen.itemSlots.length; i++) {
							for (int j = 0; j < 2; j++) {
								MenuScreen.itemSlots[i][j] = saveStream.readByte();
							}
						}
						MenuScreen.gold = saveStream.readInt();
						MenuScreen.stoneCount = saveStream.readInt();
						break;
					case 9:
						readMissionState();
						break;
					case 10:
						saveBytes = null;
						// Slot 5 stores unlock pairs, value then extra. When it is absent, Unlocks
						// keeps its current values.
						saveBytes = SaveStore.load(5);
						if (saveBytes != null) {
							for (int i = 0; i < Unlocks.values.length; i++) {
								Unlocks.values[i] = saveBytes[i * 2];
								Unlocks.extras[i] = saveBytes[i * 2 + 1];
							}
							// Unlocks.values[2] sets every menu hero's maxHp: 1 gives 400, 2 gives
							// 700 and 3 gives 1000; any other value leaves maxHp unchanged.
							switch (Unlocks.values[2]) {
							case 1:
								for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
									GameMenuScreen.heroes[i].maxHp = 400;
								}
								break;
							case 2:
								for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
									GameMenuScreen.heroes[i].maxHp = 700;
								}
								break;
							case 3:
								for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
									GameMenuScreen.heroes[i].maxHp = 1000;
								}
								break;
							}
						}
						// With saveSlot at 0, steps 11 to 16 go into the fresh branch, which has
						// no cases for them, and then run the shared steps.
						GameConfig.saveSlot = 0;
						break;
					}
				} else {
					switch (this.stepCount) {
					case 0:
						screenState = 0;
						sceneType = 0;
						saveBytes = SaveStore.load(GameConfig.saveSlot);
						saveStream = new DataInputStream(new ByteArrayInputStream(saveBytes));
						break;
					case 2: {
						short length = saveStream.readShort();
						missionData = null;
						missionData = new byte[length];
						for (int i = 0; i < length; i++) {
							missionData[i] = saveStream.readByte();
						}
						break;
					}
					case 3:
						// The saved scene is loaded with entryId -1, and the saved x and y are
						// handed to FieldDirector.
						GameConfig.sceneId = saveStream.readInt();
						System.out.println("\u573a\u666fID = " + GameConfig.sceneId);
						GameConfig.entryId = -1;
						FieldDirector.loadScene();
						FieldDirector.savedX = saveStream.readInt();
						FieldDirector.savedY = saveStream.readInt();
						sceneType = saveStream.readByte();
						FieldDirector.musicId = saveStream.readByte();
						// Unlike new game plus, the saved sceneType reaches initEffect here, so
						// the scene's weather is rebuilt.
						initEffect(sceneType);
						break;
					case 5:
						// Party size, then one GameMenuScreen.heroes index per member.
						heroes = new GameData[saveStream.readByte()];
						for (int i = 0; i < heroes.length; i++) {
							heroes[i] = GameMenuScreen.heroes[saveStream.readByte()];
						}
						for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
							GameMenuScreen.heroes[i].load(saveStream);
							GameMenuScreen.heroes[i].historyFull = false;
						}
						// Five ints per enemy: x, y, direction, state and action. The count comes
						// from the scene just loaded, so it must match the count the save was
						// written with.
						for (int i = 0; i < enemies.length; i++) {
							enemies[i].x = saveStream.readInt();
							enemies[i].y = saveStream.readInt();
							enemies[i].direction = saveStream.readInt();
							enemies[i].state = saveStream.readInt();
							enemies[i].setAction(saveStream.readInt());
						}
						break;
					case 6:
						MenuScreen.itemCount = saveStream.readShort();
						MenuScreen.savedCount = saveStream.readShort();
						MenuScreen.itemSlots = (byte[][]) null;
						MenuScreen.itemSlots = new byte[MenuScreen.itemCount][2];
						for (int i = 0; i < MenuScreen.itemSlots.length; i++) {
							for (int j = 0; j < 2; j++) {
								MenuScreen.itemSlots[i][j] = saveStream.readByte();
							}
						}
						MenuScreen.gold = saveStream.readInt();
						MenuScreen.stoneCount = saveStream.readInt();
						break;
					case 9:
						readMissionState();
						break;
					case 10:
						saveBytes = null;
						saveBytes = SaveStore.load(5);
						if (saveBytes != null) {
							for (int i = 0; i < Unlocks.values.length; i++) {
								Unlocks.values[i] = saveBytes[i * 2];
								Unlocks.extras[i] = saveBytes[i * 2 + 1];
							}
							switch (Unlocks.values[2]) {
							case 1:
								for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
									GameMenuScreen.heroes[i].maxHp = 400;
								}
								break;
							case 2:
								for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
									GameMenuScreen.heroes[i].maxHp = 700;
								}
								break;
							case 3:
								for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
									GameMenuScreen.heroes[i].maxHp = 1000;
								}
								break;
							}
						}
						GameConfig.saveSlot = 0;
						break;
					}
				}
			} catch (Exception e) {
				// A failed read is printed, and stepCount still advances, so loading goes on with
				// whatever was read.
				e.printStackTrace();
			} finally {
				// This runs after every step, yet later steps keep reading saveStream. Closing a
				// ByteArrayInputStream has no effect, so the read position carries over to the
				// next call.
				try {
					if (saveStream != null) {
						saveBytes = null;
						saveStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			switch (this.stepCount) {
			case 0:
				screenState = 0;
				sceneType = 0;
				// A fresh load draws a new targetMode each time.
				targetMode = DrawUtil.random(3);
				break;
			case 1:
				// needsRedraw loads the preview scene chosen by previewIndex in spriteIndexTable,
				// then restores the real scene and entry ids. This path leaves before the
				// attackMode check.
				if (GameConfig.needsRedraw) {
					int sceneId = GameConfig.sceneId;
					int entryId = GameConfig.entryId;
					GameConfig.sceneId = GameConfig.spriteIndexTable[0][GameConfig.previewIndex];
					GameConfig.entryId = GameConfig.spriteIndexTable[1][GameConfig.previewIndex];
					FieldDirector.loadScene();
					GameConfig.sceneId = sceneId;
					GameConfig.entryId = entryId;
					break;
				}
				// Both branches load the scene; restoreScene is only cleared after use.
				if (GameConfig.restoreScene) {
					FieldDirector.loadScene();
					GameConfig.restoreScene = false;
				} else {
					FieldDirector.loadScene();
				}
				// A hero still in attack mode replays heroAnimation action 1 and holds input until
				// it ends.
				if (attackMode) {
					heroAnimation.setAction(1);
					heroMoving = true;
				}
				break;
			case 5:
				// The skill slots are created only on the first fresh entry; later entries and
				// saves keep or replace them.
				if (firstEntry) {
					skills[0] = new SkillSlot(0, 0, 0, 0, false);
					skills[1] = new SkillSlot(1, 0, 0, 0, false);
					firstEntry = false;
					System.out.println("\u7b2c\u4e00\u6b21");
				}
				saveBytes = SaveStore.load(5);
				if (saveBytes != null) {
					for (int i = 0; i < Unlocks.values.length; i++) {
						Unlocks.values[i] = saveBytes[i * 2];
						Unlocks.extras[i] = saveBytes[i * 2 + 1];
					}
					switch (Unlocks.values[2]) {
					case 1:
						for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
							GameMenuScreen.heroes[i].maxHp = 400;
						}
						break;
					case 2:
						for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
							GameMenuScreen.heroes[i].maxHp = 700;
						}
						break;
					case 3:
						for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
							GameMenuScreen.heroes[i].maxHp = 1000;
						}
						break;
					}
				}
				GameConfig.saveSlot = 0;
				break;
			}
		}
		switch (this.stepCount) {
		case 11:
			// Key and paint state 7 reach menuPanel through FieldDirector.screen, which is set
			// here.
			FieldDirector.screen = this;
			Camera.init();
			break;
		case 12:
			// refreshEnemies needs both missionData and the scene's enemies, and both are in place
			// by this step.
			refreshEnemies();
			break;
		case 13:
			// Every menu hero is disabled, then only party members are re-enabled and stacked on
			// the lead's position and pose with empty step history, so the followers start on top
			// of the leader.
			for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
				GameMenuScreen.heroes[i].enabled = false;
			}
			for (int i = 0; i < heroes.length; i++) {
				heroes[i].historyFull = false;
				heroes[i].historyIndex = 0;
				heroes[i].setPosition(heroes[0].posX, heroes[0].posY);
				heroes[i].setAction(((Animation) heroes[0]).action);
				heroes[i].setFrame(heroes[0].frame);
				heroes[i].active = true;
				heroes[i].enabled = true;
				heroes[i].updatePosition();
			}
			break;
		case 15: {
			// Null arrays count as 0, so a scene without monsters or chests still builds the list.
			// Example: 3 menu heroes, 2 enemies, 4 monsters and 1 chest give 10 sprites, with
			// enemies at 3 and 4, monsters at 5 to 8 and the chest at 9; extraSprites gets 7.
			int heroCount = GameMenuScreen.heroes == null ? 0 : GameMenuScreen.heroes.length;
			int monsterCount = monsters == null ? 0 : monsters.length;
			int enemyCount = enemies == null ? 0 : enemies.length;
			int chestCount = chests == null ? 0 : chests.length;
			sprites = new Animation[heroCount + monsterCount + enemyCount + chestCount];
			extraSprites = new Animation[monsterCount + enemyCount + chestCount];
			int offset = 0;
			if (heroCount != 0) {
				for (int i = 0; i < GameMenuScreen.heroes.length; i++) {
					sprites[i] = GameMenuScreen.heroes[i];
				}
				offset = heroCount;
			}
			if (enemyCount != 0) {
				System.arraycopy(enemies, 0, sprites, offset, enemies.length);
				offset += enemyCount;
			}
			if (monsterCount != 0) {
				System.arraycopy(monsters, 0, sprites, offset, monsters.length);
				offset += monsterCount;
			}
			if (chestCount != 0) {
				System.arraycopy(chests, 0, sprites, offset, chests.length);
			}
			System.arraycopy(sprites, heroCount, extraSprites, 0, extraSprites.length);
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].updatePosition();
			}
			break;
		}
		case 16:
			// One updateAll sorts the sprites before the first frame is drawn.
			updateAll();
			hintTimer = 0;
			showHint = true;
			DrawUtil.loadImage("/yingzi.png");
			// The track is the scene's musicId plus .mid, and a loop count of -1 repeats it
			// without end when sound is on.
			GameConfig.soundPlayer.fileName = FieldDirector.musicId + ".mid";
			FieldDirector.musicCounter = 0;
			if (GameConfig.soundEnabled) {
				GameConfig.soundPlayer.stop();
				GameConfig.soundPlayer.setLoopCount(-1);
				GameConfig.soundPlayer.play();
			}
			lastTickTime = System.currentTimeMillis();
			for (int i = 0; i < 9; i++) {
				uiImages[i] = DrawUtil.loadImage("/power/" + i + ".png");
			}
			uiImages[9] = DrawUtil.loadImage("/gamemenu/6.png");
			uiImages[10] = DrawUtil.loadImage("/gamemenu/block.png");
			uiImages[11] = DrawUtil.loadImage("/systemmenu/0.png");
			uiImages[12] = DrawUtil.loadImage("/animationFile/fight/bloodLine2.png");
			hudImages = new Image[11];
			for (int i = 0; i < 10; i++) {
				hudImages[i] = DrawUtil.loadImage("/box/box" + i + ".png");
			}
			hudImages[10] = DrawUtil.loadImage("/game/boxshuzi.png");
			// newGamePlus stays set through every step and is cleared only when loading completes.
			GameConfig.newGamePlus = false;
			return true;
		}
		this.stepCount++;
		return false;
	}

	// Reads mission, skill, slot, map cell and chest state from the save stream.
	private void readMissionState() throws IOException {
		// Each of the three mission lists is a byte count followed by that many bytes.
		MenuScreen.missionCount = saveStream.readByte();
		MenuScreen.missions = null;
		MenuScreen.missions = new byte[MenuScreen.missionCount];
		for (int i = 0; i < MenuScreen.missionCount; i++) {
			MenuScreen.missions[i] = saveStream.readByte();
		}
		MenuScreen.sideCount = saveStream.readByte();
		MenuScreen.sideMissions = null;
		MenuScreen.sideMissions = new byte[MenuScreen.sideCount];
		for (int i = 0; i < MenuScreen.sideCount; i++) {
			MenuScreen.sideMissions[i] = saveStream.readByte();
		}
		MenuScreen.extraCount = saveStream.readByte();
		MenuScreen.extraMissions = null;
		MenuScreen.extraMissions = new byte[MenuScreen.extraCount];
		for (int i = 0; i < MenuScreen.extraCount; i++) {
			MenuScreen.extraMissions[i] = saveStream.readByte();
		}
		missionDone = null;
		missionDone = new boolean[saveStream.readByte()];
		for (int i = 0; i < missionDone.length; i++) {
			missionDone[i] = saveStream.readBoolean();
		}
		// Two SkillSlot records follow, one per slot, each replacing the slot object.
		for (int i = 0; i < skills.length; i++) {
			skills[i] = new SkillSlot();
			skills[i].load(saveStream);
		}
		bossFlag = saveStream.readBoolean();
		for (int i = 0; i < slotLevels.length; i++) {
			slotLevels[i] = saveStream.readByte();
		}
		for (int i = 0; i < slotUnlocked.length; i++) {
			slotUnlocked[i] = saveStream.readBoolean();
		}
		for (int i = 0; i < MapData.cells.length; i++) {
			for (int j = 0; j < MapData.cells[i].length; j++) {
				// A stored 0 marks the cell as unlocked.
				MapData.cells[i][j].unlocked = saveStream.readByte() == 0;
			}
		}
		// The saved chest count is only compared and logged; the loop below reads boxOpened.length
		// bytes in either case.
		if (boxOpened.length == saveStream.readInt()) {
			System.out.println("\u5b9d\u7bb1\u4e2a\u6570\u6821\u9a8c\u6210\u529f");
		} else {
			System.out.println("\u5b9d\u7bb1\u4e2a\u6570\u6821\u9a8c\u5931\u8d25\uff01\uff01\uff01");
		}
		for (int i = 0; i < boxOpened.length; i++) {
			boxOpened[i] = saveStream.readByte();
		}
		// Chests of the current scene that were already opened get action 2. Example: with
		// sceneBoxStart[sceneId] at 12 and boxOpened[13] at 1, chest 1 shows as open.
		for (int i = 0; i < chests.length; i++) {
			if (boxOpened[sceneBoxStart[GameConfig.sceneId] + i] == 1) {
				chests[i].setAction(2);
			}
		}
		firstEntry = false;
	}

	/**
	 * Re-derives each enemy's state from mission progress. script holds triples whose first
	 * entry is a missionData index. A state of 5 disables the enemy outright; otherwise alertLevel
	 * becomes the highest state in the range 0 to 3 among its triggers.
	 */
	public static void refreshEnemies() {
		for (int i = 0; i < enemies.length; i++) {
			int length = enemies[i].script.length;
			enemies[i].enabled = true;
			enemies[i].alertLevel = 0;
			// Only the first entry of each triple is read here, as the missionData index.
			for (int j = 0; j < length; j += 3) {
				byte state = missionData[enemies[i].script[j]];
				if (state == 5) {
					enemies[i].enabled = false;
					break;
				}
				if (state >= 0 && state <= 3 && state > enemies[i].alertLevel) {
					enemies[i].alertLevel = state;
				}
			}
		}
	}

	/**
	 * Keys are gated in order: a showing tip is dismissed and the key is used up, then loading,
	 * suck mode and heroMoving swallow keys. Otherwise screenState picks the receiver, and in
	 * state 0 the mapped key codes act directly.
	 */
	public final void onKey(int keyCode) {
		int mappedKey = ActionUtil.mapKey(keyCode);

		if (!tipMessage.equals("")) {
			tipMessage = "";
			return;
		}
		if (loading) {
			return;
		}
		if (suckingMode || heroMoving) {
			return;
		}

		switch (screenState) {
		case 0:
			switch (mappedKey) {
			// With needsRedraw this key leaves through MIDlet state 12. Otherwise the mall opens
			// only when Unlocks.values[7] is nonzero.
			case -7:
				if (GameConfig.needsRedraw) {
					GameMIDlet.instance.changeState(12);
					return;
				}
				if (Unlocks.values[7] == 0) {
					tipMessage = "\u5546\u57ce\u6682\u672a\u5f00\u542f";
					return;
				}
				mallPanel = new BagPanel(this);
				mallPanel.open();
				screenState = 9;
				return;
			case -6:
				if (GameConfig.needsRedraw) {
					return;
				}
				// A new mission panel is built on every press, starting at its root.
				missionPanel = new MenuScreen();
				missionPanel.resetState();
				missionPanel.tick = 0;
				missionPanel.subState = 0;
				screenState = 3;
				showMissionPanel = true;
				return;
			// Suck mode needs at least one stone and skills[0].triggered. Every active monster
			// adds to suckCount; with none, the mode is cancelled with a tip and no stone is
			// spent.
			case 48:
				if (GameConfig.needsRedraw) {
					return;
				}
				if (MenuScreen.stoneCount <= 0) {
					tipMessage = "\u4e09\u751f\u77f3\u4e0d\u8db3";
					return;
				}
				if (skills[0].triggered) {
					suckingMode = true;
				}
				if (suckingMode) {
					if (monsters != null && screenState == 0) {
						for (int km = 0; km < monsters.length; km++) {
							if (monsters[km].active) {
								suckCount++;
							}
						}
					}
					if (suckCount == 0) {
						suckingMode = false;
						tipMessage = "\u9644\u8fd1\u6ca1\u6709\u76ee\u6807";
					} else {
						attackMode = false;
						// shake holds the x and y offsets, a frame limit of 100 and a counter that
						// render advances from 0.
						FieldDirector.shake[0] = 2;
						FieldDirector.shake[1] = -2;
						FieldDirector.shake[2] = 100;
						FieldDirector.shake[3] = 0;
						FieldDirector.shaking = true;
						suckAnim.setAction(0);
						MenuScreen.stoneCount--;
					}
					System.out.println("\u53ef\u4ee5\u5438\u7684\u602a\u6709" + suckCount + "\u4e2a");
				}
				return;
			case 49:
				// Turning attack mode on needs curHp of at least 100 unless Unlocks.values[5] is
				// set, and the toggle is undone when refused.
				attackMode = !attackMode;
				if (heroes[0].curHp < 100 && attackMode && Unlocks.values[5] == 0) {
					tipMessage = "\u5f00\u542f\u9700100\u6012";
					attackMode = false;
					return;
				}
				// heroMoving follows attackMode, so switching on blocks input until the intro
				// action ends, while switching off frees input at once.
				heroAnimation.setAction(1);
				heroMoving = attackMode;
				return;
			case 51:
				zifuPanel.open();
				screenState = 10;
				return;
			case 55:
				if (GameConfig.needsRedraw) {
					return;
				}
				// screenState and showMissionPanel are set before the mission check, so the panel
				// opens even when only a tip results.
				missionPanel = new MenuScreen();
				missionPanel.resetState();
				missionPanel.tick = 0;
				screenState = 3;
				showMissionPanel = true;
				if (MenuScreen.missionCount == 0) {
					tipMessage = "\u6682\u65f6\u65e0\u4efb\u52a1";
					return;
				}
				missionPanel.page = 2;
				missionPanel.subState = 0;
				showMissionBar = false;
				showSideBar = false;
				missionPanel.rootMenu = false;
				return;
			}
			return;
		case 1:
			FieldDirector.handleKey(mappedKey);
			return;
		case 3:
			missionPanel.handleKey(mappedKey);
			return;
		case 4:
			subScreen.handleKey(mappedKey);
			return;
		case 7:
			FieldDirector.screen.menuPanel.handleKey(mappedKey);
			return;
		case 8:
			matchPanel.handleKey(mappedKey);
			return;
		case 9:
			mallPanel.handleKey(mappedKey);
			return;
		case 10:
			zifuPanel.handleKey(mappedKey);
			return;
		}
	}

	/**
	 * Releases reach only FieldDirector, behind the same loading, suck and heroMoving gates as
	 * onKey.
	 */
	public final void onKeyReleased(int keyCode) {
		if (loading) {
			return;
		}
		if (suckingMode) {
			return;
		}
		if (heroMoving) {
			return;
		}
		switch (screenState) {
		case 0:
			return;
		case 1:
			FieldDirector.onKeyReleased(keyCode);
			return;
		}
	}

	/**
	 * Paints in this order: map, sprites in three passes, monster status, hint, mission bars, HUD,
	 * weather, panels, reward popups, flash, loading screen and tip box. Exceptions are printed
	 * and do not propagate out of render.
	 */
	public final void render(Graphics graphics) {
		try {
			switch (renderMode) {
			case 0:
				// The shake counter advances here each frame, and the view is offset only on odd
				// counts, so it alternates between shifted and normal frames.
				if (FieldDirector.shaking && (++FieldDirector.shake[3]) % 2 != 0) {
					graphics.translate(FieldDirector.shake[0], FieldDirector.shake[1]);
				}
				Camera.paint(graphics);
				if (inMenu) {
					FieldDirector.paint(graphics);
				}
				if (clearColor != -1 && !inMenu) {
					DrawUtil.resetClip(graphics);
					graphics.setColor(clearColor);
					graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				}
				// Pass one draws sprites with flag bit 8, pass two those with neither bit 4 nor
				// bit 8, and pass three those with bit 4, so the flags place a sprite behind or in
				// front of the sorted ones.
				for (int si = 0; si < sprites.length; si++) {
					if (sprites[si].enabled && sprites[si].visible && (sprites[si].flags & 8) != 0) {
						sprites[si].render(graphics);
					}
				}
				for (int si = 0; si < sprites.length; si++) {
					// In screenState 1, sprites of type Enemy are drawn only when hideMonsters is
					// set.
					if (sprites[si].enabled && sprites[si].visible && (sprites[si].flags & 0xC) == 0
							&& (!(sprites[si] instanceof Enemy) || screenState != 1 || hideMonsters)) {
						graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
						// For party members in attack or suck mode, only the sprite whose name
						// contains hero01 is drawn, as heroAnimation or as the suck animations. In
						// state 1 only that sprite is drawn; otherwise each uses its own render.
						if (sprites[si] instanceof GameData) {
							if (attackMode || suckingMode) {
								if (sprites[si].name.indexOf("hero01") != -1) {
									if (attackMode) {
										if (heroAnimation.action == 1) {
											heroAnimation.draw(graphics, sprites[si].screenX, sprites[si].screenY);
										} else {
											// Outside the intro action the attack overlay loops
											// through eight frames taken from frameCounter.
											heroAnimation.setFrame(frameCounter % 8);
											heroAnimation.draw(graphics, sprites[si].screenX, sprites[si].screenY);
										}
									} else {
										if (suckAnim.action != 0) {
											suckLightAnim.draw(graphics, sprites[si].screenX, sprites[si].screenY - 20);
										}
										suckAnim.draw(graphics, sprites[si].screenX, sprites[si].screenY);
									}
								}
							} else if (screenState != 1) {
								sprites[si].render(graphics);
							} else if (sprites[si].name.indexOf("hero01") != -1) {
								sprites[si].render(graphics);
							}
						} else {
							sprites[si].render(graphics);
						}
						// Shadows are skipped whenever a clear color fills the screen.
						if (clearColor == -1) {
							Camera.paintShadow(graphics, sprites[si].screenX, sprites[si].screenY,
									sprites[si] instanceof GameData && attackMode);
						}
					}
				}
				// A monster with moving set draws its effect unless targetMode is 1; every other
				// monster draws its status with the digit strip and the bar image.
				if (screenState != 1 && !hideMonsters) {
					for (int mi = 0; mi < monsters.length; mi++) {
						if (monsters[mi].moving && targetMode != 1) {
							monsters[mi].drawEffect(graphics);
						} else {
							monsters[mi].drawStatus(graphics, uiImages[9], uiImages[12]);
						}
					}
				}
				for (int si = 0; si < sprites.length; si++) {
					if (sprites[si].enabled && sprites[si].visible && (sprites[si].flags & 4) != 0) {
						sprites[si].render(graphics);
					}
				}
				// The hint stays for 31 frames: hintTimer counts up from 0 and showHint clears
				// once it passes 30.
				if (showHint) {
					DrawUtil.fillTiled(graphics, GameConfig.halfWidth - 80, 40, 160, 31, uiImages[10]);
					DrawUtil.drawBorder(graphics, GameConfig.halfWidth - 80 - 4, 36, 168, 39, uiImages[11]);
					graphics.setColor(16638384);
					graphics.drawString(FieldDirector.hintText, GameConfig.halfWidth, 45, 17);
					hintTimer++;
					if (hintTimer > 30) {
						showHint = false;
					}
				}
				if (screenState != 1) {
					paintMissionBars(graphics);
				}
				// The shake translation is undone after the world layers, so the HUD and panels
				// stay still. Shaking stops once the counter reaches the limit in shake[2].
				if (FieldDirector.shaking) {
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					if (FieldDirector.shake[2] <= FieldDirector.shake[3]) {
						FieldDirector.shaking = false;
					}
				}
				// With showHud the HUD is drawn in every state; otherwise only in state 0.
				if (FieldDirector.showHud) {
					paintHud(graphics);
					break;
				}
				if (screenState == 0) {
					paintHud(graphics);
				}
				break;
			case 4:
				subScreen.render(graphics);
				break;
			case 8:
				Camera.paint(graphics);
				matchPanel.render(graphics);
				break;
			}
			if (renderMode == 0) {
				paintBackgroundEffect(graphics, sceneType);
			}
			// The mission panel draws over the HUD, which is painted again underneath it.
			if (showMissionPanel) {
				paintHud(graphics);
				missionPanel.paint(graphics);
			}
			switch (screenState) {
			case 1:
				if (!inMenu) {
					FieldDirector.paint(graphics);
				}
				break;
			case 7:
				FieldDirector.screen.menuPanel.paint(graphics);
				break;
			case 9:
				mallPanel.paint(graphics);
				break;
			case 10:
				zifuPanel.paint(graphics);
				break;
			}
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			// Each popup row draws hudImages[0], then the image for the row's kind, then
			// hudImages[1], then the number from the digit strip in hudImages[10], placed left to
			// right by image widths.
			if (floatingTexts != null) {
				for (int i = 0; i < floatingTexts.length; i++) {
					graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.drawImage(hudImages[0], 0, floatingY[i], 0);
					int width = 0;
					width += hudImages[0].getWidth();
					graphics.drawImage(hudImages[floatingTexts[i][0]], width, floatingY[i], 0);
					width += hudImages[floatingTexts[i][0]].getWidth();
					graphics.drawImage(hudImages[1], width, floatingY[i] + 3, 0);
					width += hudImages[1].getWidth();
					DrawUtil.drawNumber(graphics, hudImages[10], width, floatingY[i] + 2, 7, 10,
							DrawUtil.digitCount(floatingTexts[i][1]), floatingTexts[i][1]);
				}
			}
			// Each stage fills the whole screen for one frame; stage 2 resets to -1 so the
			// increment below leaves 0.
			if (showFlash) {
				DrawUtil.resetClip(graphics);
				switch (flashStage) {
				case 0:
					graphics.setColor(16711680);
					break;
				case 1:
					graphics.setColor(16777215);
					break;
				case 2:
					graphics.setColor(16711680);
					showFlash = false;
					flashStage = -1;
					break;
				}
				graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				flashStage++;
			}
			// The loading screens also advance loadStage; see the field comment for the order.
			// Stage 11 stays until update sets 1.
			if (loading) {
				switch (loadStage) {
				case 0:
				case 7:
				case 10:
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.setColor(16777215);
					graphics.drawString("\u52a0\u8f7d\u4e2d.", 0, GameConfig.screenHeight, 36);
					if (loadStage == 7) {
						loadStage = 8;
					} else if (loadStage == 0) {
						loadStage = 4;
					} else if (loadStage == 10) {
						loadStage = 11;
					}
					break;
				case 1:
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.setColor(16777215);
					graphics.drawString("\u52a0\u8f7d\u4e2d..", 0, GameConfig.screenHeight, 36);
					loadStage = 0;
					loading = false;
					break;
				case 4:
					graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.setColor(0);
					graphics.setColor(16777215);
					graphics.drawString("\u52a0\u8f7d\u4e2d...", 0, GameConfig.screenHeight, 36);
					if (screenState == 4) {
						loadStage = 3;
					} else if (screenState == 1) {
						loadStage = 5;
					} else if (screenState == 0) {
						loadStage = 2;
					}
					break;
				case 8:
					graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.setColor(16777215);
					graphics.drawString("\u52a0\u8f7d\u4e2d.", 0, GameConfig.screenHeight, 36);
					loadStage = 6;
					break;
				case 11:
					graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					graphics.setColor(16777215);
					graphics.drawString("\u52a0\u8f7d\u4e2d..", 0, GameConfig.screenHeight, 36);
					break;
				}
			}
			// A 176 by 26 box centered across the screen and 15 pixels above the middle, drawn as
			// three nested fills with the text on top.
			if (!tipMessage.equals("")) {
				int boxX = (GameConfig.screenWidth - 176) / 2;
				int boxY = GameConfig.halfHeight - 15;
				graphics.setClip(boxX, boxY, 176, 26);
				graphics.setColor(4469521);
				graphics.fillRect(boxX, boxY, 176, 26);
				graphics.setColor(15654314);
				graphics.fillRect(boxX + 1, boxY + 1, 174, 24);
				graphics.setColor(3351057);
				graphics.fillRect(boxX + 2, boxY + 2, 172, 22);
				graphics.setColor(15524828);
				graphics.drawString(tipMessage, GameConfig.halfWidth, boxY + 2, 17);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Hidden under needsRedraw and in state 7. The second bar sits at y 40 when the first shows
	 * and takes y 20 otherwise.
	 */
	private static void paintMissionBars(Graphics g) {
		if (GameConfig.needsRedraw) {
			return;
		}
		if (screenState == 7) {
			return;
		}
		if (showMissionBar) {
			missionBar.draw(g, 137, 20);
		}
		if (showSideBar) {
			stepBar.draw(g, 137, showMissionBar ? 40 : 20);
		}
	}

	/**
	 * Under needsRedraw only the exit label at the bottom right is drawn. Otherwise the HP bar is
	 * clipped to barWidth over 82 pixels and blinks, shown two frames in four, when curHp is under
	 * 100 in attack mode.
	 */
	private void paintHud(Graphics g) {
		if (GameConfig.needsRedraw) {
			DrawUtil.resetClip(g);
			DrawUtil.drawOutlinedString(g, "\u9000\u51fa", GameConfig.screenWidth, GameConfig.screenHeight, 7920365, 2487, 40);
			return;
		}
		DrawUtil.resetClip(g);
		g.drawImage(uiImages[7], GameConfig.screenWidth, 0, 24);
		g.drawImage(uiImages[4], GameConfig.screenWidth - 35, 2, 24);
		DrawUtil.drawFrame(g, uiImages[8], targetMode, GameConfig.screenWidth - 29, 4, 25, 25);
		int hpBarWidth = DrawUtil.barWidth(82, heroes[0].curHp, heroes[0].maxHp);
		g.setClip(GameConfig.screenWidth - 35 - 82, 2, hpBarWidth, 9);
		if (heroes[0].curHp >= 100 || !attackMode || frameCounter % 4 > 1) {
			g.drawImage(uiImages[6], GameConfig.screenWidth - 35 - 82, 2, 0);
		}
		for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
			// The first skill icon uses tile 1 until skills[0] is triggered.
			DrawUtil.drawGridTile(g, uiImages[2], !skills[0].triggered && slotIndex == 0 ? 1 : 0, slotIndex,
					74 + slotIndex * 27, GameConfig.screenHeight - 24, 21, 21);
		}
		DrawUtil.drawFrame(g, uiImages[5], 0, 0, GameConfig.screenHeight - 17, 17, 17);
		DrawUtil.drawFrame(g, uiImages[5], 1, GameConfig.screenWidth - 17, GameConfig.screenHeight - 17, 17, 17);
		DrawUtil.resetClip(g);
		for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
			g.drawImage(uiImages[3], 71 + slotIndex * 27, GameConfig.screenHeight, 36);
		}
		g.drawImage(uiImages[1], 171, GameConfig.screenHeight, 36);
		DrawUtil.drawRegion(g, uiImages[1], 0, 0, 21, 19, 50, GameConfig.screenHeight - 19, 2);
		g.drawImage(uiImages[0], 153, GameConfig.screenHeight, 36);
		DrawUtil.drawNumber(g, uiImages[9], 166, GameConfig.screenHeight - 8, 5, 7,
				DrawUtil.digitCount(MenuScreen.stoneCount), MenuScreen.stoneCount, 4);
		DrawUtil.drawNumber(g, uiImages[9], 96, GameConfig.screenHeight - 29, 5, 7, 1, 0, 4);
		DrawUtil.drawNumber(g, uiImages[9], 123, GameConfig.screenHeight - 29, 5, 7, 1, 7, 4);
		DrawUtil.drawNumber(g, uiImages[9], 150, GameConfig.screenHeight - 29, 5, 7, 1, 3, 4);
		// The HP text moves 4 pixels further left for a three-digit maxHp. Example: maxHp 700 puts
		// maxHp at width minus 50 and the separator frame at width minus 67, with curHp written
		// right-aligned before it.
		int hpTextRight = DrawUtil.digitCount(heroes[0].maxHp) == 3 ? GameConfig.screenWidth - 50
				: GameConfig.screenWidth - 46;
		DrawUtil.drawFrame(g, uiImages[9], 10,
				hpTextRight - DrawUtil.digitCount(heroes[0].maxHp) * 4 - 5, 13, 5, 7);
		DrawUtil.drawNumber(g, uiImages[9], hpTextRight, 13, 5, 7,
				DrawUtil.digitCount(heroes[0].maxHp), heroes[0].maxHp, 4);
		DrawUtil.drawNumber(g, uiImages[9],
				hpTextRight - DrawUtil.digitCount(heroes[0].maxHp) * 4 - 5, 13, 5, 7,
				DrawUtil.digitCount(heroes[0].curHp), heroes[0].curHp, 4);
	}

	/**
	 * Undoes initEffect for the given scene type, so it must receive the type that is still
	 * active. System.gc runs whatever the type.
	 */
	public final void releaseResources(int type) {
		switch (type) {
		case 3:
		case 1:
			snowCount = 0;
			snowPositions = null;
			if (cloudEffect != null) {
				cloudEffect.release();
				cloudEffect = null;
			}
			for (int i = 0; i < effectImages.length; i++) {
				effectImages[i] = null;
			}
			effectImages = null;
			effectParticles = (int[][]) null;
			break;
		case 2:
			// Type 2 expects cloudEffect to exist, as initEffect type 2 always creates it.
			cloudEffect.release();
			cloudEffect = null;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			for (int i = 0; i < particleArray.length; i++) {
				if (particleArray[i] != null) {
					particleArray[i] = null;
				}
			}
			if (particleImage != null) {
				particleImage = null;
			}
			break;
		case 8:
			if (betaArcImg != null) {
				betaArcImg = null;
			}
			break;
		}
		System.gc();
	}

	/**
	 * Builds the weather for a scene type and records it in sceneType. Types 1 and 3 get dark
	 * bands and falling drops, type 2 a drifting cloud, types 4 to 7 ten particles with an image,
	 * and type 8 a tiled image; other types build nothing.
	 */
	public final void initEffect(int type) {
		switch (type) {
		case 3:
		case 1: {
			// Example with a width of 240: 240 / 20 * 32 gives 384, and each random position p
			// becomes x = p % 12 * 20 and y = p / 12 * 10.
			snowCount = GameConfig.screenWidth / 20 * 32;
			snowPositions = new short[20];
			for (int i = 0; i < 20; i += 2) {
				int pos = DrawUtil.random(snowCount);
				snowPositions[i] = (short) (pos % 12 * 20);
				snowPositions[i + 1] = (short) (pos / 12 * 10);
			}
			// The int arrays start at 0, so OR-ing only alpha gives black pixels at two alpha
			// levels. effectImages[1] is the denser band, and it is the only one the painter
			// draws.
			int[][] colors = new int[2][GameConfig.screenWidth << 4];
			for (int i = 0; i < GameConfig.screenWidth << 4; i++) {
				colors[0][i] |= 0x66000000;
				colors[1][i] |= 0x33000000;
			}
			effectImages = new Image[2];
			effectImages[1] = Image.createRGBImage(colors[0], GameConfig.screenWidth, 16, true);
			effectImages[0] = Image.createRGBImage(colors[1], GameConfig.screenWidth, 16, true);
			// One cell per 20 by 10 pixels; a sixth of the cells become drops. Example: 240 by 320
			// gives 384 cells and 64 drops, stored as 128 ints per row. Values 1 to n are swapped
			// at random into the back half, and drops take their cells from the front.
			int[] snow = new int[GameConfig.screenWidth / 20 * (GameConfig.screenHeight / 10)];
			effectParticles = new int[2][snow.length * 1 / 6 * 2];
			int index = snow.length - 1;
			for (int i = 0; i < snow.length; i++) {
				snow[i] = i + 1;
			}
			for (int i = 0; i < snow.length >> 1; i++) {
				int temp = DrawUtil.random(snow.length);
				int rand = snow[temp];
				snow[temp] = snow[index];
				snow[index] = rand;
				index--;
			}
			// Each coordinate keeps its current value in the low 16 bits and its restart value in the high 16 bits.
			for (int i = 0, offset = 0; i < effectParticles[0].length; i += 2, offset++) {
				// Cell number c gives x = (c % 12 + 1) * 20 and y = (c / 12 + 1) * 10, on a fixed
				// grid of 12 columns. Example: c = 30 gives x 140 and y 30.
				effectParticles[0][i] = (snow[offset] % 12 + 1) * 20;
				effectParticles[0][i + 1] = (snow[offset] / 12 + 1) * 10;
				// The restart point lies back along the fall slope of one left per two down. If
				// that reaches the top first, it starts at (x + y / 2, 0); otherwise at the right
				// edge, at y - 2 * (width - x). Example: width 240 with (140, 30) restarts at
				// (155, 0).
				if (effectParticles[0][i + 1] - (GameConfig.screenWidth - effectParticles[0][i] << 1) < 0) {
					int left = effectParticles[0][i];
					effectParticles[0][i] = effectParticles[0][i] | (left + (effectParticles[0][i + 1] >> 1)) << 16;
				} else {
					int top = effectParticles[0][i + 1];
					effectParticles[0][i + 1] |= top - (GameConfig.screenWidth - effectParticles[0][i] << 1) << 16;
					effectParticles[0][i] = effectParticles[0][i] | GameConfig.screenWidth << 16;
				}
				// Per drop: the first value feeds drawRainDrop and the second is the fall speed.
				effectParticles[1][i] = DrawUtil.random(3) * 5 + 3;
				effectParticles[1][i + 1] = DrawUtil.random(15) + 5;
			}
			lightningState = 1;
			break;
		}
		case 2:
			effectParticles = new int[1][3];
			// The cloud starts 30 pixels past the view's right edge in world coordinates, at a
			// random height within the view.
			effectParticles[0][0] = Camera.tileCol * Camera.TILE + GameConfig.screenWidth + 30;
			effectParticles[0][1] = Camera.tileRow * Camera.TILE + DrawUtil.random(GameConfig.screenHeight);
			effectParticles[0][2] = DrawUtil.random(4) + 2;
			cloudEffect = new ActionSprite("/animationFile/yun", 0);
			cloudEffect.setAction(0);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			for (int i = 0; i < particleArray.length; i++) {
				particleArray[i] = new HitEffect(DrawUtil.randomRange(50, 250), DrawUtil.randomRange(280, 320),
						DrawUtil.randomRange(-3, 3), DrawUtil.randomRange(-2, -5), DrawUtil.randomRange(2, 50),
						DrawUtil.random(4));
			}
			// Types 4 to 7 load the images lizi1 to lizi4.
			particleImage = DrawUtil.loadImage("/CG/lizi" + (type - 3) + ".png");
			break;
		case 8:
			betaArcImg = DrawUtil.loadImage("/systemmenu/memory.png");
			break;
		}
		sceneType = type;
		System.gc();
	}

	private void paintBackgroundEffect(Graphics g, int type) {
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		switch (type) {
		case 0:
			return;
		case 1:
		case 3: {
			// The lightning roll happens only in state 1, so one flash sequence finishes before
			// the next can start.
			if (lightningState == 1 && DrawUtil.random(100) < 5) {
				lightningState = -2;
			}
			int rows = GameConfig.screenHeight >> 4;
			switch (lightningState) {
			case -2:
				g.setColor(16777215);
				g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				lightningState++;
				break;
			case -1:
				lightningState++;
				break;
			case 0:
				lightningState++;
				break;
			case 1:
				for (int row = 0; row < rows; row++) {
					// This runs only in state 1, so the image drawn is always effectImages[1],
					// tiled in 16-pixel rows.
					g.drawImage(effectImages[lightningState], 0, row << 4, 20);
				}
				break;
			}
			g.setColor(14345455);
			int length = effectParticles[0].length;
			for (int i = 0; i < length; i += 2) {
				// Each frame a drop moves left by its speed and down by twice its speed, the slope
				// its restart point was chosen on.
				effectParticles[0][i] -= effectParticles[1][i + 1];
				effectParticles[0][i + 1] += effectParticles[1][i + 1] << 1;
				DrawUtil.drawRainDrop(g, effectParticles[1][i] & 0xFFFF, effectParticles[0][i] & 0xFFFF,
						(effectParticles[0][i + 1] & 0xFFFF) - 13, type);
				// The masks test the current values. A drop restarts near the left edge, below the
				// screen, or on a 10% roll each frame, and gets new random values.
				if ((effectParticles[0][i] & 0xFFF) < 6
						|| (effectParticles[0][i + 1] & 0xFFF) > GameConfig.screenHeight
						|| DrawUtil.random(100) < 10) {
					// restart the drop from the position stored in the high 16 bits
					int startX = effectParticles[0][i] >> 16;
					effectParticles[0][i] = effectParticles[0][i] & ~0xFFFF | startX & 0xFFFF;
					int startY = effectParticles[0][i + 1] >> 16;
					effectParticles[0][i + 1] = effectParticles[0][i + 1] & ~0xFFFF | startY & 0xFFFF;
					effectParticles[1][i] = DrawUtil.random(3) * 5 + 3;
					effectParticles[1][i + 1] = DrawUtil.random(15) + 5;
				}
			}
			break;
		}
		case 2:
			for (int i = 0; i < effectParticles.length; i++) {
				// World positions are turned into screen positions through the camera's tile
				// origin and pixel offset.
				int x = effectParticles[i][0] + Camera.offsetX - Camera.tileCol * Camera.TILE;
				int y = effectParticles[i][1] + Camera.offsetY - Camera.tileRow * Camera.TILE;
				cloudEffect.draw(g, x, y);
				effectParticles[i][0] -= effectParticles[i][2];
				if (x < -70 || y > GameConfig.screenHeight + 30 || y < -30) {
					effectParticles[0][0] = Camera.tileCol * Camera.TILE + GameConfig.screenWidth + 30;
					effectParticles[0][1] = Camera.tileRow * Camera.TILE + DrawUtil.random(GameConfig.screenHeight);
					effectParticles[i][2] = DrawUtil.random(4) + 2;
				}
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			for (int i = 0; i < particleArray.length; i++) {
				particleArray[i].draw(g, particleImage);
			}
			break;
		case 8:
			DrawUtil.fillTiled(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, betaArcImg);
			return;
		}
	}

	private void clearOverlay() {
		// Both the image slots and the animation are dropped, and the animation is released first.
		for (int i = 0; overlayImages != null && i < overlayImages.length; i++) {
			overlayImages[i] = null;
		}
		overlayImages = null;
		if (overlayAnim != null) {
			overlayAnim.release();
			overlayAnim = null;
		}
	}

	/**
	 * When not loading, advances the frame counter, the mission panel and the work for the current
	 * screenState; when loading, performs the loadStage transition. In both cases popups then age
	 * and slide, the ones 30 frames old are removed, and particles of types 4 to 7 move.
	 */
	public final void update() {
		try {
			if (!loading) {
				frameCounter++;
				// The wrap keeps the counter positive; only its remainders by 4 and 8 are read.
				if (frameCounter > 1000000) {
					frameCounter = 0;
				}
				if (showMissionPanel) {
					missionPanel.update();
				}
				switch (screenState) {
				case 0:
					if (attackMode) {
						updateTime();
					}
					if (!suckingMode && !heroMoving) {
						// keyState bits are held keys, so the hero walks every frame a direction
						// is held.
						moveHero(ActionUtil.keyState, true);
					}
					updateAll();
					boolean missionFinished = false;
					if (showMissionBar) {
						// When a bar's action 0 finishes it moves on to action 1.
						missionFinished = missionBar.update();
						if (missionFinished && missionBar.action == 0) {
							missionBar.setAction(1);
						}
					}
					boolean sideFinished = false;
					if (showSideBar) {
						sideFinished = stepBar.update();
						if (sideFinished && stepBar.action == 0) {
							stepBar.setAction(1);
						}
					}
					break;
				case 1:
					FieldDirector.update();
					break;
				case 4:
					subScreen.update();
					break;
				case 7:
					FieldDirector.screen.menuPanel.tick();
					break;
				case 8:
					matchPanel.update();
					break;
				case 10:
					zifuPanel.update();
					break;
				}
			} else {
				switch (loadStage) {
				case 2:
					// Entering battle from the field: a new BattleScene2 with its intro flags, and
					// both screenState and renderMode set to 4.
					subScreen = new BattleScene2();
					subScreen.startBattle();
					BattleScene2.freshBattle = true;
					BattleScene2.showIntro = true;
					renderMode = 4;
					screenState = 4;
					loadStage = 1;
					break;
				case 3:
					// Leaving a field battle: the scene's music restarts, the camera is restored
					// and control returns to state 0.
					subScreen.endBattle();
					System.gc();
					GameConfig.soundPlayer.fileName = FieldDirector.musicId + ".mid";
					if (GameConfig.soundEnabled) {
						GameConfig.soundPlayer.stop();
						GameConfig.soundPlayer.setLoopCount(-1);
						GameConfig.soundPlayer.play();
					}
					Camera.restore();
					renderMode = 0;
					screenState = 0;
					loadStage = 1;
					break;
				case 5:
					// From an event, this starts a battle when the map is showing and goes back to
					// map painting when a battle is showing; screenState stays 1 either way.
					if (renderMode == 0) {
						subScreen = new BattleScene2();
						subScreen.startBattle();
						renderMode = 4;
						loadStage = 1;
					} else if (renderMode == 4) {
						renderMode = 0;
						loadStage = 1;
					}
					break;
				case 6:
					// Like stage 3, but control returns to FieldDirector in state 1.
					subScreen.endBattle();
					System.gc();
					GameConfig.soundPlayer.fileName = FieldDirector.musicId + ".mid";
					if (GameConfig.soundEnabled) {
						GameConfig.soundPlayer.stop();
						GameConfig.soundPlayer.setLoopCount(-1);
						GameConfig.soundPlayer.play();
					}
					Camera.restore();
					renderMode = 0;
					screenState = 1;
					loadStage = 1;
					break;
				case 11:
					// Stage 11 always switches to the track 5.mid.
					GameConfig.soundPlayer.fileName = "5.mid";
					if (GameConfig.soundEnabled) {
						GameConfig.soundPlayer.stop();
						GameConfig.soundPlayer.setLoopCount(-1);
						GameConfig.soundPlayer.play();
					}
					loadStage = 1;
					break;
				}
			}
			if (floatingTexts != null) {
				for (int i = 0; i < floatingAges.length; i++) {
					floatingAges[i]++;
					// Row i slides up 3 pixels per frame until it reaches its slot at i * 15 + 20;
					// slots 15 apart keep it on that multiple of 3.
					if (floatingY[i] != i * 15 + 20) {
						floatingY[i] -= 3;
					}
				}
			}
			// The oldest popup is always at index 0, and it is removed while 30 frames old.
			// Example: ages 30 and 12 leave one row with age 12, whose slot is now 20, so it
			// slides up.
			while (floatingTexts != null && floatingAges[0] == 30) {
				if (floatingAges.length == 1) {
					floatingTexts = (int[][]) null;
					floatingAges = null;
					floatingY = null;
				} else {
					int[][] newAdd = new int[floatingTexts.length - 1][2];
					int[] newAge = new int[floatingTexts.length - 1];
					int[] newY = new int[floatingTexts.length - 1];
					for (int j = 1; j < floatingTexts.length; j++) {
						newAdd[j - 1] = floatingTexts[j];
						newAge[j - 1] = floatingAges[j];
						newY[j - 1] = floatingY[j];
					}
					floatingTexts = newAdd;
					floatingAges = newAge;
					floatingY = newY;
				}
			}
			switch (sceneType) {
			case 4:
			case 5:
			case 6:
			case 7:
				for (int i = 0; i < particleArray.length; i++) {
					particleArray[i].update();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes heroHpDrain from the lead's curHp once per elapsed second, stopping at 0, which also
	 * ends attack mode. A gap over two seconds only resets the base; otherwise the base keeps the
	 * remainder. Example: base 1000 and now 2300 drain once and move the base to 2000.
	 */
	private static void updateTime() {
		nowTime = System.currentTimeMillis();
		if (nowTime - lastTickTime > 1000L) {
			if (nowTime - lastTickTime > 2000L) {
				lastTickTime = nowTime;
			} else {
				if (Unlocks.values[5] == 0) {
					// Unlocks.values[5] turns the drain off entirely.
					heroes[0].curHp = heroes[0].curHp - heroHpDrain() > 0 ? heroes[0].curHp - heroHpDrain() : 0;
					if (heroes[0].curHp == 0) {
						attackMode = false;
					}
				}
				lastTickTime = nowTime - (nowTime - lastTickTime) % 1000L;
			}
		}
	}

	/**
	 * Moves the lead one Camera.step in the first direction found in the key bits 1, 2, 4 and 8.
	 * The checks run in order, map block, NPCs and chests, exits, event zones, and the first
	 * nonzero result stops the chain. A blocked move with flag set retries once sideways with flag
	 * cleared.
	 */
	private void moveHero(int action, boolean flag) {
		int movingAction = -1;
		int eventResult = 0;
		if ((action & 1) != 0) {
			movingAction = 0;
			if ((eventResult = Camera.checkBlock(heroes[0].posX, heroes[0].posY - Camera.step)) == 1
					|| eventResult == 0
							&& (eventResult = checkNpcsAndChests(heroes[0].screenX, heroes[0].screenY - Camera.step, 4, 1)) == -1
					|| eventResult == 0
							&& (eventResult = checkExits(heroes[0].posX, heroes[0].posY - Camera.step)) == 1
					|| eventResult == 0
							&& (eventResult = checkEventZones(heroes[0].posX, heroes[0].posY - Camera.step)) == 100) {
				if (flag) {
					moveHero(moveToggle ? 8 : 4, false);
					return;
				}
				moveToggle = !moveToggle;
				return;
			}
			if (eventResult == 0) {
				// The lead does not step past position 0, but the move is still recorded with a
				// zero offset.
				if (heroes[0].posY > 0) {
					heroes[0].moveAndRecord(0, -Camera.step, 0);
				} else {
					heroes[0].moveAndRecord(0, 0, 0);
				}
				// The camera scrolls only while the lead is past the middle of the screen in the
				// walking direction.
				if (heroes[0].screenY < GameConfig.halfHeight) {
					Camera.scroll(0);
				}
			}
		} else if ((action & 2) != 0) {
			movingAction = 1;
			if ((eventResult = Camera.checkBlock(heroes[0].posX, heroes[0].posY + Camera.step)) == 1
					|| eventResult == 0
							&& (eventResult = checkNpcsAndChests(heroes[0].screenX, heroes[0].screenY + Camera.step, 5, 0)) == -1
					|| eventResult == 0
							&& (eventResult = checkExits(heroes[0].posX, heroes[0].posY + Camera.step)) == 1
					|| eventResult == 0
							&& (eventResult = checkEventZones(heroes[0].posX, heroes[0].posY + Camera.step)) == 100) {
				if (flag) {
					moveHero(moveToggle ? 8 : 4, false);
					return;
				}
				moveToggle = !moveToggle;
				return;
			}
			if (eventResult == 0) {
				if (heroes[0].posY < Camera.maxY) {
					heroes[0].moveAndRecord(0, Camera.step, 1);
				} else {
					heroes[0].moveAndRecord(0, 0, 1);
				}
				if (heroes[0].screenY > GameConfig.halfHeight) {
					Camera.scroll(1);
				}
			}
		} else if ((action & 4) != 0) {
			movingAction = 2;
			if ((eventResult = Camera.checkBlock(heroes[0].posX - Camera.step, heroes[0].posY)) == 1
					|| eventResult == 0
							&& (eventResult = checkNpcsAndChests(heroes[0].screenX - Camera.step, heroes[0].screenY, 6, 3)) == -1
					|| eventResult == 0
							&& (eventResult = checkExits(heroes[0].posX - Camera.step, heroes[0].posY)) == 1
					|| eventResult == 0
							&& (eventResult = checkEventZones(heroes[0].posX - Camera.step, heroes[0].posY)) == 100) {
				if (flag) {
					moveHero(moveToggle ? 1 : 2, false);
					return;
				}
				moveToggle = !moveToggle;
				return;
			}
			if (eventResult == 0) {
				if (heroes[0].posX > 0) {
					heroes[0].moveAndRecord(-Camera.step, 0, 2);
				} else {
					heroes[0].moveAndRecord(0, 0, 2);
				}
				if (heroes[0].screenX < GameConfig.halfWidth) {
					Camera.scroll(2);
				}
			}
		} else if ((action & 8) != 0) {
			movingAction = 3;
			if ((eventResult = Camera.checkBlock(heroes[0].posX + Camera.step, heroes[0].posY)) == 1
					|| eventResult == 0
							&& (eventResult = checkNpcsAndChests(heroes[0].screenX + Camera.step, heroes[0].screenY, 7, 2)) == -1
					|| eventResult == 0
							&& (eventResult = checkExits(heroes[0].posX + Camera.step, heroes[0].posY)) == 1
					|| eventResult == 0
							&& (eventResult = checkEventZones(heroes[0].posX + Camera.step, heroes[0].posY)) == 100) {
				if (flag) {
					moveHero(moveToggle ? 1 : 2, false);
					return;
				}
				moveToggle = !moveToggle;
				return;
			}
			if (eventResult == 0) {
				if (heroes[0].posX < Camera.maxX) {
					heroes[0].moveAndRecord(Camera.step, 0, 3);
				} else {
					heroes[0].moveAndRecord(0, 0, 3);
				}
				if (heroes[0].screenX > GameConfig.halfWidth) {
					Camera.scroll(3);
				}
			}
		}
		// A free step also walks the followers and keeps the lead in walking action direction + 4.
		if (movingAction >= 0 && eventResult == 0) {
			// followers replay the step recorded by the party member in front of them
			for (int i = 1; i < heroes.length; i++) {
				if (heroes[i - 1].historyFull) {
					// moveHistory holds triples of dx, dy and direction. Walking actions are the
					// facing plus 4, and idle actions are the facing 0 to 3.
					if (((Animation) heroes[i]).action != heroes[i - 1].moveHistory[heroes[i - 1].historyIndex * 3 + 2] + 4) {
						heroes[i].setAction(heroes[i - 1].moveHistory[heroes[i - 1].historyIndex * 3 + 2] + 4);
					}
					heroes[i].moveAndRecord(heroes[i - 1].moveHistory[heroes[i - 1].historyIndex * 3],
							heroes[i - 1].moveHistory[heroes[i - 1].historyIndex * 3 + 1],
							heroes[i - 1].moveHistory[heroes[i - 1].historyIndex * 3 + 2]);
				}
			}
			if (((Animation) heroes[0]).action != movingAction + 4) {
				heroes[0].setAction(movingAction + 4);
			}
		} else if (movingAction == -1) {
			for (int i = 0; i < heroes.length; i++) {
				if (((Animation) heroes[i]).action >= 4) {
					heroes[i].setAction(((Animation) heroes[i]).action % 4);
				}
			}
		}
		// An event result of 1 or more stops the party in idle facings, hands control to
		// FieldDirector with screenState 1 and ends attack mode unless heroSafe is set, which is
		// used up. A 100 from checkEventZones leaves through the blocked branch earlier and never
		// gets here.
		if (eventResult >= 1) {
			heroes[0].setAction(movingAction);
			for (int i = 1; i < heroes.length; i++) {
				heroes[i].setAction(((Animation) heroes[i]).action % 4);
			}
			FieldDirector.startEvent(eventResult);
			screenState = 1;
			if (attackMode) {
				if (heroSafe) {
					heroSafe = false;
				} else {
					attackMode = false;
				}
			}
		}
		if (eventResult >= 50) {
			FieldDirector.startEvent(eventResult);
			screenState = 1;
			if (attackMode) {
				if (heroSafe) {
					heroSafe = false;
					return;
				}
				attackMode = false;
			}
		}
	}

	/**
	 * Runs once per frame: advances all sprites, finishes chest openings, runs the suck and attack
	 * animations, sorts for drawing, then tests active monsters against the lead. It returns after
	 * the first monster that touches the hero, so one contact at most is handled per frame.
	 */
	public static final void updateAll() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].updatePosition();
			sprites[i].update();
		}
		for (int j = 0; j < chests.length; j++) {
			if (((Animation) chests[j]).action == 1 && chests[j].isFinished()) {
				chests[j].setAction(2);
			}
		}
		if (suckingMode) {
			// Suck action 0 is the intro. When it finishes, action 1 starts and every active
			// monster is set to chase with action 4.
			if (suckAnim.action == 0) {
				if (suckAnim.update()) {
					suckAnim.setAction(1);
					if (monsters != null && screenState == 0) {
						for (int km = 0; km < monsters.length; km++) {
							if (monsters[km].active) {
								monsters[km].forceChase = true;
								monsters[km].setAction(4);
							}
						}
					}
				}
			} else {
				suckAnim.update();
				suckLightAnim.update();
			}
		}
		// When the attack intro ends, the lead takes action 1, the overlay switches to its
		// targetMode loop and input is freed.
		if (attackMode && heroAnimation.action == 1 && heroAnimation.update()) {
			heroes[0].setAction(1);
			heroAnimation.setAction(targetMode + 6);
			heroMoving = false;
		}
		// insertion sort by y, then by depth, so sprites are drawn back to front
		for (int i = 1; i < sprites.length; i++) {
			int j = i;
			int k = i - 1;
			while (sprites[j].screenY < sprites[k].screenY
					|| sprites[j].screenY == sprites[k].screenY && sprites[j].depth > sprites[k].depth) {
				Animation temp = sprites[j];
				sprites[j] = sprites[k];
				sprites[k] = temp;
				if (--k < 0 || --j < 0) {
					break;
				}
			}
		}
		if (monsters != null && screenState == 0) {
			for (int km = 0; km < monsters.length; km++) {
				if (monsters[km].active) {
					monsters[km].update();
					monsters[km].moveBy(0, 0);
					// A touch outside attack and suck modes deactivates the monster, passes its
					// battleId to the battle and starts loading at stage 0.
					if (monstersEnabled && monsters[km].containsPoint(heroes[0].screenX, heroes[0].screenY, attackMode)) {
						if (!attackMode && !suckingMode) {
							monsters[km].active = false;
							monsters[km].updatePosition();
							BattleScene2.battleId = monsters[km].battleId;
							loading = true;
							loadStage = 0;
						} else {
							// Each drained monster lowers suckCount. The last one flashes the
							// screen, ends suck mode and stops the shake, and every drained
							// monster pays applyBattleResult.
							if (suckingMode) {
								if (suckCount > 1) {
									suckCount--;
								} else {
									showFlash = true;
									System.out.println("\u5438\u5b8c\u4e86");
									suckingMode = false;
									suckCount = 0;
									heroes[0].setAction(5);
									FieldDirector.shaking = false;
								}
								applyBattleResult();
							} else if (attackMode) {
								// While canAct(targetMode) holds, each touching frame takes 10 hp.
								// Once it fails, targetMode 0 kills with battle rewards, 2 kills
								// with a random reward, and 1 only plays action 4.
								if (monsters[km].canAct(targetMode)) {
									monsters[km].hp -= 10;
									monsters[km].setAction(4);
								}
								if (!monsters[km].canAct(targetMode)) {
									switch (targetMode) {
									case 0:
										monsters[km].hp = 0;
										monsters[km].setAction(4);
										applyBattleResult();
										break;
									case 1:
										monsters[km].setAction(4);
										break;
									case 2:
										monsters[km].hp = 0;
										monsters[km].setAction(4);
										spawnRandomReward();
										break;
									}
								}
							}
							if (!attackMode) {
								monsters[km].active = false;
								monsters[km].forceChase = false;
								return;
							}
							// A monster that can no longer act is removed and plays effect 0 for
							// targetMode 0, otherwise effect 1.
							if (!monsters[km].canAct(targetMode)) {
								monsters[km].active = false;
								monsters[km].moving = true;
								monsters[km].playEffect(targetMode == 0 ? 0 : 1);
								monsters[km].forceChase = false;
								return;
							}
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Only a roll above 50 pays: above 90 gives a stone, otherwise kind 7, 8 or 9 gives item 105,
	 * 94 or 95 with a popup of that kind. Any other kind shows the popup only.
	 */
	private static void spawnRandomReward() {
		int roll;
		if ((roll = DrawUtil.random(100)) > 50) {
			if (roll > 90) {
				addFloatingText(3, 1);
				MenuScreen.stoneCount++;
				return;
			}
			int kind;
			addFloatingText(kind = DrawUtil.randomRange(7, 9), 1);
			int itemId;
			switch (kind) {
			case 7:
				itemId = 105;
				break;
			case 8:
				itemId = 94;
				break;
			case 9:
				itemId = 95;
				break;
			default:
				return;
			}
			MenuScreen.addItemToSlots(itemId, 1);
		}
	}

	private static void applyBattleResult() {
		int itemCount = 0;
		int temp;
		if ((temp = DrawUtil.random(100)) >= 500) {
			if (temp < 10) {
				itemCount = 2;
			} else if (temp < 20) {
				itemCount = 3;
			}
		} else {
			itemCount = 3;
		}
		// slotData holds pairs, so its length is halved to get the number that can be drawn.
		int slotPairs = FieldDirector.slotData.length / 2;
		int boxLength;
		byte[] drawBox = new byte[boxLength = itemCount * 2];
		int expGain = 0;
		int goldGain = 0;
		// Each draw copies a random pair and adds luck / (80 + killCount / 10 * 10) exp and 12
		// gold. Example: killCount 25 and luck 300 give a divisor of 100, so three draws give 9
		// exp and 36 gold.
		for (int i = 0; i < boxLength; i += 2) {
			int pick = DrawUtil.random(slotPairs);
			drawBox[i] = FieldDirector.slotData[pick * 2];
			drawBox[i + 1] = FieldDirector.slotData[pick * 2 + 1];
			int divisor = 80 + killCount / 10 * 10;
			expGain += heroes[0].luck / divisor;
			goldGain += 12;
		}
		int multiplier;
		// Gold is multiplied by twice Unlocks.values[3], or by 1 when that is 0, then split by
		// party size. Example: 36 gold, values[3] of 1 and two heroes give a share of 36.
		if ((multiplier = Unlocks.values[3] * 2) == 0) {
			multiplier = 1;
		}
		int share = goldGain * multiplier / heroes.length;
		MenuScreen.gold += share;
		addFloatingText(6, expGain);
		addFloatingText(5, share);
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].exp += expGain;
			// tryLevelUp is repeated until it returns false, so one large gain can raise several
			// levels.
			while (heroes[i].tryLevelUp()) {
			}
		}
	}

	/**
	 * Sets the flag read by the suck key and the first HUD icon; skills[index] must already exist.
	 */
	public static void unlockSkill(int index) {
		skills[index].triggered = true;
	}

	/**
	 * Hero hitbox against exit rectangles given in 24-pixel tiles: 11 pixels either side, 10 above
	 * and 4 below. Each row holds the corners, target scene and entry. A matching drop triple
	 * (mission index, state, event id) turns the exit into event 2 instead.
	 */
	private static int checkExits(int heroX, int heroY) {
		for (int i = 0; i < zoneRects.length; i++) {
			if (heroX + 11 >= zoneRects[i][0] * 24
					&& heroX - 11 <= zoneRects[i][2] * 24 + 24
					&& heroY + 4 >= zoneRects[i][1] * 24
					&& heroY - 10 < zoneRects[i][3] * 24 + 24) {
				for (int j = 0; j < zoneDrops[i].length; j += 3) {
					if (missionData[zoneDrops[i][j]] == zoneDrops[i][j + 1]) {
						FieldDirector.zoneEventId = zoneDrops[i][j + 2];
						return 2;
					}
				}
				// A plain exit sets the target scene and entry and changes the MIDlet state: 11
				// with backToMenu for scene 0, otherwise 4. The loop goes on and the result stays
				// 0.
				GameConfig.sceneId = zoneRects[i][4];
				GameConfig.entryId = zoneRects[i][5];
				if (GameConfig.sceneId == 0) {
					GameMIDlet.instance.changeState(11);
					GameConfig.backToMenu = true;
				} else {
					GameMIDlet.instance.changeState(4);
				}
			}
		}
		return 0;
	}

	/**
	 * Uses the same hitbox as checkExits. Mode 0: inside, the first drop triple whose mission
	 * state matches gives event 2. Mode 1: the same drop test, but only while outside the
	 * rectangle. Mode 2: inside blocks the move by returning 100.
	 */
	private static int checkEventZones(int n, int n2) {
		for (int i = 0; i < bugbearZones.length; i++) {
			switch (bugbearZones[i][4]) {
			case 0:
				if (n + 11 >= bugbearZones[i][0] * 24
						&& n - 11 <= bugbearZones[i][2] * 24 + 24
						&& n2 + 4 >= bugbearZones[i][1] * 24
						&& n2 - 10 < bugbearZones[i][3] * 24 + 24) {
					for (int j = 0; j < bugbearZoneDrops[i].length; j += 3) {
						if (missionData[bugbearZoneDrops[i][j]] == bugbearZoneDrops[i][j + 1]) {
							FieldDirector.zoneEventId = bugbearZoneDrops[i][j + 2];
							return 2;
						}
					}
				}
				break;
			case 1:
				if (n + 11 >= bugbearZones[i][0] * 24
						&& n - 11 <= bugbearZones[i][2] * 24 + 24
						&& n2 + 4 >= bugbearZones[i][1] * 24
						&& n2 - 10 < bugbearZones[i][3] * 24 + 24) {
					break;
				}
				for (int j = 0; j < bugbearZoneDrops[i].length; j += 3) {
					if (missionData[bugbearZoneDrops[i][j]] == bugbearZoneDrops[i][j + 1]) {
						FieldDirector.zoneEventId = bugbearZoneDrops[i][j + 2];
						return 2;
					}
				}
				break;
			case 2:
				if (n + 11 >= bugbearZones[i][0] * 24
						&& n - 11 <= bugbearZones[i][2] * 24 + 24
						&& n2 + 4 >= bugbearZones[i][1] * 24
						&& n2 - 10 < bugbearZones[i][3] * 24 + 24) {
					return 100;
				}
				break;
			}
		}
		return 0;
	}

	/**
	 * Probes the six neighborOffsets points around (x, y), first against NPCs of kind 1 that have
	 * flag bit 2 and are active and enabled, then against chests. An NPC hit turns the lead to
	 * heroAction, sets the followers to walking actions and returns the NPC's checkTrigger id.
	 */
	private int checkNpcsAndChests(int x, int y, int heroAction, int triggerAfter) {
		for (int i = 0; i < enemies.length; i++) {
			for (int offset = 0; offset < 12; offset += 2) {
				if (enemies[i].kind == 1 && (enemies[i].flags & 2) != 0 && enemies[i].active && enemies[i].enabled
						&& enemies[i].containsPoint(x + neighborOffsets[offset], y + neighborOffsets[offset + 1])) {
					heroes[0].setAction(heroAction);
					int eid = enemies[i].checkTrigger();
					for (int j = 1; j < heroes.length; j++) {
						heroes[j].setAction(((Animation) heroes[j]).action % 4 + 4);
					}
					// An NPC whose flags equal exactly 4 and that returns -1 keeps its action;
					// every other hit NPC takes triggerAfter.
					if (enemies[i].flags == 4 && eid == -1) {
						return eid;
					}
					enemies[i].setAction(triggerAfter);
					return eid;
				}
			}
		}
		for (int i = 0; i < chests.length; i++) {
			for (int offset = 0; offset < 12; offset += 2) {
				if (chests[i].containsPoint(x + neighborOffsets[offset], y + neighborOffsets[offset + 1])) {
					if (((Animation) chests[i]).action == 0) {
						chests[i].setAction(1);
						// 80% of touches pay gold of min(killCount, 25) * 5 plus random(21). Each
						// later branch rolls afresh: 5% a stone, then 20% 100 gold, then 70% item
						// 80, else item 81. Example: killCount 10 and an extra of 7 give 57 gold.
						if (DrawUtil.random(100) < 80) {
							int tempCoin = (killCount > 25 ? 25 : killCount) * 5 + DrawUtil.random(21);
							addFloatingText(5, tempCoin);
							MenuScreen.gold += tempCoin;
						} else if (DrawUtil.random(100) < 5) {
							addFloatingText(3, 1);
							MenuScreen.stoneCount++;
						} else if (DrawUtil.random(100) < 20) {
							addFloatingText(5, 100);
							MenuScreen.gold += 100;
						} else if (DrawUtil.random(100) < 70) {
							MenuScreen.addItemToSlots(80, 1);
							addFloatingText(2, 1);
						} else {
							addFloatingText(4, 1);
							MenuScreen.addItemToSlots(81, 1);
						}
						// The chest is marked in the game-wide table so the save keeps it open;
						// the result is 0, so a chest touch does not block the move.
						boxOpened[sceneBoxStart[GameConfig.sceneId] + i] = 1;
						return 0;
					}
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Appends a popup row. A first row starts at y 20; later rows start 15 below the last row's
	 * current y, then slide into their slots.
	 */
	private static void addFloatingText(int kind, int value) {
		if (floatingTexts == null) {
			floatingTexts = new int[1][2];
			floatingAges = new int[1];
			floatingY = new int[1];
			floatingTexts[0][0] = kind;
			floatingTexts[0][1] = value;
			floatingAges[0] = 0;
			floatingY[0] = 20;
		} else {
			int[][] newFloatingTexts = new int[floatingTexts.length + 1][2];
			int[] newFloatingAges = new int[floatingTexts.length + 1];
			int[] newFloatingY = new int[floatingTexts.length + 1];
			for (int i = 0; i < floatingTexts.length; i++) {
				newFloatingTexts[i] = floatingTexts[i];
				newFloatingAges[i] = floatingAges[i];
				newFloatingY[i] = floatingY[i];
			}
			newFloatingTexts[newFloatingTexts.length - 1][0] = kind;
			newFloatingTexts[newFloatingTexts.length - 1][1] = value;
			newFloatingAges[newFloatingTexts.length - 1] = 0;
			newFloatingY[newFloatingTexts.length - 1] = floatingY[floatingY.length - 1] + 15;
			floatingTexts = newFloatingTexts;
			floatingAges = newFloatingAges;
			floatingY = newFloatingY;
		}
	}

	/**
	 * Drain per second by sceneType; types above 2 drain nothing.
	 */
	private static int heroHpDrain() {
		switch (sceneType) {
		case 0:
			return 10;
		case 1:
			return 8;
		case 2:
			return 10;
		default:
			return 0;
		}
	}

	/**
	 * Tears down the scene: clears the kill count and images, releases every enemy, chest and
	 * monster, ends a running battle, releases the weather for sceneType, then resets the shared
	 * flags so the next load starts from field state 0.
	 */
	public final void release() {
		killCount = 0;
		for (int i = 0; i < uiImages.length; i++) {
			uiImages[i] = null;
		}
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			enemies[i].release();
			enemies[i] = null;
		}
		enemies = null;
		for (int i = 0; chests != null && i < chests.length; i++) {
			chests[i].release();
			chests[i] = null;
		}
		chests = null;
		for (int i = 0; monsters != null && i < monsters.length; i++) {
			monsters[i].release();
			monsters[i] = null;
		}
		monsters = null;
		for (int i = 0; sprites != null && i < sprites.length; i++) {
			sprites[i] = null;
		}
		sprites = null;
		// Clearing stops at the first null entry.
		for (int i = 0; extraSprites != null && i < extraSprites.length && extraSprites[i] != null; i++) {
			extraSprites[i] = null;
		}
		extraSprites = null;
		Camera.release();
		if (renderMode == 4) {
			subScreen.endBattle();
		}
		FieldDirector.release();
		if (missionPanel != null) {
			missionPanel.dispose();
		}
		if (menuPanel != null) {
			menuPanel.close();
		}
		// Must run before sceneType is reset, since it picks what to free by type.
		releaseResources(sceneType);
		sceneType = 0;
		clearOverlay();
		GameConfig.soundPlayer.stop();
		monstersEnabled = true;
		screenState = 0;
		renderMode = 0;
		loading = false;
		loadStage = 0;
		sceneType = 0;
		hintTimer = 0;
		showMissionPanel = false;
		inMenu = false;
		clearColor = -1;
		showFlash = false;
		flashStage = 0;
	}

	private static void loadExpressionTable() {
		// Layout: a short item count, then per item three UTF strings, three short pairs and one
		// short.
		DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/scene/XExpre.sys"));
		try {
			short itemCount = dataInputStream.readShort();
			System.out.println("\u7269\u54c1" + itemCount + "\u4e2a");
			itemTable = (short[][]) null;
			itemNames = (String[][]) null;
			itemTable = new short[itemCount][7];
			itemNames = new String[itemCount][2];
			for (int index = 0; index < itemTable.length; index++) {
				itemNames[index][0] = dataInputStream.readUTF();
				itemNames[index][1] = dataInputStream.readUTF() + '\u3002'
						+ dataInputStream.readUTF();
				for (int j = 0; j < 3; j++) {
					itemTable[index][j * 2] = dataInputStream.readShort();
					itemTable[index][j * 2 + 1] = dataInputStream.readShort();
				}
				itemTable[index][6] = dataInputStream.readShort();
			}
			System.out.println("-------------------------Expression load over!------------------------->>>OK");
		} catch (Exception e) {
			// A read error prints a message; rows read before it keep their values.
			System.out.println("Expression init Error:at GameScreen static block");
		} finally {
			try {
				dataInputStream.close();
			} catch (Exception e) {
				System.out.println("Expression init Error:at GameScreen static block");
			}
		}
	}

	/** New game: loads the initial mission states and clears the progress. */
	public static void initParty() {
		loadMissionTable();
		// missionDone is sized from missionTitles, so loadMissionList must already have run, as
		// the static initializer does.
		missionDone = new boolean[missionTitles.length];
		firstEntry = true;
		for (int i = 0; i < slotLevels.length; i++) {
			slotLevels[i] = 0;
			slotUnlocked[i] = false;
		}
		bossFlag = false;
		attackMode = false;
		suckingMode = false;
		killCount = 0;
		GameData.strategy = GameConfig.strategyFirst;
	}

	public static void loadMissionTable() {
		DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/scene/XMission.sys"));
		try {
			// The count is an unsigned byte, so at most 255 mission states; each is one byte, and
			// both mission lists start empty.
			int len = dataInputStream.readUnsignedByte();
			System.out.println("\u4efb\u52a1\u4e2a\u6570 " + len);
			missionData = null;
			missionData = new byte[len];
			for (int index = 0; index < len; index++) {
				missionData[index] = dataInputStream.readByte();
			}
			MenuScreen.missions = null;
			MenuScreen.missions = new byte[0];
			MenuScreen.sideMissions = null;
			MenuScreen.sideMissions = new byte[0];
		} catch (Exception e) {
			System.out.println("Mission init Error:at GameScreen static block");
		} finally {
			try {
				dataInputStream.close();
			} catch (Exception e) {
				System.out.println("Mission init Error:at GameScreen static block");
			}
		}
	}

	private static void loadMissionList() {
		// Loaded only once; later calls keep the titles already read.
		if (missionTitles == null) {
			DataInputStream dataInputStream = new DataInputStream(
					"".getClass().getResourceAsStream("/scene/XMissionList.sys"));
			try {
				short missionCount = dataInputStream.readShort();
				missionTitles = new String[missionCount];
				missionDone = new boolean[missionCount];
				for (int index = 0; index < missionCount; index++) {
					missionTitles[index] = dataInputStream.readUTF();
					missionDone[index] = false;
				}
				System.out.println("-------------------------MissionList load over!-------------------->>>OK");
			} catch (Exception e) {
				System.out.println("MissionList init Error:at GameScreen static block");
			} finally {
				try {
					dataInputStream.close();
				} catch (Exception e) {
					System.out.println("MissionList init Error:at GameScreen static block");
				}
			}
		}
	}

	/**
	 * Per entry: one int and 11 shorts, a short skill pair count (with 0 still followed by two
	 * padding shorts), the skill shorts, a name, then a short count of drop pairs.
	 */
	private static void loadBugbearTable() {
		if (monsterStats == null) {
			DataInputStream dataInputStream = new DataInputStream(
					"".getClass().getResourceAsStream("/scene/XBugbear.sys"));
			try {
				// A short entry count sizes all four monster tables before the records are read.
				short len = dataInputStream.readShort();
				System.out.println("\u4e00\u5171" + len + "\u6761");
				monsterStats = new int[len][12];
				monsterSkills = new int[len][];
				monsterNames = new String[len];
				dropTables = new int[len][][];
				short l = 0;
				for (int i = 0; i < len; i++) {
					for (int j = 0; j < 12; j++) {
						if (j == 0) {
							monsterStats[i][j] = dataInputStream.readInt();
						} else {
							monsterStats[i][j] = dataInputStream.readShort();
						}
					}
					l = dataInputStream.readShort();
					monsterSkills[i] = new int[l * 2];
					// A zero skill count still has two padding shorts in the file that must be
					// consumed to stay aligned.
					if (l == 0) {
						dataInputStream.readShort();
						dataInputStream.readShort();
					} else {
						for (int j = 0; j < monsterSkills[i].length; j++) {
							monsterSkills[i][j] = dataInputStream.readShort();
						}
					}
					monsterNames[i] = dataInputStream.readUTF();
					l = dataInputStream.readShort();
					dropTables[i] = new int[l][2];
					for (int j = 0; j < l; j++) {
						dropTables[i][j][0] = dataInputStream.readShort();
						dropTables[i][j][1] = dataInputStream.readShort();
					}
				}
				System.out.println("-------------------------Bugbear load over!-------------------->>>OK");
			} catch (Exception e) {
				System.out.println("Bugbear init Error:at GameScreen static block");
				System.out.println(e);
			} finally {
				try {
					dataInputStream.close();
				} catch (Exception e) {
					System.out.println("Bugbear init Error:at GameScreen static block");
					System.out.println(e);
				}
			}
		}
	}

	private static void loadBoxTable() {
		// box.bin holds an int chest total, an int scene count, then one start index per scene.
		if (boxOpened == null) {
			DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/scene/box.bin"));
			try {
				int boxCount = dataInputStream.readInt();
				System.out.println("\u5b9d\u7bb1\u603b\u4e2a\u6570 = " + boxCount);
				boxOpened = new int[boxCount];
				int sceneCount = dataInputStream.readInt();
				System.out.println("\u573a\u666f\u603b\u6570\u603b\u6570 = " + sceneCount);
				sceneBoxStart = new int[sceneCount];
				for (int i = 0; i < sceneBoxStart.length; i++) {
					sceneBoxStart[i] = dataInputStream.readInt();
					System.out.println("\u573a\u666f" + i + " " + sceneBoxStart[i] + "\u4e2a");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					dataInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
