/*
 * Runs the frame-by-frame state machines for a hero's attack or skill and for a monster's attack,
 * and draws the effects that go with them. update and updateMonsterAction read the actor's action
 * number, and for heroes the static currentSkill row as well. They switch the actor to its next
 * action, apply damage on chosen animation frames, and close the step by queueing a node and
 * calling finishStep on the shared BattleScene2. The static fields currentSkill, defaultSkillAnim
 * and counter are shared across calls and must be set up before update reaches a skill state.
 * highlightColor and battle.shakeX carry a flash and a shake that blinkHighlight winds down on
 * later updates. paint, paintOverlay and drawMonsterAction read the same action and skill numbers,
 * so what is drawn always matches the state that update last set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds almost no state of its own, and reads and writes the BattleScene2 given to the constructor
 * and its static monsters array.
 */
public final class BattleScene {
    /**
     * Battle whose heroes, indices, queue and effect fields each method reads and writes; it is
     * set by the constructor.
     */
    public BattleScene2 battle;

    /**
     * applyAttack and performAttack use it as a row index into GameData.skillStats and
     * GameData.skillInfo, so it must be a real row whenever they run. The values -1 and 11 select
     * the melee approach paths in states 5, 8, 9, 11 and 12.
     */
    public static int currentSkill = -1; // skill row in use, -1 for a plain attack
    /**
     * It is static, so it is shared by every BattleScene. update and the paint methods call
     * setAction, frame, isFinished and draw on it without null checks, so it must be loaded before
     * any state that uses it.
     */
    public static Animation defaultSkillAnim = null; // current skill effect animation

    /**
     * One counter serves both the skill 6 hold timers and the one-update wait in state 5. Each of
     * them puts it back to 0 when it finishes, so a value left over from an interrupted run would
     * shorten the next wait.
     */
    public static int counter = 0;
    public static int menuIndex = 0;

    // screen flash colour, -1 when no flash is shown
    public int highlightColor = -1;

    // number of repeats already done by a looping skill
    public int cycleCount = 0;

    // -------------------------------------------------------------------------
    // constructor
    // -------------------------------------------------------------------------
    public BattleScene(BattleScene2 battle) {
        // Only stores the reference. The static fields are not reset here, so they keep the values
        // left by any earlier scene.
        this.battle = battle;
    }

    // steps the screen flash: red -> white -> off
    private void blinkHighlight() {
        // A shake started by startBlink lasts only until the next update, because this runs first
        // in both update and updateMonsterAction and clears it before any new hit can start
        // another one.
        if (battle.shakeX != 0) {
            battle.shakeX = 0;
        }
        // Red turns white on the next call and white turns to -1 on the call after that, so a
        // critical flash is painted red for one frame and white for the next. -1 and any other
        // colour are left as they are.
        switch (highlightColor) {
            case 0xFF0000:
                highlightColor = 0xFFFFFF;
                break;
            case 0xFFFFFF:
                highlightColor = -1;
        }
    }

    /**
     * Called on damage frames. It always starts a shake, but it turns the flash red only when
     * battle.criticalHit is set, so an ordinary hit shakes the screen without any flash.
     */
    private void startBlink() {
        // start highlight
        battle.shakeX = -1; // shake screen
        if (battle.criticalHit) {
            highlightColor = 0xFF0000;
        }
    }

    // -------------------------------------------------------------------------
    // update
    //
    // advances the acting hero's action depending on its current state
    // -------------------------------------------------------------------------
    public final void update(int dt) {
        // Runs before the state switch, so the flash and shake from the previous update step on
        // before this update can start new ones.
        blinkHighlight();

        // The states are hero action numbers. A plain attack runs 5, 6, 7, 8, 9. Skill 11 and hero
        // 0 with an autoSkill run 5, 11, 12, 8, 9. Skill 10 runs 3, 11, 12, 4. Other skills run 3
        // and then 4.
        switch (battle.heroes[battle.activeUnit].action) {

            case 3: // hero starting a skill
                // Waits for the hero's cast pose to finish, then starts the effect selected by
                // currentSkill.
                if (battle.heroes[battle.activeUnit].isFinished()) {
                    // This is set before the skill switch so that cases 10 and 11 can overwrite it
                    // with 11 and 5.
                    battle.heroes[battle.activeUnit].setAction(4);
                    switch (currentSkill) {
                        case 0:
                            // Skill 0 alone plays battle.skillAnim instead of defaultSkillAnim.
                            // State 4 releases it and sets it to null when it ends, so it has to
                            // be loaded again before skill 0 is cast a second time.
                            battle.skillAnim.setAction(0);
                            // The marker stays on until state 4 clears it when the skill ends.
                            BattleScene2.monsters[battle.targetIndex].showSkillEffect = true;
                            // The critical roll runs once per cast, here before any damage frame.
                            // Only when it succeeds does the caster's float label show
                            // battleLines[4].
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 1:
                            defaultSkillAnim.setAction(0);
                            // Only living monsters get the marker, but state 4 clears it on every
                            // monster when the skill ends.
                            for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                if (BattleScene2.monsters[i].alive) {
                                    BattleScene2.monsters[i].showSkillEffect = true;
                                }
                            }
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 2:
                            // Skill 2 works on the single hero at targetHero and shows
                            // battleLines[6] over it. Like skills 3 and 12, it makes no critical
                            // roll.
                            battle.floatLabels[battle.targetHero].show(battle.battleLines[6]);
                            defaultSkillAnim.setAction(2);
                            break;
                        case 3:
                            // Skill 3 starts effect kind 1 with no label. The team's hpChange is
                            // worked out and applied only when this animation has finished.
                            defaultSkillAnim.setAction(1);
                            break;
                        case 4:
                            // Skills 4, 5 and 6 start kinds 7, 8 and 9 without marking any target.
                            // In state 4 their hits go to every index of the monsters array.
                            defaultSkillAnim.setAction(7);
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 5:
                            defaultSkillAnim.setAction(8);
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 6:
                            defaultSkillAnim.setAction(9);
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 7:
                            // Skills 7, 8 and 9 start kinds 4, 5 and 6 and mark only the monster
                            // at targetIndex, which is the one their single hit lands on.
                            defaultSkillAnim.setAction(4);
                            BattleScene2.monsters[battle.targetIndex].showSkillEffect = true;
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 8:
                            defaultSkillAnim.setAction(5);
                            BattleScene2.monsters[battle.targetIndex].showSkillEffect = true;
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 9:
                            defaultSkillAnim.setAction(6);
                            BattleScene2.monsters[battle.targetIndex].showSkillEffect = true;
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 10:
                            // Skill 10 leaves the effect untouched here and sends the hero to
                            // state 11 in place of 4. The effect starts only when state 12 reaches
                            // its case 10.
                            battle.heroes[battle.activeUnit].setAction(11);
                            if (battle.rollCritical()) {
                                battle.floatLabels[battle.activeUnit].show(battle.battleLines[4]);
                            }
                            break;
                        case 11:
                            // remember the start position, then step back
                            battle.savedX = battle.heroes[battle.activeUnit].x;
                            battle.savedY = battle.heroes[battle.activeUnit].y;
                            // savedX keeps the original x, so states 8 and 9 can place the hero at
                            // savedX - 10 and then return it to savedX.
                            battle.heroes[battle.activeUnit].x -= 10;
                            // State 5 then takes skill 11 straight into state 11, with no
                            // one-update wait.
                            battle.heroes[battle.activeUnit].setAction(5);
                            break;
                        case 12:
                            // Every living hero gets battleLines[6] over it, which matches the way
                            // paint draws skill 12 over each living hero.
                            for (int i = 0; i < battle.heroes.length; i++) {
                                if (battle.heroes[i].alive) {
                                    battle.floatLabels[i].show(battle.battleLines[6]);
                                }
                            }
                            defaultSkillAnim.setAction(3);
                            break;
                    }
                }
                break;

            case 4: // hero skill in progress
                {
                // The return value is not used. The call is made on every update of state 4,
                // whatever the skill.
                battle.heroes[battle.activeUnit].isFinished();
                switch (currentSkill) {
                    case 0: // single target
                        // The break matters here: it skips the frame switch below, so
                        // battle.skillAnim is not read after it has been released and set to null.
                        if (battle.skillAnim.isFinished()) {
                            // deselect target
                            BattleScene2.monsters[battle.targetIndex].showSkillEffect = false;
                            performAttack(dt);
                            battle.skillAnim.release();
                            battle.skillAnim = null;
                            break;
                        }

                        // damage is applied on these frames
                        switch (battle.skillAnim.frame) {
                            // There are four hits per cast. Each one puts the target in its hit
                            // action and then back to 0 on the same update.
                            case 3:
                            case 6:
                            case 9:
                            case 11:
                                applyAttack(battle.targetIndex);
                                // target can be idled now
                                BattleScene2.monsters[battle.targetIndex].setAction(0);
                                startBlink();
                                break;
                        }
                        break;

                    case 1: // all targets
                        // Skill 1 ends when the shared effect finishes. The frame checks below
                        // still run on that same update.
                        if (defaultSkillAnim.isFinished()) {
                            for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                BattleScene2.monsters[i].showSkillEffect = false;
                            }
                            performAttack(dt);
                        }

                        // On frame 4, one damage calculation is made for each index of the
                        // monsters array, followed by one shake. Frame 6 then puts them all back
                        // to action 0.
                        if (defaultSkillAnim.frame == 4) {
                            for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                applyAttack(i);
                            }
                            startBlink();
                            break;
                        }
                        if (defaultSkillAnim.frame == 6) {
                            // all targets can be idled now
                            for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                BattleScene2.monsters[i].setAction(0);
                            }
                        }
                        break;

                    case 2: // single ally
                        // Skill 2 has no damage step. It only ends the action once its effect has
                        // played out.
                        if (defaultSkillAnim.isFinished()) {
                            performAttack(dt);
                        }
                        break;

                    case 3: // ally team
                        if (defaultSkillAnim.isFinished()) {
                            for (int i = 0; i < battle.heroes.length; i++) {
                                if (battle.heroes[i].alive) {
                                    // The base amount is the caster's attack times the skill power
                                    // percent at battle.skillLevel. For example, attack 80 and
                                    // power 50 give 80 * 50 / 100 = 40 for each living hero.
                                    battle.heroes[i].hpChange = GameScreen.heroes[battle.heroes[battle.activeUnit].partyIndex].attack * GameData.skillStats[currentSkill][battle.skillLevel] / 100;
                                    int att;
                                    // the first hero gets no bonus
                                    att = (i != 0) ? GameScreen.heroes[i].soulBonus(10) : 1;
                                    if (att != 1) {
                                        // Prints a fixed console message when a bonus applies. It
                                        // has no effect on the battle.
                                        System.out.println("\u6c14\u9b42\u5f15");
                                        // The bonus percent is added on top of the base. With a
                                        // base of 40 and att 25, the result is 40 + 40 * 25 / 100
                                        // = 50.
                                        battle.heroes[i].hpChange += battle.heroes[i].hpChange * att / 100;
                                    }
                                    // Applied once per living hero, inside the loop, before the
                                    // skill ends below.
                                    battle.heroes[i].applyHpChange();
                                }
                            }
                            performAttack(dt);
                        }
                        break;

                    case 4:
                        // Skill 4 ends when its effect finishes. The frame checks for hits and
                        // idling run on every update of the effect.
                        if (defaultSkillAnim.isFinished()) {
                            performAttack(dt);
                        }
                        switch (defaultSkillAnim.frame) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                // Frames 3, 5 and 7 start a shake, and frames 4 and 6 stop it,
                                // which makes the screen pulse. Each of the five frames deals a
                                // hit to every monster index.
                                if (defaultSkillAnim.frame % 2 != 0) {
                                    startBlink();
                                } else {
                                    battle.shakeX = 0;
                                }
                                for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                    applyAttack(i);
                                }
                                break;
                            case 9:
                                // targets can be idled now
                                for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                    BattleScene2.monsters[i].setAction(0);
                                }
                                break;
                        }
                        break;

                    case 5:
                        if (defaultSkillAnim.isFinished()) {
                            performAttack(dt);
                        }
                        switch (defaultSkillAnim.frame) {
                            case 3:
                                // Frame 3 deals one hit to each monster index, and frame 5 puts
                                // them all back to action 0.
                                for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                    applyAttack(i);
                                    startBlink();
                                }
                                break;
                            case 5:
                                // targets can be idled now
                                for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                    BattleScene2.monsters[i].setAction(0);
                                }
                                break;
                        }
                        break;

                    case 6:
                        // Skill 6 runs as three chained animations: kind 9 deals the hits and then
                        // switches to 10. Kind 10 is held for 3 updates before switching to 11,
                        // and 11 is held for 7 updates before the skill ends.
                        switch (defaultSkillAnim.action) {
                            case 9:
                                if (defaultSkillAnim.isFinished()) {
                                    defaultSkillAnim.setAction(10);
                                    counter = 0;
                                }
                                // Frames 5 to 12 give eight hits on every monster. Odd frames
                                // start the shake and even frames clear it.
                                switch (defaultSkillAnim.frame) {
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                        if (defaultSkillAnim.frame % 2 != 0) {
                                            startBlink();
                                        } else {
                                            battle.shakeX = 0;
                                        }
                                        for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                            applyAttack(i);
                                        }
                                        break;
                                    case 14:
                                        // targets can be idled now
                                        for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                            BattleScene2.monsters[i].setAction(0);
                                        }
                                        break;
                                }
                                break;
                            case 10:
                                // hold this animation for a few frames
                                counter++;
                                // The value is checked after incrementing, so kind 10 is held for
                                // three updates before kind 11 starts.
                                if (counter == 3) {
                                    counter = 0;
                                    defaultSkillAnim.setAction(11);
                                }
                                break;
                            case 11:
                                counter++;
                                if (counter == 7) {
                                    counter = 0;
                                    // The skill ends from the kind 11 phase, after seven updates.
                                    // The end of kind 9 only switches to kind 10.
                                    performAttack(dt);
                                }
                                break;
                        }
                        break;

                    case 7:
                        // Skills 7, 8 and 9 follow one pattern. There is a single hit on the
                        // target at a set frame (12, 2 or 3), and the target is put back to action
                        // 0 two frames later (14, 4 or 5).
                        if (defaultSkillAnim.isFinished()) {
                            BattleScene2.monsters[battle.targetIndex].showSkillEffect = false;
                            performAttack(dt);
                        }
                        // Breaking after the hit keeps the idle check below from running on the
                        // same update.
                        if (defaultSkillAnim.frame == 12) {
                            applyAttack(battle.targetIndex);
                            startBlink();
                            break;
                        }
                        if (defaultSkillAnim.frame == 14) {
                            // target can be idled now
                            BattleScene2.monsters[battle.targetIndex].setAction(0);
                            break;
                        }
                        break;

                    case 8:
                        if (defaultSkillAnim.isFinished()) {
                            BattleScene2.monsters[battle.targetIndex].showSkillEffect = false;
                            performAttack(dt);
                        }
                        if (defaultSkillAnim.frame == 2) {
                            applyAttack(battle.targetIndex);
                            startBlink();
                            break;
                        }
                        if (defaultSkillAnim.frame == 4) {
                            // target can be idled now
                            BattleScene2.monsters[battle.targetIndex].setAction(0);
                            break;
                        }
                        break;

                    case 9:
                        if (defaultSkillAnim.isFinished()) {
                            BattleScene2.monsters[battle.targetIndex].showSkillEffect = false;
                            performAttack(dt);
                        }
                        if (defaultSkillAnim.frame == 3) {
                            applyAttack(battle.targetIndex);
                            startBlink();
                            break;
                        }
                        // target can be idled now
                        if (defaultSkillAnim.frame == 5) {
                            BattleScene2.monsters[battle.targetIndex].setAction(0);
                            break;
                        }
                        break;

                    case 10: // repeated hits on all targets
                        if (defaultSkillAnim.isFinished()) {
                            // finish after the last repeat
                            if (cycleCount == 4) {
                                for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                    BattleScene2.monsters[i].showSkillEffect = false;
                                }
                                performAttack(dt);
                                cycleCount = 0;
                            } else {
                                cycleCount++;
                                // setFrame(2) restarts from frame 2, so the hit frame 4 and the
                                // idle frame 6 come round again on each repeat.
                                defaultSkillAnim.setFrame(2);   // repeat
                            }
                        }
                        // Each pass hits every monster index once on frame 4, with one shake after
                        // the loop.
                        if (defaultSkillAnim.frame == 4) {
                            for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                applyAttack(i);
                            }
                            startBlink();
                            break;
                        }
                        if (defaultSkillAnim.frame == 6) {
                            // targets can be idled now
                            for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                BattleScene2.monsters[i].setAction(0);
                            }
                            break;
                        }
                        break;

                    case 12: // skill used on allies
                        // Skill 12 does its work when it starts and in paint, so here it only
                        // waits for the effect to end.
                        if (defaultSkillAnim.isFinished()) {
                            performAttack(dt);
                        }
                        break;

                }
            }
            break;

            case 7: // hero attacking
                if (battle.heroes[battle.activeUnit].isFinished()) {
                    // When the strike animation ends, the hero is put at halfWidth and savedY and
                    // moved to state 8.
                    battle.heroes[battle.activeUnit].x = GameConfig.halfWidth;
                    battle.heroes[battle.activeUnit].y = battle.savedY;
                    battle.heroes[battle.activeUnit].setAction(8);
                }
                // Damage lands on the hero's frame 1, and the targets are put back to action 0 on
                // frame 3.
                switch (battle.heroes[battle.activeUnit].frame) {
                    case 1:
                        // hero 1 hits all monsters
                        if (battle.heroes[battle.activeUnit].partyIndex == 1) {

                            // For partyIndex 1, each index of the monsters array takes one
                            // physical hit. Other heroes hit only targetIndex.
                            for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                BattleScene2.monsters[i].setAction(2); // hit
                                // takeDamage gets the signed value, while stats[0] goes down by
                                // its absolute value. A result of -30 lowers stats[0] by 30.
                                int dmg = battle.calcPhysicalDamage(1, i);
                                BattleScene2.monsters[i].takeDamage(dmg);
                                BattleScene2.monsters[i].stats[0] -= Math.abs(dmg);
                            }

                        } else {
                            BattleScene2.monsters[battle.targetIndex].setAction(2); // hit
                            int dmg = battle.calcPhysicalDamage(1, battle.targetIndex);
                            BattleScene2.monsters[battle.targetIndex].takeDamage(dmg);
                            BattleScene2.monsters[battle.targetIndex].stats[0] -= Math.abs(dmg);
                        }
                        // There is one shake after the hits, even when every monster was struck.
                        startBlink();
                        break;
                    case 3:
                        // Mirrors frame 1, so that the same set of monsters that took the hit goes
                        // back to action 0.
                        if (battle.heroes[battle.activeUnit].partyIndex == 1) {

                            for (int i = 0; i < BattleScene2.monsters.length; i++) {
                                BattleScene2.monsters[i].setAction(0);
                            }

                        } else {
                            BattleScene2.monsters[battle.targetIndex].setAction(0);
                        }
                        break;
                }
                break;

            case 0:
            case 1: // hero using an item

                // Items end only at skill 11 once the effect animation has finished. Any other
                // skill waits here.
                if (currentSkill == 11) {
                    // Only the end of the effect closes the turn. Until then this state does
                    // nothing on each update.
                    if (defaultSkillAnim.isFinished()) {
                        // The turn is closed first. Then the target marker and the screen effects
                        // are cleared, so nothing from the skill carries into the next step.
                        BattleScene2.queueNext(23, battle.actionQueue);
                        battle.finishStep(dt);
                        BattleScene2.monsters[battle.targetIndex].showSkillEffect = false;
                        resetBattle();
                        break;
                    }
                }
                break;

            case 8: // hero hitting the target

                // The return value is not used. The effect is polled on each update while the hero
                // strikes.
                if (currentSkill == 11) {
                    defaultSkillAnim.isFinished();
                }

                // No damage is dealt until the hero's animation has finished.
                if (battle.heroes[battle.activeUnit].isFinished()) {
                    int attack;
                    int dmg;

                    if (currentSkill == 11) {
                        BattleScene2.monsters[battle.targetIndex].setAction(2); // hit
                        attack = BattleScene2.monsters[battle.targetIndex].stats[0];
                        // For skill 11 the base is the monster's current stats[0]. With stats[0]
                        // at 200 and power 30, the damage comes to 200 * 30 / 100 = 60.
                        dmg = GameData.skillStats[currentSkill][battle.skillLevel];
                    } else {

                        // Heroes other than 0, or hero 0 with autoSkill at -1, step back and deal
                        // no damage in this state.
                        if (battle.activeUnit != 0 || battle.heroes[0].autoSkill == -1) {
                            // This is the same retreat as after a hit, but with no damage. A plain
                            // attack has already dealt its damage in state 7.
                            battle.heroes[battle.activeUnit].x = battle.savedX - 10;
                            battle.heroes[battle.activeUnit].setAction(9);
                            break;
                        }
                        BattleScene2.monsters[battle.targetIndex].setAction(2); // hit
                        attack = battle.calcPhysicalDamage(1, battle.targetIndex);
                        // A fixed 150 percent of the physical damage, used only by hero 0 while
                        // its autoSkill is set.
                        dmg = 150;
                    }
                    // Both branches treat dmg as a percent of attack. The plain strike deals 150%
                    // of the physical damage, for example 40 becomes 60. Skill 11 uses the
                    // monster's current stats[0] as the base.
                    dmg = dmg * attack / 100;
                    // takeDamage gets the signed amount, while stats[0] goes down by its absolute
                    // value.
                    BattleScene2.monsters[battle.targetIndex].takeDamage(dmg);
                    BattleScene2.monsters[battle.targetIndex].stats[0] -= Math.abs(dmg);
                    startBlink();
                    // The hero is placed 10 px left of savedX and sent to state 9, which puts it
                    // back at savedX on the next update.
                    battle.heroes[battle.activeUnit].x = battle.savedX - 10;
                    battle.heroes[battle.activeUnit].setAction(9);
                }
                break;

            case 9: // hero back at its place
                // Only x is restored here. y was already set to savedY in state 7 or state 12.
                battle.heroes[battle.activeUnit].x = battle.savedX;
                battle.heroes[battle.activeUnit].setAction(battle.heroes[battle.activeUnit].idleAction);
                // For skill 11 the turn is not closed here. The effect is polled, and the target
                // is put back to action 0 before leaving.
                if (currentSkill == 11) {
                    defaultSkillAnim.isFinished();
                    BattleScene2.monsters[battle.targetIndex].setAction(0);
                    break;
                }

                // Hero 0 with an active autoSkill went through the skill-11 style move, so its
                // target is idled here before the turn ends.
                if (battle.activeUnit == 0 && battle.heroes[0].autoSkill != -1) {
                    // In that case the target was hit in state 8 and still shows its hit action.
                    BattleScene2.monsters[battle.targetIndex].setAction(0);
                }

                // Every other move closes the turn at once.
                BattleScene2.queueNext(23, battle.actionQueue);
                battle.finishStep(dt);
                break;

            case 6: // hero moving towards monster
                if (battle.heroes[battle.activeUnit].isFinished()) {
                    // When the run-in animation ends, the hero stands 40 px to the right of the
                    // target and 1 px lower, ready for the strike in state 7.
                    battle.heroes[battle.activeUnit].x = BattleScene2.monsters[battle.targetIndex].x + 40;
                    battle.heroes[battle.activeUnit].y = BattleScene2.monsters[battle.targetIndex].y + 1;
                    battle.heroes[battle.activeUnit].setAction(7);
                }
                break;

            case 11:
                // Every branch moves to state 12. Only -1 and 11 also place the hero beside the
                // target, so skill 10 casts from where it stands.
                if (battle.heroes[battle.activeUnit].isFinished()) {
                    switch (currentSkill) {
                        case -1:
                        case 11:
                            battle.heroes[battle.activeUnit].x = BattleScene2.monsters[battle.targetIndex].x + 40;
                            battle.heroes[battle.activeUnit].y = BattleScene2.monsters[battle.targetIndex].y + 1;
                            battle.heroes[battle.activeUnit].setAction(12);
                            break;
                        case 10:
                            battle.heroes[battle.activeUnit].setAction(12);
                            break;
                        default:
                            battle.heroes[battle.activeUnit].setAction(12);
                            break;
                    }
                }
                break;

            case 5: // hero preparing to move
                // Skill 11, or hero 0 with an active autoSkill, takes state 11 at once. Other
                // moves wait one update (counter 0 then 1) before starting state 6.
                if (currentSkill == 11
                    || (battle.activeUnit == 0 && battle.heroes[0].autoSkill != -1)) {
                    // The hero starts its move from the screen centre, at the target's height.
                    battle.heroes[battle.activeUnit].x = GameConfig.halfWidth;
                    battle.heroes[battle.activeUnit].y = BattleScene2.monsters[battle.targetIndex].y;
                    battle.heroes[battle.activeUnit].setAction(11);
                    // Reset here as well, so that a count left by state 5's wait branch cannot
                    // carry into the next use.
                    counter = 0;

                } else {
                    // The first update only bumps the counter. The second starts the move and
                    // resets it.
                    if (counter == 0) {
                        // wait one frame
                        counter++;
                    } else {
                        // start move towards target
                        battle.heroes[battle.activeUnit].x = GameConfig.halfWidth;
                        battle.heroes[battle.activeUnit].y = BattleScene2.monsters[battle.targetIndex].y;
                        battle.heroes[battle.activeUnit].setAction(6);
                        counter = 0;
                    }
                }

                // The roll runs on every update spent in state 5, including the waiting one. Each
                // success shows battleLines[0] over the hero.
                if (battle.rollCritical()) {
                    battle.floatLabels[battle.activeUnit].show(battle.battleLines[0]);
                    break;
                }

                break;

            case 12:

                // Nothing happens until the hero's state 11 animation has finished.
                if (!battle.heroes[battle.activeUnit].isFinished()) {
                    break;
                }
                // Skill 11 falls through to share the return-to-centre code with currentSkill -1, after
                // starting its effect and selecting the target.
                switch (currentSkill) {
                    case 11:
                        // Skill 11 starts its effect kind 0 on the marked target here. Its end is
                        // checked later in the state 0 and 1 branch.
                        defaultSkillAnim.setAction(0);
                        BattleScene2.monsters[battle.targetIndex].showSkillEffect = true;
                        // fall through
                    case -1:
                        // The hero is sent back to centre at savedY and into state 8, where the
                        // strike's damage is worked out.
                        battle.heroes[battle.activeUnit].x = GameConfig.halfWidth;
                        battle.heroes[battle.activeUnit].y = battle.savedY;
                        battle.heroes[battle.activeUnit].setAction(8);
                        break;

                    case 10:
                        // Skill 10 now enters state 4, where case 10 loops the effect five times
                        // over the living monsters marked below.
                        battle.heroes[battle.activeUnit].setAction(4);
                        defaultSkillAnim.setAction(0);
                        for (int i = 0; i < BattleScene2.monsters.length; i++) {
                            if (BattleScene2.monsters[i].alive) {
                                BattleScene2.monsters[i].showSkillEffect = true;
                            }
                        }
                        break;
                }
                break;
        }
    }

    // -------------------------------------------------------------------------
    // paint
    //
    // draws the screen flash and the skill effects behind the units
    // -------------------------------------------------------------------------
    public final void paint(Graphics g) {
        // The clip covers the whole screen, so any clip left by earlier drawing does not cut off
        // the flash or the effects.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // flash
        if (highlightColor != -1) {
            // The flash fills the whole screen before the effects are drawn, so the effects stay
            // visible on top of it.
            g.setColor(highlightColor);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }

        // paint and paintOverlay split effects into those drawn behind and in front of the units.
        // Skill 6 kind 9 is behind, and kinds 10 and 11 are in front.
        switch (battle.heroes[battle.activeUnit].action) {

            case 4: // hero skill
                // Only skills 2, 3, 4, 5, 6 and 12 draw here. The other skills draw nothing in
                // this layer.
                switch (currentSkill) {
                    case 2: // single ally
                        // Drawn 40 px above the single hero chosen by targetHero.
                        defaultSkillAnim.draw(g, battle.heroes[battle.targetHero].x, battle.heroes[battle.targetHero].y - 40);
                        break;
                    case 3: // ally team
                        // One copy of the effect is drawn at each living hero's position.
                        for (int i = 0; i < battle.heroes.length; i++) {
                            if (battle.heroes[i].alive) {
                                defaultSkillAnim.draw(g, battle.heroes[i].x, battle.heroes[i].y);
                            }
                        }
                        break;

                    case 4:
                        // Drawn at one fixed point, whatever the monster positions are.
                        defaultSkillAnim.draw(g, GameConfig.halfWidth + 10, 245);
                        break;
                    case 5:
                        // One copy is drawn at each living monster, offset 45 px right and 10 px
                        // down.
                        for (int i = 0; i < BattleScene2.monsters.length; i++) {
                            if (BattleScene2.monsters[i].alive) {
                                defaultSkillAnim.draw(g, BattleScene2.monsters[i].x + 45, BattleScene2.monsters[i].y + 10);
                            }
                        }
                        break;
                    case 6:
                        switch (defaultSkillAnim.action) {
                            // Only kind 9 is drawn behind the units. Kinds 10 and 11 are drawn by
                            // paintOverlay.
                            case 9:
                                defaultSkillAnim.draw(g, GameConfig.halfWidth, 250);
                                break;
                        }
                        break;

                    case 12: // skill used on allies
                        for (int i = 0; i < battle.heroes.length; i++) {
                            if (battle.heroes[i].alive) {
                                defaultSkillAnim.draw(g, battle.heroes[i].x, battle.heroes[i].y - 40);
                            }
                        }
                        break;
                }
                break;

        }


    }

    // -------------------------------------------------------------------------
    // paintOverlay
    //
    // draws the skill effects in front of the units
    // -------------------------------------------------------------------------
    public final void paintOverlay(Graphics g) {
        // Sets the full-screen clip again, since this runs as a separate pass after the units.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        switch (battle.heroes[battle.activeUnit].action) {
            case 4: // hero skill
                switch (currentSkill) {
                    case 6:
                        // Draws skill 6's kinds 10 and 11 at the same point where kind 9 was drawn
                        // in paint, so the three phases line up.
                        switch (defaultSkillAnim.action) {
                            case 11:
                            case 10:
                                defaultSkillAnim.draw(g, GameConfig.halfWidth, 250);
                                break;
                        }
                        break;
                }
        }
    }

    // -------------------------------------------------------------------------
    // updateMonsterAction
    //
    // advances the acting monster's action depending on its current state
    // -------------------------------------------------------------------------
    public final void updateMonsterAction(int dt) {
        // Works the same way as in update: the flash and shake from the previous update step on
        // first.
        blinkHighlight();

        // In this method targetIndex is the acting monster and activeUnit is the hero it attacks.
        switch (BattleScene2.monsters[battle.targetIndex].action) {

            case 0: // monster starting its attack

                // The action type decides whether the monster walks up to the hero, casts from
                // where it stands, or both.
                switch (BattleScene2.monsters[battle.targetIndex].actionType) {

                    case 0:
                    case 2:
                        // With currentSkill at -1, types 0 and 2 walk to 50 px left of the hero.
                        // Otherwise they cast kind 4 on the hero in place.
                        if (currentSkill == -1) {
                            BattleScene2.monsters[battle.targetIndex].x = battle.heroes[battle.activeUnit].x - 50;
                            BattleScene2.monsters[battle.targetIndex].y = battle.heroes[battle.activeUnit].y + 1;
                            break;
                        }
                        defaultSkillAnim.setAction(4);
                        battle.heroes[battle.activeUnit].showSkillEffect = true;
                        break;

                    case 1:
                        // Type 1 always closes to 60 px left of the hero.
                        BattleScene2.monsters[battle.targetIndex].x = battle.heroes[battle.activeUnit].x - 60;
                        BattleScene2.monsters[battle.targetIndex].y = battle.heroes[battle.activeUnit].y + 1;
                        break;

                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                        // These types start kind 15 and mark the hero, then fall through so that
                        // they are also placed 30 px left of the hero.
                        defaultSkillAnim.setAction(15);
                        battle.heroes[battle.activeUnit].showSkillEffect = true;
                        // fall through
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                    case 18:
                    case 19:
                        BattleScene2.monsters[battle.targetIndex].x = battle.heroes[battle.activeUnit].x - 30;
                        BattleScene2.monsters[battle.targetIndex].y = battle.heroes[battle.activeUnit].y + 1;
                        break;

                    case 20:
                        // Type 20 casts kind 16 without moving or marking anyone. Its hits later
                        // reach every hero index.
                        defaultSkillAnim.setAction(16);
                        break;

                    case 99:
                        // Type 99 works like types 0 and 2, but stops at 60 px and casts kind 16.
                        if (currentSkill == -1) {
                            BattleScene2.monsters[battle.targetIndex].x = battle.heroes[battle.activeUnit].x - 60;
                            BattleScene2.monsters[battle.targetIndex].y = battle.heroes[battle.activeUnit].y + 1;
                            break;
                        }
                        defaultSkillAnim.setAction(16);
                        break;

                    // Unknown action types return here, before setAction, queueing and finishStep,
                    // so the monster stays in state 0.
                    default:
                        return;
                }

                // Reached only by the known action types, and this moves the monster into its
                // attack state 1.
                BattleScene2.monsters[battle.targetIndex].setAction(1);
                // Node 25 is queued before finishStep, so the attack state follows.
                BattleScene2.queueNext(25, battle.actionQueue);
                // Without this step the monster would stay in state 0, and the position and effect
                // set above would be redone on every update.
                battle.finishStep(dt);

                break;

            case 1: // monster attacking

                // Types that finish here return early, so the shared frame-2 physical hit below
                // does not also apply to them.
                switch (BattleScene2.monsters[battle.targetIndex].actionType) {
                    case 0:
                    case 2:
                        // When a spell is active, a hit of magic variant 1 lands on effect frame
                        // 12, and the turn ends when the effect finishes.
                        if (currentSkill != -1) {
                            BattleScene2.monsters[battle.targetIndex].isFinished();
                            if (defaultSkillAnim.isFinished()) {
                                endTurn(dt);
                                battle.heroes[battle.activeUnit].showSkillEffect = false;
                            }
                            if (defaultSkillAnim.frame == 12) {
                                battle.applyMonsterMagicHit(1, battle.activeUnit);
                                battle.shakeX = -1; // shake screen
                            }
                            return;
                        }
                        break;

                    case 9:
                    case 10:
                    case 11:
                    case 15:
                    case 18:

                        // These types hit on the monster's own frame 2 and roll for a critical
                        // there.
                        if (BattleScene2.monsters[battle.targetIndex].frame == 2) {
                            battle.shakeX = -1; // shake screen

                            // Values under 50 choose physical variant 2 and a red flash. All other
                            // values choose variant 1 with no flash.
                            if (DrawUtil.random(100) < 50) {
                                battle.applyMonsterPhysicalHit(2, battle.activeUnit);
                                highlightColor = 0xFF0000;

                            } else {
                                battle.applyMonsterPhysicalHit(1, battle.activeUnit);
                            }
                        }

                        if (BattleScene2.monsters[battle.targetIndex].isFinished()) {
                            endTurn(dt);
                        }
                        // The return keeps the shared frame-2 hit below from applying a second hit
                        // on the same update.
                        return;

                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 17:

                        BattleScene2.monsters[battle.targetIndex].isFinished();
                        if (defaultSkillAnim.isFinished()) {
                            endTurn(dt);
                            battle.heroes[battle.activeUnit].showSkillEffect = false;
                        }
                        // Every odd effect frame deals a magic hit of variant 3, so the number of
                        // hits depends on the animation's length.
                        if (defaultSkillAnim.frame % 2 == 1) {
                            battle.applyMonsterMagicHit(3, battle.activeUnit);
                            battle.shakeX = -1; // shake screen
                        }
                        return;

                    case 20:

                        BattleScene2.monsters[battle.targetIndex].isFinished();
                        if (defaultSkillAnim.isFinished()) {
                            endTurn(dt);
                            for (int i = 0; i < battle.heroes.length; i++) {
                                battle.heroes[i].showSkillEffect = false;
                            }
                        }
                        // On frame 3, a magic hit of variant 1 goes to each hero index, and every
                        // hero's marker is cleared when the turn ends.
                        if (defaultSkillAnim.frame == 3) {
                            for (int i = 0; i < battle.heroes.length; i++) {
                                battle.applyMonsterMagicHit(1, i);
                            }
                        }
                        return;

                    case 99:
                        // Type 99 uses the type 20 path while a spell is active. With currentSkill
                        // at -1 it falls back to the physical path below.
                        if (currentSkill != -1) {
                            BattleScene2.monsters[battle.targetIndex].isFinished();
                            if (defaultSkillAnim.isFinished()) {
                                endTurn(dt);
                                for (int i = 0; i < battle.heroes.length; i++) {
                                    battle.heroes[i].showSkillEffect = false;
                                }
                            }
                            if (defaultSkillAnim.frame == 3) {
                                for (int i = 0; i < battle.heroes.length; i++) {
                                    battle.applyMonsterMagicHit(1, i);
                                }
                            }
                            return;
                        }
                        break;

                    default:
                        break;
                }
                // Action types that break out of the switch (1, 3-8, 19, and 0/2/99 with currentSkill
                // -1) use the monster's own animation. The hit lands on its frame 2 and the turn
                // ends when it finishes.
                if (BattleScene2.monsters[battle.targetIndex].frame == 2) {
                    // The hit lands once, on frame 2 of the monster's own animation.
                    battle.applyMonsterPhysicalHit(1, battle.activeUnit);
                    battle.shakeX = -1; // shake screen
                }

                // The turn ends when the monster's animation finishes.
                if (BattleScene2.monsters[battle.targetIndex].isFinished()) {
                    endTurn(dt);
                }
                break;
        }
    }

    // -------------------------------------------------------------------------
    // drawMonsterAction
    //
    // draws the monster attack effect and the screen flash
    // -------------------------------------------------------------------------
    public final void drawMonsterAction(Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        // Only type 20 draws an effect here. Other types draw nothing in this layer.
        switch (BattleScene2.monsters[battle.targetIndex].action) {
            case 1: // monster attacking
                switch (BattleScene2.monsters[battle.targetIndex].actionType) {
                    case 20:
                        // Anchored to hero 0 rather than activeUnit, because this type hits every
                        // hero.
                        defaultSkillAnim.draw(g, battle.heroes[0].x -50, battle.heroes[0].y + 20);
                        break;
                }
        }

        // overlay
        if (highlightColor != -1) {
            // Drawn last here, unlike in paint, so the flash covers the monster effect.
            g.setColor(highlightColor);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    /**
     * Closes a monster turn. Every hero's hit flag is cleared, stateTimer is set to -1, the
     * monster goes back to action 0, and node 26 is queued before finishStep.
     */
    private void endTurn(int dt) {
        for (int i = 0; i < battle.heroes.length; i++) {
            battle.heroes[i].hit = false;
        }
        battle.stateTimer = -1;
        BattleScene2.monsters[battle.targetIndex].setAction(0);
        // The node is queued before finishStep so that the next step is already in the queue when
        // the step ends.
        BattleScene2.queueNext(26, battle.actionQueue);
        battle.finishStep(dt);
    }

    // -------------------------------------------------------------------------
    // killAll
    //
    // skill that deals 9999 damage to every monster
    // -------------------------------------------------------------------------
    public final void killAll(int dt) {
        // Handles a two-state skill. State 3 starts battle.skillAnim and moves to state 4. State 4
        // hits every monster on frames 15, 17, 19, 21 and 23, and closes the turn when the
        // animation finishes.
        switch (battle.heroes[battle.activeUnit].action) {
            case 3:
                battle.heroes[battle.activeUnit].setAction(4);
                battle.skillAnim.setAction(0);
                break;
            case 4: // hero skill

                // When the animation finishes, every monster goes back to action 0, the hero
                // returns to its idle action, and node 23 is queued.
                if (battle.skillAnim.isFinished()) {
                    for (int i = 0; i < BattleScene2.monsters.length; i++) {
                        BattleScene2.monsters[i].setAction(0);
                    }
                    battle.heroes[battle.activeUnit].setAction(battle.heroes[battle.activeUnit].idleAction);
                    BattleScene2.queueNext(23, battle.actionQueue);
                    battle.finishStep(dt);
                    resetBattle();
                    // stats[0] is forced to 0 after the last hit, so values left below zero by the
                    // 9999 hits end at exactly 0.
                    for (int i = 0; i < BattleScene2.monsters.length; i++) {
                        BattleScene2.monsters[i].stats[0] = 0;
                    }

                }
                // damage is applied on these frames
                switch (battle.skillAnim.frame) {
                    // Frames 15 and 17 also shake and flash. Frames 19, 21 and 23 hit without
                    // them. Any other frame returns before the damage loop.
                    case 15:
                    case 17:
                            startBlink();
                            break;
                    case 19:
                    case 21:
                    case 23:
                            break;
                    default:
                            return;
                }

                for (int i = 0; i < BattleScene2.monsters.length; i++) {
                    BattleScene2.monsters[i].setAction(2); // hit
                    // Each of the five hit frames takes 9999 from every monster, so stats[0] drops
                    // by 49995 over a full cast.
                    int dmg = 9999;
                    BattleScene2.monsters[i].takeDamage(dmg);
                    BattleScene2.monsters[i].stats[0] -= Math.abs(dmg);
                }

                break;
        }
    }

    // -------------------------------------------------------------------------
    // paintEffect
    //
    // draws the skill animation at the first monster
    // -------------------------------------------------------------------------
    public final void paintEffect(Graphics g) {
        // Drawn at the position of monsters[0] only. battle.skillAnim must be loaded and the
        // monsters array must not be empty.
        battle.skillAnim.draw(g, BattleScene2.monsters[0].x, BattleScene2.monsters[0].y);
    }

    // -------------------------------------------------------------------------
    // resetBattle
    // -------------------------------------------------------------------------
    private void resetBattle() {
        // reset fx, so it won't show
        BattleScene2.overlayColor = -1;
        // Clears the shared overlay colour, the flash pixels, the skill name banner and both shake
        // offsets. It is called when a skill, item or kill-all ends, so none of these carries into
        // the next step.
        battle.flashPixels = null;
        BattleScene2.showSkillName = false;
        battle.shakeX = 0;
        battle.shakeY = 0;
    }

    // -------------------------------------------------------------------------
    // applyAttack
    //
    // applies the current skill's damage to the given monster
    // -------------------------------------------------------------------------
    private void applyAttack(int i) {
        // Every call puts the monster in its hit action. The caller decides when to put it back to
        // action 0.
        BattleScene2.monsters[i].setAction(2); // hit
        // The damage percent comes from the skill power row of currentSkill at the chosen
        // skill level. currentSkill must be a valid row here.
        int dmg = battle.calcMagicDamage(GameData.skillStats[currentSkill][battle.skillLevel], i);
        // takeDamage gets the signed value, while stats[0] goes down by its absolute value.
        BattleScene2.monsters[i].takeDamage(dmg);
        BattleScene2.monsters[i].stats[0] -= Math.abs(dmg);
    }

    // -------------------------------------------------------------------------
    // performAttack
    //
    // ends the skill: rolls the skill's side effect on its targets and
    // queues the next battle step
    // -------------------------------------------------------------------------
    private void performAttack(int dt) {
        // Runs before the reset and the hit rolls, once for each skill that ends here.
        battle.applyBloodDrain();
        boolean ifHit = false;

        // The screen effects are cleared before the turn is closed, so the next step starts
        // without them.
        resetBattle();

        // Soul effects are applied only when the acting hero is not index 0.
        if (battle.activeUnit != 0) {
            battle.applySoulEffects();
        }

        // Old monster hit flags are cleared first, so only this cast's rolls decide which monsters
        // carry the side effect.
        for (int i = 0; i < BattleScene2.monsters.length; i++) {
            BattleScene2.monsters[i].hit = false;
        }
        // The hero goes back to its idle action before the next node is queued.
        battle.heroes[battle.activeUnit].setAction(battle.heroes[battle.activeUnit].idleAction);
        // When skillInfo column 0 is -1, no roll is made and only node 23 is queued.
        if (GameData.skillInfo[currentSkill][0] != -1) {
            // Column 4 chooses the side: 0 for monsters, 1 or 2 for heroes. Any other value queues
            // nothing in this branch.
            if (GameData.skillInfo[currentSkill][4] == 0) { // effect on monsters
                // When column 1 is 0, a roll is made for each living target. Otherwise there is
                // one roll for targetIndex alone.
                if (GameData.skillInfo[currentSkill][1] == 0) {
                    for (int i = 0; i < BattleScene2.monsters.length; i++) {
                        // The chance is read from skillStats at column getSkillLevel + 10 as a
                        // percent. At level 2 that is column 12, and a stored 30 succeeds when
                        // random(100) is below 30.
                        if (BattleScene2.monsters[i].alive
                            && DrawUtil.random(100) < GameData.skillStats[currentSkill][GameScreen.heroes[battle.heroes[battle.activeUnit].partyIndex].getSkillLevel(currentSkill) + 10]) {
                            ifHit = true;
                            BattleScene2.monsters[i].hit = true;
                        }
                    }
                } else {
                    // One roll with the same chance column, applied to targetIndex only.
                    if (DrawUtil.random(100) < GameData.skillStats[currentSkill][GameScreen.heroes[battle.heroes[battle.activeUnit].partyIndex].getSkillLevel(currentSkill) + 10]) {
                        ifHit = true;
                        BattleScene2.monsters[battle.targetIndex].hit = true;
                    }
                }

                // Node 33 is queued when any monster was hit, and node 23 otherwise.
                BattleScene2.queueNext(ifHit ? 33 : 23, battle.actionQueue);

            } else if (GameData.skillInfo[currentSkill][4] == 1 || GameData.skillInfo[currentSkill][4] == 2) {
                // effect on heroes
                if (GameData.skillInfo[currentSkill][1] == 0) {
                    // Same per-target rolls as for monsters, but over the living heroes.
                    for (int i = 0; i < battle.heroes.length; i++) {
                        if (battle.heroes[i].alive
                            && DrawUtil.random(100) < GameData.skillStats[currentSkill][GameScreen.heroes[battle.heroes[battle.activeUnit].partyIndex].getSkillLevel(currentSkill) + 10]) {
                            ifHit = true;
                            battle.heroes[i].hit = true;
                        }
                    }
                } else {
                    // A single roll for the hero at targetHero.
                    if (DrawUtil.random(100) < GameData.skillStats[currentSkill][GameScreen.heroes[battle.heroes[battle.activeUnit].partyIndex].getSkillLevel(currentSkill) + 10]) {
                        ifHit = true;
                        battle.heroes[battle.targetHero].hit = true;
                    }
                }

                // Node 41 is queued first and node 23 after it, and queueNext appends, so 41 runs
                // before 23.
                if (ifHit) {
                    BattleScene2.queueNext(41, battle.actionQueue);
                }
                BattleScene2.queueNext(23, battle.actionQueue);
            }

            // On any successful roll the side effect id is kept and the shared animation is
            // restarted to show it.
            if (ifHit) {
                battle.sideEffect = GameData.skillInfo[currentSkill][0];
                // Column 5 of the effect table gives the animation kind for the side effect stored
                // in battle.sideEffect.
                defaultSkillAnim.setAction(GameData.effectTable[battle.sideEffect][5]);
            }

        } else {
            // A skill with no side effect just queues node 23.
            BattleScene2.queueNext(23, battle.actionQueue);
        }

        // finishStep is called exactly once, after every node for this skill has been queued.
        battle.finishStep(dt);

    }

}
