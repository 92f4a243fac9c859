/*
 * Runs a timed falling-pair match game inside a 176 by 208 panel: the player pays 100 gold, steers
 * two-gem pairs into a walled grid, and is paid from the score when the clock runs out or the
 * spawn row fills. update drives a state machine (falling pair, clear animation, gravity settle,
 * results, prompts), handleKey moves or rotates the pair and answers the prompts, and render draws
 * the current state. All three share gemGrid, where walls are -9, empty cells 0, the falling pair
 * positive and landed gems negative. Matches are found by flooding equal neighbours into
 * matchCells, a Hashtable used as a list keyed "0", "1" and so on.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchBattleScreen extends BaseScreen {

    /**
     * Offsets of the playfield inside the panel; gem and animation positions are computed from
     * these plus 20-pixel cells.
     */
    private static final int GRID_X = 15;
    private static final int GRID_Y = 7;

    public int tick = 0;
    public Image tigerImage = null;
    public Image hpBarImage = null;
    public Image lianImage = null;

    public Image[] menuIcons = new Image[2];
    public Image coinIcon = null;

    /**
     * Rows 0 to 10 by columns 0 to 7. Row 0 is the spawn row and is not drawn. Values are gem
     * types: positive while part of the falling pair, negated once landed.
     */
    public int[][] gemGrid = new int[11][8];
    /**
     * Rotation keeps piece 1 above piece 0 when the pair is vertical and to its right when it is
     * horizontal; the move and fall code relies on this layout.
     */
    public int[] pairType = new int[2];
    public int[] nextType = new int[2];
    public int[] pairCol = new int[2];
    public int[] pairRow = new int[2];
    /**
     * Set each drop step by fallPiece; while either entry is true, handleKey ignores movement
     * keys.
     */
    public boolean[] landed = new boolean[2];

    /**
     * Number of updates between one-row drops: 10 for a new pair, 1 after the drop key and during
     * settling.
     */
    public int fallTarget = 0;
    /**
     * Rotation step 0 to 3 used for the next rotate key; action 3 wraps it to 0, and a blocked
     * rotation leaves it unchanged.
     */
    public int swapDir = 0;

    /**
     * Gems cleared since the current pair spawned, summed over a whole chain of matches; newRound
     * folds it into bestCombo before zeroing it.
     */
    public int matchTotal = 0;
    public int bestCombo = 0;

    public String messageText = "";

    public long lastTickMs = 0L;
    public long nowMs = 0L;
    /**
     * Seconds left. updateTimer runs only in state 0, so time spent on clear animations and
     * settling is not counted.
     */
    public int countdown = 0;
    public int score = 0;

    /**
     * The group of equal gems being flooded, or, after findAnyMatch returns true, the group to
     * remove and animate. It must be empty when findAnyMatch starts.
     */
    public Hashtable matchCells = new Hashtable();
    /**
     * Every cell already visited in the current findAnyMatch scan, keyed the same way, so each
     * group is flooded only once.
     */
    public Hashtable matchedSet = new Hashtable();

    public Animation animator = new Animation("/animationFile/gouyu", 0);

    /**
     * -2 retry prompt, -1 entry fee prompt, 0 pair falling, 1 clear animation, 2 gravity settle, 3
     * results, 4 not enough gold.
     */
    public int state = 0;

    /**
     * A one-update jolt set when gems are removed; update zeroes it at the start of the next
     * update.
     */
    public int shakeX = 0;
    public int shakeY = 0;

    /**
     * Below 100 points nothing is paid. Otherwise the payout is 100 plus 20 percent of the excess,
     * using integer division: a score of 210 gives 100 + 110 * 20 / 100 = 122.
     */
    private int calcReward() {
        if (score < 100) return 0;
        return 100 + (score - 100) * 20 / 100;
    }

    /**
     * Called right after newRound, so the bestCombo update made there is overwritten with 0 for
     * the new round.
     */
    private void resetRound() {
        lastTickMs = System.currentTimeMillis();
        countdown = 60;
        score = 0;
        matchTotal = 0;
        bestCombo = 0;
    }

    /**
     * Counts whole seconds against lastTickMs. A gap over 2000 ms only resynchronises the clock; a
     * gap between 1000 and 2000 ms counts one second. If the count is already 0 the round ends, so
     * 0 stays shown for one full second before the results.
     */
    private void updateTimer() {
        nowMs = System.currentTimeMillis();
        if (nowMs - lastTickMs > 1000) {
            if (nowMs - lastTickMs > 2000) {
                lastTickMs = nowMs;
            } else {
                if (countdown != 0) {
                    --countdown;
                } else {
                    // Zeroing tick also makes update skip this frame's drop step, because
                    // fallTarget is at least 1.
                    tick = 0;
                    state = 3;
                    MenuScreen.gold += calcReward();
                }
                // Keeps the sub-second remainder: if 1300 ms passed, lastTickMs becomes nowMs -
                // 300 and the next second is counted 700 ms later.
                lastTickMs = nowMs - (nowMs - lastTickMs) % 1000;
            }
        }
    }

    private void drawMenuIcon(Graphics g) {
        // In the last 15 seconds the number uses the second digit image and blinks, hidden for 3
        // of every 6 updates.
        if (countdown <= 15) {
            if (tick % 6 <= 2)
                return;
            DrawUtil.drawNumber(g, menuIcons[1], 3, 3, 14, 18, 2, countdown);
        } else {
            DrawUtil.drawNumber(g, menuIcons[0], 3, 3, 14, 18, 2, countdown);
        }
    }

    private void drawGems(Graphics g) {
        // Only rows 1 to 9 and columns 1 to 6 are drawn, which hides the spawn row and the walls.
        // Math.abs gives falling and landed gems of one type the same frame (type 1 uses frame 0).
        // Cell (1, 1) is drawn at panel position (20, 25).
        for (int i = 1; i < 10; ++i)
            for (int j = 1; j < 7; ++j) {
                if (gemGrid[i][j] == 0)
                    continue;
                DrawUtil.drawFrame(g, tigerImage,
                        Math.abs(gemGrid[i][j]) - 1,
                        GRID_X + 5 + (j - 1) * 20,
                        GRID_Y + 18 + (i - 1) * 20,
                        38, 18);
            }
    }

    private void drawPairs(Graphics g) {
        // Previews the next pair to the left of the field, with nextType[1] on top because it will
        // spawn above nextType[0].
        for (int i = 0; i < 2; i++)
            DrawUtil.drawFrame(g, tigerImage,
                    Math.abs(nextType[1 - i]) - 1,
                    GRID_X - 20, GRID_Y + 18 + i * 20, 38, 18);
    }

    private void pickNewPair() {
        for (int i = 0; i < 2; ++i) {
            // A slot still holding 0, as on the first pair, rolls a fresh type; otherwise the
            // previewed type is taken, and the preview is then rerolled. Positions are zeroed here
            // and set by newRound.
            pairType[i] = (pairType[i] == 0)
                    ? DrawUtil.randomRange(1, 4)
                    : nextType[i];
            nextType[i] = DrawUtil.randomRange(1, 4);
            pairCol[i] = 0;
            pairRow[i] = 0;
            landed[i] = false;
        }
        swapDir = 0;
    }

    private void moveSelection(int type, int action) {
        // Lifts the pair out of the grid so its own cells do not block the tests below; the final
        // loop writes it back at its new or unchanged place.
        for (int i = 0; i < 2; ++i)
            gemGrid[pairRow[i]][pairCol[i]] = 0;

        switch (type) {
            default:
                break;

            case 1: {
                int nc = pairCol[0] - 1;
                // A product >= 0 means the target is empty or holds a positive falling value;
                // landed gems (negative) and walls (-9) block. Only the cell left of piece 0, the
                // left or lower piece, is tested, and both columns shift together.
                if (gemGrid[pairRow[0]][nc] * pairType[0] >= 0) {
                    pairCol[0] = nc;
                    --pairCol[1];
                }
                break;
            }

            case 2: {
                int nc = pairCol[1] + 1;
                // Tests the cell right of piece 1, the right or upper piece, in piece 0's row.
                if (gemGrid[pairRow[0]][nc] * pairType[1] >= 0) {
                    pairCol[1] = nc;
                    ++pairCol[0];
                }
                break;
            }

            // Rotation as a four-step cycle. Starting vertical with piece 1 on top, action 0 moves
            // piece 1 to the right. Action 1 swaps types and stands the pair up again, with piece
            // 0 one row lower. Action 2 moves piece 0 up to the left of piece 1. Action 3 swaps
            // types and puts piece 1 back on top.
            case -1:
                switch (action) {
                    case 0:
                        if (gemGrid[pairRow[1] + 1][pairCol[1] + 1] * pairType[1] >= 0) {
                            ++pairCol[1];
                            ++pairRow[1];
                            ++swapDir;
                        }
                        break;

                    case 1: {
                        int tmp = pairType[0];
                        pairType[0] = pairType[1];
                        pairType[1] = tmp;
                        // The types are swapped before the free-cell test, so the test uses the
                        // type that ends up in piece 0.
                        if (gemGrid[pairRow[0] + 1][pairCol[0]] * pairType[0] >= 0) {
                            ++pairRow[0];
                            --pairCol[1];
                            ++swapDir;
                        }
                        break;
                    }

                    case 2:
                        if (gemGrid[pairRow[0] - 1][pairCol[0] - 1] * pairType[0] >= 0) {
                            --pairCol[0];
                            --pairRow[0];
                            ++swapDir;
                        }
                        break;

                    case 3: {
                        int tmp = pairType[0];
                        pairType[0] = pairType[1];
                        pairType[1] = tmp;
                        ++pairCol[0];
                        --pairRow[1];
                        swapDir = 0;
                        break;
                    }
                }
                break;
        }

        for (int i = 0; i < 2; ++i)
            gemGrid[pairRow[i]][pairCol[i]] = pairType[i];
    }

    /**
     * Drops one piece a row when the cell below passes the same sign test, restarting the drop
     * timer. When blocked it returns true with its cell left at 0, and update then calls
     * flagPiece, which writes the negated type back. update handles index 0 first, so the lower
     * piece of a vertical pair moves or lands before the upper one tests the cell under it.
     */
    private boolean fallPiece(int idx) {
        if (landed[idx]) return true;

        gemGrid[pairRow[idx]][pairCol[idx]] = 0;

        if (gemGrid[pairRow[idx] + 1][pairCol[idx]] * pairType[idx] >= 0) {
            ++pairRow[idx];
            gemGrid[pairRow[idx]][pairCol[idx]] = pairType[idx];
            tick = 0;
            return false;
        }

        return true;
    }

    /**
     * One gravity step for a landed gem. If the cell below is empty the gem moves down, and the
     * result is true only when it now rests on something. update scans top-down, so a moved gem is
     * revisited one row lower and falls the whole gap in one pass, returning true once at the
     * bottom. Row 10 is wall, so moving needs row <= 8, and row + 2 stays inside the grid.
     */
    private boolean settleGem(int row, int col) {
        if (gemGrid[row + 1][col] * gemGrid[row][col] == 0) {
            gemGrid[row + 1][col] = gemGrid[row][col];
            gemGrid[row][col] = 0;
            return gemGrid[row + 2][col] * gemGrid[row + 1][col] != 0;
        }
        return false;
    }

    /**
     * Negative values mark the piece as landed, so later sign tests treat it as an obstacle; a
     * type that is already negative is left alone.
     */
    private void flagPiece(int idx) {
        if (pairType[idx] > 0) {
            pairType[idx] *= -1;
            gemGrid[pairRow[idx]][pairCol[idx]] = pairType[idx];
        }
    }

    /**
     * Spawns the pair vertically in column 3, with piece 1 in row 0 above piece 0 in row 1. It
     * restores the normal drop pace and closes the previous pair's combo count.
     */
    private void newRound() {
        pickNewPair();
        pairCol[0] = 3;
        pairRow[0] = 1;
        pairCol[1] = 3;
        pairRow[1] = 0;
        for (int i = 0; i < 2; ++i)
            gemGrid[pairRow[i]][pairCol[i]] = pairType[i];
        tick = 0;
        fallTarget = 10;
        if (matchTotal > bestCombo) bestCombo = matchTotal;
        matchTotal = 0;
    }

    /**
     * Adds to matchCells each neighbour of (row, col) whose value is equal, and reports whether
     * any was new. Each added cell records how it was reached (1 for the cell above, 0 below, 3
     * left, 2 right), and expanding it later skips the side it came from; 4 checks all sides. With
     * seq 0 the start cell is stored first under key "0". Neighbours stay within rows 1 to 9 and
     * columns 1 to 6.
     */
    private boolean collectMatches(int row, int col, int fromDir, int seq) {
        MatchCell tmpCell = null;
        boolean found = false;

        if (seq == 0) {
            tmpCell = new MatchCell(this, row, col, 4);
            matchCells.put(seq + "", tmpCell);
        }

        if (fromDir != 0 && row > 1 && gemGrid[row - 1][col] == gemGrid[row][col]) {
            tmpCell = new MatchCell(this, row - 1, col, 1);
            // Hashtable.contains compares stored values using MatchCell's equals.
            if (!matchCells.contains(tmpCell)) {
                matchCells.put(matchCells.size() + "", tmpCell);
                found = true;
            }
        }
        if (fromDir != 1 && row < 9 && gemGrid[row + 1][col] == gemGrid[row][col]) {
            tmpCell = new MatchCell(this, row + 1, col, 0);
            if (!matchCells.contains(tmpCell)) {
                matchCells.put(matchCells.size() + "", tmpCell);
                found = true;
            }
        }
        if (fromDir != 2 && col > 1 && gemGrid[row][col - 1] == gemGrid[row][col]) {
            tmpCell = new MatchCell(this, row, col - 1, 3);
            if (!matchCells.contains(tmpCell)) {
                matchCells.put(matchCells.size() + "", tmpCell);
                found = true;
            }
        }
        if (fromDir != 3 && col < 6 && gemGrid[row][col + 1] == gemGrid[row][col]) {
            tmpCell = new MatchCell(this, row, col + 1, 2);
            if (!matchCells.contains(tmpCell)) {
                matchCells.put(matchCells.size() + "", tmpCell);
                found = true;
            }
        }

        return found;
    }

    /**
     * Floods the group of each unvisited gem in rows 1 to 9 and columns 1 to 6. It returns true at
     * the first group of three or more, leaving that group in matchCells; otherwise every group is
     * cleared, and false leaves matchCells empty. It is called only after the pair has landed, so
     * every gem compared is negative.
     */
    private boolean findAnyMatch() {
        matchedSet.clear();

        for (int i = 1; i < 10; ++i)
            for (int j = 1; j < 7; ++j) {
                if (gemGrid[i][j] == 0) continue;
                if (matchedSet.contains(new MatchCell(this, i, j, 4))) continue;

                // grow the group of equal neighbours until the last cell adds nothing new
                for (int k = 0; ; ++k) {
                    // True only on the first pass, because matchCells is empty on entry; that pass
                    // stores the start cell and its equal neighbours.
                    if (matchCells.isEmpty()) {
                        if (!collectMatches(i, j, 4, 0))
                            break;
                    } else {
                        // Later passes expand cell k in insertion order (breadth-first) and stop
                        // once the newest cell adds nothing. Three in a row from column 1: pass 0
                        // stores columns 1 and 2, pass 1 adds column 3, and pass 2 adds nothing.
                        boolean grew = collectMatches(
                                ((MatchCell) matchCells.get(k + "")).row,
                                ((MatchCell) matchCells.get(k + "")).col,
                                ((MatchCell) matchCells.get(k + "")).dir, k);
                        if (!grew && k == matchCells.size() - 1)
                            break;
                    }
                }

                // The whole group, even a single cell, is marked visited before its size is
                // judged.
                copyMatches();

                if (matchCells.size() >= 3)
                    return true;

                matchCells.clear();
            }

        return false;
    }

    private void removeMatched() {
        // Adds the group size to the chain total, then empties each cell. The first three cells
        // score 10 each, and cell i from 3 on scores 10 + (2(i-3)+1)*40, so 4 gems give 30 + 50 =
        // 80 and 5 gems give 80 + 130 = 210.
        matchTotal += matchCells.size();
        System.out.println(matchTotal);
        for (int i = 0; i < matchCells.size(); ++i) {
            gemGrid[((MatchCell) matchCells.get(i + "")).row][((MatchCell) matchCells.get(i + "")).col] = 0;
            score += (i < 3) ? 10 : 10 + (2 * (i - 3) + 1) * 40;
        }
        System.out.println(score);
    }

    private void copyMatches() {
        for (int i = 0; i < matchCells.size(); ++i)
            matchedSet.put(matchedSet.size() + "",
                    new MatchCell(this,
                            ((MatchCell) matchCells.get(i + "")).row,
                            ((MatchCell) matchCells.get(i + "")).col,
                            ((MatchCell) matchCells.get(i + "")).dir));
    }

    /**
     * A negative value in row 0 is a landed gem stuck in the spawn row, which update treats as the
     * end of the round.
     */
    private boolean hasTopGem() {
        for (int j = 1; j < 7; ++j)
            if (gemGrid[0][j] < 0)
                return true;
        return false;
    }

    /**
     * Both exits in handleKey call this before switching GameScreen's state; animator is null
     * afterwards.
     */
    private void releaseResources() {
        tigerImage = null;
        hpBarImage = null;
        lianImage = null;
        animator.release();
        animator = null;
    }

    public final void loadImages() {
        tigerImage = DrawUtil.loadImage("/game/tiger.png");
        hpBarImage = DrawUtil.loadImage("/animationFile/fight/fightHP.png");
        lianImage = DrawUtil.loadImage("/animationFile/fight/lian.png");
        menuIcons[0] = DrawUtil.loadImage("/fightmenu/11.png");
        menuIcons[1] = DrawUtil.loadImage("/fightmenu/9.png");
        coinIcon = DrawUtil.loadImage("/fightmenu/13.png");

        // Every cell gets the wall value first, then rows 0 to 9 of columns 1 to 6 are cleared, so
        // row 10 and columns 0 and 7 act as floor and side walls for the sign tests.
        for (int i = 0; i < 11; i++)
            for (int j = 0; j < 8; j++)
                gemGrid[i][j] = -9;
        for (int i = 0; i < 10; i++)
            for (int j = 1; j < 7; j++)
                gemGrid[i][j] = 0;

        state = -1;
    }

    public final void render(Graphics g) {
        // The shake and the centring are applied as translations and undone in reverse order
        // further down, so the HUD is drawn in screen coordinates. On a 240 by 320 screen the
        // panel origin is (32, 56).
        g.translate(shakeX, shakeY);

        int ox = (GameConfig.screenWidth - 176) / 2;
        int oy = (GameConfig.screenHeight - 208) / 2;
        g.translate(ox, oy);

        DrawUtil.fillTiled(g, 0, 0, 176, 208, GameScreen.uiImages[10]);
        DrawUtil.drawBorder(g, -4, -4, 184, 216, GameScreen.uiImages[11]);

        int fx, fy, fw, fh;

        switch (state) {
            case -2:
                drawRetryPrompt(g);
                break;

            case -1:
                drawNeedCoins(g);
                break;

            case 3:
                DrawUtil.resetClip(g);
                g.setColor(14544622);
                // The result is written into missionData on every frame; the 100-point threshold
                // is the same one calcReward pays from.
                if (score < 100) {
                    g.drawString("\u6311\u6218\u5931\u8d25", 88, 30, 17);
                    GameScreen.missionData[GameConfig.slotUnlocked[3]] = 0;
                } else {
                    GameScreen.missionData[GameConfig.slotUnlocked[3]] = 1;
                    g.drawString("\u83b7\u5f97\u91d1\u94b1" + calcReward(), 88, 30, 17);
                }
                g.drawString("\u6309\u4e2d\u952e\u7ee7\u7eed", 88, 65, 17);
                g.drawString("\u6700\u5927\u8fde\u51fb\u6570", 88, 100, 17);
                DrawUtil.drawNumberRight(g, hpBarImage, 74, 130, 15, 23,
                        DrawUtil.digitCount(bestCombo), bestCombo);
                DrawUtil.resetClip(g);
                g.drawImage(lianImage, 77, 127, 0);
                break;

            case 4:
                DrawUtil.resetClip(g);
                g.setColor(14544622);
                g.drawString("\u91d1\u5e01\u4e0d\u8db3", 88, 65, 17);
                g.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", 88, 100, 17);
                break;

            case 0:
            case 2:
                fx = GRID_X + 13;
                fy = GRID_Y + 16;
                fw = 122;
                fh = 182;
                g.setClip(0, 0, 176, 208);
                g.setColor(12832398);
                g.drawRect(fx, fy, fw, fh);
                drawGems(g);
                drawPairs(g);
                break;

            case 1:
                fx = GRID_X + 13;
                fy = GRID_Y + 16;
                fw = 122;
                fh = 182;
                g.setClip(0, 0, 176, 208);
                g.setColor(12832398);
                g.drawRect(fx, fy, fw, fh);
                drawGems(g);
                drawPairs(g);
                // Plays the clear animation over each matched cell; removeMatched has already
                // emptied those cells in gemGrid.
                for (int i = 0; i < matchCells.size(); ++i)
                    animator.draw(g,
                            GRID_X + ((MatchCell) matchCells.get(i + "")).col * 20,
                            GRID_Y + ((MatchCell) matchCells.get(i + "")).row * 20 + 20);
                break;
        }

        // Shown only while a chain is being counted.
        if (matchTotal != 0) {
            DrawUtil.drawNumberRight(g, hpBarImage, 125, 20, 15, 23,
                    DrawUtil.digitCount(matchTotal), matchTotal);
            DrawUtil.resetClip(g);
            g.drawImage(lianImage, 128, 17, 0);
        }

        g.translate(-ox, -oy);
        g.translate(-shakeX, -shakeY);
        drawMenuIcon(g);

        DrawUtil.drawNumberRight(g, coinIcon,
                GameConfig.screenWidth - 3, 3, 14, 18,
                DrawUtil.digitCount(score), score);

        // The box is three nested filled rectangles centred on halfHeight, with the text centred
        // on halfWidth.
        if (!messageText.equals("")) {
            int mx = (GameConfig.screenWidth - 176) / 2;
            int my = GameConfig.halfHeight - 15;
            g.setClip(mx, my, 176, 26);

            g.setColor(0);
            g.fillRect(mx, my, 176, 26);
            g.setColor(10066397);
            g.fillRect(mx + 1, my + 1, 174, 24);
            g.setColor(68);
            g.fillRect(mx + 2, my + 2, 172, 22);

            g.setColor(15524828);
            g.drawString(messageText, GameConfig.halfWidth, my + 2, 17);
        }
    }

    private static void drawNeedCoins(Graphics g) {
        DrawUtil.resetClip(g);
        g.setColor(14544622);
        g.drawString("\u9700\u8981100\u91d1\u5e01", 88, 65, 17);
        g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 100, 17);
    }

    private static void drawRetryPrompt(Graphics g) {
        DrawUtil.resetClip(g);
        g.setColor(14544622);
        g.drawString("\u9700\u8981100\u91d1\u5e01", 88, 75, 17);
        g.drawString("\u662f\u5426\u91cd\u73a9", 88, 125, 33);
        g.drawString("\u662f", 10, 199, 36);
        g.drawString("\u5426", 166, 199, 40);
    }

    /**
     * Key codes are used as they stand. In state 0, -3 and -4 move the pair, -1 rotates it and -2
     * switches to the fast drop. In the results, -5 opens the retry prompt, where -6 pays for
     * another round and -7 leaves. States 1 and 2 ignore keys.
     */
    public final void handleKey(int key) {
        switch (state) {
            case 0:
                for (int i = 0; i < 2; ++i)
                    if (landed[i]) return;
                switch (key) {
                    case -4:
                        moveSelection(2, -1);
                        break;
                    case -3:
                        moveSelection(1, -1);
                        break;
                    case -2:
                        if (fallTarget != 1) {
                            fallTarget = 1;
                            tick = 0;
                        }
                        break;
                    case -1:
                        moveSelection(-1, swapDir);
                        break;
                }
                return;

            case -2:
                switch (key) {
                    case -6:
                        // A retry costs 100 gold; the playfield is cleared, leaving the walls,
                        // before the new pair spawns.
                        if (MenuScreen.gold < 100) {
                            state = 4;
                            return;
                        }
                        MenuScreen.gold -= 100;
                        for (int i = 0; i < 10; ++i)
                            for (int j = 1; j < 7; ++j)
                                gemGrid[i][j] = 0;
                        state = 0;
                        newRound();
                        resetRound();
                        break;

                    case -7:
                        releaseResources();
                        GameScreen.renderMode = 0;
                        GameScreen.screenState = 1;
                        break;
                }
                return;

            case -1:
                // Any key pays the 100 gold entry fee, or, without enough gold, shows the state 4
                // notice, from which any key leaves.
                if (MenuScreen.gold < 100) {
                    state = 4;
                } else {
                    MenuScreen.gold -= 100;
                    state = 0;
                    newRound();
                    resetRound();
                }
                return;

            case 1:
                return;

            case 2:
                return;

            case 3:
                switch (key) {
                    case -5:
                        state = -2;
                        return;
                }
                return;

            case 4:
                releaseResources();
                GameScreen.renderMode = 0;
                GameScreen.screenState = 1;
                return;
        }
    }

    /**
     * Runs one frame of the state machine, then counts tick, wrapping at 10000 to keep it bounded.
     * tick is incremented after the state logic, so a step that resets it runs again fallTarget
     * updates later.
     */
    public final void update() {
        if (shakeX != 0) shakeX = 0;
        if (shakeY != 0) shakeY = 0;

        switch (state) {
            case 0: {
                updateTimer();
                // The drop step runs only when tick reaches fallTarget; fallPiece resets tick
                // after each move.
                if (tick != fallTarget) break;

                for (int i = 0; i < 2; i++) {
                    landed[i] = fallPiece(i);
                    if (landed[i]) flagPiece(i);
                }

                if (landed[0] && landed[1]) {
                    // Once both pieces have landed, the code clears a match, spawns the next pair,
                    // or ends the round if a gem is stuck in the spawn row. Gold is paid here as
                    // well as when the clock runs out.
                    if (findAnyMatch()) {
                        removeMatched();
                        state = 1;
                        shakeX = -1;
                        shakeY = 1;
                        animator.setAction(0);
                        tick = 0;
                    } else if (!hasTopGem()) {
                        newRound();
                    } else {
                        state = 3;
                        MenuScreen.gold += calcReward();
                    }
                }
                break;
            }

            case 1: {
                // After the animation, matches are checked again before any gravity, so a second
                // group already in place is cleared as part of the chain. With none left, the
                // board settles one pass per update.
                if (animator.isFinished()) {
                    // findAnyMatch relies on matchCells being empty on entry.
                    matchCells.clear();
                    if (!findAnyMatch()) {
                        state = 2;
                        fallTarget = 1;
                        tick = 0;
                        break;
                    }
                    removeMatched();
                    animator.setAction(0);
                    tick = 0;
                    shakeX = -1;
                    shakeY = 1;
                }
                break;
            }

            case 2: {
                int fallCount = 0;
                if (tick == fallTarget) {
                    // The top-down scan lets a gem that moved be revisited one row lower in the
                    // same pass.
                    for (int i = 0; i < 10; ++i)
                        for (int j = 1; j < 7; ++j) {
                            if (gemGrid[i][j] == 0) continue;
                            if (settleGem(i, j)) ++fallCount;
                        }

                    // A moved gem always ends its pass by landing, so a count of 0 means nothing
                    // moved. The next step is then either a new pair or another clear.
                    if (fallCount == 0) {
                        if (!findAnyMatch()) {
                            newRound();
                            state = 0;
                            tick = 0;
                            break;
                        } else {
                            removeMatched();
                            state = 1;
                            animator.setAction(0);
                            shakeX = -1;
                            shakeY = 1;
                        }
                    }
                    tick = 0;
                }
                break;
            }
        }

        ++tick;
        if (tick == 10000) tick = 0;
    }
}
