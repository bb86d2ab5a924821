/*
 * Holds the game's shared state in one AppContext subclass: font metrics, localized texts, menu
 * layout, shop stock and upgrade levels, match and tournament tables, input buffers and scroll
 * positions. The methods shown take their inputs from these fields rather than from arguments.
 * showItemPrice derives prices from shopItem, itemCounts and itemLevels, lays out a text box from
 * the margin and line-height fields, and fills lineIcons in step with the box lines. getLabel and
 * hasBuyUrl read application properties through the stored MIDlet, keyed by the locale that
 * languageIndex selects, so setMidlet must run before either is called. replaceSection is a
 * stateless string helper.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends AppContext {
    private boolean paused;
    private int frameCount;
    private int controller;
    private TextScroller[] scrollers;
    private int scrollerCount;
    private boolean repaintNeeded;
    private Image backgroundImage;
    private Image overlayImage;
    private byte[] fontWidths;
    private short[] fontOffsets;
    private byte fontSpacing;
    private short[] fontMap;
    private byte fontBaseline;
    private byte fontLeading;
    public byte fontHeight;
    private short[] smallFontMap;
    private Image bigFontImage;
    private Image smallFontImage;
    private byte[] bigFontWidths;
    private short[] bigFontOffsets;
    private byte bigFontSpacing;
    public byte lineHeight;
    private String[] texts;
    private String[] menuTexts;
    private int textCount;
    private int languageIndex;
    private int[] textOffsets;
    private DataReader dataReader;
    private Image logoImage;
    private Image titleImage;
    private Image arrowImage;
    private Image iconImage;
    private Image cursorImage;
    private int[] colors = new int[6];
    private int menuItemCount;
    public int score;
    private int scrollOffset = 0;
    private int menuTop;
    private int topMargin;
    private int headerHeight;
    private int menuHeight;
    private int sideMargin;
    private String title;
    private String subtitle;
    private String message;
    private boolean messageShown;
    private boolean confirmMode;
    private int confirmChoice;
    private boolean menuVisible;
    private String[] menuItems;
    private String[] menuValues;
    private String statusText;
    /**
     * Per-line icon ids that showItemPrice writes in parallel with its box lines; it writes
     * indexes 0 and 1, so the array needs at least two entries.
     */
    private int[] lineIcons;
    private int lineCount;
    private boolean soundEnabled;
    private SoundPlayer soundPlayer;
    private boolean vibrationEnabled;
    private boolean musicEnabled;
    private boolean loopEnabled;
    private String soundName;
    private Purchase purchase;
    private int purchaseState;
    private String purchaseUrl;
    private MIDlet midlet;
    private int keyCode;
    private boolean keyHeld;
    private int keyRepeat;
    /**
     * One flag per key index; the array is sized 16, so any index used with it must stay below 16.
     */
    private boolean[] keysDown = new boolean[16];
    private static final int[] KEY_ORDER = {1, 9, 14, 10, 11, 12, 13, 15};
    private boolean[] unlockedModes = new boolean[3];
    private int cursorX;
    private int cursorY;
    private int cursorIndex;
    private int[] itemCounts = new int[5];
    private int[] itemLevels = new int[5];
    private int money;
    private int bestScore;
    private int level;
    private int lives;
    private String[] names;
    private int[] nameScores;
    private int[] tileStates = new int[122];
    private String inputText = "";
    private int inputLength;
    /**
     * Fixed ten-character buffer, so text entered through it is capped at ten characters.
     */
    private char[] inputChars = new char[10];
    private int inputCursor;
    private String[][] pages;
    private int pageIndex;
    private int pageCount;
    private int pageLine;
    private boolean scrollUp;
    private boolean scrollDown;
    private int[] lineWidths;
    private int timer;
    private boolean timerRunning;
    private int turn;
    private int round;
    private int roundCount;
    private int[] playerScores = new int[4];
    private boolean gameOver = false;
    private boolean roundOver = false;
    private boolean matchOver = false;
    /**
     * Starts in identity order, with player i at position i.
     */
    private int[] playerOrder = {0, 1, 2, 3};
    private int[] playerX = new int[4];
    private int[] playerY = new int[4];
    private static final int[] DIRECTION_CODES = {81, 78, 82, 80, 76, 75, 79, 77};
    private String[] playerNames = new String[4];
    private int currentPlayer = 0;
    private int[] playerTeams = new int[4];
    private int[] playerLevels = new int[4];
    private int[] playerStatus = new int[4];
    private boolean[] slotUsed = new boolean[8];
    /**
     * The static block fills this as an 8 by 8 table whose diagonal entries [i][i] are all -1.
     */
    private static final byte[][] PAIR_TABLE;
    /**
     * Square tables whose only non-negative entry in each row lies on the anti-diagonal; every
     * other cell is -1.
     */
    private static final byte[][] MIRROR_6;
    private static final byte[][] MIRROR_4;
    /**
     * Each row has one non-negative entry, placed at the other member of the pair 0-1 or 2-3.
     */
    private static final byte[][] SWAP_4;
    /**
     * SLOT_IDS and SLOT_SPRITES are parallel eight-entry arrays, the same length as the per-slot
     * arrays below.
     */
    private static final byte[] SLOT_IDS;
    private static final byte[] SLOT_SPRITES;
    /**
     * Per-slot positions and targets, sized to the eight entries of SLOT_IDS.
     */
    private int[] slotX = new int[8];
    private int[] slotY = new int[8];
    private int[] slotTargetX = new int[8];
    private int[] slotTargetY = new int[8];
    private int moveCount = 0;
    private int hitCount = 0;
    private int missCount = 0;
    private int comboCount = 0;
    private static final byte[] SLOT_ORDER;
    /**
     * Rows of four values; only the last eight rows end in -1.
     */
    private static final byte[][] MATCH_SCHEDULE;
    private int scheduleIndex;
    private int homeIndex;
    private int awayIndex;
    private int[] cells = new int[78];
    private int[] teamA = new int[4];
    private int[] teamB = new int[4];
    private int[][] results = new int[8][8];
    private int[] standings = new int[6];
    private int[] groupPoints = new int[4];
    private boolean groupDone = false;
    private int[][] finalists = new int[2][4];
    private int[] groupGoals = new int[4];
    private String[] optionLabels = new String[7];
    private String[] optionValues = new String[7];
    private int[] optionIds = new int[7];
    private int[] optionStates = new int[7];
    private int[] sprites = new int[8];
    private int selectedSlot = -1;
    private boolean firstFrame = true;
    private int offsetX;
    private int offsetY;
    private int animFrame = 0;
    private boolean[] slotLocked = new boolean[8];
    private int[] ballX = new int[4];
    private int[] ballY = new int[4];
    private int goalsHome = 0;
    private int goalsAway = 0;
    private int shots = 0;
    private int saves = 0;
    private int fouls = 0;
    private String homeName = "";
    private String awayName = "";
    private boolean extraTime = false;
    private boolean[] playerReady = new boolean[4];
    private boolean[] playerHuman = new boolean[4];
    private byte playerCount = 4;
    private byte humanCount = 0;
    private byte aiLevel;
    private int shopItem;
    /**
     * Indexed by languageIndex to build property names, so languageIndex must stay within 0 to 6.
     */
    private static String[] locales;
    private boolean altLabel;
    private int menuIndex;
    private int previousState;
    private int menuScroll;
    private int menuCount;
    private static char[] charTable;
    private int[] keyCodes = new int[4];
    private String[] keyNames = new String[4];
    private int softKeyLeft;
    private int softKeyRight;
    private int softKeyWidth;
    private int softKeyHeight;
    public int difficulty;
    private int barX;
    private int barY;
    private boolean[] barVisible = new boolean[4];
    private int[] barValues = new int[4];
    private int barWidth;
    private boolean barActive;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private int textColor;
    private int boxColor;
    private int fadeLevel = 0;
    private int fadeStep = 0;
    private int iconX;
    private int iconY;
    private int iconWidth;
    private int iconHeight;
    private int titleX;
    private int titleY;
    private int titleWidth;
    private int footerY;
    private int footerHeight;
    private int[] iconIds;
    private int[] iconFrames;
    private String[] helpLines;
    private int helpTop;
    private int helpLine;
    private int helpPage;
    private int helpPageCount;
    private int scrollStep = 2;
    private int scrollDelay = 8;
    private boolean helpVisible;
    private int[] helpOffsets;

    static {
        byte[] order = {1, 2, 0, 3, 15, 4, 6, 5, 7, 8, 9};
        PAIR_TABLE = new byte[][]{{-1, 32, 13, 25, 53, 45, 17, 4}, {23, -1, 55, 5, 47, 39, 31, 15},
                {41, 1, -1, 9, 37, 29, 49, 21}, {28, 48, 44, -1, 12, 20, 0, 36}, {2, 10, 18, 42, -1, 50, 33, 30},
                {8, 16, 24, 35, 6, -1, 40, 52}, {38, 26, 7, 54, 22, 14, -1, 46}, {51, 43, 34, 19, 27, 3, 11, -1}};
        MIRROR_6 = new byte[][]{{-1, -1, -1, -1, -1, 3}, {-1, -1, -1, -1, 4, -1}, {-1, -1, -1, 5, -1, -1},
                {-1, -1, 2, -1, -1, -1}, {-1, 1, -1, -1, -1, -1}, {0, -1, -1, -1, -1, -1}};
        MIRROR_4 = new byte[][]{{-1, -1, -1, 2}, {-1, -1, 3, -1}, {-1, 1, -1, -1}, {0, -1, -1, -1}};
        SWAP_4 = new byte[][]{{-1, 3, -1, -1}, {2, -1, -1, -1}, {-1, -1, -1, 1}, {-1, -1, 0, -1}};
        SLOT_IDS = new byte[]{1, 9, 10, 11, 12, 13, 14, 15};
        SLOT_SPRITES = new byte[]{94, 94, 92, 93, 95, 91, 96, 96};
        SLOT_ORDER = new byte[]{15, 1, 14, 10, 13, 12, 9, 11};
        MATCH_SCHEDULE = new byte[][]{{1, 0, 3, 6}, {3, 2, 2, 7}, {0, 1, 0, 14}, {2, 3, 1, 15}, {0, 1, 3, 1}, {2, 3, 2, 2},
                {1, 0, 0, 9}, {3, 2, 1, 10}, {1, 0, 3, 3}, {3, 2, 2, 4}, {0, 1, 0, 11}, {2, 3, 1, 12}, {0, 1, 3, 5},
                {2, 3, 2, 6}, {1, 0, 0, 13}, {3, 2, 1, 14}, {1, 0, 3, 1}, {3, 2, 2, 2}, {2, 3, 0, 11}, {0, 1, 1, 12},
                {0, 1, 3, 3}, {2, 3, 2, 4}, {3, 2, 0, 13}, {1, 0, 1, 14}, {1, 0, 3, 5}, {3, 2, 2, 6}, {0, 1, 0, 9},
                {2, 3, 1, 10}, {3, 2, 3, 1}, {1, 0, 2, 2}, {0, 1, 0, 13}, {2, 3, 1, 14}, {2, 3, 3, 3}, {0, 1, 2, 4},
                {3, 2, 0, 9}, {1, 0, 1, 10}, {2, 3, 3, 5}, {0, 1, 2, 6}, {1, 0, 0, 11}, {3, 2, 1, 12}, {3, 2, 3, 3},
                {1, 0, 2, 2}, {2, 3, 0, 13}, {0, 1, 1, 10}, {2, 3, 3, 1}, {0, 1, 2, 6}, {3, 2, 0, 11}, {1, 0, 1, 14},
                {3, 2, 3, 5}, {1, 0, 2, 4}, {2, 3, 0, 9}, {0, 1, 1, 12}, {0, 1, 3, -1}, {2, 3, 2, -1}, {1, 0, 0, -1},
                {3, 2, 1, -1}, {1, 0, 3, -1}, {3, 2, 2, -1}, {0, 1, 0, -1}, {2, 3, 1, -1}};
        locales = new String[]{"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL"};
        charTable = new char[]{'@', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
                'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '/',
                '#', 'a', '\u00c2', '\u00c7', '\u00cc', '\u00c9', 'e', '\u00cb', '\u00ce', 'i', '\u00d4', '\u00b3', 'u',
                '\u00d9', '\u00c4', '\u00d6', '\u00df', '\u00c1', '\u00cd', '\u00d2', '\u00d3', '\u00da', '\u00dc',
                '\u00e2', 'o', '\u00e6', 'n', '\u00a5', '\u00b9', '\u00ca', '\u00a3', '\u00d1', '\u008c', '\u008f',
                '\u00af'};
    }

    /**
     * controller is set to -1 before the state switch, so it already holds -1 when setState(1)
     * runs.
     */
    public final void reset() {
        controller = -1;
        setState(1);
    }

    /**
     * Must be called before getLabel or hasBuyUrl, which both dereference this reference to read
     * properties.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Draws the price box of the selected shop item and returns
     * {total price, unit price, upgrade price}, -1 where not applicable.
     */
    private int[] showItemPrice() {
        int price = -1;
        int unitPrice = -1;
        int upgradePrice = -1;
        int count = 0;
        // The box starts below the header, three text lines and half a font height; with topMargin
        // 4, headerHeight 20, lineHeight 12 and fontHeight 10 that is 4+20+24+12+5 = 65.
        int top = topMargin + headerHeight + (lineHeight << 1) + lineHeight + (fontHeight >> 1);
        int boxTop;
        // A title image pushes the box down by its own height; without one the gap is one and a
        // half lines, 18 for lineHeight 12.
        if (titleImage != null) {
            boxTop = top + titleImage.getHeight();
        } else {
            boxTop = top + (lineHeight + (lineHeight >> 1));
        }
        int freeSpace;
        // freeSpace is what remains below the box after the margin and five line heights; when it
        // exceeds 20 the box drops by two thirds of it, so 30 spare pixels move it down 20.
        if ((freeSpace = screenHeight - boxTop - topMargin - lineHeight - (lineHeight << 2)) > 20) {
            boxTop += (freeSpace << 1) / 3;
        }
        switch (shopItem) {
            case 0:
                unitPrice = 35;
                price = 35 * itemCounts[0];
                // Upgrade cost grows by 2000 per level: 4000, 6000 and 8000 for levels 0 to 2,
                // then -1 (not shown) from level 3.
                upgradePrice = itemLevels[0] < 3 ? 4000 + 2000 * itemLevels[0] : -1;
                break;
            case 1:
                unitPrice = 1;
                price = 1 * itemCounts[1];
                break;
            case 2:
                unitPrice = 5;
                // The total uses 45 per ten units and integer division truncates it, so 3 units
                // give 135/10 = 13.
                price = 45 * itemCounts[2] / 10;
                // Level 0 costs 600, level 1 costs 1000 and level 2 costs 1600; level 3 or above
                // gives -1.
                upgradePrice = itemLevels[2] < 3 ? 600 + (itemLevels[2] == 1 ? 400 : 0) + (itemLevels[2] == 2 ? 1000 : 0) : -1;
                break;
            case 3:
                // These items have no total; upgradePrice is 80 once any are held and 0 otherwise,
                // so their box always has exactly one line.
                if (itemCounts[3] != 0) {
                    upgradePrice = 80;
                    break;
                }
                upgradePrice = 0;
                break;
            case 4:
                if (itemCounts[4] != 0) {
                    upgradePrice = 80;
                    break;
                }
                upgradePrice = 0;
                break;
            default:
                break;
        }
        // Only values other than -1 become lines, so the array is 0 to 2 long; an unknown shopItem
        // gives an empty box and all three results -1.
        int lines = 0;
        if (price != -1) {
            lines++;
        }
        if (upgradePrice != -1) {
            lines++;
        }
        String[] boxLines = new String[lines];
        int line = 0;
        if (price != -1) {
            boxLines[0] = new StringBuffer().append(getText(178)).append(" : $").append(price).toString();
            // lineIcons is indexed like boxLines, and line is advanced here so the upgrade text
            // lands in slot 1 when a total was shown and in slot 0 otherwise.
            int[] icons = this.lineIcons;
            line++;
            icons[0] = 62;
        }
        if (upgradePrice != -1) {
            // Items 3 and 4 take a different caption text for the same price line.
            if (shopItem != 3 && shopItem != 4) {
                boxLines[line] = new StringBuffer().append(getText(179)).append(" : $").append(upgradePrice).toString();
            } else {
                boxLines[line] = new StringBuffer().append(getText(180)).append(" : $").append(upgradePrice).toString();
            }
            this.lineIcons[line] = 63;
        }
        // If four lines would cross the bottom margin, the box is pulled up so that only three
        // line heights sit above the margin.
        if (boxTop + (lineHeight << 2) > screenHeight - topMargin) {
            boxTop = screenHeight - topMargin - lineHeight * 3;
        }
        drawTextBox(sideMargin, boxTop, screenWidth - (sideMargin << 1), lineHeight << 2, boxLines, 4, 0, 0, 4, 5, boxColor, 0, false);
        int[] prices;
        (prices = new int[3])[0] = price;
        prices[1] = unitPrice;
        prices[2] = upgradePrice;
        return prices;
    }

    /**
     * If extract is set, returns the text between start and end; otherwise replaces
     * start by end. The text is returned unchanged when start is not found.
     */
    private static String replaceSection(String text, String start, String end, boolean extract) {
        int indexOf;
        // Both modes act on the first occurrence of start; if start is absent, the text is
        // returned as given.
        if ((indexOf = text.indexOf(start)) != -1) {
            if (extract) {
                int endIndex;
                // end is searched from the beginning of the text, so an end that occurs before
                // start makes extraction return the whole text; "k=<v>" with start "<" and end ">"
                // yields "v".
                if ((endIndex = text.indexOf(end)) != -1 && endIndex > indexOf) {
                    String result;
                    return result = text.substring(indexOf + start.length(), endIndex);
                }
                return text;
            }
            // Replace mode drops start and puts end in its place: text "a[x]b" with start "[x]"
            // and end "Y" gives "aYb".
            String head = text.substring(0, indexOf);
            String result = new StringBuffer().append(head).append(end).toString();
            int tail;
            // When start runs to the end of the text, there is no tail to append.
            if ((tail = indexOf + start.length()) < text.length()) {
                result = new StringBuffer().append(result).append(text.substring(tail)).toString();
            }
            return result;
        }
        return text;
    }

    /**
     * Returns the localized label from the JAD, decoding \\uXXXX escapes through the
     * "CH" character table, or the built-in label otherwise.
     */
    private String getLabel() {
        String appProperty;
        // The property name is the label key plus the locale tag, so languageIndex 1 reads the
        // fr-FR variant; an empty value is treated as missing.
        if ((appProperty = midlet.getAppProperty(new StringBuffer().append("C2M-Label-").append(locales[languageIndex]).toString()))
                != null && appProperty.length() > 0) {
            int indexOf;
            if ((indexOf = appProperty.indexOf("\\u")) != -1) {
                DataReader reader;
                // Each table entry is three bytes: the low and high byte of an escaped code, then
                // its replacement. They are packed as target<<16 | code, so the low 16 bits are
                // matched and the upper bits substituted.
                int[] mapping = new int[(reader = loadData("CH")).readCount()];
                for (int i = 0; i < mapping.length; i++) {
                    DataReader source = reader;
                    int low = reader.data[source.position++] & 0xff;
                    int high = source.data[source.position++] & 0xff;
                    int target;
                    mapping[i] = (target = source.data[source.position++] & 0xff) << 16 | high << 8 | low;
                }
                StringBuffer buffer = new StringBuffer(appProperty);
                int i = 0;
                char[] hex = new char[4];
                do {
                    if (buffer.charAt(i++) == '\\' && buffer.charAt(i) == 'u') {
                        buffer.getChars(i + 1, i + 5, hex, 0);
                        // The parsed code is upper-cased before lookup and then replaced by the
                        // table's target when one matches; unmatched codes keep the upper-cased
                        // value.
                        int code = Character.toUpperCase((char) Integer.parseInt(new String(hex), 16));
                        for (int j = 0; j < mapping.length; j++) {
                            if (code == (mapping[j] & 0xffff)) {
                                code = mapping[j] >>> 16;
                                break;
                            }
                        }
                        // The backslash is overwritten by the decoded character and the 'u' plus
                        // its four digits are deleted, so six characters become one and i already
                        // points at the next unread character.
                        buffer.setCharAt(i - 1, (char) code);
                        buffer.delete(i, i + 5);
                    }
                } while (i < buffer.length() - 1);
                appProperty = buffer.toString();
            }
            // The label is capped at 16 characters and upper-cased, whether or not it was decoded.
            return (appProperty.length() > 16 ? appProperty.substring(0, 16) : appProperty).toUpperCase();
        }
        String text;
        // The built-in text holds two variants split by '*' (code 42): altLabel picks the part
        // after it and otherwise the part before, so "AB*CD" gives "CD" or "AB". Without a '*',
        // the altLabel path returns the whole text and the other path throws.
        int indexOf = (text = getText(199)).indexOf(42);
        return text.substring(altLabel ? indexOf + 1 : 0, altLabel ? text.length() : indexOf);
    }

    /**
     * True only when the buy-setup property names the current context and a non-empty URL property
     * exists for the current locale.
     */
    private boolean hasBuyUrl() {
        String appProperty;
        if ((appProperty = midlet.getAppProperty("C2M-BuySetup")) != null
                && appProperty.indexOf(gameState == 70 && previousState != 8 || gameState == 71 ? "exit" : "menu") != -1) {
            String url;
            if ((url = midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(locales[languageIndex]).toString()))
                    != null && url.length() > 0) {
                return true;
            }
            return false;
        }
        return false;
    }
}
