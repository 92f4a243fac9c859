/*
 * Runs the title screen and its system menus: a blinking intro prompt, a six-entry main menu, and
 * the settings, help, about, exit, save-slot and game-center panels. load() is called repeatedly
 * and builds resources across several calls. After that, update() advances the timers and
 * particles each frame, render() draws according to stateIndex, and onKey() moves between states.
 * The static heroes array and several GameConfig, GameScreen and MapData statics are rebuilt here
 * before the game scene is started with changeScene(4). release() drops the images, particles and
 * animation and stops the music.
 */
package unnamed;

import controller.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen extends Scene {

    // 3 settings, 4 help, 5 about, 6 exit prompt, 7 save slots, 8 main menu, 999 game center prompt
    private int stateIndex = 0;
    /**
     * Ten slots, but loadImages fills only indices 0 and 2 to 7, so 1, 8 and 9 stay null.
     */
    private Image[] images = null;
    /**
     * Wrapped text lines shared by the help and about panels; each one refills it when it opens,
     * so only one set of lines is held at a time.
     */
    private Vector helpLines = new Vector();

    /**
     * Save-slot sub-mode: 0 browses the slots and 2 shows the full-screen load confirmation.
     */
    private int subState = 0;
    /**
     * Highlighted main-menu entry, kept in 0..5 by wrap-around in onKey.
     */
    private int menuIndex = 0;
    private String confirmText = "";

    /**
     * Static, so the three hero objects outlive this scene; a new game or a loaded slot releases
     * the old set before building a new one.
     */
    public static GameData[] heroes = null;
    /**
     * Ten particles, created at load step 6; render and update dereference every entry, so neither
     * may run before that step or after release.
     */
    public HitEffect[] effects = new HitEffect[10];
    public Image background = null;
    public Animation mainAnimation = null;
    /**
     * True until the first key press; while true, render shows the blinking prompt instead of the
     * menu.
     */
    public boolean introShowing = true;
    /**
     * 1 while the prompt ramps up, 2 while it ramps down, 0 once the intro is dismissed, which
     * also stops update from toggling it.
     */
    public int blinkPhase = 1;
    /**
     * Save slot under the cursor, 0..2, wrapped in both directions.
     */
    public int selectedSlot = 0;
    /**
     * One-based page of helpLines; each page shows eight lines.
     */
    public int pageIndex = 0;
    public int pageCount = 0;
    /**
     * Per-frame tick that drives the prompt ramp and the colour cycle of the main-menu corner
     * label, and is reset on menu moves.
     */
    private int frameCounter = 0;

    /**
     * Source lines for the help panel; each is word-wrapped to width 160 into helpLines when help
     * opens, so one entry may become several lines.
     */
    public static String[] APESSTEXT = {
        "\u6E38\u620F\u64CD\u4F5C\uFF1A",
        "\u65B9\u5411\u952E\u4E0A(\u6216\u6570\u5B57\u952E2)\uFF1A\u5411\u4E0A\u79FB\u52A8",
        "\u65B9\u5411\u952E\u4E0B(\u6216\u6570\u5B57\u952E8)\uFF1A\u5411\u4E0B\u79FB\u52A8",
        "\u65B9\u5411\u952E\u5DE6(\u6216\u6570\u5B57\u952E4)\uFF1A\u5411\u5DE6\u79FB\u52A8",
        "\u65B9\u5411\u952E\u53F3(\u6216\u6570\u5B57\u952E6)\uFF1A\u5411\u53F3\u79FB\u52A8",
        "\u4E2D\u952E(\u6216\u6570\u5B57\u952E5)\uFF1A\u786E\u5B9A",
        "\u5DE6\u8F6F\u952E\uFF1A\u786E\u5B9A\u6216\u5F39\u51FA\u83DC\u5355\u529F\u80FD",
        "\u53F3\u8F6F\u952E\uFF1A\u8FD4\u56DE\u6216\u8FDB\u5165\u6E38\u620F\u5546\u57CE",
        "0\u53F7\u952E\u5F00\u542F\u9738\u7687\u7EDD\u9B54\u4F53",
        "1\u53F7\u952E\u5316\u8EAB\u9EC4\u5929\u52AB\u4E91",
        "3\u53F7\u952E\u8FDB\u5165\u7D2B\u5E9C\u4FEE\u70BC",
        "7\u53F7\u952E\u67E5\u770B\u4EFB\u52A1\u6210\u5C31"
    };

    /**
     * Source lines for the about panel, wrapped the same way as the help text.
     */
    public static String[] ABOUT = {
        "\u300A\u5343\u9B42\u5F15-\u9B54\u8361\u4E5D\u5929\u300B",
        "\u7248\u672C\uFF1A1.0.0",
        "\u793A\u4F8B\u5DE5\u4F5C\u5BA4",
        "\u5BA2\u670D\u7535\u8BDD:",
        "000-00000000",
        "Email:",
        "support@mail.example"
    };

    /**
     * Stores the canvas in the inherited game field; no resources are loaded until load() runs.
     */
    public GameMenuScreen(GameCanvas canvas) {
        this.game = canvas;
    }

    /**
     * Staged loader: each call handles the current value of the inherited stepCount, then
     * increments it and returns false. On the call that sees step 16 it returns true without
     * incrementing. Steps 0, 6 and 16 do work and the others only count, so the 17th call reports
     * completion.
     */
    public final boolean load() {
        switch (this.stepCount) {
            case 0:
                loadImages();
                // Menu state starts on the main menu (8), although introShowing keeps the prompt
                // on screen until a key is pressed.
                this.stateIndex = 8;
                break;
            case 6: {
                int k = 0;
                int n = this.effects.length;
                while (k < n) {
                    // Each particle gets a random start x 50..250, y 280..320, drift, speed, size
                    // and one of four variants, so the field starts scattered near the bottom.
                    this.effects[k] = new HitEffect(
                            DrawUtil.randomRange(50, 250),
                            DrawUtil.randomRange(280, 320),
                            DrawUtil.randomRange(-3, 3),
                            DrawUtil.randomRange(-2, -5),
                            DrawUtil.randomRange(2, 50),
                            DrawUtil.random(4));
                    k++;
                }
                break;
            }
            case 16:
                // Music is set up only at the last step, so it starts once everything else exists;
                // with sound disabled the file name is still set, and toggling sound in settings
                // can start it later.
                GameConfig.soundPlayer.fileName = "1.mid";
                FieldDirector.selectedIndex = 0;
                if (GameConfig.soundEnabled) {
                    GameConfig.soundPlayer.setLoopCount(-1);
                    GameConfig.soundPlayer.play();
                }
                return true;
        }
        this.stepCount++;
        return false;
    }

    /**
     * Loads the menu images into fixed indices that render refers to directly: 0 background, 2
     * slot badge, 3 menu text strip, 4 particle, 5 prompt, 6 cursor, 7 panel border.
     */
    private final void loadImages() {
        this.images = new Image[10];
        this.images[0] = DrawUtil.loadImage("/mainmenu/bgUp.png");
        this.images[2] = DrawUtil.loadImage("/systemmenu/5.png");
        this.images[3] = DrawUtil.loadImage("/mainmenu/text.png");
        this.images[4] = DrawUtil.loadImage("/CG/lizi3.png");
        this.images[5] = DrawUtil.loadImage("/mainmenu/presskey.png");
        this.images[6] = DrawUtil.loadImage("/systemmenu/4.png");
        this.images[7] = DrawUtil.loadImage("/systemmenu/0.png");
        this.background = this.images[0];
        this.mainAnimation = new Animation("/animationFile/mainmenu", 0);
    }

    /**
     * Draws outlined text in one of four colour pairs chosen by colorIndex % 8, so two consecutive
     * indices share a pair. Fed frameCounter, the colour changes every two frames and the cycle
     * repeats every eight frames. A negative index gives a negative remainder, which hits default
     * and draws nothing.
     */
    private static void drawPanelText(Graphics g, int colorIndex, String text, int x, int y, int anchor) {
        int bg;
        int fg;
        switch (colorIndex % 8) {
            case 0:
            case 1:
                bg = 0x5C8336;
                fg = 0xFEFC4A;
                break;
            case 2:
            case 3:
                bg = 0xAE411A;
                fg = 0xFFFB4A;
                break;
            case 4:
            case 5:
                bg = 0x9301CE;
                fg = 0xFFA64A;
                break;
            case 6:
            case 7:
                bg = 0x77C282;
                fg = 0xFF514A;
                break;
            default:
                return;
        }
        DrawUtil.drawOutlinedString(g, text, x, y, bg, fg, anchor);
    }

    public final void render(Graphics out) {
        out.setColor(0x000000);
        // Resets the clip to the full screen first, because the previous frame may have left a
        // narrower clip or a panel clip in place.
        out.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        out.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Anchor 20 is TOP|LEFT, so the background fills from the screen origin.
        out.drawImage(this.background, 0, 0, 20);
        if (this.stateIndex == 8 && !this.introShowing) {
            // Anchor 40 is BOTTOM|RIGHT, placing this label in the bottom-right corner with
            // colours cycling from frameCounter.
            drawPanelText(out, this.frameCounter, "QQ\u6E38\u620F\u4E2D\u5FC3", GameConfig.screenWidth, GameConfig.screenHeight, 40);
        } else {
            switch (this.stateIndex) {
                // Settings and save slots show labels in both bottom corners (anchor 40 right, 36
                // left); help and about show only the right one.
                case 3:
                case 7:
                    DrawUtil.drawOutlinedString(out, "\u8FD4\u56DE", GameConfig.screenWidth, GameConfig.screenHeight, 0x282A2E, 0xC3CE8E, 40);
                    DrawUtil.drawOutlinedString(out, "\u786E\u5B9A", 0, GameConfig.screenHeight, 0x282A2E, 0xC3CE8E, 36);
                    break;
                case 4:
                case 5:
                    DrawUtil.drawOutlinedString(out, "\u8FD4\u56DE", GameConfig.screenWidth, GameConfig.screenHeight, 0x282A2E, 0xC3CE8E, 40);
                    break;
            }
        }
        if (this.introShowing) {
            DrawUtil.resetClip(out);
            switch (this.blinkPhase) {
                case 1:
                    // frameCounter runs 0..15 between toggles in update, so 15 * 17 = 255 and the
                    // last argument climbs 0 to 255 in phase 1 and falls 255 to 0 in phase 2.
                    DrawUtil.drawImageClipped(out, this.images[5], 70, 280, 0, 0, 100, 16, this.frameCounter * 17);
                    break;
                case 2:
                    DrawUtil.drawImageClipped(out, this.images[5], 70, 280, 0, 0, 100, 16, 255 - this.frameCounter * 17);
                    break;
            }
        } else if (this.stateIndex == 8) {
            this.mainAnimation.draw(out, 120, 260);
            DrawUtil.resetClip(out);
            // The cursor row uses the same 106 + index * 22 spacing as the six text frames below;
            // for example, menuIndex 2 puts it at y 150.
            out.drawImage(this.images[6], 76, 106 + this.menuIndex * 22, 0);
            int i = 0;
            int m = 6;
            while (i < m) {
                // Frame i of the text strip is entry i, each 83 by 19 pixels, drawn 22 pixels
                // apart.
                DrawUtil.drawFrame(out, this.images[3], i, 78, 106 + i * 22, 83, 19);
                i++;
            }
        }

        int j = 0;
        int l = this.effects.length;
        while (j < l) {
            // Particles are drawn in every state, over the menu but under any panel drawn below.
            this.effects[j].draw(out, this.images[4]);
            j++;
        }

        DrawUtil.resetClip(out);
        // Moves the origin so the 188 by 220 panel can use fixed local coordinates; the opposite
        // translate at the end of render restores it.
        out.translate(GameConfig.halfWidth - 94, GameConfig.halfHeight - 107);
        if (this.stateIndex != 8) {
            out.setClip(0, 0, 188, 220);
            out.setColor(0x230F00);
            out.fillRect(2, 2, 185, 218);
            out.setColor(0xFFF5CB);
            out.drawRect(3, 3, 182, 215);
            out.setColor(0x53471D);
            out.drawRect(4, 4, 180, 213);
            out.setColor(0xD2BDAC);
            out.fillRect(5, 5, 179, 212);
            out.setClip(2, 2, 185, 218);
            // The border is drawn slightly outside the panel rectangle but inside the clip set on
            // the previous line.
            DrawUtil.drawBorder(out, -2, -2, 193, 226, this.images[7]);
            out.setFont(DrawUtil.font);

            switch (this.stateIndex) {
                case 3:
                    DrawUtil.drawBox(out, 9, 9, 171, 204, 0x6C685C);
                    out.setColor(0xDDEEEE);
                    out.drawString("\u6E38\u620F\u8BBE\u7F6E", 88, 10, 17);
                    out.drawString("\u58F0\u97F3:" + (GameConfig.soundEnabled ? "\u5F00" : "\u5173"), 88, 100, 17);
                    break;
                case 4:
                    DrawUtil.drawBox(out, 9, 9, 171, 204, 0x6C685C);
                    out.setColor(0xDDEEEE);
                    out.drawString("\u6E38\u620F\u5E2E\u52A9", 88, 10, 17);
                    int k = 0;
                    int m1 = 8;
                    while (k < m1) {
                        int voff = (this.pageIndex - 1 << 3) + k;
                        if (voff >= this.helpLines.size()) {
                            break;
                        }
                        out.drawString((String) this.helpLines.elementAt(voff), 15, 30 + k * 20, 20);
                        k++;
                    }

                    // Page indicator such as "2/3", centred (anchor 17 is TOP|HCENTER) at the
                    // bottom of the panel.
                    out.drawString(String.valueOf(this.pageIndex) + "/" + String.valueOf(this.pageCount), 88, 190, 17);
                    break;
                case 5:
                    DrawUtil.drawBox(out, 9, 9, 171, 204, 0x6C685C);
                    out.setColor(0xDDEEEE);
                    out.drawString("\u6E38\u620F\u5173\u4E8E", 88, 10, 17);
                    int k2 = 0;
                    int m2 = 8;
                    while (k2 < m2) {
                        // Same paging as the help panel; the about panel differs only in its
                        // title.
                        int voff = (this.pageIndex - 1 << 3) + k2;
                        if (voff >= this.helpLines.size()) {
                            break;
                        }
                        out.drawString((String) this.helpLines.elementAt(voff), 15, 30 + k2 * 20, 20);
                        k2++;
                    }

                    out.drawString(String.valueOf(this.pageIndex) + "/" + String.valueOf(this.pageCount), 88, 190, 17);
                    break;
                case 6:
                    DrawUtil.drawBox(out, 9, 9, 171, 204, 0x6C685C);
                    out.setColor(0xDDEEEE);
                    out.drawString("\u662F\u5426\u9000\u51FA\u6E38\u620F", 95, 70, 17);
                    // Two choice labels anchored to the bottom-left and bottom-right corners of
                    // the panel.
                    out.drawString("\u662F", 10, 206, 36);
                    out.drawString("\u5426", 174, 206, 40);
                    break;
                case 7: {
                    int i1 = 0;
                    do {
                        if (i1 >= 3) {
                            break;
                        }
                        // Three slot boxes 63 pixels apart; slot i starts at y 17 + i * 63.
                        DrawUtil.drawBox(out, 14, 17 + i1 * 63, 161, 61, 0x6C685C);
                        if (GameConfig.messageTable[i1][0] != null) {
                            // The selected slot's text uses the highlight colour and the others
                            // the darker one.
                            out.setColor(this.selectedSlot == i1 ? 0xC3CE8E : 0x282A2E);
                            out.drawString(GameConfig.messageTable[i1][0], 94, 18 + i1 * 63, 17);
                            out.drawString(GameConfig.messageTable[i1][1], 94, 37 + i1 * 63, 17);
                            out.drawString(GameConfig.messageTable[i1][2], 94, 56 + i1 * 63, 17);
                        }
                        // Slots whose first line contains this marker text also get the badge
                        // image.
                        if (GameConfig.messageTable[i1][0].indexOf("\u901A\u5173") != -1) {
                            out.drawImage(this.images[2], 136, 36 + i1 * 63, 0);
                        }
                        i1++;
                    } while (true);
                    // Highlight rectangle around the selected slot. The yellow single-pixel fills
                    // sit just inside its corners and the box-coloured ones just outside, which
                    // trims the corners. The break leads to the shared translate back.
                    if (this.subState == 0) {
                        out.setClip(0, 0, 188, 220);
                        out.setColor(0xFADE58);
                        out.drawRect(15, 18 + this.selectedSlot * 63, 158, 58);
                        out.fillRect(16, 19 + this.selectedSlot * 63, 1, 1);
                        out.fillRect(16, 75 + this.selectedSlot * 63, 1, 1);
                        out.fillRect(172, 19 + this.selectedSlot * 63, 1, 1);
                        out.fillRect(172, 75 + this.selectedSlot * 63, 1, 1);
                        out.setColor(0x6C685C);
                        out.fillRect(15, 18 + this.selectedSlot * 63, 1, 1);
                        out.fillRect(15, 76 + this.selectedSlot * 63, 1, 1);
                        out.fillRect(173, 18 + this.selectedSlot * 63, 1, 1);
                        out.fillRect(173, 76 + this.selectedSlot * 63, 1, 1);
                        break;
                    }
                    // In sub-mode 2 the origin is restored first, so the white confirmation
                    // overlay covers the whole screen rather than the panel. The method then
                    // returns early, skipping the final translate.
                    out.translate(-(GameConfig.halfWidth - 94), -(GameConfig.halfHeight - 107));
                    out.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // setColor uses the low 24 bits, so -1 gives white.
                    out.setColor(-1);
                    out.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    out.setColor(0x71151E);
                    out.drawString(this.confirmText, GameConfig.halfWidth, GameConfig.halfHeight, 17);
                    out.drawString("\u662F", 0, GameConfig.screenHeight, 36);
                    out.drawString("\u5426", GameConfig.screenWidth, GameConfig.screenHeight, 40);
                    out.translate(GameConfig.halfWidth - 94, GameConfig.halfHeight - 107);
                    out.translate(-GameConfig.halfWidth + 94, -GameConfig.halfHeight + 107);
                    return;
                }
                case 999:
                    DrawUtil.drawBox(out, 9, 9, 171, 204, 0x6C685C);
                    out.setColor(0xDDEEEE);
                    out.drawString("\u662F\u5426\u8FDB\u5165QQ\u6E38\u620F\u4E2D\u5FC3", 95, 70, 17);
                    out.drawString("\u662F", 10, 206, 36);
                    out.drawString("\u5426", 174, 206, 40);
                    break;
            }
        }
        out.translate(-GameConfig.halfWidth + 94, -GameConfig.halfHeight + 107);
    }

    /**
     * Called once per frame: toggles the prompt phase every 16 ticks while the intro blinks, steps
     * all particles, and advances frameCounter.
     */
    public final void update() {
        // The check runs before the increment, so the counter takes values 0..15 within each
        // phase, which matches the ramp in render.
        if (this.blinkPhase != 0 && this.frameCounter == 15) {
            this.frameCounter = 0;
            this.blinkPhase = (this.blinkPhase == 2) ? 1 : 2;
        }
        int i = 0;
        int j = this.effects.length;
        while (i < j) {
            this.effects[i].update();
            i++;
        }

        // Wraps the counter after 100000 so it cannot overflow; render's colour index then stays
        // non-negative.
        if (++this.frameCounter > 100000) {
            this.frameCounter = 0;
        }
    }

    /**
     * Dispatches a key by stateIndex. Most states first translate the code with ActionUtil.mapKey,
     * while save sub-mode 2 and state 999 match the raw code directly.
     */
    public final void onKey(int i) {
        // The first key press only dismisses the intro; it is consumed and does not act on the
        // menu.
        if (this.introShowing) {
            this.introShowing = false;
            this.blinkPhase = 0;
            this.frameCounter = 0;
            return;
        }
        int b;
        switch (this.stateIndex) {
            case 3:
                switch (ActionUtil.mapKey(i)) {
                    case -7:
                        this.stateIndex = 8;
                        break;
                    case -5:
                    case -6:
                        // Toggling sound starts or stops the shared player immediately, using the
                        // same loop setup as load step 16.
                        GameConfig.soundEnabled = !GameConfig.soundEnabled;
                        if (GameConfig.soundEnabled) {
                            GameConfig.soundPlayer.setLoopCount(-1);
                            GameConfig.soundPlayer.play();
                        } else {
                            GameConfig.soundPlayer.stop();
                        }
                        break;
                }
                break;
            case 4:
            case 5:
                switch (ActionUtil.mapKey(i)) {
                    case -7:
                        this.stateIndex = 8;
                        // leaving also steps the page back
                        b = this.pageIndex;
                        this.pageIndex = --b < 1 ? 1 : b;
                        break;
                    case -4:
                        int l = this.pageIndex;
                        // Next page is clamped to pageCount and previous page to 1; with one page
                        // both keys leave the page unchanged.
                        this.pageIndex = ++l > this.pageCount ? this.pageCount : l;
                        break;
                    case -3:
                        int i2 = this.pageIndex;
                        this.pageIndex = --i2 < 1 ? 1 : i2;
                        break;
                }
                break;
            case 6:
                switch (ActionUtil.mapKey(i)) {
                    case -7:
                        this.stateIndex = 8;
                        break;
                    case -6:
                        // Only -6 confirms exit here; -5, which confirms elsewhere, does nothing
                        // in this prompt.
                        this.game.exit();
                        break;
                }
                break;
            case 7:
                int b1;
                switch (this.subState) {
                    case 0:
                        switch (ActionUtil.mapKey(i)) {
                            case -7:
                                this.selectedSlot = 0;
                                this.stateIndex = 8;
                                break;
                            case -5:
                            case -6:
                                // An empty slot is matched by its first line's text, so confirming
                                // on it does nothing; any other slot moves to the confirmation
                                // sub-mode.
                                if (!GameConfig.messageTable[this.selectedSlot][0].equals("\u65E0\u8BB0\u5F55")) {
                                    if (GameConfig.messageTable[this.selectedSlot][0].indexOf("\u901A\u5173\u5B58\u6863") != -1) {
                                        System.out.println("\u901A\u5173\u5B58\u6863");
                                        // The flag is set before the player confirms; backing out
                                        // of sub-mode 2 clears it again.
                                        GameConfig.newGamePlus = true;
                                    }
                                    this.confirmText = "\u662F\u5426\u8BFB\u53D6\u8BB0\u5F55";
                                    this.subState = 2;
                                }
                                break;
                            case -2: {
                                b1 = this.selectedSlot;
                                // Slot selection wraps: down from 2 goes to 0 and up from 0 goes
                                // to 2.
                                this.selectedSlot = ++b1 > 2 ? 0 : b1;
                                break;
                            }
                            case -1: {
                                b1 = this.selectedSlot;
                                this.selectedSlot = --b1 < 0 ? 2 : b1;
                                break;
                            }
                        }
                        break;
                    case 2:
                        switch (i) {
                            case -7:
                                this.subState = 0;
                                GameConfig.newGamePlus = false;
                                break;
                            case -5:
                            case -6:
                                // Releases all three previous heroes before replacing them; this
                                // assumes that a non-null array has all three entries filled.
                                if (heroes != null) {
                                    heroes[0].release();
                                    heroes[0] = null;
                                    heroes[1].release();
                                    heroes[1] = null;
                                    heroes[2].release();
                                    heroes[2] = null;
                                    heroes = null;
                                }
                                heroes = new GameData[3];
                                heroes[0] = new GameData("/animationFile/hero01", 0, 0);
                                heroes[1] = new GameData("/animationFile/hero02", 0, 1);
                                heroes[2] = new GameData("/animationFile/hero03", 0, 2);
                                // Slot 0..2 maps to a save index 2..4, leaving 0 for the new-game
                                // path below.
                                GameConfig.saveSlot = this.selectedSlot + 2;
                                GameMIDlet.canvas.changeScene(4);
                                GameConfig.selectedIndex = this.selectedSlot;
                                break;
                        }
                        break;
                }
                break;
            case 8:
                // Main-menu input is ignored until the intro has set blinkPhase to 0.
                if (this.blinkPhase != 0) {
                    return;
                }
                switch (ActionUtil.mapKey(i)) {
                    case -7:
                        this.stateIndex = 999;
                        break;
                    case -5:
                    case -6:
                        switch (this.menuIndex) {
                            case 0:
                                // New game: rebuilds the heroes, resets the party, items, start
                                // location, map unlocks and opened boxes, then switches to scene
                                // 4. All of these are statics that the game scene reads.
                                this.frameCounter = 0;
                                if (heroes != null) {
                                    heroes[0].release();
                                    heroes[0] = null;
                                    heroes[1].release();
                                    heroes[1] = null;
                                    heroes[2].release();
                                    heroes[2] = null;
                                    heroes = null;
                                }
                                heroes = new GameData[3];
                                heroes[0] = new GameData("/animationFile/hero01", 0, 0);
                                heroes[1] = new GameData("/animationFile/hero02", 0, 1);
                                heroes[2] = new GameData("/animationFile/hero03", 0, 2);
                                heroes[0].initForClass();
                                heroes[1].initForClass();
                                heroes[2].initForClass();

                                // Heroes 1 and 2 are advanced 4 and 5 update steps, each starting
                                // from their last frame, before play starts.
                                for (int j = 0; j < 4; ++j) {
                                    heroes[1].frame = heroes[1].lastFrame;
                                    heroes[1].update();
                                }

                                for (int n2 = 0; n2 < 5; ++n2) {
                                    heroes[2].frame = heroes[2].lastFrame;
                                    heroes[2].update();
                                }

                                // Only hero 0 joins the party; the other two remain reachable
                                // through the static heroes array.
                                GameScreen.heroes = new GameData[1];
                                GameScreen.heroes[0] = heroes[0];
                                GameScreen.initParty();
                                MenuScreen.resetItemData();
                                GameConfig.saveSlot = 0;
                                GameConfig.sceneId = GameConfig.startScene;
                                GameConfig.entryId = GameConfig.startEntry;
                                if (MapData.cells != null) {
                                    // Clears every cell and then re-unlocks exactly three fixed
                                    // cells. This needs rows 0 to 2 to exist and to be long enough
                                    // for columns 31, 37 and 29.
                                    for (int row = 0; row < MapData.cells.length; ++row) {
                                        for (int col = 0; col < MapData.cells[row].length; ++col) {
                                            MapData.cells[row][col].unlocked = false;
                                        }
                                    }

                                    MapData.cells[0][31].unlocked = true;
                                    MapData.cells[1][37].unlocked = true;
                                    MapData.cells[2][29].unlocked = true;
                                }

                                if (GameScreen.boxOpened != null) {
                                    for (int row = 0; row < GameScreen.boxOpened.length; ++row) {
                                        GameScreen.boxOpened[row] = 0;
                                    }
                                }

                                this.game.changeScene(4);
                                break;
                            case 1:
                                this.subState = 0;
                                this.stateIndex = 7;
                                break;
                            case 2:
                                this.stateIndex = 3;
                                break;
                            case 3:
                                this.helpLines.removeAllElements();

                                // Rewraps all help lines into helpLines, then opens on page 1.
                                for (int row = 0; row < APESSTEXT.length; ++row) {
                                    DrawUtil.wrapText(this.helpLines, APESSTEXT[row], 160, 0);
                                }

                                this.pageIndex = 1;
                                // Ceiling division by eight: 12 lines give 1 + 1 = 2 pages and 16
                                // give exactly 2. Empty text gives 0 pages while pageIndex stays
                                // 1.
                                this.pageCount = this.helpLines.size() % 8 == 0 ? this.helpLines.size() >> 3 : (this.helpLines.size() >> 3) + 1;
                                this.stateIndex = 4;
                                break;
                            case 4:
                                this.stateIndex = 5;
                                this.helpLines.removeAllElements();

                                for (int row = 0; row < ABOUT.length; ++row) {
                                    DrawUtil.wrapText(this.helpLines, ABOUT[row], 160, 0);
                                }

                                this.pageIndex = 1;
                                this.pageCount = this.helpLines.size() % 8 == 0 ? this.helpLines.size() >> 3 : (this.helpLines.size() >> 3) + 1;
                                break;
                            case 5:
                                this.stateIndex = 6;
                                break;
                        }
                        break;
                    default:
                        break;
                    case -2:
                        this.frameCounter = 0;
                        b1 = this.menuIndex;
                        // Menu moves wrap over 0..5 and choose animation action 6 for entry 0, or
                        // the entry number otherwise, so actions run 1..6.
                        this.menuIndex = ++b1 > 5 ? 0 : b1;
                        this.mainAnimation.setAction(this.menuIndex == 0 ? 6 : this.menuIndex);
                        break;
                    case -1:
                        this.frameCounter = 0;
                        b1 = this.menuIndex;
                        this.menuIndex = --b1 < 0 ? 5 : b1;
                        this.mainAnimation.setAction(this.menuIndex == 0 ? 6 : this.menuIndex);
                        break;
                }
                break;
            case 999:
                switch (i) {
                    case -6:
                        // Confirming the game-center prompt opens it and then exits the
                        // application; -7 returns to the main menu.
                        this.game.openGameCenter();
                        this.game.exit();
                        break;
                    case -7:
                        this.stateIndex = 8;
                        break;
                }
                break;
        }
    }

    /**
     * Key releases are ignored; all navigation happens on key press.
     */
    public final void onKeyReleased(int i) {
    }

    /**
     * Drops the images, particles and animation and stops the music. The static heroes are kept
     * for the next scene, and render or update must not run afterwards.
     */
    public final void release() {
        int i = 0;

        for (int n = this.images.length; i < n; ++i) {
            this.images[i] = null;
        }

        this.images = null;
        this.effects = null;
        if (this.mainAnimation != null) {
            this.mainAnimation.release();
            this.mainAnimation = null;
        }
        GameConfig.soundPlayer.stop();
    }
}
