/*
 * Holds one party member's stats, levelling, map position and skill and gem slots, along with
 * static skill tables shared by every instance. After construction, one of initForClass,
 * initDefault or load must fill the stats; load reads the fields in exactly the order save writes
 * them, so the two must change together. Experience added through applyReward runs tryLevelUp
 * repeatedly, and each level raises the stats for the hero class and resets the next threshold
 * from expForLevel. updatePosition turns the map position into screen coordinates using Camera
 * statics and sets the inherited visible flag, and moveAndRecord also logs each step in a
 * four-entry ring. applyReward and initDefault also write MenuScreen statics, which every instance
 * shares.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameData extends Animation {

    /**
     * Map coordinates; updatePosition subtracts the camera scroll from these to get screenX and
     * screenY.
     */
    public int posX = 0;
    public int posY = 0;
    public int maxHp = 0;
    public int attack = 0;
    /**
     * Class 0 raises this to 200 in initForClass, and classes 1 and 2 set it to 1.
     */
    public int maxRage = 100;
    public int maxMp = 0;
    public int defense = 0;
    public int level = 0;
    public int expNeeded = 0;
    public int luck = 0;
    /**
     * magic and ward have no initializer, so they stay 0 until initForClass, initDefault or load
     * assigns them.
     */
    public int magic;
    public int ward;
    public int blockRate = 0;
    public int curHp = 0;
    public int curMp = 0;
    /**
     * Class 0 in initForClass leaves rage at this starting value, initDefault sets it to 0, and
     * classes 1 and 2 set it to 1.
     */
    public int rage = 180;
    /**
     * initForClass and initDefault replace this with 0, and load replaces it with the stored
     * value.
     */
    public int exp = 7777777;
    /**
     * Sets how many leading columns of gems findSoulSlot and soulBonus scan, so it must not exceed
     * the five columns; save and load still write all five pairs regardless of this count.
     */
    public int gemSlotCount = 0;
    // row 0: skill ids, row 1: the value stored with each skill
    public int gems[][] = {
        {
            -1, -1, -1, -1, -1
        }, {
            -1, -1, -1, -1, -1
        }
    };
    /**
     * Six entries held as shorts and written with writeShort, so each value must fit in 16 bits;
     * every array assigned to this field has length six.
     */
    public short equipment[] = {
        -1, -1, -1, -1, -1, -1
    };
    /**
     * Becomes true the first time historyIndex wraps, and after that all four triples in
     * moveHistory hold real moves.
     */
    public boolean historyFull = false;
    /**
     * Index of the next triple moveAndRecord writes, always 0 to 3.
     */
    public int historyIndex = 0;
    // last four moves, three ints each: dx, dy and the move's extra value
    public int moveHistory[] = new int[12];
    /**
     * Copied from GameConfig.combo once, when the class is initialised, so later changes to that
     * field do not reach this value.
     */
    public static int strategy = GameConfig.combo;
    /**
     * Nine rows of seven ints; rows 2 to 4 are identical, and so are rows 5 to 7.
     */
    public static int effectTable[][] = {
        {
            4, 100, 3, -1, 0, 14, 40
        }, {
            3, 100, 2, -1, 3, 17, 0
        }, {
            0, 100, 3, -1, 2, 12, 30
        }, {
            0, 100, 3, -1, 2, 12, 30
        }, {
            0, 100, 3, -1, 2, 12, 30
        }, {
            1, 100, 2, 3, 1, 13, 0
        }, {
            1, 100, 2, 3, 1, 13, 0
        }, {
            1, 100, 2, 3, 1, 13, 0
        }, {
            3, 100, 2, -1, 3, 17, 2
        }
    }; 
    /**
     * Indexed as [skill][level][value]; formatDescription takes the values of one level in order,
     * one for each placeholder. Rows have two or three levels, and each level has one to three
     * values.
     */
    public static String skillParams[][][] = {
        {
            {
                "20", "35"
            }, {
                "40", "65"
            }
        }, {
            {
                "40", "30"
            }, {
                "60", "35"
            }, {
                "80", "45"
            }
        }, {
            {
                "220", "45"
            }, {
                "280", "55"
            }, {
                "320", "65"
            }
        }, {
            {
                "150", "50"
            }, {
                "180", "70"
            }, {
                "220", "90"
            }
        }, {
            {
                "100", "6", "20"
            }, {
                "150", "10", "45"
            }
        }, {
            {
                "80", "30"
            }, {
                "120", "35"
            }, {
                "160", "45"
            }
        }, {
            {
                "125", "50"
            }, {
                "155", "70"
            }, {
                "185", "90"
            }
        }, {
            {
                "50", "100"
            }, {
                "100", "100"
            }
        }, {
            {
                "50", "25"
            }, {
                "100", "30"
            }, {
                "150", "40"
            }
        }, {
            {
                "160", "40"
            }, {
                "190", "60"
            }, {
                "230", "80"
            }
        }, {
            {
                "200", "5"
            }, {
                "260", "10"
            }
        }, {
            {
                "80", "200"
            }, {
                "100", "100"
            }
        }, {
            {
                "2", "300"
            }, {
                "3", "200"
            }
        }, {
            {
                "400"
            }, {
                "200"
            }
        }, {
            {
                "300"
            }, {
                "500"
            }
        }, {
            {
                "150", "300"
            }, {
                "220", "200"
            }
        }, {
            {
                "160"
            }, {
                "240"
            }
        }, {
            {
                "400"
            }, {
                "200"
            }
        }
    }; 
    /**
     * Thirteen entries of name and description, one per skill id 0 to 12 as initForClass assigns
     * them; formatDescription reads only the description at index 1.
     */
    public static String skillTexts[][] = {
        {
            "\u85e4\u621f\u523a", "\u5355\u4f53\u653b\u51fb\uff0c\u9020\u6210200%\u672f\u7684\u4f24\u5bb3\uff0c\u5e76\u9644\u52a0\u7834\u7532\u6548\u679c\u6301\u7eed3\u56de\u5408\uff0c\u8017\u9b5435"
        }, {
            "\u9ec4\u5929\u9b3c\u9053", "\u7fa4\u4f53\u653b\u51fb\uff0c\u9020\u6210140%\u672f\u7684\u4f24\u5bb3\uff0c\u8017\u9b5430"
        }, {
            "\u89c9\u9192", "\u5355\u4f53\u589e\u76ca\uff0c\u4f7f\u81ea\u5df1\u548c\u961f\u53cb\u89c9\u9192\uff0c\u4e0b\u6b21\u653b\u51fb\u5c06\u91ca\u653e\u5f3a\u529b\u6280\u80fd\uff0c\u6301\u7eed3\u56de\u5408\uff0c\u53ef\u5bf9\u961f\u53cb\u91ca\u653e\uff0c\u8017\u9b5425"
        }, {
            "\u8bf8\u5584\u5f52\u5143", "\u7fa4\u4f53\u589e\u76ca\uff0c\u56de\u590d\u5df1\u65b950%\u672f\u7684\u8840\u91cf\uff0c\u8017\u9b5450"
        }, {
            "\u7384\u51b0\u5251\u8bc0", "\u7fa4\u653b"
        }, {
            "\u5c01\u9b42\u51b0\u9b44", "\u7fa4\u653b"
        }, {
            "\u4e5d\u7384\u5929\u5143\u8bc0", "\u7fa4\u653b"
        }, {
            "\u4e09\u9633\u86ca", "\u5355\u653b"
        }, {
            "\u5730\u715e\u706b", "\u5355\u653b"
        }, {
            "\u711a\u5929\u708e", "\u5355\u653b"
        }, {
            "\u4e94\u96f7\u8f70\u9876", "\u7fa4\u4f53\u653b\u51fb\uff0c\u9020\u6210500%\u672f\u7684\u4f24\u5bb3\uff0c\u8017\u6012100"
        }, {
            "\u9738\u7687\u65a9", "\u5355\u4f53\u653b\u51fb\uff0c\u9020\u6210\u654c\u4eba\u8840\u91cf20%\u7684\u4f24\u5bb3\uff0c\u8017\u6012100"
        }, {
            "\u9738\u7687\u7edd\u9b54\u4f53", "\u7fa4\u4f53\u589e\u76ca\uff0c\u5df1\u65b9\u5168\u4f53\u89c9\u9192\uff0c\u4e0b\u6b21\u653b\u51fb\u5c06\u91ca\u653e\u7ec8\u6781\u6280\u80fd\uff0c\u5982\u5bf9\u81ea\u5df1\u91ca\u653e\uff0c\u4e0b\u6b21\u666e\u901a\u653b\u51fb\u5c06\u9644\u52a0\u7ec8\u6781\u96f7\u7535\u4f24\u5bb3\uff0c\u6301\u7eed2\u56de\u5408\uff0c\u8017\u6012200"
        }
    }; 
    /**
     * Null until initForClass or load allocates it: seven entries for class 0 (four active, then
     * three passive) and three otherwise; getSkillLevel maps skill ids onto these indices.
     */
    public int skillLevels[] = null;
    /**
     * Class 0 holds ids 0 to 3, class 1 ids 4 to 6 and class 2 ids 7 to 9; passiveIds holds 10 to
     * 12 for class 0 and is empty for the other classes.
     */
    public int skillIds[];
    public int passiveIds[];
    /** Hero class 0..2, the index into the party table. */
    public int heroClass = 0;
    /** Set once initialised; written only. */
    public boolean initialized = false;
    /** Phase; written only. */
    public int phase = 0;

    /**
     * Sets no stats; the caller must follow with initForClass, initDefault or load before the
     * numbers mean anything.
     */
    public GameData(String name, int id, int heroClass)
    {
        super(name, id);
        this.heroClass = heroClass;
        initialized = true;
        phase = 0;
    }

    // replaces each "v" in the skill description with the next parameter of the given level
    public static String formatDescription(int i, int j)
    {
        // Each pass searches again from the start and replaces the leftmost "v". With i = 0 and j
        // = 1, a text with two placeholders receives "40" and then "65".
        String s = skillTexts[i][1];
        int k = 0;
        // Stops once no "v" is left; a description with more placeholders than the level has
        // values throws ArrayIndexOutOfBoundsException.
        while(s.indexOf("v") != -1) 
        {
            s = s.substring(0, s.indexOf("v")) + skillParams[i][j][k] + s.substring(s.indexOf("v") + 1, s.length());
            k++;
        }
        return s;
    }

    /**
     * Returns the first counted slot whose id matches, or -1; slots at or past gemSlotCount are
     * skipped even if they are filled.
     */
    public final int findSoulSlot(int i)
    {
        for(int j = 0; j < gemSlotCount; j++)
            if(gems[0][j] == i)
                return j;

        return -1;
    }

    /**
     * Counts the copies of id i in the counted slots. The first copy adds a larger base and each
     * further copy a smaller step, and only ids 0, 1, 2, 10 and 11 score.
     */
    public final int soulBonus(int i)
    {
        int j = 0;
        int k = 0;
        for(int l = 0; l < gemSlotCount; l++)
            if(gems[0][l] == i)
                j++;

        // The switch runs once per copy, so i1 == 0 singles out the first. For example, two copies
        // of id 0 give 50 + 20 = 70, and three of id 1 give 60 + 10 + 10 = 80.
        for(int i1 = 0; i1 < j; i1++)
            switch(i)
            {
            default:
                break;

            case 0: // '\0'
                if(i1 == 0)
                    k += 50;
                else
                    k += 20;
                break;

            case 1: // '\001'
                if(i1 == 0)
                    k += 60;
                else
                    k += 10;
                break;

            case 2: // '\002'
                if(i1 == 0)
                    k += 50;
                else
                    k += 30;
                break;

            case 10: // '\n'
                if(i1 == 0)
                    k += 30;
                else
                    k += 10;
                break;

            case 11: // '\013'
                if(i1 == 0)
                    k += 10;
                else
                    k += 5;
                break;
            }

        // No copies, or an id with no case (for example 5 or 12), yields 1 rather than 0.
        if(k == 0)
            return 1;
        else
            return k;
    }

    /**
     * Takes a slot index such as findSoulSlot returns. -1 is rejected so a failed lookup can be
     * passed straight in.
     */
    public final boolean removeSoul(int i)
    {
        // Indices above 4 throw ArrayIndexOutOfBoundsException; only -1 is filtered.
        if(i == -1)
            return false;
        // gemSlotCount is not reduced, so the cleared slot stays in the counted range with id -1.
        gems[0][i] = -1;
        gems[1][i] = -1;
        return true;
    }

    /**
     * Resets level and experience and sets the starting stats, skills and equipment for heroClass.
     * Classes 1 and 2 also get one preset gem in slot 0. For a heroClass outside 0 to 2 only the
     * level reset and the hp and mp refill happen.
     */
    public final void initForClass()
    {
        level = 1;
        exp = 0;
        // expForLevel(1) returns 30, because the level is bumped to 2 and then 10 + 10 * 2.
        expNeeded = expForLevel(level);
        switch(heroClass)
        {
        case 0: // '\0'
            maxHp = 150;
            maxMp = 300;
            maxRage = 200;
            attack = 70;
            defense = 60;
            blockRate = 0;
            luck = 500;
            magic = 70;
            ward = 60;
            skillIds = new int[4];
            skillIds[0] = 0;
            skillIds[1] = 1;
            skillIds[2] = 2;
            skillIds[3] = 3;
            passiveIds = new int[3];
            passiveIds[0] = 10;
            passiveIds[1] = 11;
            passiveIds[2] = 12;
            // Seven entries: ids 0 to 3 go to indices 0 to 3, and passives 10 to 12 go to indices
            // 4 to 6 in getSkillLevel.
            skillLevels = new int[7];
            for(int i = 0; i < skillLevels.length; i++)
                skillLevels[i] = 0;

            // A new six-entry array, which keeps equipment at the length load expects.
            equipment = (new short[] {
                0, 30, 40, 50, 60, -1
            });
            break;

        case 1: // '\001'
            skillIds = new int[3];
            skillIds[0] = 4;
            skillIds[1] = 5;
            skillIds[2] = 6;
            passiveIds = new int[0];
            maxHp = 140;
            maxMp = 1;
            maxRage = 1;
            rage = 1;
            attack = 45;
            defense = 50;
            blockRate = 0;
            luck = 500;
            magic = 50;
            ward = 50;
            skillLevels = new int[3];
            for(int j = 0; j < skillLevels.length; j++)
                skillLevels[j] = 0;

            equipment = (new short[] {
                10, 70, -1, -1, -1, -1
            });
            // One counted slot with id 0 and value 93, so soulBonus(0) then returns 50 for this
            // class.
            gemSlotCount = 1;
            gems[0][0] = 0;
            gems[1][0] = 93;
            break;

        case 2: // '\002'
            skillIds = new int[3];
            skillIds[0] = 7;
            skillIds[1] = 8;
            skillIds[2] = 9;
            passiveIds = new int[0];
            maxHp = 150;
            maxMp = 1;
            maxRage = 1;
            rage = 1;
            attack = 80;
            defense = 60;
            blockRate = 0;
            luck = 500;
            magic = 70;
            ward = 60;
            skillLevels = new int[3];
            for(int k = 0; k < skillLevels.length; k++)
                skillLevels[k] = 0;

            equipment = (new short[] {
                20, 70, -1, -1, -1, -1
            });
            // Id 12 has no case in soulBonus, so soulBonus(12) returns 1 for this class.
            gemSlotCount = 1;
            gems[0][0] = 12;
            gems[1][0] = 105;
            break;
        }
        // Runs after the switch, so current hp and mp start full for every class, using whatever
        // max values the object already held.
        curHp = maxHp;
        curMp = maxMp;
    }

    // adds j to the value selected by the negative type code i
    public final void applyReward(int i, int j)
    {
        // Codes -1 and -16 change MenuScreen statics shared by all instances. Code -7 raises level
        // without touching expNeeded or the stats. Codes -10 to -15, -6 and any unlisted code do
        // nothing.
        switch(i)
        {
        case -1:
            MenuScreen.gold += j;
            break;

        case -2:
            exp += j;
            // Repeats until tryLevelUp fails, so one gain can cross several levels. At level 1
            // with exp 0, adding 70 costs 30 for level 2 and then 40 for level 3, leaving exp 0
            // and expNeeded 50.
            for(; tryLevelUp(); );
            break;

        case -3:
            magic += j;
            break;

        case -4:
            luck += j;
            break;

        case -5:
            ward += j;
            break;

        case -7:
            level += j;
            break;

        case -8:
            maxHp += j;
            break;

        case -9:
            maxMp += j;
            break;

        case -10:
            break;

        case -11:
            break;

        case -12:
            break;

        case -13:
            break;

        case -14:
            break;

        case -15:
            break;

        case -16:
            MenuScreen.stoneCount += j;
            break;
        }
    }

    /**
     * Linear base + (level - 1) * step for stat index j; the bases and steps match class 0's
     * starting values and its gains in tryLevelUp. For example, level 5 with j = 0 gives 150 + 4 *
     * 30 = 270. Any other j returns j itself.
     */
    public static int statAtLevel(int i, int j)
    {
        switch(j)
        {
        case 0: // '\0'
            return 150 + (i - 1) * 30;

        case 1: // '\001'
            return 70 + (i - 1) * 10;

        case 2: // '\002'
            return 60 + (i - 1) * 9;

        case 5: // '\005'
            return 70 + (i - 1) * 9;

        case 6: // '\006'
            return 60 + (i - 1) * 8;
        }
        return j;
    }

    /**
     * Uses class 0's numbers except maxMp 500, luck 0 and rage 0, and also clears the shared
     * MenuScreen inventory, counters and gold. skillLevels, skillIds and heroClass are left
     * untouched.
     */
    public final void initDefault()
    {
        level = 1;
        exp = 0;
        expNeeded = expForLevel(level);
        maxHp = 150;
        maxMp = 500;
        maxRage = 200;
        attack = 70;
        defense = 60;
        blockRate = 0;
        luck = 0;
        magic = 70;
        ward = 60;
        MenuScreen.itemCount = 0;
        MenuScreen.itemSlots = null;
        // Ten rows of two bytes each, all zero.
        MenuScreen.itemSlots = new byte[10][2];
        MenuScreen.savedCount = 0;
        MenuScreen.gold = 0;
        equipment = (new short[] {
            0, 30, 40, 50, 60, 70
        });
        curHp = maxHp;
        curMp = maxMp;
        rage = 0;
    }

    /**
     * Does nothing and returns false while exp is below expNeeded. Otherwise it applies one level
     * of class gains, refills hp and mp and deducts the cost, so callers loop to spend surplus
     * experience.
     */
    public final boolean tryLevelUp()
    {
        if(exp < expNeeded)
            return false;
        switch(heroClass)
        {
        case 0: // '\0'
            maxHp += 30;
            maxMp += 0;
            attack += 10;
            defense += 9;
            blockRate += 10;
            luck += 10;
            magic += 9;
            ward += 8;
            break;

        case 1: // '\001'
            maxHp += 28;
            maxMp += 0;
            attack += 5;
            defense += 7;
            blockRate += 10;
            luck += 10;
            magic += 8;
            ward += 8;
            break;

        case 2: // '\002'
            maxHp += 35;
            maxMp += 0;
            attack += 15;
            defense += 12;
            blockRate += 10;
            luck += 10;
            magic += 8;
            ward += 9;
            break;

        default:
            break;
        }
        level++;
        curHp = maxHp;
        curMp = maxMp;
        // Caps the level at 99, but the stat gains and the experience deduction still apply on
        // each successful call at the cap. expForLevel(99) is 59400.
        if(level > 99)
            level = 99;
        // Must come before expNeeded is recomputed, because it subtracts the cost of the level
        // just finished.
        exp -= expNeeded;
        expNeeded = expForLevel(level);
        curHp = maxHp;
        curMp = maxMp;
        return true;
    }

    // experience needed to advance from level i to the next one
    public static int expForLevel(int i)
    {
        // The bands are keyed on the level being reached. Level 9 needs 10 + 10 * 10 = 110, while
        // level 10 jumps to 200 + 15 * 11 = 365.
        i++;
        if(i <= 10)
            return 10 + 10 * i;
        if(i <= 20)
            return 200 + 15 * i;
        if(i <= 30)
            return 300 + 25 * i;
        if(i <= 40)
            return 500 + 50 * i;
        if(i <= 50)
            return 1000 + 100 * i;
        if(i <= 60)
            return 500 * i;
        if(i <= 70)
            return 500 * i;
        // Levels 50 to 69 both use 500 * i; from level 80 on, the cost stays flat at 59400.
        return i <= 80 ? 600 * i : 59400;
    }

    /**
     * Does not refresh screenX, screenY or visible; updatePosition must run afterwards for those.
     */
    public final void setPosition(int i, int j)
    {
        posX = i;
        posY = j;
    }

    /**
     * Returns false and hides the object while it is inactive. Otherwise it computes the screen
     * position and counts it visible only strictly inside a two-unit margin around the screen.
     */
    public final boolean updatePosition()
    {
        if(!active)
        {
            visible = false;
            return false;
        }
        // Map position plus the camera's fine offset minus the scrolled tile columns. For example,
        // posX 100, offsetX 4, tileCol 3 and a TILE of 16 give screenX 56.
        screenX = posX + Camera.offsetX - Camera.tileCol * Camera.TILE;
        screenY = posY + Camera.offsetY - Camera.tileRow * Camera.TILE;
        if(screenX <= -2 || screenX >= GameConfig.screenWidth + 2 || screenY <= -2 || screenY >= GameConfig.screenHeight + 2)
        {
            visible = false;
            return false;
        } else
        {
            visible = true;
            return true;
        }
    }

    /**
     * Code 0 lowers posY, 1 raises it, 2 lowers posX and 3 raises it; any other code leaves the
     * position unchanged. This does not check active or record the move.
     */
    public final void moveInDirection(int i, int j)
    {
        switch(i)
        {
        case 0: // '\0'
            posY -= j;
            break;

        case 1: // '\001'
            posY += j;
            break;

        case 2: // '\002'
            posX -= j;
            break;

        case 3: // '\003'
            posX += j;
            break;
        }
    }

    /**
     * An inactive object neither moves nor records anything.
     */
    public final void moveAndRecord(int i, int j, int k)
    {
        if(!active)
            return;
        posX += i;
        posY += j;
        // Writes the triple at historyIndex * 3; after four moves the index wraps and the oldest
        // move is overwritten. For example, after five moves historyIndex is 1 and triple 0 holds
        // the fifth move.
        moveHistory[historyIndex * 3] = i;
        moveHistory[historyIndex * 3 + 1] = j;
        moveHistory[historyIndex * 3 + 2] = k;
        historyIndex++;
        if(historyIndex >= 4)
        {
            historyIndex = 0;
            historyFull = true;
        }
    }

    /**
     * Luck is kept in hundredths: the starting 500 reads as 5, and each level adds 10, which is
     * 0.1.
     */
    public final int getLuck()
    {
        // Integer division drops the remainder, so 590 reads as 5.
        return luck / 100;
    }

    /**
     * Stored in hundredths like luck.
     */
    public final int getBlockRate()
    {
        return blockRate / 100;
    }

    /**
     * Ids 4 to 9 fold onto three entries: 4 and 7 map to 0, 5 and 8 to 1, and 6 and 9 to 2. For
     * example, id 8 gives (8 - 4) % 3 = 1.
     */
    public final int getSkillLevel(int i)
    {
        if(i < 10)
        {
            if(i < 4)
                return skillLevels[i];
            else
                return skillLevels[(i - 4) % 3];
        } else
        {
            // Ids 10 to 12 land on indices 4 to 6, which exist only in class 0's seven-entry
            // array.
            return skillLevels[(i - 10) + 4];
        }
    }

    /**
     * heroClass is not in the stream, so it must already match the instance that saved. The switch
     * rebuilds the skill arrays first, because the length of skillLevels decides how many bytes
     * are read at the end.
     */
    public final void load(DataInputStream datainputstream)
        throws Exception
    {
        switch(heroClass)
        {
        case 0: // '\0'
            skillLevels = new int[7];
            skillIds = new int[4];
            skillIds[0] = 0;
            skillIds[1] = 1;
            skillIds[2] = 2;
            skillIds[3] = 3;
            passiveIds = new int[3];
            passiveIds[0] = 10;
            passiveIds[1] = 11;
            passiveIds[2] = 12;
            break;

        case 1: // '\001'
            skillLevels = new int[3];
            skillIds = new int[3];
            skillIds[0] = 4;
            skillIds[1] = 5;
            skillIds[2] = 6;
            passiveIds = new int[0];
            break;

        case 2: // '\002'
            skillLevels = new int[3];
            skillIds = new int[3];
            skillIds[0] = 7;
            skillIds[1] = 8;
            skillIds[2] = 9;
            passiveIds = new int[0];
            break;
        }
        posX = datainputstream.readInt();
        posY = datainputstream.readInt();
        setFrame(datainputstream.readInt());
        setAction(datainputstream.readInt());
        curHp = datainputstream.readInt();
        curMp = datainputstream.readInt();
        level = datainputstream.readInt();
        exp = datainputstream.readInt();
        // Derived from the loaded level instead of being stored, so save writes no threshold.
        expNeeded = expForLevel(level);
        maxHp = datainputstream.readInt();
        maxMp = datainputstream.readInt();
        attack = datainputstream.readInt();
        defense = datainputstream.readInt();
        blockRate = datainputstream.readInt();
        luck = datainputstream.readInt();
        magic = datainputstream.readInt();
        ward = datainputstream.readInt();
        rage = datainputstream.readInt();
        maxRage = datainputstream.readInt();
        // Only classes 1 and 2 carry skill slots in the stream: gemSlotCount, then all five id/value
        // pairs whatever gemSlotCount is.
        if(heroClass != 0)
        {
            // Read only for classes 1 and 2, matching the same condition in save.
            gemSlotCount = datainputstream.readInt();
            for(int k = 0; k < 5; k++)
            {
                gems[0][k] = datainputstream.readInt();
                gems[1][k] = datainputstream.readInt();
            }

        }
        // equipment is not reallocated here, so its current length (six in every assignment
        // shown) must equal the length it had when the data was written.
        for(int l = 0; l < equipment.length; l++)
            equipment[l] = datainputstream.readShort();

        // One signed byte per level, matching writeByte in save.
        for(int i1 = 0; i1 < skillLevels.length; i1++)
            skillLevels[i1] = datainputstream.readByte();

        initialized = true;
        // Resets the move log, marks the object active and refreshes screenX, screenY and visible
        // from the loaded position.
        active = true;
        historyFull = false;
        historyIndex = 0;
        updatePosition();
    }

    /**
     * The write order must stay identical to the read order in load, field for field.
     */
    public final void save(DataOutputStream dataoutputstream)
        throws Exception
    {
        dataoutputstream.writeInt(posX);
        dataoutputstream.writeInt(posY);
        dataoutputstream.writeInt(frame);
        dataoutputstream.writeInt(action);
        dataoutputstream.writeInt(curHp);
        dataoutputstream.writeInt(curMp);
        dataoutputstream.writeInt(level);
        dataoutputstream.writeInt(exp);
        dataoutputstream.writeInt(maxHp);
        dataoutputstream.writeInt(maxMp);
        dataoutputstream.writeInt(attack);
        dataoutputstream.writeInt(defense);
        dataoutputstream.writeInt(blockRate);
        dataoutputstream.writeInt(luck);
        dataoutputstream.writeInt(magic);
        dataoutputstream.writeInt(ward);
        dataoutputstream.writeInt(rage);
        dataoutputstream.writeInt(maxRage);
        // Class 0 writes no gem block, so load for class 0 must skip it too.
        if(heroClass != 0)
        {
            dataoutputstream.writeInt(gemSlotCount);
            for(int i = 0; i < 5; i++)
            {
                dataoutputstream.writeInt(gems[0][i]);
                dataoutputstream.writeInt(gems[1][i]);
            }

        }
        for(int j = 0; j < equipment.length; j++)
            dataoutputstream.writeShort(equipment[j]);

        // writeByte keeps only the low eight bits, so levels outside -128 to 127 do not come back
        // unchanged.
        for(int k = 0; k < skillLevels.length; k++)
            dataoutputstream.writeByte(skillLevels[k]);

    }

    static 
    {
        int table[][] = new int[][] {
            {
                0
            }, {
                800, 1600
            }, {
                2100, 6800
            }, {
                2500, 8000
            }, {
                5000
            }, {
                3000
            }, {
                5000
            }, {
                5000
            }, {
                0
            }, {
                900, 3000
            }, {
                2000, 9000
            }, {
                4000
            }, {
                4500
            }, {
                0
            }, {
                1200, 8000
            }, {
                2200, 6500
            }, {
                6500
            }, {
                5500
            }
        };
    }
    /**
     * Thirteen rows of fifteen ints, the same count as skillTexts, skillInfo and the skill ids 0
     * to 12 assigned above.
     */
    public static int skillStats[][] = {
            {
                50, 0, 0, 0, 0, 35, 65, 0, 0, 0, 100, 100, 100, 100, 100
            }, {
                140, 60, 80, 0, 0, 30, 35, 45, 0, 0, 100, 100, 100, 100, 100
            }, {
                220, 280, 320, 0, 0, 25, 55, 65, 0, 0, 100, 100, 100, 100, 100
            }, {
                50, 180, 220, 0, 0, 50, 70, 90, 0, 0, 100, 100, 100, 100, 100
            }, {
                50, 100, 0, 0, 0, 100, 100, 0, 0, 0, 30, 100, 100, 100, 100
            }, {
                250, 100, 150, 0, 0, 25, 35, 40, 0, 0, 0, 100, 100, 100, 100
            }, {
                100, 190, 230, 0, 0, 40, 60, 80, 0, 0, 60, 100, 100, 100, 100
            }, {
                200, 150, 0, 0, 0, 20, 45, 0, 0, 0, 100, 100, 100, 100, 100
            }, {
                450, 120, 160, 0, 0, 30, 35, 45, 0, 0, 0, 100, 100, 100, 100
            }, {
                600, 155, 185, 0, 0, 50, 70, 90, 0, 0, 100, 100, 100, 100, 100
            }, {
                100, 260, 0, 0, 0, 100, 100, 0, 0, 0, 100, 100, 100, 100, 100
            }, {
                20, 100, 0, 0, 0, 100, 100, 0, 0, 0, 100, 100, 100, 100, 100
            }, {
                0, 0, 0, 0, 0, 200, 200, 0, 0, 0, 100, 100, 100, 100, 100
            }
        };
    /**
     * Thirteen rows of six ints; the last column is always 1, and in the first column -1 appears
     * four times while each of 0 to 8 appears once.
     */
    public static int skillInfo[][] = {
            {
                0, 1, 25, 100, 0, 1
            }, {
                -1, 0, 50, 150, 0, 1
            }, {
                1, 1, 25, 200, 1, 1
            }, {
                -1, 0, 100, 0, 1, 1
            }, {
                5, 0, 100, 200, 0, 1
            }, {
                6, 0, 100, 200, 0, 1
            }, {
                7, 0, 100, 200, 0, 1
            }, {
                2, 1, 20, 150, 0, 1
            }, {
                3, 1, 30, 220, 0, 1
            }, {
                4, 1, 30, 220, 0, 1
            }, {
                -1, 0, 100, 200, 0, 1
            }, {
                -1, 1, 200, 40, 0, 1
            }, {
                8, 0, 300, 333, 1, 1
            }
        };
}
