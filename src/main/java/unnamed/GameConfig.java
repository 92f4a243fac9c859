/*
 * Holds the game's shared settings and runtime flags as static fields, and on class initialisation
 * reads a resolution string and an optional item list from the bundled /scnb.png resource.
 * Bootstrap.init() runs before the resource is opened. The item list is read only when firstRun is
 * false, and it fills itemNames, itemImages and itemCounts in parallel, one entry per item. A read
 * or parse failure is printed, and any field not yet reassigned keeps its initial value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class GameConfig {
    public static int startScene = 3;
    public static int startEntry = 0;
    public static boolean soundOn = false;
    public static boolean vibrateOn = false;
    public static int selectedIndex = 0;

    public static boolean newGamePlus = false;
    public static int combo = 0;
    public static int level = 1;

    public static int screenWidth = 240;
    public static int screenHeight = 320;

    /**
     * Computed once from the 240 by 320 defaults; the static block recomputes both after it sets
     * the screen size, so code that changes screenWidth or screenHeight has to update these too.
     */
    public static int halfWidth = screenWidth >> 1;
    public static int halfHeight = screenHeight >> 1;

    public static int pendingKey = 0;

    public static boolean gameOver = false;
    public static boolean needsRedraw = false;
    public static boolean isLoaded = false;

    public static int[][] spriteIndexTable = {
            {23, 21, 2, 38, 37},
            {1, 1, 2, 0, 0},
    };

    /**
     * Element 3 is read by MatchBattleScreen as the index into GameScreen.missionData where the
     * match battle records a win (1) or a loss (0).
     */
    public static int[] slotUnlocked = {1, 1, 1, 1};

    public static int[] soundIds = {183, 184, 185, 186, 187};

    public static String[] itemNames = null;
    public static String[] itemImages = null;
    public static int[] itemCounts = null;

    public static boolean soundEnabled = false;

    public static Session soundPlayer = new Session();

    public static int saveSlot = 0;
    public static int sceneId = 2;
    public static int entryId = 1;

    public static String[][] messageTable = new String[3][3];

    public static boolean firstRun = true;
    public static boolean hasBonus = false;
    public static boolean isTutorial = false;
    public static boolean muted = false;
    public static boolean locked = false;

    /** Scene index of the preview mode. */
    public static int previewIndex = 0;
    /** Reload the active scene instead of loading a new one. */
    public static boolean restoreScene = false;
    /** Back to the main menu. */
    public static boolean backToMenu = false;
    /** Track story events in battle. */
    public static boolean eventTracking = false;
    /** Next step of the story. */
    public static int nextStateStep = 0;
    /** Battle strategies. */
    public static final int strategyFirst = 0;
    public static final int strategySecond = 1;

    static {
        Bootstrap.init();

        // The leading slash makes this an absolute classpath path, and the resource is read as raw
        // binary data through DataInputStream.
        InputStream is = (new Object()).getClass().getResourceAsStream("/scnb.png");
        DataInputStream dis = new DataInputStream(is);
        try {
            // The first 20 bytes are skipped, and the resolution follows as a DataInput
            // modified-UTF-8 string with a two-byte length prefix.
            dis.skip(20L);
            String resolution = dis.readUTF();
            // the stored resolution is only validated; the screen size stays fixed
            screenWidth = 240;
            // Expects three digits, any one separator character, then the height digits. A
            // malformed value throws NumberFormatException, which jumps to the catch block and
            // skips the item list entirely.
            Integer.parseInt(resolution.substring(0, 3));
            screenHeight = 320;
            Integer.parseInt(resolution.substring(4, resolution.length()));
            halfWidth = screenWidth >> 1;
            halfHeight = screenHeight >> 1;
            if (!firstRun) {
                // A boolean and an int sit between the resolution and the item strings; reading
                // them only advances the stream.
                dis.readBoolean();
                dis.readInt();
                String itemStr = dis.readUTF();
                String imageStr1 = dis.readUTF();
                String countStr = dis.readUTF();
                // The first character of itemStr is the item count as a single decimal digit, so
                // at most nine items can be described, and all three arrays get that length.
                itemNames = new String[Integer.parseInt(itemStr.substring(0, 1))];
                itemImages = new String[Integer.parseInt(itemStr.substring(0, 1))];
                itemCounts = new int[Integer.parseInt(itemStr.substring(0, 1))];
                itemStr = itemStr.substring(1, itemStr.length());
                // imageStr1 holds two halves split at its first ';'. Each item's image is the i-th
                // bracketed piece of the first half followed by the i-th piece of the second:
                // "[a/][b/];[x.png][y.png]" gives "a/x.png" and "b/y.png".
                String imgPart1 = imageStr1.substring(0, imageStr1.indexOf(';'));
                String imgPart2 = imageStr1.substring(imageStr1.indexOf(';') + 1);
                int itemEnd = 0;
                int imgEnd1 = 0;
                int imgEnd2 = 0;
                int countEnd = 0;
                // Each cursor keeps the index of the last ']' it found, so the next search for '['
                // starts past the previous entry: with "[sword][shield]", item 0 is "sword" and
                // item 1 is "shield".
                for (int i = 0; i < itemNames.length; i++) {
                    int itemStart = itemStr.indexOf("[", itemEnd) + 1;
                    itemEnd = itemStr.indexOf(']', itemStart);
                    itemNames[i] = itemStr.substring(itemStart, itemEnd);
                    int imgStart1 = imgPart1.indexOf("[", imgEnd1) + 1;
                    imgEnd1 = imgPart1.indexOf(']', imgStart1);
                    int imgStart2 = imgPart2.indexOf("[", imgEnd2) + 1;
                    imgEnd2 = imgPart2.indexOf(']', imgStart2);
                    itemImages[i] = (new StringBuffer()).append(imgPart1.substring(imgStart1, imgEnd1)).append(imgPart2.substring(imgStart2, imgEnd2)).toString();
                    int countStart = countStr.indexOf('[', countEnd) + 1;
                    countEnd = countStr.indexOf(']', countStart);
                    // Counts are bracketed decimal integers; a non-numeric entry throws and leaves
                    // the remaining slots at 0.
                    itemCounts[i] = Integer.parseInt(countStr.substring(countStart, countEnd));
                }
            }
        } catch (Exception e) {
            // Only printed: values assigned before the failure stay in place.
            e.printStackTrace();
        } finally {
            try {
                // Runs on both the success and the failure path; a failure while closing is also
                // only printed.
                dis.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
