/*
 * Models one map monster that wanders near its home cell, chases the first hero when it comes
 * close, and draws its health bar and hit effect. Its position is a grid cell plus a pixel offset
 * (velocityX/velocityY) from that cell's on-screen centre. updatePosition recomputes that centre
 * from the Camera fields on each call and writes the sum into the inherited screenX/screenY. It
 * runs a timed phase while moving is set, then either chase steering or a random wander, and while
 * inactive it counts toward a revive; respawn resets the same state at a new cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is public and read directly; the single tick counter is shared by the moving phase,
 * the wander timer and the revive countdown.
 */
public final class Enemy extends Animation {
    /**
     * Chooses the health-bar layout in drawStatus and the wander pattern in updatePosition.
     */
    public int monsterType;
    /**
     * Pixel offset from the cell centre rather than a speed; wandering keeps it within -32..32.
     */
    public int velocityX;
    public int velocityY;
    /**
     * -1 idle, 0 left, 1 right, 2 up, 3 down, as applied in updatePosition.
     */
    public int moveDir;
    public int tick;
    /**
     * On-screen centre of the grid cell, where the cell is 24 pixels and +12 reaches its middle.
     */
    public int targetX;
    public int targetY;
    public boolean chasing;
    /**
     * Counts chase calls since the monster was last within 9 pixels of the hero.
     */
    public int stuckTicks;
    public int gridX;
    public int gridY;
    public boolean moving;
    public boolean forceChase;
    public Animation effect;
    public boolean dying;
    public int hp;
    public int battleId;

    /**
     * Ends with moveDir at -1 (idle) and hp at 100, the full value the health bar is scaled
     * against.
     */
    public Enemy(String animFile, int animId, int monsterType) {
        super(animFile, animId);
        this.monsterType = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.moveDir = 0;
        this.tick = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.chasing = false;
        this.stuckTicks = 0;
        this.gridX = 0;
        this.gridY = 0;
        this.moving = false;
        this.forceChase = false;
        this.effect = null;
        this.dying = false;
        this.hp = 100;
        this.monsterType = monsterType;
        this.velocityX = 0;
        this.velocityY = 0;
        this.moveDir = -1;
        this.tick = 0;
    }

    public final void init() {
        super.init();
    }

    /**
     * Creates a new Animation on each call, so a repeated hit restarts the effect; the moving
     * branch of updatePosition reads effect, so this must run before moving is set.
     */
    public final void playEffect(int effectAnim) {
        this.effect = new Animation("/animationFile/zhuangji", 0);
        this.effect.setAction(effectAnim);
    }

    /**
     * Requires playEffect to have run, since effect starts null; the effect is drawn 15 pixels
     * below the monster's position.
     */
    public final void drawEffect(Graphics g) {
        this.effect.draw(g, this.screenX, this.screenY + 15);
    }

    public final void drawStatus(Graphics g, Image hpIcon, Image barBg) {
        if (this.active) {
            // bar width scaled to 42 pixels in 10-bit fixed point
            int hpBarWidth = (this.hp << 10) / 100 * 42 >> 10;
            // A dying monster uses one raised layout whatever its type, with the number fixed at
            // 33 pixels above the position.
            if (this.dying) {
                DrawUtil.drawFrame(g, barBg, 1, this.screenX - 16, this.screenY - 37, 42, 6);
                DrawUtil.drawFrame(g, barBg, 0, this.screenX - 16, this.screenY - 37, hpBarWidth, 6);
                DrawUtil.drawNumber(g, hpIcon, this.screenX + 13, this.screenY - 33, 5, 7, DrawUtil.digitCount(this.hp), this.hp, 4);
                return;
            }

            int yOffset = 0;
            // Types 0 to 2, 4 and 5 each place the bar and number at their own heights; type 3 and
            // any other type draw nothing.
            switch (this.monsterType) {
                case 0:
                case 1:
                case 2:
                    yOffset = 13;
                    DrawUtil.drawFrame(g, barBg, 1, this.screenX - 16, this.screenY - 17, 42, 6);
                    DrawUtil.drawFrame(g, barBg, 0, this.screenX - 16, this.screenY - 17, hpBarWidth, 6);
                    break;
                case 3:
                default:
                    return;
                case 4:
                    yOffset = 32;
                    DrawUtil.drawFrame(g, barBg, 1, this.screenX - 14, this.screenY - 36, 42, 6);
                    DrawUtil.drawFrame(g, barBg, 0, this.screenX - 14, this.screenY - 36, hpBarWidth, 6);
                    break;
                case 5:
                    yOffset = 10;
                    DrawUtil.drawFrame(g, barBg, 1, this.screenX - 14, this.screenY - 14, 42, 6);
                    DrawUtil.drawFrame(g, barBg, 0, this.screenX - 14, this.screenY - 14, hpBarWidth, 6);
                    break;
            }

            // yOffset from the chosen case sets how far above the position the hp number sits.
            DrawUtil.drawNumber(g, hpIcon, this.screenX + 13, this.screenY - yOffset, 5, 7, DrawUtil.digitCount(this.hp), this.hp, 4);
        }
    }

    /**
     * Inclusive box test around the screen position: 22 by 16 pixels normally, 44 by 28 when
     * isSpecial. For example, screenX 100 accepts x from 89 to 111.
     */
    public final boolean containsPoint(int x, int y, boolean isSpecial) {
        int halfWidth = isSpecial ? 22 : 11;
        int halfHeight = isSpecial ? 14 : 8;
        return x >= this.screenX - halfWidth && x <= this.screenX + halfWidth && y >= this.screenY - halfHeight && y <= this.screenY + halfHeight;
    }

    /**
     * Only action types 0 and 2 are allowed, and only while hp is above zero.
     */
    public final boolean canAct(int actionType) {
        switch (actionType) {
            case 0:
            case 2:
                return this.hp > 0;
            default:
                return false;
        }
    }

    /**
     * Returns true with dirty set when it placed the monster this call, and false with dirty
     * cleared otherwise.
     */
    public final boolean updatePosition() {
        if (this.moving) {
            switch (GameScreen.targetMode) {
                case 0:
                case 2:
                    this.moveDir = -1;
                    // While tick is below 2 the call ends here; after that, control falls through
                    // to the normal update below.
                    int speed = 2;
                    this.targetX = (this.gridX - Camera.tileCol) * 24 + Camera.offsetX + 12;
                    this.targetY = (this.gridY - Camera.tileRow) * 24 + Camera.offsetY + 12;
                    this.screenX = this.targetX + this.velocityX;
                    this.screenY = this.targetY + this.velocityY;
                    // moving ends once the effect from playEffect finishes, so effect must be
                    // non-null here.
                    if (this.effect.isFinished()) {
                        this.moving = false;
                    }
                    this.tick++;
                    if (this.tick < speed) {
                        this.dirty = true;
                        return true;
                    }
                    break;
                case 1:
                    // Doubles each offset per call for up to 10 ticks, so an offset of 3 becomes
                    // 6, 12, 24 and so on.
                    this.velocityX += this.velocityX;
                    this.velocityY += this.velocityY;
                    this.tick++;
                    if (this.tick < 10) {
                        this.targetX = (this.gridX - Camera.tileCol) * 24 + Camera.offsetX + 12;
                        this.targetY = (this.gridY - Camera.tileRow) * 24 + Camera.offsetY + 12;
                        this.screenX = this.targetX + this.velocityX;
                        this.screenY = this.targetY + this.velocityY;
                        this.dirty = true;
                        return true;
                    }
                    break;
            }
        }

        if (this.active) {
            if (this.chasing) {
                this.stuckTicks++;
                // Adds half the gap to the hero plus 2; with the hero at x 100 and the monster at
                // 80, velocityX grows by 12.
                this.velocityX += (GameScreen.heroes[0].screenX - this.screenX >> 1) + 2;
                this.velocityY += (GameScreen.heroes[0].screenY - this.screenY >> 1) + 2;
                if (this.screenX >= GameScreen.heroes[0].screenX - 9 && this.screenX <= GameScreen.heroes[0].screenX + 9 &&
                    this.screenY >= GameScreen.heroes[0].screenY - 9 && this.screenY <= GameScreen.heroes[0].screenY + 9) {
                    this.stuckTicks = 0;
                }
                // After 5 calls without getting within 9 pixels, the offset is set so that target
                // plus offset equals the hero's position exactly.
                if (this.stuckTicks >= 5) {
                    this.velocityX = GameScreen.heroes[0].screenX - this.targetX;
                    this.velocityY = GameScreen.heroes[0].screenY - this.targetY;
                }
            } else {
                // Both branches use the same test: chase when forced, or when attackMode is off
                // and the hero is within 40 pixels of the cell centre on both axes. Types outside
                // 0 to 7 never start chasing.
                switch (this.monsterType) {
                    case 0:
                    case 4:
                        if (this.forceChase || (!GameScreen.attackMode && GameScreen.heroes[0].screenX >= this.targetX - 40 &&
                            GameScreen.heroes[0].screenX <= this.targetX + 40 &&
                            GameScreen.heroes[0].screenY >= this.targetY - 40 &&
                            GameScreen.heroes[0].screenY <= this.targetY + 40)) {
                            this.chasing = true;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        if (this.forceChase || (!GameScreen.attackMode && GameScreen.heroes[0].screenX >= this.targetX - 40 &&
                            GameScreen.heroes[0].screenX <= this.targetX + 40 &&
                            GameScreen.heroes[0].screenY >= this.targetY - 40 &&
                            GameScreen.heroes[0].screenY <= this.targetY + 40)) {
                            this.chasing = true;
                        }
                        break;
                }

                this.tick++;
                // A new direction is picked every fourth call. Types 0 and 4 use random(4), 1 and
                // 5 use random(2), 2 and 6 use 2 plus random(2), and 3 and 7 stand still.
                if (this.tick == 4) {
                    this.tick = 0;
                    switch (this.monsterType) {
                        case 0:
                        case 4:
                            this.moveDir = DrawUtil.random(4);
                            break;
                        case 1:
                        case 5:
                            this.moveDir = DrawUtil.random(2);
                            break;
                        case 2:
                        case 6:
                            this.moveDir = 2 + DrawUtil.random(2);
                            break;
                        case 3:
                        case 7:
                            this.moveDir = -1;
                            break;
                    }
                }

                int speed = 4;
                switch (this.moveDir) {
                    case -1:
                        // setAction is only called when the current action differs; idle and down
                        // share action 1.
                        if (this.action != 1) {
                            setAction(1);
                        }
                        break;
                    case 0:
                        if (this.action != 2) {
                            setAction(2);
                        }
                        // A step is skipped if it would pass -32. From 0 in steps of 4 the offset
                        // reaches exactly -32; at -30 it stays at -30, since -34 would exceed the
                        // limit.
                        this.velocityX -= this.velocityX - speed < -32 ? 0 : speed;
                        break;
                    case 1:
                        this.velocityX += this.velocityX + speed > 32 ? 0 : speed;
                        if (this.action != 3) {
                            setAction(3);
                        }
                        break;
                    case 2:
                        if (this.action != 0) {
                            setAction(0);
                        }
                        this.velocityY -= this.velocityY - speed < -32 ? 0 : speed;
                        break;
                    case 3:
                        if (this.action != 1) {
                            setAction(1);
                        }
                        this.velocityY += this.velocityY + speed > 32 ? 0 : speed;
                }
            }

            // A forced chaser is placed on every call even when its cell is off screen.
            if (this.forceChase) {
                this.targetX = (this.gridX - Camera.tileCol) * 24 + Camera.offsetX + 12;
                this.targetY = (this.gridY - Camera.tileRow) * 24 + Camera.offsetY + 12;
                this.screenX = this.targetX + this.velocityX;
                this.screenY = this.targetY + this.velocityY;
                this.dirty = true;
                return true;
            }

            // only moves while its tile is within the visible area plus a one-tile margin
            if (this.gridX >= Camera.tileCol - 1 && this.gridY >= Camera.tileRow - 1 &&
                this.gridX <= Camera.tileCol + Camera.visibleCols + 1 && this.gridY <= Camera.tileRow + Camera.visibleRows + 1) {
                this.targetX = (this.gridX - Camera.tileCol) * 24 + Camera.offsetX + 12;
                this.targetY = (this.gridY - Camera.tileRow) * 24 + Camera.offsetY + 12;
                this.screenX = this.targetX + this.velocityX;
                this.screenY = this.targetY + this.velocityY;
                this.dirty = true;
                return true;
            }

            // Outside the margin it sits on the cell centre without its offset; velocity is kept
            // for when it returns.
            snapToGrid();
        } else {
            // An inactive monster revives after 400 calls with full hp at its cell centre; unlike
            // respawn, this leaves visible unchanged.
            this.tick++;
            if (this.tick >= 400) {
                this.targetX = (this.gridX - Camera.tileCol) * 24 + Camera.offsetX + 12;
                this.targetY = (this.gridY - Camera.tileRow) * 24 + Camera.offsetY + 12;
                this.screenX = this.targetX;
                this.screenY = this.targetY;
                this.velocityX = 0;
                this.velocityY = 0;
                this.moveDir = -1;
                this.tick = 0;
                this.dirty = true;
                this.chasing = false;
                this.active = true;
                this.moving = false;
                this.forceChase = false;
                this.hp = 100;
            }
        }

        this.dirty = false;
        return false;
    }

    /**
     * Keeps velocityX/velocityY, so the offset applies again the next time the monster is placed
     * normally.
     */
    private void snapToGrid() {
        this.targetX = (this.gridX - Camera.tileCol) * 24 + Camera.offsetX + 12;
        this.targetY = (this.gridY - Camera.tileRow) * 24 + Camera.offsetY + 12;
        this.screenX = this.targetX;
        this.screenY = this.targetY;
    }

    /**
     * Moves the monster to a new cell and resets the motion, chase, hp and visibility state that
     * updatePosition uses.
     */
    public final void respawn(int gridX, int gridY) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.targetX = (this.gridX - Camera.tileCol) * 24 + Camera.offsetX + 12;
        this.targetY = (this.gridY - Camera.tileRow) * 24 + Camera.offsetY + 12;
        this.screenX = this.targetX;
        this.screenY = this.targetY;
        this.velocityX = 0;
        this.velocityY = 0;
        this.moveDir = -1;
        this.tick = 0;
        this.dirty = true;
        this.chasing = false;
        this.active = true;
        this.visible = true;
        this.moving = false;
        this.forceChase = false;
        this.hp = 100;
    }
}
