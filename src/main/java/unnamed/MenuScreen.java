/*
 * Runs the in-game pause menu as a key-driven state machine: handleKey changes rootMenu, page,
 * subState and the cursors, update advances timers and animations each frame, and paint draws
 * whatever those fields select. While rootMenu is true, one of five root rows is highlighted;
 * confirming opens that page's submenu, and setting page to 10 makes the next update close the
 * menu. Inventory rows, mission lists, gold and stone count are static, so other code can change
 * them through the static helpers while the menu is closed. resetState must run before paint,
 * because it loads the images paint indexes, and dispose drops them again. saveRecord writes the
 * whole game state, in a fixed field order, into a slot record plus one record shared by all
 * slots.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-menu view state lives in instance fields, while the inventory, mission lists, gold and stone
 * count are static and so outlive a single MenuScreen; the static helpers below are the only shown
 * writers of those lists.
 */
public final class MenuScreen
{
	/**
	 * True while the five-row root list is shown; page then only picks the highlighted row, and
	 * false means page's submenu owns the keys.
	 */
	public boolean rootMenu = true;
	/**
	 * 0 to 4 are the root rows; 10 is a close request handled in update; 6 and 7 have key handling
	 * below but nothing here sets them.
	 */
	public int page = 0;
	/**
	 * Meaning depends on page; on page 4, 2 and 3 pick a save or load slot, 4 is help, 5 is the
	 * return-to-main prompt, and 6 and 7 are the save and load confirm dialogs, reached by adding
	 * 4 to 2 or 3.
	 */
	public int subState = 0;
	/**
	 * Index into GameScreen.heroes; the item page reuses it as the target chosen in the hero
	 * picker, so leaving a page resets it.
	 */
	private int heroIndex = 0;
	/**
	 * Shared cursor whose range depends on page: tab 0 to 2 on the item and mission pages, row 0
	 * to 5 on the system page, equipment row on the hero page, and save slot 0 to 2 in the slot
	 * picker.
	 */
	private int cursor = 0;
	/**
	 * First visible row of a scrolled list; the selected entry is always itemCursor + scrollRow.
	 */
	private int scrollRow = 0;
	/**
	 * On the item page a cell of the 8 by 4 grid, 0 to 31, with column itemCursor % 8 and row
	 * itemCursor >> 3; it may rest on an empty cell.
	 */
	private int itemCursor = 0;
	/**
	 * Option in the two-entry action popup, or gem slot in the inlay picker.
	 */
	private int subCursor = 0;
	/**
	 * Set when the action popup opens and drawn by paintInfoBox type 1; null until the first
	 * popup.
	 */
	private String actionLabel;
	private String secondaryLabel;
	/**
	 * Written into the save record next to itemCount and zeroed on reset and after loading a slot.
	 */
	public static int savedCount = 0;
	/**
	 * Number of rows of itemSlots in use; rows at or past this index are spare and their contents
	 * are ignored.
	 */
	public static int itemCount = 0;
	/** Items usable in battle, counted by the battle menu. */
	public static int usableCount = 0;
	/**
	 * Each row is {item id, quantity}; ids index GameScreen.itemTable and itemNames. Null until
	 * resetItemData runs.
	 */
	public static byte[][] itemSlots = (byte[][])null;
	/**
	 * Length of missions; addMission and removeMission change both together, and the save writes
	 * this count as a single byte.
	 */
	public static byte missionCount = 0;
	public static byte[] missions = new byte[0];
	public static byte[] sideMissions = new byte[0];
	public static byte[] extraMissions = new byte[0];
	public static byte sideCount = 0;
	public static byte extraCount = 0;
	/**
	 * Added to the hero in equipItem in this order: attack, defense, blockRate, magic, ward, luck,
	 * maxHp, maxMp.
	 */
	private int[] statDeltas = new int[8];
	/**
	 * Active skill ids followed by passive ids for heroIndex, filled by buildSkillList.
	 */
	private int[] skillList;
	/**
	 * The three tab lists hold row indices into itemSlots, not item ids, so they must be rebuilt
	 * after any change to itemSlots.
	 */
	private int[] collectibleList;
	private int[] consumableList;
	private int[] materialList;
	/**
	 * Frame counter advanced by update; with holdFlag set it doubles as the delay before the
	 * equipment info box pops up.
	 */
	public int tick = 0;
	/**
	 * A non-empty value draws a banner over the page, and the next key only clears it.
	 */
	private String message = "";
	/**
	 * Question shown over the save slot list while a save or load waits for confirmation; empty
	 * hides it.
	 */
	private String dialogText = "";
	private Image[] uiImages = null;
	private StringBuffer textBuffer = new StringBuffer();
	/**
	 * Turned on when a description list opens; update only moves scrollOffset while this is true
	 * and the text is taller than scrollMax.
	 */
	private boolean scrolling = false;
	/**
	 * Pixels the description text is shifted up; paint subtracts it from each line's y.
	 */
	private int scrollOffset = 0;
	private int scrollDir = 1;
	/**
	 * Visible height of the description box in pixels; set to 45 when a list opens, matching the
	 * 45-pixel clip in paint.
	 */
	private int scrollMax = 0;
	/**
	 * Pause counter for auto-scroll; counts up to 20 before scrolling and up to 35 before
	 * restarting from the top.
	 */
	private int scrollTimer = 0;
	/**
	 * Wrapped text lines shared by the item and mission descriptions and the help pages; each user
	 * clears it first.
	 */
	private Vector messageLines = new Vector();
	/**
	 * Indexed by weapon type 0 to 2 in useItemOn to name the hero a weapon belongs to.
	 */
	private String[] heroNames = {
		"楚凌天", "悠雨", "白泽"
	};
	private Image blockImage = null;
	private Image cellImage = null;
	private Image gemImage = null;
	private Image cursorImage = null;
	/**
	 * Help is shown six lines per page; pageNo is 1-based and runs from 1 to pageCount.
	 */
	private int pageNo = 0;
	private int pageCount = 0;
	/**
	 * Indexed by the level stored in column 5 of itemTable, so levels must stay within 0 to 9.
	 */
	public static int[] levelColors = {
	  14544622, 14013841, 12248662, 15896320, 52479, 3735511, 16756224, 16711904, 16711475,
	  16711680
	};
	/**
	 * Only set while the hero page is open; paintHeroPage draws it without a null check, so page 0
	 * must not be painted before loadHeroAnimation.
	 */
	private Animation heroAnim = null;
	/**
	 * Set by update once holdFlag is on and tick reaches 10; paint then shows the info box for the
	 * current row, and the next key clears it and restarts the delay.
	 */
	private boolean pendingTrigger = false;
	/**
	 * Passed to paintInfoBox as the box type; reset to 0 on entering the hero row menu, which
	 * selects the equipment description.
	 */
	private int spin = 0;
	private boolean holdFlag = false;
	
	/**
	 * Six rows of the system page; entry 3 is drawn left of centre so the sound on/off word fits
	 * after it.
	 */
	private String[] menuLabels = {
		"继续游戏", "保存游戏", "读取游戏", "声音  ", "游戏帮助", "返回主菜单"
	};
	
	/**
	 * Created when page 3 opens and released when it is left; paintStonePage needs it non-null.
	 */
	private Animation stoneAnim = null;
	public static int gold = 0;
	public static int stoneCount = 0;
	
	/**
	 * Releases any previous hero animation before loading the new one, so only one is held at a
	 * time. Action 1 is picked when HP is under 30 percent of max in integer math; with maxHp 500
	 * the threshold is 150, so curHp 149 gives action 1 and 150 gives action 0.
	 */
	private void loadHeroAnimation(int heroId)
	{
		if (heroAnim != null) {
			heroAnim.release();
			heroAnim = null;
		}
		// below 30% health the hero is shown in its wounded pose
		int glowMode = (GameScreen.heroes[heroId].curHp < (30 * GameScreen.heroes[heroId].maxHp) / 100) ? 1 : 0;
		heroAnim = new Animation("/animationFile/hero10" + heroId, 0);
		heroAnim.setAction(glowMode);
	}
	
	/**
	 * Tabs 0, 1 and 2 map to consumables, collectibles and materials; any other tab yields null,
	 * which callers that read .length cannot take.
	 */
	private int[] getListForTab(int tab)
	{
		switch (tab) {
			case 0: return consumableList;
			case 1: return collectibleList;
			case 2: return materialList;
			default: return null;
		}
	}
	
	/**
	 * Shows a description only when index names an occupied cell; on an empty cell messageLines
	 * keeps the previous text, and paint hides it because the cursor is past the list.
	 */
	private void showListEntry(int index, int maxW, int tab)
	{
		switch (tab) {
			case 0:
				if (index < consumableList.length) {
					showItemInfo(itemSlots[consumableList[index]][0], maxW);
					return;
				}
				break;
			case 1:
				if (index < collectibleList.length) {
					showItemInfo(itemSlots[collectibleList[index]][0], maxW);
					return;
				}
				break;
			case 2:
				if (index < materialList.length) {
					showItemInfo(itemSlots[materialList[index]][0], maxW);
					return;
				}
				break;
		}
	}
	
	/**
	 * Joins the name and description columns of itemNames with a full-width comma before wrapping.
	 */
	private void showItemInfo(int itemIndex, int maxW)
	{
		String line = GameScreen.itemNames[itemIndex][0] + "，" + GameScreen.itemNames[itemIndex][1];
		showText(line, maxW);
	}
	
	/**
	 * Restarts scrolling from the top with a fresh pause, so every new selection is read from its
	 * first line.
	 */
	private void showText(String text, int maxW)
	{
		scrollTimer = 0;
		scrollDir = 1;
		scrollOffset = 0;
		messageLines.removeAllElements();
		DrawUtil.wrapText(messageLines, text, maxW);
	}
	
	/**
	 * New-game reset. All three mission arrays share one empty array, which is harmless because
	 * the add methods always allocate a new array before writing.
	 */
	public static void resetItemData()
	{
		itemCount = 0;
		itemSlots = new byte[10][2];
		savedCount = 0;
		missionCount = 0;
		sideCount = 0;
		extraCount = 0;
		missions = sideMissions = extraMissions = new byte[0];
	}
	
	/**
	 * Returns to the root list on page 0 and reloads the images that paint needs, so it must run
	 * before the menu is first shown and again after dispose.
	 */
	public final void resetState()
	{
		tick = 0;
		cursor = 0;
		subState = 0;
		loadImages();
		rootMenu = true;
		page = 0;
		messageLines.removeAllElements();
		textBuffer.delete(0, textBuffer.length());
	}
	
	/**
	 * Loads the 26 system menu images by file index; paint and the page painters read uiImages[0]
	 * to [25]. The result is always false and callers ignore it.
	 */
	private boolean loadImages()
	{
		blockImage = DrawUtil.loadImage("/gamemenu/block.png");
		cellImage = DrawUtil.loadImage("/fightmenu/-1.png");
		gemImage = DrawUtil.loadImage("/fightmenu/-6.png");
		cursorImage = DrawUtil.loadImage("/gamemenu/34.png");
		uiImages = new Image[26];
		
		for (int idx = 0; idx < uiImages.length; idx++) {
			uiImages[idx] = DrawUtil.loadImage("/systemmenu/" + idx + ".png");
		}
		return false;
	}
	
	public final void update()
	{
		int step;
		
		// long descriptions scroll after a pause and restart from the top
		if (scrolling && (messageLines.size() * DrawUtil.lineHeight > scrollMax)) {
			// Auto-scroll cycle: scrollTimer counts up from 0 while the offset is 0; at 20 the
			// offset grows by one pixel per frame and the timer stops, since the offset is inside
			// the range. At the end offset, lines × lineHeight − scrollMax + 10, the timer runs
			// again, and at 35 both reset. With a line height of 20 and 4 lines, the end is 80 −
			// 45 + 10 = 45, so there is a 20-frame pause, 45 frames of scrolling, about 15 frames
			// of pause, then a restart.
			if (scrollTimer == 20) {
				step = scrollDir * 1;
				scrollOffset += step;
			}
			if (scrollOffset >= messageLines.size() * DrawUtil.lineHeight - scrollMax + 10 || scrollOffset <= 0) {
				scrollTimer += scrollDir;
			}
			if (scrollTimer >= 35) {
				scrollOffset = 0;
				scrollTimer = 0;
			}
		}
		
		switch (page) {
			// Animations only advance while their page's submenu is open, matching when they
			// exist.
			case 3: if (stoneAnim != null && !rootMenu) stoneAnim.update(); break;
			case 0: if (heroAnim != null && !rootMenu) heroAnim.update(); break;
			// Close request: images and the hero animation are released and the mission panel
			// hidden; screenState becomes 0 unless it is already 1.
			case 10:
				dispose();
				GameScreen.showMissionPanel = false;
				if (GameScreen.screenState != 1) {
					GameScreen.screenState = 0;
				}
				break;
		}
		
		// holdFlag is raised when the hero row menu opens, so the info box appears 10 frames after
		// entering it or after the last key.
		if (holdFlag && tick == 10) {
			pendingTrigger = true;
		}
		
		tick++;
		
		// Wraps the counter long before int overflow.
		if (tick > 10000000) tick = 0;
	}
	
	public final void handleKey(int keyCode)
	{
		// Any key while the banner is shown is used up dismissing it, so a banner never lets the
		// same key also act on the page.
		if (!message.equals("")) {
			message = "";
			return;
		}
				
		if (rootMenu) {
			switch (keyCode) {
				// Both keys open the highlighted page, after page-specific setup; pages 1 and 2
				// stay on the root list with a banner when they have nothing to show.
				case -5:
				case -6:
					switch (page) {
						case 0: 
							heroIndex = 0;
							loadHeroAnimation(heroIndex);
							break;
						case 1:
							// The three tab lists are built up front because paintItemPage reads
							// the current tab's list on the first frame.
							if (itemCount == 0) {
								message = "没有任何物品";
								return;
							}
							scrollRow = 0;
							itemCursor = 0;
							consumableList = listConsumables();
							collectibleList = listCollectibles();
							materialList = listMaterials();
							break;
						case 2:
							// Only the first mission list is checked, so a game with only side or
							// extra missions cannot open this page.
							if (missionCount == 0) {
								message = "暂时无任务";
								return;
							}
							GameScreen.showMissionBar = false;
							GameScreen.showSideBar = false;
							break;
						case 3: stoneAnim = new Animation("/animationFile/stone", 0); break;
						default:
							break;
					}
					// Shared by every page that opens: each submenu starts at subState 0 with
					// cursor 0.
					rootMenu = false;
					subState = 0;
					cursor = 0;
					return;
				// Falls through to the final return; the close itself happens in the next update.
				case -7:
					page = 10;
					break;
				// Pre-increment then wrap keeps page in 0 to 4; for example 4 becomes 5 and is
				// replaced by 0.
				case -2:
					page = ++page > 4 ? 0 : page;
					return;
				case -1:
					page = --page < 0 ? 4 : page;
					return;
			}
			return;
		}
		// A key closes the pop-up info box and restarts the 10-frame delay; holdFlag stays on, so
		// the box comes back if the player waits again.
		if (pendingTrigger) {
			pendingTrigger = false;
			tick = 0;
		}
		
		switch (page) {
			case 4:
				switch (subState) {
					case 0: 
						switch (keyCode) {
							case -6:
							case -5:
								
								// Rows of the system list: 0 closes the menu, 1 and 2 open the
								// save and load slot pickers, 3 toggles sound, 4 opens help, and 5
								// asks before returning to the main menu.
								switch (cursor) {
									case 0: page = 10; return;
									case 1:
										cursor = 0;
										subState = 2;
										break;
									case 2: 
										cursor = 0;
										subState = 3;
										break;
									case 3:
										GameConfig.soundEnabled = !GameConfig.soundEnabled;
										if (GameConfig.soundEnabled) {
											GameConfig.soundPlayer.setLoopCount(-1);
											GameConfig.soundPlayer.play();
										} else {
											GameConfig.soundPlayer.stop();
										}
										break;
									// Help text is wrapped to 136 pixels, one paragraph at a time,
									// into messageLines.
									case 4:
										cursor = 0;
										subState = 4;
										
										messageLines.removeAllElements();
										for (int idx = 0; idx < GameMenuScreen.APESSTEXT.length; idx++) {
											DrawUtil.wrapText(messageLines, GameMenuScreen.APESSTEXT[idx], 136, 0);
										}
										
										pageNo = 1;
										// Rounds up to whole six-line pages: 13 lines give 13 / 6
										// = 2 plus 1 for the remainder, so 3 pages, while 12 lines
										// give exactly 2. With no lines pageCount is 0 and pageNo
										// stays 1.
										pageCount = messageLines.size() % 6 == 0 ? (messageLines.size() / 6) : (messageLines.size() / 6 + 1);
										break;
									case 5: 
										subState = 5;
								}
								break;
							
							case -4:
							case -3:
								break;							
							
							case -2:
								cursor = ++cursor > 5 ? 0 : cursor;
								break;
								
							case -1:
								cursor = --cursor < 0 ? 5 : cursor;
								break;
							
							case -7:
								rootMenu = true;
								cursor = 0;
								subState = 0;
								break;
							default:
								break;
						}
						return;
						
					case 2:
					case 3:
						switch (keyCode) {
							// Going back from picker 2 or 3 puts the system cursor on row 1 or 2,
							// the row that opened the picker.
							case -7:
								subState--;
								cursor = subState;
								subState = 0;
								break;
							case -6:
							case -5:
							
								// Saving always asks, with a different question for a slot that
								// still holds the fixed empty-slot label; loading only opens its
								// dialog when the slot is not labelled that way.
								if (subState == 2) {
									subState += 4;
									if (!GameConfig.messageTable[cursor][0].equals("无记录")) {
										dialogText = "是否替换记录";
									} else {
										dialogText = "是否存储记录";
									}
								} else if (!GameConfig.messageTable[cursor][0].equals("无记录")) {
									subState += 4;
									dialogText = "是否读取记录";
								}
								return;
							
							case -4:
							case -3:
								return;
							
							case -2:
								// Three save slots, 0 to 2, with wrap-around in both directions.
								cursor = ++cursor <= 2 ? cursor : 0;
								return;
							
							case -1:
								cursor = --cursor >= 0 ? cursor : 2;
								return;
						}
						return;
						
					case 4:
						switch (keyCode) {
							case -6:
								return;
							case -7:
								scrolling = false;
								cursor = 4;
								subState = 0;
								messageLines.removeAllElements();
								return;
							case -3:
							case -4:
								// Paging is clamped rather than wrapped, so the page counter stops
								// at 1 and at pageCount.
								if (keyCode == -3) {
									pageNo = --pageNo < 1 ? 1 : pageNo;
								} else if (keyCode == -4) {
									pageNo = ++pageNo > pageCount ? pageCount : pageNo;
								}
								return;
						}
						return;

					case 5:
						switch (keyCode) {
							// No break: after the state change, control falls into the -7 case,
							// which also clears subState; -7 alone just closes the prompt.
							case -6:
								subState = 0;
								gold = 0;
								GameMIDlet.instance.changeState(3);
							case -7:
								subState = 0;
								return;
						}
						return;
						
					case 6:
						switch (keyCode) {
							case -6:
							case -5:
								// If the slot's current label already contains the marker text,
								// the new name keeps it as a prefix, so the marker image in
								// paintSystemPage survives a resave.
								if (GameConfig.messageTable[cursor][0].indexOf("通关") != -1) {
									saveRecord(cursor, "通关-" + FieldDirector.sceneName);
								} else {
									saveRecord(cursor, FieldDirector.sceneName);
								}
								// Subtracting 4 returns from dialog 6 to slot picker 2.
								subState -= 4;
								dialogText = "";
								break;
							case -7:
								subState -= 4;
								dialogText = "";
								return;
						}
						return;
					case 7:
						switch (keyCode) {
							case -6:
							case -5:
								GameScreen.attackMode = false;
								// The load itself runs in another state; the fields below return
								// the menu to the hero page in a neutral state for when it is next
								// opened.
								loadSlot(cursor);
								page = 0;
								subState = 0;
								heroIndex = 0;
								cursor = 0;
								scrollRow = 0;
								itemCursor = 0;
								savedCount = 0;
								dialogText = "";
								break;
							case -7:
								subState -= 4;
								dialogText = "";
								break;
						}
						break;
				}
				break;
				
			case 0:
				switch (subState) {
					// Hero row menu: hero 0 has five rows, 0 to 4, and every other hero three, 0
					// to 2, as the wrap limits below encode.
					case 1: 
						switch (keyCode) {
							case -7:
								subState = 0;
								tick = 0;
								holdFlag = false;
								return;
								
							case -5:
							case -6:
								// Hero 0 has no confirm action; for others only row 2, the gem
								// row, does anything.
								if (heroIndex == 0) return;
								switch (cursor) {
									case 2: if (itemCount == 0) {
										message = "没有任何魂引";
										return;
									}
									
									// Gem inlaying needs at least one material, so the material
									// list is checked before leaving the page.
									materialList = listMaterials();								
									if (materialList.length == 0) {
										message = "没有任何魂引";
										return;
									}
									if (heroAnim != null) {
										heroAnim.release();
										heroAnim = null;
									}
									scrollRow = 0;
									itemCursor = 0;
									consumableList = listConsumables();
									collectibleList = listCollectibles();
									// Switching to page 1 with cursor still 2 opens the item page
									// on its material tab.
									page = 1;
									subState = 0;
									tick = 0;
									holdFlag = false;
									break;
								}
								
								return;
							case -1:
								cursor = --cursor < 0 ? (heroIndex == 0 ? 4 : 2) : cursor;
								return;
								
							case -2:
								cursor = ++cursor > (heroIndex == 0 ? 4 : 2) ? 0 : cursor;
								return;
						}
						
						return;
					case 0:
						switch (keyCode) {
							case -3:
								// Steps back through the heroes with wrap: from 0 it jumps to
								// length, then the decrement lands on the last hero.
								heroIndex = heroIndex == 0 ? GameScreen.heroes.length : heroIndex;
								heroIndex--;
								loadHeroAnimation(heroIndex);
								return;

							case -4:
								heroIndex = heroIndex == GameScreen.heroes.length - 1 ? 0 : heroIndex + 1;
								loadHeroAnimation(heroIndex);
								return;

							// Entering the row menu starts the hold timer that pops up the
							// equipment info box.
							case -6:
							case -5:
								subState = 1;
								cursor = 0;
								tick = 0;
								holdFlag = true;
								spin = 0;
								return;
							case -7:
								rootMenu = true;
								if (heroAnim != null) {
									heroAnim.release();
									heroAnim = null;
								}
								return;	
						}
						return;
				}
				break;
				
			// Item page subStates: 0 chooses a tab, 1 moves in the grid, 2 is the action popup, 3
			// picks a hero, 4 confirms a sale, 5 picks a gem slot.
			case 1:
				if (subState == 0) {
					switch (keyCode) {
						case -4:
							// Only the tab being switched to is rebuilt, since the grid draws that
							// tab's list.
							cursor = ++cursor == 3 ? 0 : cursor;
							switch (cursor) {
								case 2: materialList = listMaterials(); return;
								case 1: collectibleList = listCollectibles(); return;
								case 0: consumableList = listConsumables(); return;
							}
							return;
							
						case -3:
							cursor = --cursor == -1 ? 2 : cursor;
							switch (cursor) {
								case 0: consumableList = listConsumables(); return;
								case 1: collectibleList = listCollectibles(); return;
								case 2: materialList = listMaterials(); return;
							}
							return;
							
						// An empty tab shows a banner instead of opening the grid.
						case -6:
						case -5:
							if (getListForTab(cursor).length > 0) {
								scrollMax = 45;
								scrolling = true;
								itemCursor = 0;
								showListEntry(itemCursor, 146, cursor);
								subState = 1;
								return;
							}
							message = "没有任何物品";
							return;
						case -7:
							subState = 0;
							rootMenu = true;
							return;
					}
					return;
				}
				
				if (subState == 1) {
					switch (keyCode) {
						case -4:
							// Wraps within the row: from 7 the cursor goes to 8, which is a
							// multiple of 8, and comes back to 0.
							itemCursor = ++itemCursor % 8 == 0 ? itemCursor - 8 : itemCursor;
							showListEntry(itemCursor, 146, cursor);
							return;

						// The mirror case: from 8 the cursor goes to 15, the last cell of the same
						// row.
						case -3:
							if (itemCursor % 8 == 0) {
								itemCursor += 7;
							} else {
								itemCursor--;
							}
							showListEntry(itemCursor, 146, cursor);
							return;

						case -2:
							// Rows wrap over the four-row grid: from row 3, cell 27 goes to 3;
							// otherwise the cursor moves 8 cells down.
							itemCursor = itemCursor >> 3 == 3 ? itemCursor - 24 : itemCursor + 8;
							showListEntry(itemCursor, 146, cursor);
							return;

						case -1:
							itemCursor = itemCursor >> 3 == 0 ? itemCursor + 24 : itemCursor - 8;
							showListEntry(itemCursor, 146, cursor);
							return;
							
						case -6:
						case -5:
							// Tab 1, collectibles, has no actions; on other tabs the popup only
							// opens on an occupied cell.
							if (cursor != 1) {
								if (itemCursor < getListForTab(cursor).length) {
									subState = 2;
									if (cursor != 1) {
										if (getListForTab(cursor).length > 0) {
											switch (cursor) {
												case 0: actionLabel = "使用"; secondaryLabel = "卖出"; break;
												case 2: actionLabel = "镶嵌"; secondaryLabel = "卖出"; break;
											}
										} else {
											message = "没有任何物品";
											subState = 1;
										}
									}
									subCursor = 0;
								}
								
								return;
							}
							return;
						case -7:
							subState = 0;
							return;
					}					
					return;
				}
				
				if (subState == 2) {
					switch (keyCode) {
						case -1:
						case -2:
							// The two popup options toggle, so both keys act the same way.
							subCursor = ++subCursor % 2;
							return;

						case -5:
						case -6:
							// Option 0 uses or inlays through the hero picker; option 1 goes to
							// the sale confirmation.
							if (subCursor == 0) {
								subState = 3;
								heroIndex = 0;
								return;
							}
							subState = 4;
							return;
						case -7:
							subState = 1;
							return;
					}
					return;
				}
				
				if (subState == 3) {
					switch (keyCode) {
						case -2:
							heroIndex = ++heroIndex == GameScreen.heroes.length ? 0 : heroIndex;
							return;

						case -1:
							heroIndex = --heroIndex == -1 ? GameScreen.heroes.length - 1 : heroIndex;
							return;

						case -6:
						case -5:
							// On the material tab hero 0 cannot take gems; any other hero moves on
							// to the gem slot picker.
							if (cursor == 2) {
								if (heroIndex == 0) {
									subState = 1;
									message = "无法镶嵌";
									return;
								} 
								
								subState = 5;
								subCursor = 0;
								return;
							}
							// consumableList[itemCursor] is a slot index, which useItemOn reads
							// from itemSlots; on success the list is rebuilt because the slot may
							// have been removed.
							if (useItemOn(consumableList[itemCursor], heroIndex)) {
								subState = 1;
								consumableList = listConsumables();
								return;
							}
							subState = 1;
							return;

						case -7:
							subState = 2;
							return;
					}
					return;
				}
				
				if (subState == 4) {
					switch (keyCode) {
						case -7:
							subState = 1;
							return;

						case -6:
							// Sale price is half of column 1 of itemTable, rounded down, so 75
							// gives 37; only one unit is sold per confirm.
							int sellVal = GameScreen.itemTable[itemSlots[getListForTab(cursor)[itemCursor]][0]][1] / 2;
							gold += sellVal;
							removeSlot(getListForTab(cursor)[itemCursor]);
							consumableList = listConsumables();
							materialList = listMaterials();
							subState = 1;
							return;
					}
					return;
				}
				
				if (subState == 5) {
					switch (keyCode) {
						case -4:
							// Gem slots wrap over the hero's gemSlotCount.
							subCursor = ++subCursor == GameScreen.heroes[heroIndex].gemSlotCount ? 0 : subCursor;
							return;

						case -3:
							subCursor = --subCursor == -1 ? GameScreen.heroes[heroIndex].gemSlotCount - 1 : subCursor;
							return;
							
						case -6:
						case -5:
							// The description is redrawn because inlayGem changes the material
							// list under the cursor.
							inlayGem(materialList[itemCursor], subCursor);
							showListEntry(itemCursor, 146, cursor);
							return;
							
						case -7:
							subState = 1;
							return;
					}
					return;
				}
				break;
				
			// Equipment view: cycles heroes and rows 0 to 5, and shows the item text only for a
			// row that is not -1.
			case 6:
				if (subState == 1) {
					switch (keyCode) {
						case -6:
						case -5:
							return;

						case -4:
							heroIndex = heroIndex == GameScreen.heroes.length - 1 ? 0 : heroIndex + 1;
							if (GameScreen.heroes[heroIndex].equipment[cursor] != -1) {
								showItemInfo(GameScreen.heroes[heroIndex].equipment[cursor], 95);
							}
							return;

						case -3:
							heroIndex = heroIndex == 0 ? GameScreen.heroes.length : heroIndex;
							heroIndex--;
							if (GameScreen.heroes[heroIndex].equipment[cursor] != -1) {
								showItemInfo(GameScreen.heroes[heroIndex].equipment[cursor], 95);
							}
							return;

						case -2:
							cursor = ++cursor > 5 ? 0 : cursor;
							if (GameScreen.heroes[heroIndex].equipment[cursor] != -1) {
								showItemInfo(GameScreen.heroes[heroIndex].equipment[cursor], 95);
							}
							return;

						case -1:
							cursor = --cursor < 0 ? 5 : cursor;
							if (GameScreen.heroes[heroIndex].equipment[cursor] != -1) {
								showItemInfo(GameScreen.heroes[heroIndex].equipment[cursor], 95);
							}
							return;

						case -7:
							cursor = 0;
							scrollRow = 0;
							heroIndex = 0;
							subState = 0;
							scrollOffset = 0;
							scrolling = false;
							messageLines.removeAllElements();
							rootMenu = true;
							return;
					}
				}
				return;
				
			case 7:
				if (subState == 1) {
					switch (keyCode) {
						case -6:
						case -5:
							return;

						case -4:
							heroIndex = heroIndex == GameScreen.heroes.length - 1 ? 0 : heroIndex + 1;
							itemCursor = 0;
							scrollRow = 0;
							buildSkillList();
							showText(GameData.formatDescription(this.skillList[this.itemCursor + this.scrollRow], GameScreen.heroes[
									heroIndex].getSkillLevel(this.skillList[this.itemCursor + this.scrollRow])) + getLevelUpHint(this.skillList[this.itemCursor + this.scrollRow]), 146);
							return;

						case -3:
							heroIndex = heroIndex == 0 ? GameScreen.heroes.length : heroIndex;
							heroIndex--;
							itemCursor = 0;
							scrollRow = 0;
							buildSkillList();
							showText(GameData.formatDescription(skillList[itemCursor + scrollRow], GameScreen.heroes[heroIndex]
									.getSkillLevel(this.skillList[this.itemCursor + this.scrollRow])) + getLevelUpHint(this.skillList[this.itemCursor + this.scrollRow]), 146);
							return;

						case -2:
							// Skill list window of 8 rows: itemCursor stays 0 to 7 and scrollRow
							// takes over once the cursor would reach 8, limited by the list
							// length.
							if (itemCursor + scrollRow + 1 < skillList.length) {
								itemCursor++;
								if (itemCursor == 8) {
									itemCursor--;
									scrollRow++;
								}
							}
							showText(GameData.formatDescription(skillList[itemCursor + scrollRow], GameScreen.heroes[heroIndex]
									.getSkillLevel(this.skillList[this.itemCursor + this.scrollRow])) + getLevelUpHint(this.skillList[this.itemCursor + this.scrollRow]), 146);
							return;

						// Moving up past row 0 scrolls the window instead, and scrollRow is
						// clamped at 0.
						case -1:
							itemCursor--;
							if (itemCursor < 0) {
								itemCursor++;
								scrollRow--;
								if (scrollRow < 0) {
									scrollRow = 0;
								}
							}
							showText(GameData.formatDescription(skillList[itemCursor + scrollRow], GameScreen.heroes[heroIndex]
									.getSkillLevel(this.skillList[this.itemCursor + this.scrollRow])) + getLevelUpHint(this.skillList[this.itemCursor + this.scrollRow]), 146);
							return;

						case -7:
							heroIndex = 0;
							scrollRow = 0;
							itemCursor = 0;
							subState = 0;
							scrolling = false;
							messageLines.removeAllElements();
							rootMenu = true;
							return;
					}
					return;
				}
				break;
				
			case 3:
				switch (keyCode) {
					case -5:
					case -6:
						if (stoneAnim != null) {
							stoneAnim.release();
							stoneAnim = null;
						}
						// Confirming hands control to zifuPanel by setting screenState 10 and
						// closing the menu.
						GameScreen.zifuPanel.open();
						GameScreen.screenState = 10;
						dispose();
						GameScreen.showMissionPanel = false;
						break;
					case -7:
						if (stoneAnim != null) {
							stoneAnim.release();
							stoneAnim = null;
						}
						rootMenu = true;
						break;
				}
				return;
				
			// Mission page: subState 0 picks a tab, subState 1 walks a three-row window of that
			// tab.
			case 2:
				switch (subState) {
					case 1:
						switch (keyCode) {
							case -5:
							case -6:
								return;

							// arraySize is the count for the current tab; moving down is only
							// allowed while another entry exists, and at window row 3 the window
							// scrolls instead.
							case -2: {
								byte[] items = missionsForTab(cursor);
								byte arraySize = 0;
								switch (cursor) {
									case 2:
										arraySize = extraCount;
										break;
									case 1:
										arraySize = sideCount;
										break;
									case 0:
										arraySize = missionCount;
										break;
								}
								if (this.itemCursor + this.scrollRow + 1 < arraySize) {
									itemCursor++;
									if (this.itemCursor > 2) {
										itemCursor--;
										this.scrollRow++;
									}
									// The description is the text after the first full-width
									// colon; if there were none, indexOf gives -1 and the +1 makes
									// the whole title the description.
									int separator = GameScreen.missionTitles[items[this.itemCursor + this.scrollRow]].indexOf("：") + 1;
									String content = GameScreen.missionTitles[items[this.itemCursor + this.scrollRow]].substring(separator);
									showText(content, 146);
								}
								return;
							}

							case -1: {
								itemCursor--;
								if (itemCursor < 0) {
									itemCursor++;
									scrollRow--;
									if (scrollRow < 0) {
										scrollRow = 0;
									}
								}
								byte[] items = missionsForTab(cursor);
								int separator = GameScreen.missionTitles[items[this.itemCursor + this.scrollRow]].indexOf("：") + 1;
								String content = GameScreen.missionTitles[items[this.itemCursor + this.scrollRow]].substring(separator);
								showText(content, 146);
								return;
							}

							case -7:
								subState = 0;
								scrolling = false;
								messageLines.removeAllElements();
								itemCursor = 0;
								scrollRow = 0;
								return;
						}
						return;
					case 0:
						switch (keyCode) {
							case -7:
								subState = 0;
								scrolling = false;
								messageLines.removeAllElements();
								rootMenu = true;
								itemCursor = 0;
								scrollRow = 0;
								cursor = 0;
								return;
							case -5:
							case -6:
								// An empty tab ignores the confirm key; the page already shows the
								// empty-tab text.
								if (countForTab(cursor) == 0) {
									return;
								}
								scrolling = true;
								scrollMax = 45;
								subState = 1;
								itemCursor = 0;
								scrollRow = 0;
								int separator = GameScreen.missionTitles[missionsForTab(cursor)[itemCursor + scrollRow]].indexOf("：") + 1;
								String content = GameScreen.missionTitles[missionsForTab(cursor)[itemCursor + scrollRow]].substring(separator);
								showText(content, 146);
								return;
							case -3:
								// Tabs wrap over 0 to 2 in both directions.
								cursor = --cursor < 0 ? cursor = 2 : cursor;
								return;
							case -4:
								cursor = ++cursor % 3;
								return;
						}
						break;
				}
				return;
				
			default:
				return;
		}
	}
	
	public final void paint(Graphics g)
	{
		// The menu is laid out on a fixed 176 by 208 frame, translated to the centre of the
		// screen.
		int FRAME_X = 0, FRAME_Y = 0, FRAME_W = 176, FRAME_H = 208;
		g.translate((GameConfig.screenWidth - FRAME_W) / 2, (GameConfig.screenHeight - 204) / 2);
		DrawUtil.fillBackground(g, FRAME_X, FRAME_Y, FRAME_W, FRAME_H);
		DrawUtil.drawBorder(g, FRAME_X, FRAME_Y, FRAME_W, FRAME_H, uiImages[0]);
		DrawUtil.drawFrame(g, uiImages[2], 0, 3, 196, 9, 9);
		DrawUtil.drawFrame(g, uiImages[2], 1, 164, 196, 9, 9);
		g.setClip(FRAME_X, FRAME_Y, FRAME_W, FRAME_H);
		
		// Root list: five panels 36 pixels apart, with the highlight drawn on the row of the
		// current page.
		if (rootMenu) {
			for (int row = 0; row < 5; row++) {
				DrawUtil.drawPanel(g, 12, 19 + row * 36, 152, 26, uiImages[1]);
			}
			DrawUtil.drawFrame(g, uiImages[4], 0, 41, 19 + page * 36 + 4, 94, 19);
			for (int row = 0; row < 5; row++) {
				DrawUtil.drawFrame(g, uiImages[3], row, 50, 19 + row * 36 + 4, 75, 18);
			}
		} else {
			switch (page) {
				case 0: paintHeroPage(g); break;
				case 1: paintItemPage(g); break;
				case 2: paintMissionPage(g); break;
				case 3: paintStonePage(g); break;
				case 4: paintSystemPage(g); break;
			}
		}
		if (pendingTrigger) {
			// Places the pop-up box below the selected row, or moves it up by 108 when it would
			// start at 118 or lower. Cursor 1 gives 57 + 21 + 19 = 97, which stays; cursor 2 gives
			// 118, which becomes 10.
			int y = 57 + cursor * 21 + 19;
			y = y < 118 ? y :  y - 108;
			int x = 13;
			int w = 150;
			int h = 90;
			int type = spin;
			// The gem row of a non-first hero shows the gem list box, type 5, in a wider and
			// taller frame.
			if (heroIndex != 0 && cursor == 2) {
				x = 35;
				w = 120;
				h = 150;
				type = 5;
			}
			// An empty equipment row (-1) has no item to describe, so no box opens.
			if (type == 5 || GameScreen.heroes[heroIndex].equipment[cursor] != -1) {
				paintInfoBox(g, x, y, w, h, type);
			}
		}
		// The banner is drawn last so it sits on top of any page or pop-up.
		if (!message.equals("")) {
			g.setClip(0, 89, FRAME_W, 26);
			g.setColor(4469521);
			g.fillRect(0, 89, FRAME_W, 26);
			g.setColor(15654314);
			g.fillRect(1, 90, FRAME_W - 2, 24);
			g.setColor(3351057);
			g.fillRect(2, 91, FRAME_W - 4, 22);
			g.setColor(15524828);
			g.drawString(message, 88, 91, 17);
		}
		// Undoes the translate above; the two must stay equal so later drawing is not shifted.
		g.translate(-(GameConfig.screenWidth - FRAME_W) / 2, -(GameConfig.screenHeight - 204) / 2);
	}
	
	private void paintHeroPage(Graphics g)
	{
		DrawUtil.drawPanel(g, 12, 10, 152, 26, uiImages[1]);
		DrawUtil.drawFrame(g, uiImages[3], page, 50, 14, 75, 18);
		// Draws the hero tabs from the highest index down, skipping the selected one, so the
		// selected tab is drawn last and on top. With 3 heroes and heroIndex 1, tempIdx starts at
		// 2, then 1 equals heroIndex and is skipped, so tabs 2 and 0 are drawn.
		int tempIdx = 0;
			for (int idx = GameScreen.heroes.length - 1; idx >= 0; idx--) {
				if (idx != heroIndex) {
						tempIdx = idx;
						break;
				}
			}
			for (int idx = 0 ; idx < GameScreen.heroes.length - 1; idx++) {
				DrawUtil.drawFrame(g, cellImage, tempIdx, 12 + tempIdx * 44, 37, 64, 17);
				tempIdx--;
				if (tempIdx == heroIndex) tempIdx--;
					
			}
		DrawUtil.fillTiled(g, 12, 37, 152, 17, blockImage);
		DrawUtil.drawFrame(g, cellImage, heroIndex, 12 + heroIndex * 44, 37, 64, 17);
		g.setClip(0, 0,  176, 208);
		g.setColor(16440920);
		g.drawRect(11 + heroIndex * 44, 36, 65, 18);
		// Hero 0 has five equipment rows and MP and rage bars; other heroes have two equipment
		// rows, a gem row and gem slots.
		if (heroIndex == 0) {
			for (int row = 0; row < 5; row++) {
				g.drawImage(uiImages[10], 12, 57 + row * 21, 0);
			}
		} else {
			for (int row = 0; row < 2; row++) {
				g.drawImage(uiImages[10], 12, 57 + row * 21, 0);
			}
			g.drawImage(uiImages[21], 11, 98, 0);
		}
		
		for (int row = 0; row < 6; row++) {
			g.drawImage(uiImages[19], 113, 57 + row * 12, 0);
		}
		
		for (int row = 0; row < 2; row++) {
			g.drawImage(uiImages[18], 125, 133 + row * 13, 0);
		}
		
		DrawUtil.drawBox(g, 33, 132, 63, 27, 7104604);
		g.setColor(3548960);
		g.fillRect(34, 157, 61, 2);
		g.drawLine(33, 156, 33, 157);
		g.drawLine(95, 156, 95, 157);
		
		g.drawImage(uiImages[14], 52, 151, 0);
		DrawUtil.drawNumber(g, uiImages[6], 67, 152, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].level), GameScreen.heroes[heroIndex].level, 4);
		DrawUtil.drawFrame(g, uiImages[20], heroIndex, 32, 56, 39, 14);
		heroAnim.draw(g, 64, 147);
		
		for (int row = 0; row < 6; row++) {
			DrawUtil.drawFrame(g, uiImages[12], row, 100, 58 + row * 12, 11, 11);
		}

		for (int row = 0; row < 2; row++) {
			DrawUtil.drawFrame(g, uiImages[13], row, 99, 134 + row * 13, 22, 11);
		}
		
		DrawUtil.drawBox(g, 12, 162, 152, 35, 7104604);
		
		g.drawImage(uiImages[15], 115, 169, 0);
		g.drawImage(uiImages[16], 114, 181, 0);
		
		DrawUtil.drawNumber(g, uiImages[6], 130, 170, 5, 7, DrawUtil.digitCount(gold), gold, 4);
		DrawUtil.drawNumber(g, uiImages[6], 130, 183, 5, 7, DrawUtil.digitCount(stoneCount), stoneCount, 4);
		for (int row = 0; row < 3; row++) {
			if (heroIndex == 0) {
				DrawUtil.drawFrame(g, uiImages[17], row, 17, 162 + row * 12, 11, 11);
				DrawUtil.drawFrame(g, uiImages[24], 3, 34, 171 + row * 9, 65, 5);
			} else {
				if (row != 0) continue;
				DrawUtil.drawFrame(g, uiImages[17], row, 17, 166 + row * 12, 11, 11);
				DrawUtil.drawFrame(g, uiImages[24], 3, 34, 171 + row * 9, 65, 5);
			}
			
		}
		
		// Bars are drawn by clipping a full-width bar image to the width barWidth returns for the
		// current and max values.
		g.setClip(34, 171, DrawUtil.barWidth(62, GameScreen.heroes[heroIndex].curHp, GameScreen.heroes[heroIndex].maxHp), 5);
		g.drawImage(uiImages[24], 34, 171, 0);
		DrawUtil.drawFrame(g, uiImages[6], 10, 61, 166, 5, 7);
		DrawUtil.drawNumber(g, uiImages[6], 66, 166, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].maxHp), GameScreen.heroes[heroIndex].maxHp, 4);
		DrawUtil.drawNumberRight(g, uiImages[6], 61, 166, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].curHp), GameScreen.heroes[heroIndex].curHp, 4);
		
		if (heroIndex == 0) {
			g.setClip(34, 180, DrawUtil.barWidth(62, GameScreen.heroes[heroIndex].curMp, GameScreen.heroes[heroIndex].maxMp), 5);
			g.drawImage(uiImages[24], 34, 175, 0);
			DrawUtil.drawFrame(g, uiImages[6], 10, 61, 175, 5, 7);
			DrawUtil.drawNumber(g, uiImages[6], 66, 175, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].maxMp), GameScreen.heroes[heroIndex].maxMp, 4);
			DrawUtil.drawNumberRight(g, uiImages[6], 61, 175, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].curMp), GameScreen.heroes[heroIndex].curMp, 4);
			g.setClip(34, 189, DrawUtil.barWidth(62, GameScreen.heroes[heroIndex].rage, GameScreen.heroes[heroIndex].maxRage), 5);
			g.drawImage(uiImages[24], 34, 179, 0);
			DrawUtil.drawFrame(g, uiImages[6], 10, 61, 184, 5, 7);
			DrawUtil.drawNumber(g, uiImages[6], 66, 184, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].maxRage), GameScreen.heroes[heroIndex].maxRage, 4);
			DrawUtil.drawNumberRight(g, uiImages[6], 61, 184, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].rage), GameScreen.heroes[heroIndex].rage, 4);
		} else {
			// Gem values are stored with -1 for an empty slot, so adding 1 maps an empty slot to
			// frame 0.
			for (int idx = 0; idx < GameScreen.heroes[heroIndex].gemSlotCount; idx++) {
				DrawUtil.drawFrame(g,
						gemImage,
						GameScreen.heroes[heroIndex].gems[0][idx] + 1, 
						33 + idx * 14, 
						180, 
						11, 
						12);
			}
		}
		
		DrawUtil.drawNumberRight(g, uiImages[6], 158, 136, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].exp), GameScreen.heroes[heroIndex].exp, 4);
		DrawUtil.drawNumberRight(g, uiImages[6], 158, 149, 5, 7, DrawUtil.digitCount(GameScreen.heroes[heroIndex].expNeeded), GameScreen.heroes[heroIndex].expNeeded, 4);
		// Six stats are drawn in a column 12 pixels apart, in the order of the icons drawn above.
		int[] stats = new int[6];
		stats[0] = GameScreen.heroes[heroIndex].attack;
		stats[1] = GameScreen.heroes[heroIndex].defense;
		stats[2] = GameScreen.heroes[heroIndex].getBlockRate();
		stats[3] = GameScreen.heroes[heroIndex].magic;
		stats[4] = GameScreen.heroes[heroIndex].ward;
		stats[5] = GameScreen.heroes[heroIndex].getLuck();
		
		for (int idx = 0; idx < 6; idx++) {
			DrawUtil.drawNumber(g, uiImages[6], 120, 60 + idx * 12, 5, 7, DrawUtil.digitCount(stats[idx]), stats[idx], 4);
		}
		
		if (heroIndex == 0) {
			int val;
			for (int idx = 0; idx < 5; idx++) {
				// Equipment ids double as icon sheet coordinates: id 37 picks row 3, column 7.
				val = GameScreen.heroes[heroIndex].equipment[idx] / 10;
				DrawUtil.drawGridTile(g, uiImages[25], val, GameScreen.heroes[heroIndex].equipment[idx] % 10, 13, 58 + idx * 21, 16, 16);
			}
		} else {
			for (int idx = 0; idx < 2; idx++) {
				DrawUtil.drawGridTile(g, uiImages[25], GameScreen.heroes[heroIndex].equipment[idx] / 10, GameScreen.heroes[heroIndex].equipment[idx] % 10, 13, 58 + idx * 21, 16, 16);
			}
		}

		// The row cursor only shows while the row menu is open.
		if (subState == 1) {
			DrawUtil.drawFrame(g, cursorImage, 0, 1, 63 + cursor * 21, 15, 10);
		}
	}
	
	private void paintItemPage(Graphics g)
	{
		DrawUtil.drawPanel(g, 12, 10, 152, 26, uiImages[1]);
		DrawUtil.drawFrame(g, uiImages[3], page, 50, 14, 75, 18);
		
		// The selected tab uses frame 0 of the tab icon and the others frame 1.
		for (int tab = 0; tab < 3; tab++) {
			DrawUtil.drawGridTile(g, uiImages[11], cursor == tab ? 0 : 1, tab, 30 + tab * 43, 38, 20, 22);
		}
		
		DrawUtil.drawBox(g, 12, 63, 141, 73, 7104604);
		
		for (int blank = 0; blank < 4; blank++) {
			for (int col = 0; col < 8; col++) {
				g.drawImage(uiImages[10], 14 + col * 17, 65 + blank * 17, 0);
			}
		}
		
		// An entry's grid position comes from its place in the tab list: entry 10 is column 2, row
		// 1, drawn at x 15 + 34 = 49 and y 66 + 17 = 83, with its quantity right-aligned at the
		// cell's corner.
		for (int idx = 0; idx < getListForTab(cursor).length; idx++) {
			DrawUtil.drawGridTile(g, uiImages[25], itemSlots[getListForTab(cursor)[idx]][0] / 10, itemSlots[getListForTab(cursor)[idx]][0] % 10, 15 + idx % 8 * 17, 66 + (idx >> 3) * 17, 16, 16);
			DrawUtil.drawNumberRight(g, uiImages[6], 30 + idx % 8 * 17, 65 + (idx >> 3) * 17, 5, 7, DrawUtil.digitCount(itemSlots[getListForTab(cursor)[idx]][1]), itemSlots[getListForTab(cursor)[idx]][1], 4);
		}
		
		DrawUtil.drawBox(g, 12, 143, 152, 53, 7104604);
		DrawUtil.drawScrollBar(g, 155, 77, 0, 45, 0, 4, uiImages[8]);
		
		if (subState > 0) {
			DrawUtil.resetClip(g);
			g.drawImage(cursorImage, 5 + itemCursor % 8 * 17, 70 + (itemCursor >> 3) * 17, 0);
			if (itemCursor < getListForTab(cursor).length) {
				g.setColor(14544622);
				// The description is clipped to the 146 by 45 box and shifted by scrollOffset,
				// with rows 20 pixels apart.
				g.setClip(15, 147, 146, 45);
				for (int idx = 0; idx < messageLines.size(); idx++) {
					g.setColor(14544622);
					g.drawString((String)messageLines.elementAt(idx), 15, 147 + idx * 20 - scrollOffset, 0);
				}
			}
			
			// Popups stack on top of the grid according to the item page's subState.
			switch (subState) {
				case 2: paintInfoBox(g, 48, 65, 80, 56, 1); break;
				case 3: paintInfoBox(g, 48, 65, 80, 37 + (GameScreen.heroes.length - 1) * 21, 2); break;
				case 4: paintInfoBox(g, 0, 0, 176, 208, 4); break;
				case 5: paintInfoBox(g, 38, 80, 100, 30, 3); break;
			}
		}
	}
	
	/**
	 * Active skills come first, then passives, so list index i is a passive exactly when i ≥
	 * skillIds.length.
	 */
	private void buildSkillList()
	{
		skillList = null;
		skillList = new int[GameScreen.heroes[heroIndex].skillIds.length + GameScreen.heroes[heroIndex].passiveIds.length];
		for (int idx = 0; idx < GameScreen.heroes[heroIndex].skillIds.length; idx++) {
			skillList[idx] = GameScreen.heroes[heroIndex].skillIds[idx];
		}
		for (int idx = 0; idx < GameScreen.heroes[heroIndex].passiveIds.length; idx++) {
			skillList[idx + GameScreen.heroes[heroIndex].skillIds.length] = GameScreen.heroes[heroIndex].passiveIds[idx];
		}
	}	
	
	/**
	 * Needs stoneAnim, which the root confirm on page 3 creates before this page is painted.
	 */
	private void paintStonePage(Graphics g)
	{
		DrawUtil.drawPanel(g, 12, 10, 152, 26, uiImages[1]);
		DrawUtil.drawFrame(g, uiImages[3], page, 50, 14, 75, 18);
		DrawUtil.drawBox(g, 12, 41, 152, 155, 7104604);
		g.drawImage(uiImages[9], 14, 43, 0);
		DrawUtil.drawOutlinedString(g, "按中键进入", 88, 160, 3416064, 16774576, 17);
		stoneAnim.draw(g, 90, 200);
	}
	
	private void paintMissionPage(Graphics g)
	{
		DrawUtil.drawPanel(g, 12, 10, 152, 26, uiImages[1]);
		DrawUtil.drawFrame(g, uiImages[3], page, 50, 14, 75, 18);
		
		// Three tabs 40 pixels apart, with frame 0 on the selected tab.
		for (int tab = 0; tab < 3; tab++) {
			DrawUtil.drawFrame(g, uiImages[22], cursor == tab ? 0 : 1, 12 + tab * 40, 40, 37, 14);
			DrawUtil.drawGridTile(g, uiImages[23], tab, cursor == tab ? 0 : 1, 15 + tab * 40, 42, 27, 12);
		}
		
		DrawUtil.drawBox(g, 12, 54, 134, 82, 7104604);
		g.fillRect(12, 54, 1, 1);
		
		if (countForTab(cursor) == 0) {
			g.setColor(14544622);
			g.drawString("没有任何" + (cursor == 2 ? "成就" : "任务"), 80, 80, 17);
		} else {
			for (int tab = 0; tab < 3; tab++) {
				g.drawImage(uiImages[7], 15, 78 + tab * 25, 0);
			}
		}
		
		DrawUtil.drawBox(g, 12, 143, 152, 53, 7104604);
		DrawUtil.drawScrollBar(g, 151, 68, countForTab(cursor), 54, scrollRow, 2, uiImages[8]);
		DrawUtil.resetClip(g);
		
		// Draws at most three entries starting at scrollRow, 25 pixels apart; completed entries
		// use a second colour and, except on tab 2, a marker image.
		for (int entry = scrollRow; entry < countForTab(cursor) && entry < scrollRow + 3; entry++) {
			g.setColor(GameScreen.missionDone[missionsForTab(cursor)[entry]] ? 9539985 : 15065473);
			// The title is the text before the full-width colon; the description shown below is
			// the text after it.
			int separator = GameScreen.missionTitles[missionsForTab(cursor)[entry]].indexOf("：");
			g.drawString(GameScreen.missionTitles[missionsForTab(cursor)[entry]].substring(0, separator), 80, 78 + (entry - scrollRow) * 25 - 1, 33);
			if (GameScreen.missionDone[missionsForTab(cursor)[entry]] && cursor != 2) {
				g.drawImage(uiImages[5], 140, 77 + (entry - scrollRow) * 25, 40);
			}
		}
		
		if (subState > 0) {
			g.setClip(15, 147, 146, 45);
			g.setColor(14544622);
			
			for (int idx = 0; idx < messageLines.size(); idx++) {
				g.drawString((String)messageLines.elementAt(idx), 15, 147 + idx * 20 - scrollOffset, 0);
			}
			
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.drawImage(cursorImage, 22, 63 + itemCursor * 25, 0);
		}
	}
	
	private void paintSystemPage(Graphics g)
	{
		DrawUtil.drawPanel(g, 12, 10, 152, 26, uiImages[1]);
		DrawUtil.drawFrame(g, uiImages[3], page, 50, 14, 75, 18);
		// The highlight box follows cursor, with rows 23 pixels apart.
		DrawUtil.drawBox(g, 16, 48 + cursor * 23, 144, 22, 7104604);
		g.setClip(0, 0, 176, 208);
		
		for (int idx = 0; idx < 6; idx++) {
			switch (idx) {
				// Row 3 is split into its label and an on/off word built from
				// GameConfig.soundEnabled.
				case 3: DrawUtil.drawOutlinedString(g, menuLabels[idx], 88 - DrawUtil.charWidth * 2, 50 + idx * 23, 2632238, 12832398, 0);
						DrawUtil.drawOutlinedString(g, GameConfig.soundEnabled ? "开" : "关", 88 + DrawUtil.charWidth, 50 + idx * 23, 2632238, 12832398, 0);
						break;
				default: DrawUtil.drawOutlinedString(g, menuLabels[idx], 88, 50 + idx * 23, 2632238, 12832398, 17); break;
			}
		}
		
		switch (subState) {
			case 0: break;
			// Slot picker and its confirm dialogs share one overlay: three slots 46 pixels apart,
			// each showing column 0 of messageTable as its label and column 2, the save time, as
			// its second line.
			case 2: case 3: case 6: case 7:
				DrawUtil.resetClip(g);
				g.setColor(655373);
				g.fillRect(13, 42, 150, 150);
				g.setColor(10652252);
				g.drawRect(14, 43, 147, 147);
				g.drawRect(15, 44, 145, 145);
				g.setColor(3421983);
				g.fillRect(18, 47, 140, 140);
				
				for (int idx = 0; idx < 3; idx++) {
					if (GameConfig.messageTable[idx][0] != null) {
						g.setColor(cursor == idx ? 12832398 : 10726329);
						g.drawString(GameConfig.messageTable[idx][0], 88, 50 + idx * 46, 17);
						g.drawString(GameConfig.messageTable[idx][2], 88, 69 + idx * 46, 17);
					}
					
					g.setColor(8290920);
					g.drawRect(20, 49 + idx * 46, 135, 43);
					// A slot whose label contains the marker text gets the marker image.
					if (GameConfig.messageTable[idx][0].indexOf("通关") != -1) {
						g.drawImage(uiImages[5], 120, 58 + idx * 46, 0);
					}
				}
				
				g.setColor(42);
				g.drawRect(18, 47 + cursor * 46, 139, 47);
				g.setColor(14544622);
				g.drawRect(19, 48 + cursor * 46, 137, 45);
				
				if (!dialogText.equals("")) {
					g.setClip(0, 89, 176, 26);
					g.setColor(4469521);
					g.fillRect(0, 89, 176, 26);
					g.setColor(15654314);
					g.fillRect(1, 90, 174, 24);
					g.setColor(3351057);
					g.fillRect(2, 91, 172, 22);
					g.setColor(15524828);
					g.drawString(dialogText, 88, 91, 17);
				}
				
				break;
			case 4:
				DrawUtil.resetClip(g);
				g.setColor(655373);
				g.fillRect(13, 42, 150, 150);
				g.setColor(10652252);
				g.drawRect(14, 43, 147, 147);
				g.drawRect(15, 44, 145, 145);
				g.setColor(3421983);
				g.fillRect(18, 47, 140, 140);
				g.setColor(14544622);
				
				for (int idx = 0; idx < 6; idx++) {
					if (((pageNo - 1) * 6) + idx >= messageLines.size()) {
						break;
					}
					g.drawString((String)messageLines.elementAt((pageNo - 1) * 6 + idx), 20, 49 + idx * 20, 20);
				}
				// Page counter drawn as "current/total".
				g.drawString(pageNo + "/" + pageCount, 88, 187, 33);
				break;
			case 5:
				DrawUtil.resetClip(g);
				g.setColor(655373);
				g.fillRect(13, 42, 150, 150);
				g.setColor(10652252);
				g.drawRect(14, 43, 147, 147);
				g.drawRect(15, 44, 145, 145);
				g.setColor(3421983);
				g.fillRect(18, 47, 140, 140);
				g.setColor(14544622);
				g.drawString("是否返回主菜单", 88, 80, 17);
				g.drawString("是", 20, 187, 36);
				g.drawString("否", 156, 187, 40);
				break;
		}
	}
	
	/**
	 * Fills the box with the tile image, draws three nested outlines each inset by one pixel, then
	 * a border 4 pixels outside, and finally the content for type 0 to 5.
	 */
	private void paintInfoBox(Graphics g, int x, int y, int w, int h, int type)
	{
			int lineGap = DrawUtil.lineHeight - 3;
		DrawUtil.fillTiled(g, x, y, w, h, blockImage);
		
		for (int idx = 0; idx < 3; idx++) {
			switch(idx) {
				case 0: g.setColor(2297600); break;
				case 1: g.setColor(16774603); break;
				case 2: g.setColor(5457693); break;
			}
			
			g.drawRect(x + idx, y + idx, w - 1 - 2 * idx, h - 1 - 2 * idx);
		}
		
		DrawUtil.drawBorder(g, x - 4, y - 4, w + 8, h + 8, uiImages[0]);
		
		switch (type) {
			case 0:
				// Type 0 describes the equipped item on the current row: name and level, coloured
				// by level, then the part of the description before the first full-width comma,
				// split at its first space into two lines.
				String prefix = GameScreen.itemNames[GameScreen.heroes[heroIndex].equipment[cursor]][0] + " Lv" + GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[cursor]][5];
				g.setColor(levelColors[GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[cursor]][5]]);
				g.drawString(prefix, x + 10, y + 8, 0);
				String item = GameScreen.itemNames[GameScreen.heroes[heroIndex].equipment[cursor]][1];
				String desc = item.substring(0, item.indexOf("，"));
				g.setColor(4063160);
				g.drawString(desc.substring(0, desc.indexOf(" ")), x + 10, y + 8 + lineGap, 0);
				g.drawString(desc.substring(desc.indexOf(" ") + 1), x + 10, y + 8 + lineGap * 2, 0);
				break;
			case 1:
				g.setColor(14544622);
				g.drawString(actionLabel, 88, y + 5, 17);
				g.drawString(secondaryLabel, 88, y + 27, 17);
				g.drawImage(cursorImage, x + 8, y + 10 + subCursor * 22, 0);
				break;
			// Hero picker: on the material tab hero 0 is drawn dimmed because it cannot take gems.
			case 2:
				for (int idx = 0; idx < GameScreen.heroes.length; idx++) {
					g.setColor(idx == 0 && cursor == 2 ? 5523265 : 14544622);
					g.drawString(GameScreen.characterNames[idx], 88, y + 5 + idx * 22, 17);
				}
				g.drawImage(cursorImage, x + 8, y + 10 + heroIndex * 22, 0);
				break;
			// Gem slots in a row 14 pixels apart, with the cursor under slot subCursor.
			case 3:
				for (int idx = 0; idx < GameScreen.heroes[heroIndex].gemSlotCount; idx++) {
					DrawUtil.drawFrame(g,
							gemImage,
							GameScreen.heroes[heroIndex].gems[0][idx] + 1, 
							x + 15 + idx * 14, 
							y + 9, 
							11, 
							12);
				}
				DrawUtil.resetClip(g);
				g.drawImage(cursorImage, x + subCursor * 14, y + 10, 0);
				break;
			case 4:
				g.setColor(14544622);
				// Shows the same half-price value that the sale confirm adds to gold.
				g.drawString("卖出可获得" + (GameScreen.itemTable[itemSlots[getListForTab(cursor)[itemCursor]][0]][1] / 2) + "金钱", 88, 70, 17);
				g.drawString("是", 5, 203, 36);
				g.drawString("否", 171, 203, 40);
				break;
			// Vertical gem list, 25 pixels per slot: a filled slot shows the gem item's name in
			// its level colour, an empty one a placeholder text.
			case 5:
				for (int idx = 0; idx < GameScreen.heroes[heroIndex].gemSlotCount; idx++) {
					DrawUtil.drawFrame(g,
							gemImage,
							GameScreen.heroes[heroIndex].gems[0][idx] + 1, 
							x + 15, 
							y + 9 + idx * 25, 
							11, 
							12);
					DrawUtil.resetClip(g);
					g.setColor(GameScreen.heroes[heroIndex].gems[0][idx] != -1 ? levelColors[GameScreen.itemTable[GameScreen.heroes[heroIndex].gems[1][idx]][5]] : 14544622);
					g.drawString(GameScreen.heroes[heroIndex].gems[0][idx] != -1 ? GameScreen.itemNames[GameScreen.heroes[heroIndex].gems[1][idx]][0] : "未镶嵌", x + 35, y + 5 + idx * 25, 0);
				}
					
				g.setColor(14544622);
				g.drawString("点击镶嵌", 95, 156, 33);
				break;
		}
	}
	
	/**
	 * Grows the array by exactly one per call. missionCount is a byte, so the length becomes negative
	 * past 127 entries and the allocation throws.
	 */
	public static void addMission(int missionId)
	{
		missionCount += 1;
		byte[] temp = new byte[missionCount];
		for (int idx = 0; idx < missions.length; idx++) {
			temp[idx] = missions[idx];
		}
		// Writes at the old length, which matches missionCount - 1 as long as missionCount and
		// missions.length stay in step.
		temp[missions.length] = (byte)missionId;
		missions = temp;
		// Restarts the mission bar animation at action 0 and shows it, so each new mission is
		// announced.
		GameScreen.missionBar.setAction(0);
		GameScreen.showMissionBar = true;
	}
	
	/**
	 * Same growth pattern as addMission, for the second list tab.
	 */
	public static void addSideMission(int missionId)
	{
		sideCount += 1;
		byte[] temp = new byte[sideCount];
		for (int idx = 0; idx < sideMissions.length; idx++) {
			temp[idx] = sideMissions[idx];
		}
		temp[sideMissions.length] = (byte)missionId;
		sideMissions = temp;
		GameScreen.missionBar.setAction(0);
		GameScreen.showMissionBar = true;
	}
	
	/**
	 * Same growth as addMission for the third tab; these entries are marked done at once and
	 * announced on the step bar instead.
	 */
	public static void addExtraMission(int missionId)
	{
		extraCount += 1;
		byte[] temp = new byte[extraCount];
		for (int idx = 0; idx < extraMissions.length; idx++) {
			temp[idx] = extraMissions[idx];
		}
		temp[extraMissions.length] = (byte)missionId;
		extraMissions = temp;
		GameScreen.stepBar.setAction(0);
		GameScreen.showSideBar = true;
		GameScreen.missionDone[missionId] = true;
	}
	
	/**
	 * Marks a mission done without adding it to any list, and prints the id to the console.
	 */
	public static void markMissionDone(int missionId)
	{
		GameScreen.missionDone[missionId] = true;
		System.out.println("改变 " + missionId);
	}
	
	/**
	 * Every occurrence of missionId is dropped, but the new array is only one entry shorter. If the
	 * id is absent, the copy overruns temp and throws. If it appears twice, the trailing entry
	 * stays zero.
	 */
	public static void removeMission(int missionId)
	{
		missionCount -= 1;
		byte[] temp = new byte[missionCount];
		int writeIdx = 0;
		
		for (int idx = 0; idx < missions.length; idx++) {
			if (missions[idx] != missionId) {
				temp[writeIdx] = missions[idx];
				writeIdx++;
				GameScreen.showMissionBar = false;
			}
		}
		missions = temp;
	}
	
	/**
	 * Removes one unit from a row: at quantity 1 the later rows shift up one and itemCount drops,
	 * otherwise only the quantity drops. For example, with rows [A×1, B×3] and slotIndex 0, B
	 * moves to row 0 and itemCount becomes 1. slotIndex must be below itemCount.
	 */
	public static void removeSlot(int slotIndex)
	{
		if (itemCount > 0) {
			if (itemSlots[slotIndex][1] == 1) {
				while (slotIndex < itemCount - 1) {
					itemSlots[slotIndex][0] = itemSlots[slotIndex + 1][0];
					itemSlots[slotIndex][1] = itemSlots[slotIndex + 1][1];
					slotIndex++;
				}
				itemCount--;
			} else {
				itemSlots[slotIndex][1]--;
			}
		}
	}
	
	/**
	 * Acts on the first row holding itemIndex only; if no row holds it, nothing changes.
	 */
	public static void consumeItem(int itemIndex, int count)
	{
		for (int idx = 0; idx < itemCount; idx++) {
			if (itemSlots[idx][0] == itemIndex) {
				if (itemSlots[idx][1] >= count) {
					removeSlot(idx);
				}
				return;
			}
		}
	}
	
	/**
	 * Two passes: the first counts matches so the result has exactly the right length, the second
	 * fills it with row indices in inventory order. The type is the low byte of column 0 of
	 * itemTable; 100 marks consumables.
	 */
	private static int[] listConsumables()
	{
		int count = 0;
		for (int idx = 0; idx < itemCount; idx++) {
			if ((GameScreen.itemTable[itemSlots[idx][0]][0] & 0xFF) == 100) count++;
		}
		int[] result = new int[count];
		int writeIdx = 0;
		for (int idx = 0; idx < itemCount; idx++) {
			if ((GameScreen.itemTable[itemSlots[idx][0]][0] & 0xff) == 100) {
				result[writeIdx] = idx;
				writeIdx++;
			}
		}
		return result;
	}
	
	/**
	 * Same two-pass scan for type 9.
	 */
	private static int[] listCollectibles()
	{
		int count = 0;
		for (int idx = 0; idx < itemCount; idx++) {
			if ((GameScreen.itemTable[itemSlots[idx][0]][0] & 0xFF) == 9) count++;
		}
		int[] result = new int[count];
		int writeIdx = 0;
		for (int idx = 0; idx < itemCount; idx++) {
			if ((GameScreen.itemTable[itemSlots[idx][0]][0] & 0xff) == 9) {
				result[writeIdx] = idx;
				writeIdx++;
			}
		}
		return result;
	}
	
	/**
	 * Same two-pass scan for type 10, the items used for gem inlaying.
	 */
	private static int[] listMaterials()
	{
		int count = 0;
		for (int idx = 0; idx < itemCount; idx++) {
			if ((GameScreen.itemTable[itemSlots[idx][0]][0] & 0xFF) == 10) count++;
		}
		int[] result = new int[count];
		int writeIdx = 0;
		for (int idx = 0; idx < itemCount; idx++) {
			if ((GameScreen.itemTable[itemSlots[idx][0]][0] & 0xff) == 10) {
				result[writeIdx] = idx;
				writeIdx++;
			}
		}
		return result;
	}
	
	public static void addItemToSlots(int itemId, int count)
	{
		// Grows to itemCount + 10 rows whenever fewer than two rows would be free, so the shift
		// below, which writes to row itemCount + 1, always has room. At length 10 with itemCount 9
		// the array becomes 19 rows.
		if (itemCount + 1 >= itemSlots.length) {
			byte[][] temp = new byte[itemCount + 10][2];
			System.arraycopy(itemSlots, 0, temp, 0, itemCount);
			itemSlots = temp;
		}
		
		// Stacks onto an existing row only while the total stays under 99; otherwise the item gets
		// a new row.
		for (int idx = 0; idx < itemCount; idx++) {
			if (itemSlots[idx][0] == itemId && (itemSlots[idx][1] + count) < 99) {
				itemSlots[idx][1] += count;
				return;
			}
		}
		
		// consumables stay sorted by id in front of all other items
		if ((GameScreen.itemTable[itemId][0] & 0xFF) == 100) {
			// The new consumable goes in front of the first non-consumable or the first consumable
			// with a larger id. With rows [c3, c7, m12] and id 5, index 1 matches, rows 1 to 3
			// move down one, and the new row lands at 1.
			for (int idx = 0; idx < itemCount; idx++) {
				if ((GameScreen.itemTable[itemSlots[idx][0]][0] & 0xFF) != 100) {
					int shifter = itemCount;
					while (shifter >= idx) {
						itemSlots[shifter + 1][0] = itemSlots[shifter][0];
						itemSlots[shifter + 1][1] = itemSlots[shifter][1];
						shifter--;
					}
					itemSlots[idx][0] = (byte)itemId;
					itemSlots[idx][1] = (byte)count;
					itemCount++;
					return;
				} else if (itemSlots[idx][0] > itemId) {
					int shifter = itemCount;
					while (shifter >= idx) {
						itemSlots[shifter + 1][0] = itemSlots[shifter][0];
						itemSlots[shifter + 1][1] = itemSlots[shifter][1];
						shifter--;
					}
					itemSlots[idx][0] = (byte)itemId;
					itemSlots[idx][1] = (byte)count;
					itemCount++;
					return;
				}
			}
			// Reached when every row is a consumable with a smaller or equal id, so the item goes
			// at the end.
			itemSlots[itemCount][0] = (byte)itemId;
			itemSlots[itemCount][1] = (byte)count;
			itemCount++;
		} else if (GameScreen.itemTable[itemId][0] == 9 || GameScreen.itemTable[itemId][0] == 10) {
			itemSlots[itemCount][0] = (byte)itemId;
			itemSlots[itemCount][1] = (byte)count;
			itemCount++;
		}
	}
	
	private static void loadSlot(int slot)
	{
		// Menu slots 0 to 2 map to saveSlot 2 to 4; the read itself happens in GameMIDlet state 4.
		GameConfig.saveSlot = slot + 2;
		GameMIDlet.instance.changeState(4);
	}
	
	/**
	 * Updates the slot's label and timestamp, then writes the full game state to the slot's record
	 * and the shared record. The order of fields below is the record format, so a reader must read
	 * them back in exactly this order.
	 */
	public final void saveRecord(int slotIndex, String name)
	{
		GameConfig.messageTable[slotIndex][0] = name;
		Calendar calendar = Calendar.getInstance();
		// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH; MONTH starts at 0, hence
		// the +1. Parts are not zero-padded.
		textBuffer.append(calendar.get(1));
		textBuffer.append("/");
		textBuffer.append(calendar.get(2) + 1);
		textBuffer.append("/");
		textBuffer.append(calendar.get(5));
		GameConfig.messageTable[slotIndex][1] = textBuffer.toString();
		textBuffer.delete(0, textBuffer.length());
		// Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, also unpadded, so 9:05:03 is
		// stored as "9:5:3".
		textBuffer.append(calendar.get(11));
		textBuffer.append(":");
		textBuffer.append(calendar.get(12));
		textBuffer.append(":");
		textBuffer.append(calendar.get(13));
		GameConfig.messageTable[slotIndex][2] = textBuffer.toString();
		textBuffer.delete(0, textBuffer.length());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try {
			// Length-prefixed arrays carry their length so the reader knows how many entries
			// follow; fixed-size parts such as the enemy data rely on the reader knowing the size.
			dos.writeShort(GameScreen.missionData.length);
			
			for (int idx = 0; idx < GameScreen.missionData.length; idx++) {
				dos.writeByte(GameScreen.missionData[idx]);
			}
			
			dos.writeInt(GameConfig.sceneId);
			dos.writeInt(Camera.getX());
			dos.writeInt(Camera.getY());
			dos.writeByte(GameScreen.sceneType);
			dos.writeByte(FieldDirector.musicId);
			dos.writeByte(GameScreen.heroes.length);
			
			for (int idx = 0; idx < GameScreen.heroes.length; idx++) {
				dos.writeByte(GameScreen.heroes[idx].heroClass);
			}
			
			// Hero classes go first so the reader can build hero objects before each hero's own
			// save data is read.
			for (int idx = 0; idx < GameMenuScreen.heroes.length; idx++) {
				GameMenuScreen.heroes[idx].save(dos);
			}
			
			// Each enemy takes five ints: position, direction, state and current animation action.
			for (int idx = 0; idx < GameScreen.enemies.length; idx++) {
				dos.writeInt(GameScreen.enemies[idx].x);
				dos.writeInt(GameScreen.enemies[idx].y);
				dos.writeInt(((ActionSprite)GameScreen.enemies[idx]).direction);
				dos.writeInt(GameScreen.enemies[idx].state);
				dos.writeInt(((Animation)GameScreen.enemies[idx]).action);
			}
			
			// Only the itemCount rows in use are written, as id and quantity bytes.
			dos.writeShort(itemCount);
			dos.writeShort(savedCount);
			
			for (int idx = 0; idx < itemCount; idx++) {
				for (int slot = 0; slot < 2; slot++) {
					dos.writeByte(itemSlots[idx][slot]);
				}
			}
			
			dos.writeInt(gold);
			dos.writeInt(stoneCount);
			// Each mission list is a count byte followed by that many id bytes, matching the byte
			// counters in memory.
			dos.writeByte(missionCount);
			for (int idx = 0; idx < missionCount; idx++) {
				dos.writeByte(missions[idx]);
			}
			
			dos.writeByte(sideCount);
			for (int idx = 0; idx < sideCount; idx++) {
				dos.writeByte(sideMissions[idx]);
			}
			
			dos.writeByte(extraCount);
			for (int idx = 0; idx < extraCount; idx++) {
				dos.writeByte(extraMissions[idx]);
			}
			
			dos.writeByte(GameScreen.missionDone.length);
			for (int idx = 0; idx < GameScreen.missionDone.length; idx++) {
				dos.writeBoolean(GameScreen.missionDone[idx]);
			}
			
			for (int idx = 0; idx < GameScreen.skills.length; idx++) {
				GameScreen.skills[idx].save(dos);
			}
			
			dos.writeBoolean(GameScreen.bossFlag);
			
			for (int idx = 0; idx < GameScreen.slotLevels.length; idx++) {
				dos.writeByte(GameScreen.slotLevels[idx]);
			}
			
			for (int idx = 0; idx < GameScreen.slotUnlocked.length; idx++) {
				dos.writeBoolean(GameScreen.slotUnlocked[idx]);
			}
			
			for (int idx = 0; idx < MapData.cells.length; idx++) {
				for (int sub = 0; sub < MapData.cells[idx].length; sub++) {
					// The unlocked flag is stored inverted: 0 means unlocked, 1 means locked.
					dos.writeByte(MapData.cells[idx][sub].unlocked ? 0 : 1);
				}
			}
			
			dos.writeInt(GameScreen.boxOpened.length);
			for (int idx = 0; idx < GameScreen.boxOpened.length; idx++) {
				dos.writeByte(GameScreen.boxOpened[idx]);
			}
			
			Bootstrap.writeRecord(slotIndex, baos.toByteArray());
			// The same stream is reused for the shared key/value record. The reset must come after
			// the first write, or record 5 would start with the slot data.
			baos.reset();
			
			// record 5 is shared by all save slots
			for (int idx = 0; idx < Unlocks.values.length; idx++) {
				dos.writeByte(Unlocks.values[idx]);
				dos.writeByte(Unlocks.extras[idx]);
			}
			
			Bootstrap.writeRecord(3, baos.toByteArray());
			dos.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	private boolean useItemOn(int slotIndex, int heroIdx)
	{
		tick = 0;
		// slotIndex is a row of itemSlots; the item's type in the low byte of column 0 of
		// itemTable picks the action below.
		byte itemIdx = itemSlots[slotIndex][0];
		
		switch (GameScreen.itemTable[itemIdx][0] & 0xFF) {
			case 0: case 1: case 2: {
				// Types 0 to 2 are weapons tied to the hero with that same index. heroNames is
				// indexed by the same value, so it must keep at least three entries.
				if ((GameScreen.itemTable[itemIdx][0] & 0xFF) != heroIdx) {
					message = heroNames[GameScreen.itemTable[itemIdx][0] & 0xFF] + "专属武器";
					return false;
				} 
				equipItem(heroIdx, itemIdx, slotIndex, false);
				message = "装备成功";
				return true;
			}
			
			// Types 3 to 8 can be equipped by any hero; equipItem picks the slot from the type.
			case 3: case 4: case 5: case 6: case 7: case 8: {
				if (true) {
					equipItem(heroIdx, itemIdx, slotIndex, true);
					message = "装备成功";
					return true;
				}
			}
			
			// Collectibles cannot be used, and the menu shows a banner.
			case 9: {
				message = "收藏物品";
				return false;
			}
			
			case 100: {
				// Bits 12 and 13 of the type word must both be zero for the medicine to be usable
				// here; bits 8 and 9 then choose HP (0), MP (1) or both (2).
				if (((GameScreen.itemTable[itemIdx][0] >> 12) & 0x03) == 0) {
					
					// bit 14 set: the medicine heals the whole party
					if ((((GameScreen.itemTable[itemIdx][0] >> 12) & 0x04) != 0)) {
						switch ((GameScreen.itemTable[itemIdx][0] >> 8) & 0x03) {
							case 0:
								for (int idx = 0; idx < GameScreen.heroes.length; idx++) {
									// The heal is maxHp times itemTable[..][2] percent plus
									// itemTable[..][3], in 10-bit fixed point. For example, with
									// maxHp 500, 20 % and a flat part of 0: (500<<10)/100 = 5120,
									// times 20 is 102400, shifted right by 10 is 100 HP. The flat
									// part is added after the shift, so it counts in whole
									// units.
									GameScreen.heroes[idx].curHp += (((GameScreen.heroes[idx].maxHp << 10) / 100 * GameScreen.itemTable[itemIdx][2]) >> 10) + GameScreen.itemTable[itemIdx][3];
									if (GameScreen.heroes[idx].curHp > GameScreen.heroes[idx].maxHp) {
										GameScreen.heroes[idx].curHp = GameScreen.heroes[idx].maxHp;
									}
								}
								break;
							case 1:
								for (int idx = 0; idx < GameScreen.heroes.length; idx++) {
									GameScreen.heroes[idx].curMp += (((GameScreen.heroes[idx].maxMp << 10) / 100 * GameScreen.itemTable[itemIdx][2]) >> 10) + GameScreen.itemTable[itemIdx][3];
									if (GameScreen.heroes[idx].curMp > GameScreen.heroes[idx].maxMp) {
										GameScreen.heroes[idx].curMp = GameScreen.heroes[idx].maxMp;
									}
								}
								break;
							case 2:
								for (int idx = 0; idx < GameScreen.heroes.length; idx++) {
									GameScreen.heroes[idx].curHp += (((GameScreen.heroes[idx].maxHp << 10) / 100 * GameScreen.itemTable[itemIdx][2]) >> 10) + GameScreen.itemTable[itemIdx][3];
									if (GameScreen.heroes[idx].curHp > GameScreen.heroes[idx].maxHp) {
										GameScreen.heroes[idx].curHp = GameScreen.heroes[idx].maxHp;
									}
									
									GameScreen.heroes[idx].curMp += (((GameScreen.heroes[idx].maxMp << 10) / 100 * GameScreen.itemTable[itemIdx][2]) >> 10) + GameScreen.itemTable[itemIdx][3];
									if (GameScreen.heroes[idx].curMp > GameScreen.heroes[idx].maxMp) {
										GameScreen.heroes[idx].curMp = GameScreen.heroes[idx].maxMp;
									}
								}
								break;
							}
					} else {
						
						switch ((GameScreen.itemTable[itemIdx][0] >> 8) & 0x03) {
							case 2:
								GameScreen.heroes[heroIdx].curHp += (((GameScreen.heroes[heroIdx].maxHp << 10) / 100 * GameScreen.itemTable[itemIdx][2]) >> 10) + GameScreen.itemTable[itemIdx][3];
								if (GameScreen.heroes[heroIdx].curHp > GameScreen.heroes[heroIdx].maxHp) {
									GameScreen.heroes[heroIdx].curHp = GameScreen.heroes[heroIdx].maxHp;
								}
								GameScreen.heroes[heroIdx].curMp += (((GameScreen.heroes[heroIdx].maxMp << 10) / 100 * GameScreen.itemTable[itemIdx][2]) >> 10) + GameScreen.itemTable[itemIdx][3];
								if (GameScreen.heroes[heroIdx].curMp > GameScreen.heroes[heroIdx].maxMp) {
									GameScreen.heroes[heroIdx].curMp = GameScreen.heroes[heroIdx].maxMp;
								}
								break;
							case 1:
								GameScreen.heroes[heroIdx].curMp += (((GameScreen.heroes[heroIdx].maxMp << 10) / 100 * GameScreen.itemTable[itemIdx][2]) >> 10) + GameScreen.itemTable[itemIdx][3];
								if (GameScreen.heroes[heroIdx].curMp > GameScreen.heroes[heroIdx].maxMp) {
									GameScreen.heroes[heroIdx].curMp = GameScreen.heroes[heroIdx].maxMp;
								}
								break;
							case 0:
								GameScreen.heroes[heroIdx].curHp += (((GameScreen.heroes[heroIdx].maxHp << 10) / 100 * GameScreen.itemTable[itemIdx][2]) >> 10) + GameScreen.itemTable[itemIdx][3];
								if (GameScreen.heroes[heroIdx].curHp > GameScreen.heroes[heroIdx].maxHp) {
									GameScreen.heroes[heroIdx].curHp = GameScreen.heroes[heroIdx].maxHp;
								}
								break;
							}
					}
					
					// One unit is used up for any usable medicine, and the caller rebuilds the
					// consumable list because the row may disappear.
					removeSlot(slotIndex);
					message = "使用成功";
					return true;
				}
				message = "此药品无法使用";
				return false;
			}
			// Other types return true without changing anything or showing a banner.
			default:
				return true;
		}
	}
	
	/**
	 * Adds statDeltas to the hero and clamps HP and MP to the new maxima, then places the item in
	 * the slot its type selects. Any item already in that slot goes back to the inventory, and one
	 * unit is removed from slotIndex.
	 */
	private void equipItem(int heroIdx, int itemIdx, int slotIndex, boolean setCursor)
	{
		int idx = 0;
		
		GameScreen.heroes[heroIdx].attack += statDeltas[0];
		GameScreen.heroes[heroIdx].defense += statDeltas[1];
		GameScreen.heroes[heroIdx].blockRate += statDeltas[2];
		GameScreen.heroes[heroIdx].magic += statDeltas[3];
		GameScreen.heroes[heroIdx].ward += statDeltas[4];
		GameScreen.heroes[heroIdx].luck += statDeltas[5];
		GameScreen.heroes[heroIdx].maxHp += statDeltas[6];
		GameScreen.heroes[heroIdx].maxMp += statDeltas[7];
		
		// Clamping must follow the maxHp and maxMp change so current values never exceed the new
		// maxima.
		if (GameScreen.heroes[heroIdx].maxHp < GameScreen.heroes[heroIdx].curHp) {
			GameScreen.heroes[heroIdx].curHp = GameScreen.heroes[heroIdx].maxHp;
		}
		if (GameScreen.heroes[heroIdx].maxMp < GameScreen.heroes[heroIdx].curMp) {
			GameScreen.heroes[heroIdx].curMp = GameScreen.heroes[heroIdx].maxMp;
		}
		
		// Types 0 to 3 share slot 0 and 4 to 6 take slots 1 to 3; types 7 and 8 go to the slot at
		// the current cursor.
		switch (GameScreen.itemTable[itemIdx][0] & 0xFF) {
			case 0: case 1: case 2: case 3: idx = 0; break;
			case 4: idx = 1; break;
			case 5: idx = 2; break;
			case 6: idx = 3; break;
			case 7: idx = cursor; break;
			case 8: idx = cursor; break;
		}
		
		if (GameScreen.heroes[heroIndex].equipment[idx] != -1) {
			addItemToSlots(GameScreen.heroes[heroIndex].equipment[idx], 1);
		}
		GameScreen.heroes[heroIndex].equipment[idx] = (short)itemIdx;
		removeSlot(slotIndex);
		// With setCursor the cursor follows the slot just filled.
		if (setCursor) cursor = idx;
	}
	
	/**
	 * Maps a gem value to its maxHp bonus: 5 gives 85, 9 gives 900; values outside 3 to 9,
	 * including -1 for an empty slot, give 0.
	 */
	private static int gemHpBonus(int gemValue)
	{
		switch (gemValue) {
			case 9: return 900;
			case 8: return 500;
			case 7: return 275;
			case 6: return 150;
			case 5: return 85;
			case 4: return 45;
			case 3: return 25;
		}
		return 0;
	}
	
	/**
	 * Pass 1 to grant the bonus and -1 to take it back. blockRate and luck move in steps ten
	 * times larger than the other stats.
	 */
	private void applyLevelBonus(int multiplier)
	{
		GameScreen.heroes[heroIndex].attack += 200 * multiplier;
		GameScreen.heroes[heroIndex].defense += 200 * multiplier;
		GameScreen.heroes[heroIndex].blockRate += 2000 * multiplier;
		GameScreen.heroes[heroIndex].magic += 200 * multiplier;
		GameScreen.heroes[heroIndex].ward += 200 * multiplier;
		GameScreen.heroes[heroIndex].luck += 2000 * multiplier;
	}
	
	/**
	 * itemIdx is a row of itemSlots taken from materialList, not an item id. The old gem's HP
	 * bonus and, for value 13, its stat bonus must come off before the slot is overwritten,
	 * because they are computed from the value about to be replaced. With maxHp 1000, swapping a
	 * value-5 gem for a value-7 one gives 1000 − 85 + 275 = 1190.
	 */
	private void inlayGem(int itemIdx, int slotIdx)
	{
		int oldItem = GameScreen.heroes[heroIndex].gems[1][slotIdx];
		GameScreen.heroes[heroIndex].maxHp -= gemHpBonus(GameScreen.heroes[heroIndex].gems[0][slotIdx]);
		
		if (GameScreen.heroes[heroIndex].gems[0][slotIdx] == 13) applyLevelBonus(-1);
		// Slot data is two arrays: gems[0] holds the gem value from column 2 of itemTable, gems[1]
		// the item id, which is returned to the inventory when the gem is replaced.
		GameScreen.heroes[heroIndex].gems[0][slotIdx] = GameScreen.itemTable[itemSlots[itemIdx][0]][2];
		GameScreen.heroes[heroIndex].gems[1][slotIdx] = itemSlots[itemIdx][0];
		GameScreen.heroes[heroIndex].maxHp += gemHpBonus(GameScreen.heroes[heroIndex].gems[0][slotIdx]);
		
		// Clamping keeps current HP and MP within the maxima after a bonus is removed.
		if (GameScreen.heroes[heroIndex].maxHp < GameScreen.heroes[heroIndex].curHp) {
			GameScreen.heroes[heroIndex].curHp = GameScreen.heroes[heroIndex].maxHp;
		}
		if (GameScreen.heroes[heroIndex].maxMp < GameScreen.heroes[heroIndex].curMp) {
			GameScreen.heroes[heroIndex].curMp = GameScreen.heroes[heroIndex].maxMp;
		}
		if (GameScreen.heroes[heroIndex].gems[0][slotIdx] == 13) applyLevelBonus(1);
		
		// The gem is taken out of the inventory before the old one is added back, so row indices
		// in the material list are rebuilt afterwards.
		removeSlot(itemIdx);
		if (oldItem != -1) {
			addItemToSlots(oldItem, 1);
		}
		// If the cursor now points past the shorter list, the grid takes back control instead of
		// the slot picker.
		materialList = listMaterials();
		if (itemCursor >= materialList.length) {
			subState = 1;
		}
	}
	
	/**
	 * Returns one of three text suffixes for the skill description: one for ids 10 to 13, one for
	 * ids 0, 4 and 7, and a default for the rest.
	 */
	private static String getLevelUpHint(int skillId)
	{
		switch (skillId) {
			case 12: case 13: case 11: case 10: return "，可以在升级技能修士中升级，只能升级一次";
			case 0: case 4: case 7: return "，只能在紫府中升级";
		}
		return "，可以在升级技能修士中升级";
	}
	
	/**
	 * Tabs 0, 1 and 2 match missions, sideMissions and extraMissions, in the same order as missionsForTab
	 * below.
	 */
	private static int countForTab(int tab)
	{
		switch (tab) {
			case 2: return extraCount;
			case 1: return sideCount;
			case 0: return missionCount;
		}
		return 0;
	}
	
	/**
	 * Returns null for tabs outside 0 to 2, which every caller then indexes, so tabs must stay in
	 * range.
	 */
	private static byte[] missionsForTab(int tab)
	{
		switch (tab) {
			case 2: return extraMissions;
			case 1: return sideMissions;
			case 0: return missions;
		}
		return null;
	}
	
	/**
	 * Drops the image references and the hero animation; resetState must run before the menu is
	 * painted again, since paint reads uiImages.
	 */
	public final void dispose()
	{
		blockImage = null;
		
		if (uiImages != null) {
			for (int idx = 0; idx < uiImages.length; idx++) {
				uiImages[idx] = null;
			}
			uiImages = null;
		}
		
		if (heroAnim != null) {
			heroAnim.release();
			heroAnim = null;
		}
		
		// Resetting tick also restarts the hold delay for the next time the menu opens.
		tick = 0;
	}
}
