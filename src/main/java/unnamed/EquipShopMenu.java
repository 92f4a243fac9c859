/*
 * Runs an in-game menu whose mode is set by menuType. Mode 0 upgrades a hero's equipment one tier
 * at a time, mode 2 trades stones for gold with a slider, and modes 3 and 4 sell items from fixed
 * rows of GameScreen.itemTable. open loads the images and sets the mode, and handleKey moves the
 * cursor and sub-state. A confirm box sends the next key to applyPurchase, which commits the
 * change, and paint draws whatever screen the state names. All modes read and write shared static
 * state: GameScreen.heroes, itemTable and itemNames, MenuScreen.gold and stoneCount. open must run
 * before paint, tick advances the blink counter, and leaving the menu calls close and then
 * resetAllHeroes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all menu state in public fields, and one instance serves every mode. Any field that close
 * does not reset carries over into the next open.
 */
public final class EquipShopMenu
{
    /**
     * Wrapped lines of the buy prompt in modes 3 and 4. They are rebuilt each time a row is
     * picked, and paint draws them 20 pixels apart in the detail view.
     */
    public Vector lines = new Vector();
    /**
     * Rows scrolled past at the top of the list; the picked row is cursor + scrollOffset.
     */
    public int scrollOffset = 0;
    /**
     * Visible row of the pointer, with rows 25 pixels apart. It stays within 0..4 for the first
     * hero and 0..1 for the other heroes in mode 0, and within 0..5 in modes 3 and 4.
     */
    public int cursor = 0;
    /**
     * 0 shows the list and 1 shows the detail or preview for the picked row. Mode 2 does not read
     * it.
     */
    public int subState = 0;
    /**
     * Selects the mode. handleKey does nothing for mode 1, and paint draws only the frame for it.
     */
    public int menuType = 0;
    /**
     * Colours for the preview lines. paint draws entries 0 and 1 as the old and new item names in
     * their level colours.
     */
    public int[] lineColors = new int[8];
    /**
     * Stat changes for the previewed upgrade, in the order attack, defense, blockRate, magic,
     * ward, luck, maxHp, maxMp. applyPurchase adds these to the hero, and entry 8 replaces
     * gemSlotCount when that rule applies.
     */
    public int[] statDeltas = new int[9];
    /**
     * Upper limit for amount in mode 2, copied from MenuScreen.stoneCount at open. The slider
     * therefore cannot trade more stones than were held when the menu opened.
     */
    public int maxAmount = 0;
    /**
     * Stones traded during the current mode 2 session. MenuScreen.gold and stoneCount already
     * include them.
     */
    public int amount = 0;
    /**
     * Gold credited for each stone traded in mode 2, and charged back for each stone returned.
     */
    public int unitPrice = 1000;
    /**
     * A non-empty value shows a popup over the menu, and the next key only clears it.
     */
    public String message = "";
    /**
     * Preview texts in old/new pairs. Entries 0 and 1 hold the item names, and 2–3, 4–5 and 6–7
     * hold stat lines. A null even entry hides its whole line.
     */
    public String[] labels = new String[8];
    /**
     * Filled by open and emptied by close.
     */
    public Image[] images = null;
    /**
     * The hero that mode 0 shows. It wraps around GameScreen.heroes, and neither open nor close
     * resets it, so the menu reopens on the same hero.
     */
    public int heroIndex = 0;
    /**
     * While true, the confirm box is drawn. Once any message is cleared, the modes that set this
     * flag pass keys to applyPurchase.
     */
    public boolean confirming = false;
    /**
     * Price fixed when a mode 3 or 4 purchase is confirmed. applyPurchase deducts exactly the
     * figure that was checked against gold.
     */
    public int pendingCost = 0;
    /**
     * Animation counter advanced by tick and read by drawBlinkingArrows.
     */
    public int frame = 0;

    /**
     * Starts a session in the given mode. cursor, scrollOffset, confirming and heroIndex keep
     * their values; close resets the first three of these.
     */
    public final void open(int type)
    {
        images = new Image[11];
        images[0] = null;
        images[1] = DrawUtil.loadImage("/gamemenu/38.png");
        images[2] = null;
        images[3] = DrawUtil.loadImage("/gamemenu/34.png");
        images[4] = DrawUtil.loadImage("/gamemenu/24.png");
        images[5] = DrawUtil.loadImage("/gamemenu/66.png");
        images[6] = DrawUtil.loadImage("/box/box5.png");
        images[7] = DrawUtil.loadImage("/box/box3.png");
        images[8] = DrawUtil.loadImage("/game/boxshuzi.png");
        images[9] = null;
        images[10] = DrawUtil.loadImage("/add/0.png");
        subState = 0;
        menuType = type;
        maxAmount = MenuScreen.stoneCount;
        // amount starts at 0, so the running sale total that the -7 key reverses begins empty.
        amount = 0;
    }

    /**
     * Resets the selection and message state and drops the images. open has to run again before
     * paint, because paint draws from images.
     */
    public final void close()
    {
        pendingCost = 0;
        confirming = false;
        amount = 0;
        cursor = 0;
        scrollOffset = 0;
        message = "";
        // Emptied so that an old buy prompt cannot appear in the next detail view.
        lines.removeAllElements();
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            images = null;
        }
    }

    /**
     * Moves each hero after the first onto the first hero's position, action and frame. It also
     * marks that hero active and clears its history, so the party regroups in one spot when the
     * menu exits.
     */
    private static void resetAllHeroes()
    {
        for (int i = 1; i < GameScreen.heroes.length; i++) {
            GameScreen.heroes[i].active = true;
            GameScreen.heroes[i].historyFull = false;
            GameScreen.heroes[i].historyIndex = 0;
            GameScreen.heroes[i].setPosition(GameScreen.heroes[0].posX, GameScreen.heroes[0].posY);
            GameScreen.heroes[i].setAction(GameScreen.heroes[0].action);
            GameScreen.heroes[i].setFrame(GameScreen.heroes[0].frame);
            for (int k = 0; k < GameScreen.heroes[0].moveHistory.length; k++) {
                GameScreen.heroes[i - 1].moveHistory[k] = 0;
            }
            GameScreen.heroes[i].updatePosition();
        }
    }


    /**
     * Handles one key press. A pending message consumes the key; otherwise menuType and subState
     * choose the handler. Keys not listed for a state are ignored.
     */
    public final void handleKey(int key)
    {
        // Dismissing the popup returns at once, so the key that closes a message never also moves
        // the cursor or buys anything.
        if (!message.equals("")) {
            message = "";
            return;
        }
        switch (menuType) {
            case 0:
                switch (subState) {
                    case 0:
                        switch (key) {
                        // Leaves the menu: close runs first, then screenState 0 hands control
                        // back, and then the heroes regroup.
                        case -7:
                            close();
                            GameScreen.screenState = 0;
                            resetAllHeroes();
                            break;

                        // Moving up past the top row scrolls the list instead, if rows are hidden
                        // above.
                        case -1:
                            cursor--;
                            if (cursor < 0) {
                                cursor = 0;
                                if (scrollOffset > 0) {
                                    scrollOffset--;
                                }
                            }
                            break;

                        // Hero switching wraps at both ends of GameScreen.heroes. Cursor resets
                        // because row counts differ between heroes.
                        case -3:
                            if (heroIndex == 0) {
                                heroIndex = GameScreen.heroes.length - 1;
                            } else {
                                heroIndex = heroIndex - 1;
                            }
                            cursor = 0;
                            break;

                        case -4:
                            if (heroIndex == GameScreen.heroes.length - 1) {
                                heroIndex = 0;
                            } else {
                                heroIndex = heroIndex + 1;
                            }
                            cursor = 0;
                            break;

                        // Checks the equipped item's id. Tier 0 opens the preview, and tier 2 (an
                        // id ending in 9) shows a message instead.
                        case -5:
                        case -6:
                            int tier;
                            if ((tier = upgradeCostTier(GameScreen.heroes[heroIndex].equipment[cursor + scrollOffset])) == 1) {
                                message = "\u65e0\u6cd5\u5347\u7ea7";
                                break;
                            }

                            if (tier == 0) {
                                subState = 1;
                                // For any hero other than the first, row 1 uses the slot 5 rules,
                                // which also set the gem slot count. Example: the second hero with
                                // equipment[1] = 34 calls showPreview(5, 35).
                                if (heroIndex != 0 && cursor + scrollOffset == 1) {
                                    showPreview(5, GameScreen.heroes[heroIndex].equipment[cursor + scrollOffset] + 1);
                                    break;
                                }
                                // Otherwise the row number is the slot, and the target is the next
                                // id; equipment 23 previews item 24.
                                showPreview(cursor + scrollOffset, GameScreen.heroes[heroIndex].equipment[cursor + scrollOffset] + 1);
                            } else {
                                message = "\u5df2\u6ee1\u7ea7";
                            }
                            break;

                        // Moving down stops at the last row: row 4 for the first hero, who has
                        // five rows, and row 1 for the others, who have two.
                        case -2:
                            cursor++;
                            if (cursor > (heroIndex == 0 ? 4 : 1)) {
                                cursor = heroIndex == 0 ? 4 : 1;
                            }
                            break;
                        }
                        break;

                    case 1:
                        // With the confirm box up, this key is the answer to it.
                        if (confirming) {
                            applyPurchase(key, 0);
                            return;
                        }
                        // Backing out of the preview returns to the list without charging
                        // anything.
                        if (key == -7) {
                            subState = 0;
                            return;
                        }
                        if (key == -5 || key == -6) {
                            // Price of the next tier, at column 1 of the row for equipment + 1. It
                            // is the same figure that applyPurchase deducts.
                            if (DrawUtil.hasGold(GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[scrollOffset + cursor] + 1][1])) {
                                // Only opens the confirm box; gold and stats change in
                                // applyPurchase after the player accepts.
                                confirming = true;
                            } else {
                                message = "\u91d1\u94b1\u4e0d\u8db3";
                            }
                        }
                        break;
                    }
                break;

            case 1:
                break;

            case 2:
                // With the confirm box up, the key goes to applyPurchase.
                if (confirming) {
                    applyPurchase(key, 0);
                    return;
                }
                switch (key) {
                case -7:
                    if (menuType == 2) {
                        // Selling changes gold and stoneCount live on every left/right press.
                        // Backing out with this key reverses the running total. For example, with
                        // amount 3 at unitPrice 1000, gold drops by 3000 and 3 gems return.
                        // Confirming instead keeps the changes, since applyPurchase case 2 only
                        // closes.
                        MenuScreen.gold -= amount * unitPrice;
                        MenuScreen.stoneCount += amount;
                    }
                    close();
                    GameScreen.screenState = 0;
                    resetAllHeroes();
                    break;

                // Returns one stone: stoneCount goes up by one and unitPrice gold is taken back,
                // undoing one earlier right press.
                case -3:
                    if (amount > 0) {
                        amount--;
                        if (amount < 0) {
                            amount = 0;
                            return;
                        }
                        MenuScreen.stoneCount++;
                        MenuScreen.gold -= unitPrice;
                    }
                    break;

                // Trades one more stone while amount is below maxAmount. Example: with maxAmount 2
                // and unitPrice 1000, three presses leave amount at 2 and add 2000 gold; the third
                // press does nothing.
                case -4:
                    if (amount < maxAmount) {
                        amount += 1;
                        MenuScreen.stoneCount -= 1;
                        MenuScreen.gold += unitPrice;
                    }
                    break;

                case -5:
                case -6:
                    // The confirm box opens if some stones have been traded, or if none have and
                    // DrawUtil.hasGold(1000) holds.
                    if (amount != 0 || DrawUtil.hasGold(1000)) {
                        confirming = true;
                    } else {
                        message = "\u91d1\u94b1\u4e0d\u8db3";
                    }
                    break;
                }

                break;

            case 3:
            case 4:
                // Modes 3 and 4 differ in only three values: the first itemTable row (80 or 93),
                // the price factor, and the last reachable row.
                if (confirming) {
                    applyPurchase(key, pendingCost);
                    return;
                }
                if (subState == 1) {
                    switch (key) {
                    case -7:
                        subState = 0;
                        break;

                    case -5:
                    case -6:
                        // Mode 3 charges 80 percent of column 1 with integer division, and mode 4
                        // charges the full price. Example: a listed 255 costs 255 * 80 / 100 = 204
                        // in mode 3. paint uses the same formula, so the shown and charged figures
                        // match.
                        int cost = GameScreen.itemTable[(menuType == 3 ? 80 : 93) + scrollOffset + cursor][1] * (menuType == 3 ? 80 : 100) / 100;

                        if (DrawUtil.hasGold(cost)) {
                            confirming = true;
                            pendingCost = cost;
                        } else {
                            message = "\u91d1\u94b1\u4e0d\u8db3";
                        }
                        break;
                    }
                    // In the detail view, any other key is ignored. Returning here stops the list
                    // handling below from also running.
                    return;
                }
                switch (key) {
                case -7:
                    close();
                    GameScreen.screenState = 0;
                    resetAllHeroes();
                    break;

                case -1:
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    }
                    break;

                case -6:
                case -5:
                    subState = 1;
                    lines.removeAllElements();
                    DrawUtil.wrapText(lines, new StringBuffer().append(GameScreen.itemNames[(menuType == 3 ? 80 : 93) + scrollOffset + cursor][1]).append("是否购买?").toString(), 126, 0);
                    break;

                // Down moves the pointer as far as row 5 and then scrolls. The last reachable row
                // is 12 in mode 3 (item 92) and 13 in mode 4 (item 106); a scroll past it is
                // undone, so scrollOffset tops out at 7 or 8.
                case -2:
                    cursor++;
                    if (cursor > 5) {
                        cursor = 5;
                        scrollOffset++;
                        if (cursor + scrollOffset > (menuType == 3 ? 12 : 13)) {
                            scrollOffset--;
                        }
                    }
                    break;
                }
                break;
        }
    }

    /**
     * On -5 or -6, carries out the confirmed action for the current mode; on -7, closes the box;
     * any other key leaves the box open. cost is the price for modes 1, 3 and 4, while mode 0
     * reads its price from itemTable.
     */
    private void applyPurchase(int key, int cost)
    {
        switch (key) {
            case -6:
            case -5:
                switch (menuType) {
                    case 0:
                        // A delta is negative when the new tier has a lower stat, which is why
                        // current HP and MP are clamped below.
                        GameScreen.heroes[heroIndex].attack += statDeltas[0];
                        GameScreen.heroes[heroIndex].defense += statDeltas[1];
                        GameScreen.heroes[heroIndex].blockRate += statDeltas[2];
                        GameScreen.heroes[heroIndex].magic += statDeltas[3];
                        GameScreen.heroes[heroIndex].ward += statDeltas[4];
                        GameScreen.heroes[heroIndex].luck += statDeltas[5];
                        GameScreen.heroes[heroIndex].maxHp += statDeltas[6];
                        GameScreen.heroes[heroIndex].maxMp += statDeltas[7];
                        // gemSlotCount is replaced, not added to, using the value that showPreview
                        // put in statDeltas[8].
                        if (heroIndex != 0 && cursor + scrollOffset == 1) {
                            GameScreen.heroes[heroIndex].gemSlotCount = statDeltas[8];
                            System.out.println(new StringBuffer().append("孔 = ").append(GameScreen.heroes[heroIndex].gemSlotCount).toString());
                        }
                        // Keeps current HP and MP within the new maximums.
                        if (GameScreen.heroes[heroIndex].maxHp < GameScreen.heroes[heroIndex].curHp) {
                            GameScreen.heroes[heroIndex].curHp = GameScreen.heroes[heroIndex].maxHp;
                        }
                        if (GameScreen.heroes[heroIndex].maxMp < GameScreen.heroes[heroIndex].curMp) {
                            GameScreen.heroes[heroIndex].curMp = GameScreen.heroes[heroIndex].maxMp;
                        }

                        subState = 0;
                        // The charged price is read from equipment + 1 before the increment below.
                        // Swapping these two lines would charge the price of the tier after the
                        // one bought.
                        MenuScreen.gold -= GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[scrollOffset + cursor] + 1][1];
                        System.out.println(new StringBuffer().append("减").append(GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[scrollOffset + cursor] + 1][1]).toString());
                        // Steps to the next tier id. Once the id ends in 9, upgradeCostTier blocks
                        // further upgrades; for example, 27 becomes 28, and one more upgrade
                        // reaches the top at 29.
                        GameScreen.heroes[heroIndex].equipment[scrollOffset + cursor] += 1;
                        message = "\u5347\u7ea7\u6210\u529f";
                        confirming = false;
                        break;

                    case 1:
                        MenuScreen.gold -= cost;
                        System.out.println(new StringBuffer().append("减").append(cost).toString());
                        // Raises the skill level of the picked row and charges the cost passed in.
                        GameScreen.heroes[heroIndex].skillLevels[scrollOffset + cursor] += 1;
                        subState = 0;
                        message = "\u5347\u7ea7\u6210\u529f";
                        confirming = false;
                        break;

                    case 3:
                    case 4:
                        MenuScreen.gold -= cost;
                        // Adds one of the row's item to the inventory. subState stays at 1, so the
                        // player can confirm the same item again.
                        MenuScreen.addItemToSlots((menuType == 3 ? 80 : 93) + scrollOffset + cursor, 1);
                        System.out.println(new StringBuffer().append("减").append(cost).toString());
                        message = "\u8d2d\u4e70\u6210\u529f";
                        confirming = false;
                        break;

                    case 2:
                        // The slider has already changed gold and stones, so confirming only
                        // leaves the menu and keeps those changes.
                        message = "\u8d2d\u4e70\u6210\u529f";
                        confirming = false;
                        close();
                        GameScreen.screenState = 0;
                        resetAllHeroes();
                        break;
                }
                break;

            case -7:
                // Cancelling closes the box; nothing has been charged yet in modes 0, 1, 3 and 4.
                confirming = false;
                break;
        }
    }

    private void drawBlinkingArrows(Graphics graphics)
    {
        // Blinks the hero-switch arrows in the top right corner
        if (menuType == 0 && frame % 6 > 2) {
            // frame % 6 > 2 shows the arrows in 3 of every 6 frames. Each draw clips a window of
            // images[10]. The first places the image at screenWidth - 84 and shows its columns 30
            // to 83 in the rightmost 54 pixels. The second places it at screenWidth - 168 and
            // shows columns 84 to 113 in the 30 pixels before that.
            graphics.setClip(GameConfig.screenWidth - 54, 0, 54, 14);
            graphics.drawImage(images[10], GameConfig.screenWidth - 54 - 30, 0, 0);
            graphics.setClip(GameConfig.screenWidth - 84, 0, 30, 14);
            graphics.drawImage(images[10], GameConfig.screenWidth - 84 - 84, 0, 0);
        }
    }

    /**
     * The arrows and the gold counter are drawn first in screen coordinates. The translate then
     * centres a 176 by 204 panel, so every position below is relative to the panel. Example: on a
     * 240 by 320 screen, the panel origin is at (32, 58).
     */
    public final void paint(Graphics graphics)
    {
        drawBlinkingArrows(graphics);
        drawGold(graphics);
        graphics.translate((GameConfig.screenWidth - 176) / 2, (GameConfig.screenHeight - 204) / 2);
        DrawUtil.fillTiled(graphics, 7, 10, 162, 197, GameScreen.uiImages[10]);
        DrawUtil.drawBorder(graphics, 3, 6, 170, 205, GameScreen.uiImages[11]);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        switch (menuType) {
            case 0:
                graphics.setColor(12832398);
                graphics.drawRect(17, 20, 142, 177);
                // Anchor 17 is TOP | HCENTER in MIDP Graphics, so x = 88 centres the text on the
                // 176-wide panel.
                graphics.drawString(GameScreen.characterNames[heroIndex], 88, 28, 17);
                switch (subState) {
                    case 0:
                        for (int i = 0; i < (heroIndex == 0 ? 5 : 2); i++) {
                            graphics.setColor(12832398);
                            graphics.drawLine(25, 77 + i * 25, 150, 77 + i * 25);
                            // The row colour is itemTable column 5 of the equipped item, used as
                            // an index into MenuScreen.levelColors.
                            graphics.setColor(MenuScreen.levelColors[GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[scrollOffset + i]][5]]);
                            graphics.drawString(GameScreen.itemNames[GameScreen.heroes[heroIndex].equipment[scrollOffset + i]][0], 70, 78 + i * 25 - 2, 36);
                            // The clip shows a 100 by 20 window of images[4]. Shifting the image
                            // up by tier * 21 selects the sprite for that tier; tier 2 draws it 42
                            // pixels higher.
                            graphics.setClip(25, 55 + i * 25, 100, 20);
                            graphics.drawImage(images[4], 25, 55 + i * 25 - upgradeCostTier(GameScreen.heroes[heroIndex].equipment[scrollOffset + i]) * 21, 0);
                            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        }
                        graphics.drawImage(images[3], 10, 75 + cursor * 25 - 15, 0);
                        break;

                    case 1:
                        graphics.setColor(lineColors[0]);
                        // The old name is right-aligned (anchor 24, TOP | RIGHT) and the new name
                        // left-aligned, each half a character from the centred arrow.
                        graphics.drawString(labels[0], 88 - DrawUtil.charWidth / 2, 48, 24);
                        graphics.setColor(65280);
                        graphics.drawString("\u2192", 88, 48, 17);
                        graphics.setColor(lineColors[1]);
                        graphics.drawString(labels[1], 88 + DrawUtil.charWidth / 2, 48, 0);
                        // Stat pairs 2–3, 4–5 and 6–7 are drawn at y = 68, 88 and 108. A null left
                        // label, as slot 4 leaves in entry 6, skips that line.
                        for (int i = 2; i < 8; i += 2) {
                            if (labels[i] != null) {
                                graphics.setColor(-1);
                                graphics.drawString(labels[i], 88 - DrawUtil.charWidth / 2, 48 + i / 2 * 20, 24);
                                graphics.setColor(65280);
                                graphics.drawString("\u2192", 88, 48 + i / 2 * 20, 17);
                                graphics.setColor(-1);
                                graphics.drawString(labels[i + 1], 88 + DrawUtil.charWidth / 2, 48 + i / 2 * 20, 0);
                            }
                        }
                        // Shows the price of the next tier, the same figure that applyPurchase
                        // deducts.
                        graphics.drawString(new StringBuffer().append("\u5347\u7ea7\u9700\u8981").append(GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[scrollOffset + cursor] + 1][1]).toString(), 88, 138, 17);
                        graphics.setColor(-1);
                        // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, which puts the
                        // two captions in the lower corners.
                        graphics.drawString("\u786e\u5b9a", 20, 198, 36);
                        graphics.drawString("\u8fd4\u56de", 156, 198, 40);
                        break;
                }
                break;

            case 2:
                graphics.setColor(12832398);
                graphics.drawRect(17, 20, 142, 177);
                graphics.drawString("\u5356\u51fa\u4e09\u751f\u77f3", 88, 28, 17);
                DrawUtil.drawPanel(graphics);
                DrawUtil.drawFrame(graphics, images[6], 0, 29, 80, 25, 13);
                DrawUtil.drawFrame(graphics, images[7], 0, 110, 120, 37, 13);
                // Passes maxAmount + 1 and amount, matching the 0..maxAmount range that handleKey
                // keeps amount in.
                DrawUtil.drawSlider(graphics, 39, 100, maxAmount + 1, 100, amount, 0, images[5]);
                // Gold and stone counts are drawn live, so they show the running trade.
                DrawUtil.drawNumber(graphics, images[8], 55, 82, 7, 10, DrawUtil.digitCount(MenuScreen.gold), MenuScreen.gold);
                DrawUtil.drawNumberRight(graphics, images[8], 108, 122, 7, 10, DrawUtil.digitCount(MenuScreen.stoneCount), MenuScreen.stoneCount);
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                graphics.setColor(-1);
                graphics.drawString("\u786e\u5b9a", 20, 198, 36);
                graphics.drawString("\u8fd4\u56de", 156, 198, 40);
                break;

            case 3:
            case 4:
                graphics.setColor(12832398);
                graphics.drawRect(17, 20, 142, 177);
                // Only mode 3's list view has a title; mode 4 and the detail view draw an empty
                // string.
                graphics.drawString(menuType == 3 ? subState == 0 ? "\u836f\u54c1\u5546\u5e97" : "" : "", 88, 28, 17);
                switch (subState) {
                    case 0:
                        // Six rows are drawn from scrollOffset, and handleKey's limits keep the
                        // highest index at 80 + 12 or 93 + 13.
                        for (int i = 0; i < 6; i++) {
                            graphics.setColor(12832398);
                            graphics.drawLine(25, 60 + i * 25, 132, 60 + i * 25);
                            graphics.setColor(MenuScreen.levelColors[GameScreen.itemTable[(menuType == 3 ? 80 : 93) + scrollOffset + i][5]]);
                            graphics.drawString(GameScreen.itemNames[(menuType == 3 ? 80 : 93) + scrollOffset + i][0], 28, 60 + i * 25, 36);
                            // Appending "" turns the int price into text. The formula matches the
                            // one handleKey charges.
                            graphics.drawString(new StringBuffer().append(GameScreen.itemTable[(menuType == 3 ? 80 : 93) + scrollOffset + i][1] * (menuType == 3 ? 80 : 100) / 100).append("").toString(), 134, 60 + i * 25, 40);
                            graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        }
                        graphics.drawImage(images[3], 10, 60 + cursor * 25 - 15, 0);
                        DrawUtil.drawScrollBar(graphics, 140, 55, menuType == 3 ? 13 : 14, 120, scrollOffset, 5, images[1]);
                        break;

                    case 1:
                        graphics.setColor(14544622);
                        graphics.drawString(GameScreen.itemNames[(menuType == 3 ? 80 : 93) + scrollOffset + cursor][0], 88, 33, 17);
                        for (int i = 0; i < lines.size(); i++) {
                            graphics.drawString((String) lines.elementAt(i), 88, 60 + i * 20, 17);
                        }
                        graphics.setColor(-1);
                        graphics.drawString("\u786e\u5b9a", 20, 198, 36);
                        graphics.drawString("\u8fd4\u56de", 156, 198, 40);
                        break;
                }
                break;
        }
        // Undo the centring before the message and confirm box. They compute their own absolute
        // positions from GameConfig.screenWidth and halfHeight.
        graphics.translate(-(GameConfig.screenWidth - 176) / 2, -(GameConfig.screenHeight - 204) / 2);
        // Three stacked fills, each inset one pixel from the last, give a two-pixel border around
        // a 172 by 22 inner area that starts 15 pixels above halfHeight.
        if (!message.equals("")) {
            int x = (GameConfig.screenWidth - 176) / 2;
            int y = GameConfig.halfHeight - 15;
            graphics.setClip(x, y, 176, 26);
            graphics.setColor(4469521);
            graphics.fillRect(x, y, 176, 26);
            graphics.setColor(15654314);
            graphics.fillRect(x + 1, y + 1, 174, 24);
            graphics.setColor(3351057);
            graphics.fillRect(x + 2, y + 2, 172, 22);
            graphics.setColor(15524828);
            graphics.drawString(message, GameConfig.halfWidth, y + 2, 17);
        }
        // The confirm box is drawn last, so it covers both the panel and any message.
        drawConfirmBox(graphics);
    }

    /**
     * Mode 2 draws its own gold count inside the panel, so the corner counter is skipped there.
     */
    private void drawGold(Graphics graphics)
    {
        if (menuType != 2) {
            DrawUtil.drawFrame(graphics, images[6], 0, 2, 1, 29, 13);
            DrawUtil.drawNumber(graphics, images[8], 32, 2, 7, 10, DrawUtil.digitCount(MenuScreen.gold), MenuScreen.gold);
        }
    }

    private void drawConfirmBox(Graphics graphics)
    {
        // Uses the same three-layer frame as the message box, 50 pixels tall. The prompt differs
        // for mode 2, and the two answers sit in the bottom corners.
        if (confirming) {
            int x = (GameConfig.screenWidth - 176) / 2;
            int y = GameConfig.halfHeight - 17;
            graphics.setClip(x, y, 176, 50);
            graphics.setColor(4469521);
            graphics.fillRect(x, y, 176, 50);
            graphics.setColor(15654314);
            graphics.fillRect(x + 1, y + 1, 174, 48);
            graphics.setColor(3351057);
            graphics.fillRect(x + 2, y + 2, 172, 46);
            graphics.setColor(15524828);
            graphics.drawString(menuType == 2 ? "\u662f\u5426\u5356\u51fa" : "\u662f\u5426\u8d2d\u4e70", GameConfig.halfWidth, y + 2, 17);
            graphics.drawString("\u662f", x + 3, y + 50 - 3, 36);
            graphics.drawString("\u5426", x + 176 - 3, y + 50 - 3, 40);
        }
    }

    public final void tick()
    {
        // The wrap keeps frame from overflowing. Because 100000 % 6 is 4, the blink phase jumps
        // once at each wrap.
        if (++frame == 100000) {
            frame = 0;
        }
    }

    // Items whose id ends in 9 are at their top tier (2); anything else can be upgraded (0)
    private static int upgradeCostTier(int itemId)
    {
        // Example: ids 29 and 109 give 2, and 35 gives 0. handleKey blocks tier 2, and paint uses
        // the result times 21 to choose the sprite.
        if (itemId % 10 == 9) {
            return 2;
        }
        return 0;
    }

    /**
     * Fills labels, lineColors and statDeltas for an upgrade to itemId; callers pass the equipped
     * id + 1. itemTable columns 2 to 4 hold a slot's three stats, and each delta is the new item's
     * value minus the equipped one's. The stat labels show itemId - 1 against itemId. The deltas
     * are zeroed first, so stats that the slot does not map stay unchanged on purchase.
     */
    private void showPreview(int slot, int itemId)
    {
        System.out.println(new StringBuffer().append("equip = ").append(itemId).toString());
        // The name colours and labels 0 and 1 come from the row under the cursor, not from slot.
        lineColors[0] = MenuScreen.levelColors[GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[cursor + scrollOffset]][5]];
        lineColors[1] = MenuScreen.levelColors[GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[cursor + scrollOffset] + 1][5]];
        labels[0] = GameScreen.itemNames[GameScreen.heroes[heroIndex].equipment[cursor + scrollOffset]][0];
        labels[1] = GameScreen.itemNames[GameScreen.heroes[heroIndex].equipment[cursor + scrollOffset] + 1][0];
        statDeltas[0] = 0;
        statDeltas[1] = 0;
        statDeltas[2] = 0;
        statDeltas[3] = 0;
        statDeltas[4] = 0;
        statDeltas[5] = 0;
        statDeltas[6] = 0;
        statDeltas[7] = 0;
        statDeltas[8] = 0;

        int[] colors;
        int index, value;

        switch (slot) {
            case 0:
                // Slot 0 maps column 2 to attack, 3 to maxMp and 4 to luck. Its luck labels are
                // divided by 100, so a stored 350 shows as 3.
                statDeltas[0] = GameScreen.itemTable[itemId][2] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][2];
                statDeltas[7] = GameScreen.itemTable[itemId][3] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][3];
                statDeltas[5] = GameScreen.itemTable[itemId][4] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][4];
                labels[2] = new StringBuffer().append("\u653b:").append(GameScreen.itemTable[itemId - 1][2]).toString();
                labels[3] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][2]).toString();
                labels[4] = new StringBuffer().append("\u672f:").append(GameScreen.itemTable[itemId - 1][3]).toString();
                labels[5] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][3]).toString();
                labels[6] = new StringBuffer().append("\u8fd0:").append(GameScreen.itemTable[itemId - 1][4] / 100).toString();
                labels[7] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][4] / 100).toString();
                lineColors[2] = MenuScreen.levelColors[0];
                lineColors[3] = MenuScreen.levelColors[0];
                lineColors[4] = MenuScreen.levelColors[3];
                lineColors[5] = MenuScreen.levelColors[3];
                lineColors[6] = MenuScreen.levelColors[5];
                colors = this.lineColors;
                index = 7;
                value = MenuScreen.levelColors[5];
                break;

            case 1:
                // Slot 1 maps columns 2, 3 and 4 to defense, ward and maxHp, all shown unscaled.
                statDeltas[1] = GameScreen.itemTable[itemId][2] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][2];
                statDeltas[4] = GameScreen.itemTable[itemId][3] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][3];
                statDeltas[6] = GameScreen.itemTable[itemId][4] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][4];
                labels[2] = new StringBuffer().append("\u5fa1:").append(GameScreen.itemTable[itemId - 1][2]).toString();
                labels[3] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][2]).toString();
                labels[4] = new StringBuffer().append("\u754c:").append(GameScreen.itemTable[itemId - 1][3]).toString();
                labels[5] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][3]).toString();
                labels[6] = new StringBuffer().append("\u8840:").append(GameScreen.itemTable[itemId - 1][4]).toString();
                labels[7] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][4]).toString();
                lineColors[2] = MenuScreen.levelColors[1];
                lineColors[3] = MenuScreen.levelColors[1];
                lineColors[4] = MenuScreen.levelColors[6];
                lineColors[5] = MenuScreen.levelColors[6];
                lineColors[6] = MenuScreen.levelColors[4];
                colors = this.lineColors;
                index = 7;
                value = MenuScreen.levelColors[4];
                break;

            case 2:
                // Slot 2 maps columns 2, 3 and 4 to attack, defense and magic.
                statDeltas[0] = GameScreen.itemTable[itemId][2] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][2];
                statDeltas[1] = GameScreen.itemTable[itemId][3] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][3];
                statDeltas[3] = GameScreen.itemTable[itemId][4] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][4];
                labels[2] = new StringBuffer().append("\u653b:").append(GameScreen.itemTable[itemId - 1][2]).toString();
                labels[3] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][2]).toString();
                labels[4] = new StringBuffer().append("\u5fa1:").append(GameScreen.itemTable[itemId - 1][3]).toString();
                labels[5] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][3]).toString();
                labels[6] = new StringBuffer().append("\u7cbe:").append(GameScreen.itemTable[itemId - 1][4]).toString();
                labels[7] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][4]).toString();
                lineColors[2] = MenuScreen.levelColors[6];
                lineColors[3] = MenuScreen.levelColors[6];
                lineColors[4] = MenuScreen.levelColors[7];
                lineColors[5] = MenuScreen.levelColors[7];
                lineColors[6] = MenuScreen.levelColors[4];
                colors = this.lineColors;
                index = 7;
                value = MenuScreen.levelColors[4];
                break;

            case 3:
                // Slot 3 maps columns 2, 3 and 4 to maxMp, ward and blockRate, and shows the last
                // divided by 100.
                statDeltas[7] = GameScreen.itemTable[itemId][2] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][2];
                statDeltas[4] = GameScreen.itemTable[itemId][3] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][3];
                statDeltas[2] = GameScreen.itemTable[itemId][4] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][4];
                labels[2] = new StringBuffer().append("\u672f:").append(GameScreen.itemTable[itemId - 1][2]).toString();
                labels[3] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][2]).toString();
                labels[4] = new StringBuffer().append("\u754c:").append(GameScreen.itemTable[itemId - 1][3]).toString();
                labels[5] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][3]).toString();
                labels[6] = new StringBuffer().append("\u95ea:").append(GameScreen.itemTable[itemId - 1][4] / 100).toString();
                labels[7] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][4] / 100).toString();
                lineColors[2] = MenuScreen.levelColors[6];
                lineColors[3] = MenuScreen.levelColors[6];
                lineColors[4] = MenuScreen.levelColors[7];
                lineColors[5] = MenuScreen.levelColors[7];
                lineColors[6] = MenuScreen.levelColors[4];
                colors = this.lineColors;
                index = 7;
                value = MenuScreen.levelColors[4];
                break;

            case 4:
                // Slot 4 uses two columns, 2 to maxMp and 3 to luck. It nulls labels 6 and 7, so
                // paint draws only two stat lines.
                statDeltas[7] = GameScreen.itemTable[itemId][2] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][2];
                statDeltas[5] = GameScreen.itemTable[itemId][3] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[slot]][3];
                labels[2] = new StringBuffer().append("\u672f:").append(GameScreen.itemTable[itemId - 1][2]).toString();
                labels[3] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][2]).toString();
                labels[4] = new StringBuffer().append("\u8fd0:").append(GameScreen.itemTable[itemId - 1][3] / 100).toString();
                labels[5] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][3] / 100).toString();
                labels[6] = null;
                labels[7] = null;
                lineColors[2] = MenuScreen.levelColors[6];
                lineColors[3] = MenuScreen.levelColors[6];
                lineColors[4] = MenuScreen.levelColors[7];
                lineColors[5] = MenuScreen.levelColors[7];
                lineColors[6] = MenuScreen.levelColors[4];
                colors = this.lineColors;
                index = 7;
                value = MenuScreen.levelColors[4];
                break;

            case 5:
                // Slot 5 compares against equipment[1] and maps columns 2, 3 and 4 to maxHp,
                // defense and ward.
                statDeltas[6] = GameScreen.itemTable[itemId][2] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[1]][2];
                statDeltas[1] = GameScreen.itemTable[itemId][3] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[1]][3];
                statDeltas[4] = GameScreen.itemTable[itemId][4] - GameScreen.itemTable[GameScreen.heroes[heroIndex].equipment[1]][4];
                labels[2] = new StringBuffer().append("\u8840:").append(GameScreen.itemTable[itemId - 1][2]).toString();
                labels[3] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][2]).toString();
                labels[4] = new StringBuffer().append("\u5fa1:").append(GameScreen.itemTable[itemId - 1][3]).toString();
                labels[5] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][3]).toString();
                labels[6] = new StringBuffer().append("\u754c:").append(GameScreen.itemTable[itemId - 1][4]).toString();
                labels[7] = new StringBuffer().append("").append(GameScreen.itemTable[itemId][4]).toString();
                lineColors[2] = MenuScreen.levelColors[0];
                lineColors[3] = MenuScreen.levelColors[0];
                lineColors[4] = MenuScreen.levelColors[5];
                lineColors[5] = MenuScreen.levelColors[5];
                lineColors[6] = MenuScreen.levelColors[3];
                lineColors[7] = MenuScreen.levelColors[3];
                // Instead of a colour, slot 5 stores half of itemTable column 5, rounded up, in
                // statDeltas[8]. Example: 5 gives 3 and 4 gives 2. applyPurchase writes this value
                // to gemSlotCount.
                colors = this.statDeltas;
                index = 8;
                value = (GameScreen.itemTable[itemId][5] % 2 == 0) ? (GameScreen.itemTable[itemId][5] >> 1) : ((GameScreen.itemTable[itemId][5] >> 1) + 1);
                break;

            default:
                return;
        }
        // Slots 0 to 4 set lineColors[7] here, while slot 5 sets the gem slot count.
        colors[index] = value;
    }
}
