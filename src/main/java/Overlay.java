/*
 * Runs every screen of the game except the race itself as a state machine keyed by screenState:
 * update and paint hand each frame to the updateX and paintX pair of the current screen, and
 * enterScreen runs the matching initX once on entry. Most screen changes go through fadeTo (screen
 * 15) or startTransition (screen 14), which store a target and call enterScreen for it a frame or
 * more later. A yes/no prompt (screen 11) re-enters the screen that opened it, and that screen's
 * init reads the answer through consumeConfirm. Career progress (unlock bitmask, best scores,
 * track stats, money, owned cars, name, language) lives in static fields that saveGame writes
 * field by field into the single record of the "Dderby" record store and loadGame reads back in
 * the same order. All state is static, so it survives while the race logic runs and is picked up
 * again by start.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All members are static, so the instance only forwards into shared state; update returns
 * menuLogic to stay in the menus or raceLogic to hand control to the race, and start runs again
 * each time this logic becomes current.
 */
public final class Overlay extends GameLogic {
    /**
     * Score a race must reach for a level to count, indexed by level 0..17. recordResult stores a
     * best score only when it meets this target, and a tier is complete when all three of its
     * levels meet theirs; the third level of each tier asks for more, e.g. level 2 needs 10000
     * where levels 0 and 1 need 3000.
     */
    private static final int[] levelTargets = { 3000, 3000, 10000, 3000, 3000, 10000, 6000, 6000, 18000, 6000, 6000, 18000,
            10000, 10000, 24000, 10000, 10000, 24000 };

    /**
     * String indices of the help pages, one per page; helpPageCount is taken from this length, so
     * adding an entry adds a page to updateHelp and to the "n/total" counter in paintHelp.
     */
    public static final int[] helpPageIds = new int[] { 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
            66, 67, 68, 69, 70, 71 };

    /**
     * Tier title strings indexed by tierIndex, and by currentLevel / 3 + 1 in initRewards to name
     * the next tier, so it needs one entry per tier.
     */
    private static final int[] tierLabelIds = new int[] { 112, 117, 118, 114, 116, 119 };

    /**
     * Names of the three levels of a tier, indexed by level % 3.
     */
    private static final int[] modeLabelIds = new int[] { 130, 131, 132 };

    /**
     * One row per tier; its length (6) fixes the number of tiers and, through levelCount, the
     * number of levels, and each row's length becomes tierLevelCount in the level list. Every row
     * is the same array.
     */
    private static final int[][] modeTable = new int[][] { modeLabelIds, modeLabelIds, modeLabelIds, modeLabelIds, modeLabelIds, modeLabelIds };

    /**
     * Four text pieces that paintTrackSelect joins around the number of finished tiers and the
     * number of levels left in the current tier.
     */
    private static final int[] statusLabelIds = new int[] { 136, 137, 138, 139 };

    /**
     * The right soft key's x, passed to drawSoftKey. On a 240-wide layout it is 240 - 7 * 3 =
     * 219, which is at least 120, so drawSoftKey right-aligns the label at 219 + 21 = 240.
     */
    public static final int rightSoftKeyX = Layout.width() - (Layout.width() >> 5) * 3;

    /**
     * The left soft key position: 21 on a 240-wide layout, below 120, so drawSoftKey starts the
     * label at 21 - 21 = 0.
     */
    public static final int leftSoftKeyX = (Layout.width() >> 5) * 3;

    private static final int centerX = Layout.centerX();

    /**
     * Baseline row for screen titles: height / 16 - height / 64, e.g. 20 - 5 = 15 for a 320-high
     * layout.
     */
    public static final int titleY = (Layout.height() >> 4) - (Layout.height() >> 6);

    /**
     * One sprite id per tier; the tier map loops over this length and also draws iconIds[0] as the
     * map backdrop.
     */
    private static final short[] iconIds = new short[] { 0x0161, 0x0167, 0x0168, 0x0162, 0x0169, 0x017B };

    /**
     * Five stat values per row. At first start rows 0..4 seed the five slots of trackTable, a new
     * career re-seeds slots 0 and 1 from rows 0 and 1, and the row length (5) sizes editBuffer and
     * trackValues.
     */
    private static final byte[][] sequenceTable = new byte[][] { { 1, 2, 1, 2, 1 }, { 2, 2, 1, 1, 1 }, { 1, 1, 1, 2, 2 },
            { 2, 2, 1, 3, 2 }, { 2, 3, 2, 3, 3 }, { 4, 3, 3, 4, 3 } };

    /**
     * 6 tiers times 3 levels = 18; it also sizes bestScores and the save record and bounds the
     * bits of unlockMask that name real levels.
     */
    public final static byte levelCount = (byte) (modeTable.length * 3);

    /**
     * Id of the current screen (0..20, 3 has no handler). paintConfirm and paintTransition
     * overwrite it during painting.
     */
    public static byte screenState;

    /**
     * Set by enterScreen while an init runs, so a second enterScreen made during that init returns
     * early; the inits that redirect (initMainMenu, initGameMenu, initCareerMenu) clear it first
     * so their redirect goes through.
     */
    private static boolean inTransition;

    /**
     * Input is read only once the clock passes this value. Most handlers set it to now + 0, which
     * only skips the rest of the current millisecond; the first options screen uses now + 200 for
     * a key-repeat delay.
     */
    public static long nextInputTime;

    /**
     * Set by exitGame; afterwards paintMainMenu draws nothing and updateIntroScreen quits instead
     * of moving on.
     */
    private static boolean exitRequested = false;

    /**
     * True for a career, false for a quick race. When false, onRaceFinished, recordResult and
     * saveGame return at once, and every lock check treats everything as open.
     */
    public static boolean fullGame = true;

    /**
     * trackSlot stashed when a quick race is opened with a save loaded, restored when the career
     * is opened again; -1 means nothing stashed.
     */
    private static byte pendingSelection = -1;

    private static boolean initialized = false;

    /**
     * True once a save was loaded or written in this session; checkSaveRecord clears it when the
     * store no longer exists.
     */
    private static boolean hasSaveGame = false;

    /**
     * Set by unlockLevel when a level inside the range opens for the first time; with the three
     * flags below it tells updateResults whether to show the rewards screen, and updateRewards
     * clears all four.
     */
    private static boolean hasNewLevel = false;

    /**
     * Set by recordResult when a finished tier opens the first level of a following tier.
     */
    private static boolean hasNewTier = false;

    /**
     * Set by recordResult when a level awards a new track slot.
     */
    private static boolean hasNewTrack = false;

    /**
     * Set by recordResult when all three levels of a tier reach their targets for the first time.
     */
    private static boolean hasFinishedTier = false;

    /**
     * Only carried to the race inside buildCarData.
     */
    private static byte saveFlags = 0;

    /**
     * Current sound setting; toggleSound flips it and restarts music, initOptions turns it off.
     */
    public static boolean soundOn = false;

    private static boolean extraFlag = false;

    /**
     * Set by requestResume; start then reloads the menu and fades to the main menu instead of
     * showing results, and onRaceFinished clears it.
     */
    public static boolean resumeRequested = false;

    /**
     * True when the app property CHEAT equals "ON" in any letter case; it opens every level and
     * car, skips saving car choices and lifts the garage budget to at least 20.
     */
    public static boolean cheatEnabled = false;

    /**
     * Real-time duration in milliseconds of each of the three intro pages, counted down in
     * updateIntroScreen.
     */
    private static final int[] introDurations = { 300, 300, 300 };

    /**
     * Background colour cleared behind each intro page.
     */
    private static final int[] introColors = { 0x000000, 0x000000, 0xffffff };

    private static final int[][] introPositions = new int[][] { Layout.origin(), Layout.origin(), Layout.origin() };

    /**
     * Image id shown on each intro page; page 0 is the animated logo, pages 1 and 2 show one still
     * image each.
     */
    private static final int[] introImageIds = { 154, 155, 364 };

    /**
     * Clock of the logo animation; updateIntroScreen adds a fixed 50 per update, so the animation
     * runs in update steps rather than in real time.
     */
    public static long elapsedTime = 0L;

    /**
     * The logo image for page 0, taken in initIntro and released by animation step 6.
     */
    static Image introImage;

    /**
     * Top-left corner of the logo, centred in initIntro from frameWidth and the image height.
     */
    public static int imageX;

    public static int imageY;

    /**
     * Height of the logo image, also the row count of frameBuffer.
     */
    public static int frameHeight;

    /**
     * Width used to centre the logo and the row length of frameBuffer.
     */
    public static int frameWidth = 126;

    /**
     * With introOffsetY, the point inside the logo, relative to its top-left, where the ring
     * bursts are centred.
     */
    public static int introOffsetX = 65;

    public static int introOffsetY = 34;

    /**
     * RGB whose alpha steps 1 and 5 of the animation vary when refilling frameBuffer.
     */
    public static int fillColor = 0;

    /**
     * Diameter of the outer ring of each of the two ring bursts, grown during step 3.
     */
    private static int[] outerRingSizes = new int[2];

    /**
     * Diameter of the inner ring of each burst; drawRings skips it while it is 0.
     */
    private static int[] innerRingSizes = new int[2];

    /**
     * Two 70 by 70 ARGB buffers (4900 ints each) holding the radial glow behind each burst.
     */
    static int[][] glowBuffers = new int[2][];

    static int[] frameBuffer;

    public static int ringColor = -6951677;

    public static int glowColor = -16711936;

    /**
     * Value of elapsedTime when the current animation step began; every timing test in updateIntro
     * measures from here.
     */
    public static long stepStartTime;

    /**
     * Current step of the logo animation; updateIntroScreen ends page 0 once this reaches 7.
     */
    public static int stepIndex = 0;

    /**
     * Cleared while paintIntroLogo draws and set when it finishes; each timed step of updateIntro
     * moves on only while it is set, so the animation does not advance before it has been painted.
     */
    static boolean animationRunning = false;

    /**
     * Intro page 0..2; 3 or more means the intro is over.
     */
    private static int introIndex;

    /**
     * Milliseconds left on the current intro page; it goes below 0 to move to the next page.
     */
    private static int introTimeLeft;

    /**
     * Row of the main-menu label and arrows: one and a half times the centre y.
     */
    private static final int menuY = Layout.centerY() + (Layout.centerY() >> 1);

    private static final int menuTitleY = menuY;

    private static final int spacingY = Layout.width() / 12;

    private static final int arrowCenterX = Layout.width() / 2;

    /**
     * Guards loadMenuResources; cleared to force a reload after the race or the intro replaced the
     * image set.
     */
    private static boolean menuLoaded = false;

    /**
     * Number of main-menu entries; with the promo entry hidden only menuCount - 1 of them can be
     * reached.
     */
    public static int menuCount = 7;

    static int menuIndex = 0;

    /**
     * Maps a main-menu entry to the string that labels it.
     */
    public final static int[] menuOrder = new int[] { 0, 1, 2, 3, 4, 5, 6 };

    /**
     * Gap between the two game-menu rows: width / 8 - width / 32, e.g. 30 - 7 = 23 on a 240-wide
     * layout.
     */
    private final static byte rowSpacing = (byte) ((Layout.width() >> 3) - (Layout.width() >> 5));

    private final static int firstRowY = (Layout.height() >> 1) - rowSpacing;

    /**
     * Distance between letters of the name editor: width / 16 + width / 64, e.g. 15 + 3 = 18 on a
     * 240-wide layout.
     */
    private static final int charSpacing = (Layout.width() >> 4) + (Layout.width() >> 6);

    /**
     * Game-menu row: 0 starts or continues a career, 1 deletes the save.
     */
    private static byte modeIndex = 0;

    /**
     * True when a record store named "Dderby" exists, as found by checkSaveRecord.
     */
    private static boolean hasSaveRecord = false;

    /**
     * Career completion shown on the stats screen, set by initStats.
     */
    private static byte progressPercent = 0;

    /**
     * Next time the game menu polls the record store while no save is loaded; it moves in 500 ms
     * steps.
     */
    private static long nextStoreCheckTime = 0L;

    /**
     * Height of a stat bar and the width of one stat point; bars are 8 * barHeight wide so a stat
     * of 8 fills them. For a centre x of 120 it is 15 * 7 / 8 = 13.
     */
    private final static byte barHeight = (byte) ((Layout.centerX() >> 3) * 7 / 8);

    private final static int topY = Layout.height() >> 2;

    private final static int bottomY = Layout.height() - (Layout.height() >> 2) - (Layout.height() >> 3);

    private final static int listY = (Layout.height() >> 2) + (Layout.height() >> 5) + (Layout.height() >> 6);

    private final static int listEndY = bottomY + (Layout.height() >> 4);

    private final static int smallGap = Layout.width() >> 5;

    /**
     * Next time the tier scroll moves; one step every 50 ms.
     */
    private static long scrollNextTime = 0L;

    /**
     * Tier shown or selected on the track screen, 0..5.
     */
    private static byte tierIndex = 0;

    /**
     * Level within the tier, 0..2; with tierIndex it gives the level through getSelectedIndex.
     */
    private static byte levelInTier = 0;

    /**
     * Rows in the open level list, taken from modeTable[tierIndex].
     */
    private static byte tierLevelCount = 0;

    /**
     * Pixels the tier scroll has moved; it grows by 40 per step until it covers the screen width.
     */
    private static int scrollOffset = 0;

    /**
     * Blocks left/right while a tier scroll is running; paintTrackSelect clears it every frame.
     */
    private static boolean scrolling = false;

    /**
     * False shows the tier map, true the level list of one tier.
     */
    private static boolean inLevelView = false;

    /**
     * Time 1024 ms after the last select or back press; cleared once passed.
     */
    private static long hintUntilTime = 0L;

    /**
     * Set when a level is accepted; the next update starts the race, which lets paint show the
     * loading text for one frame first.
     */
    private static boolean pendingConfirm = false;

    /**
     * Set when a career enters the track screen without coming from a race result; the screen then
     * shows a progress message and the first select press only clears the flag.
     */
    private static boolean inputLocked = false;

    /**
     * Set by initResults so the track screen entered after a race does not lock input.
     */
    private static boolean justCompleted = false;

    private static byte scrollTarget = 0;

    /**
     * Horizontal position of the scrolling level description; reset to the right edge whenever the
     * selection changes.
     */
    private static int textX = Layout.width();

    /**
     * x, y pairs of the six tier buttons in 176-pixel reference units, scaled to the layout width
     * in paintTrackSelect.
     */
    public final static int[] buttonPositions = new int[] { 96, 55, 151, 69, 68, 64, 100, 36, 52, 23, 58, 56 };

    /**
     * Working copy of the five stats while the garage is open; trackValues keeps the values from
     * entry as the lower limit.
     */
    private static byte[] editBuffer = new byte[sequenceTable[0].length];

    /**
     * Garage row 0..4.
     */
    private static byte editCursor = 0;

    /**
     * Points left to spend in the garage; copied back to bonusPoints only when the edit is
     * confirmed.
     */
    private static byte editBudget = 0;

    /**
     * Set by OK in the garage; the next update applies and saves the edit.
     */
    private static boolean editConfirmed = false;

    private static final int menuStartY = (Layout.height() >> 2) + (Layout.height() >> 3) - 18;

    /**
     * Settings row: 0 sound, 1 language.
     */
    private static byte settingsRow = 0;

    /**
     * String file per language, indexed by languageIndex 0..4; every language switch wraps inside
     * these five.
     */
    public static String[] languageFiles = new String[] { "langen.dat", "langfr.dat", "langit.dat", "langde.dat", "langes.dat" };

    private static final int rowHeight = (Layout.width() >> 3) - (Layout.width() >> 5);

    /**
     * Top of the career-menu list: two and a half rows above the vertical centre.
     */
    private static final int listStartY = (Layout.height() >> 1) - (rowHeight << 1) - (rowHeight >> 1);

    /**
     * Letters being edited in the career name editor, six characters.
     */
    private static char[] nameChars = new char[] { 'P', 'L', 'A', 'Y', 'E', 'R' };

    private static byte nameCursor = 0;

    private static boolean editingName = false;

    /**
     * Career-menu entry 0..4; entry 1 is always stepped over, so entries 0, 2, 3 and 4 fill rows
     * 0..3.
     */
    private static byte careerMenuSelection = 0;

    // 24 header bytes, four bytes per level score, 25 track bytes, 19 trailing bytes and the language byte
    private static final int saveBufferSize = 24 + levelCount * 4 + 25 + 19 + 1;

    /**
     * Handle of the save store; deleteRecordStore only deletes while this is non-null, that is
     * after the store has been opened in this session.
     */
    private static RecordStore recordStore = null;

    private static byte[] saveBuffer;

    /**
     * Upgrade points spent in the garage; each finished tier adds 10, capped at 20.
     */
    private static byte bonusPoints = 0;

    /**
     * Which 5-byte group of trackTable the player's stats come from.
     */
    private static byte trackSlot = 0;

    /**
     * Copy of the active track slot's five stats; buildCarData passes them to the race.
     */
    public static byte[] trackValues = new byte[sequenceTable[0].length];

    /**
     * Five slots of five stats each; slot n occupies bytes 5n..5n+4.
     */
    private static byte[] trackTable = new byte[25];

    /**
     * Level 0..17 of the last or next race.
     */
    public static byte currentLevel = 0;

    /**
     * Score of the finished race, compared by recordResult with the target and the best score.
     */
    private static int levelScore = 0;

    private static char[] playerName = new char[6];

    /**
     * Bit n set means level n is open; a new career opens only level 0, and bit 18 is set once the
     * last tier is finished.
     */
    private static long unlockMask = 1L;

    /**
     * Next trackTable slot that recordResult fills with an awarded track; starts at 2 because
     * slots 0 and 1 are seeded for a new career, and the three awarding levels fill slots 2, 3 and
     * 4.
     */
    private static byte nextSlot = 2;

    /**
     * Best score per level; only scores that met the level's target are stored.
     */
    private static int[] bestScores = new int[levelCount];

    /**
     * Index 0..2 are the per-slide links of the slideshow, index 3 the single link; all are given
     * an http scheme prefix when they lack one.
     */
    private static String[] serverUrls;

    /**
     * Promo mode read from the app properties: 0 off, 1 a single link, 2 a slideshow.
     */
    private static int promoMode;

    /**
     * 0 when the promo opens a link, 1 when it only shows static pages.
     */
    private static int contentType;

    /**
     * 1 keeps the game running after opening a link, 0 quits after it.
     */
    private static int openState;

    /**
     * Where the promo appears: 0 at boot after the first options screen, 1 from the main menu, 2
     * when leaving the game.
     */
    private static int promoLocation;

    /**
     * Five promo texts: all start as a placeholder, loadStrings fills 0, 2 and 3, the link fills
     * 4, and paintPromo shows 1.
     */
    private static String[] labelStrings = new String[5];

    private static int slideIndex;

    /**
     * Index of the last promo page, not the count: the counter shows slideCount + 1 pages.
     */
    private static int slideCount;

    /**
     * True when the optional promo image resource exists.
     */
    private static boolean hasImage = false;

    /**
     * Set once the promo images are loaded; cleared when leaving the promo so they load again next
     * time.
     */
    private static boolean slideshowLoaded = false;

    public final static byte helpPageCount = (byte) helpPageIds.length;

    public static final int lineHeight = (Layout.height() >> 4) - (Layout.height() >> 6);

    /**
     * Help page shown, 0..helpPageCount - 1.
     */
    public static byte helpPage = 0;

    private static final int menuTopY = (Layout.height() >> 2) + (Layout.height() >> 5);

    private static final int menuCenterX = Layout.centerX();

    private static final int menuRowHeight = Layout.height() >> 4;

    /**
     * Row on the first options screen: 0 language, 1 sound.
     */
    private static byte subMenuIndex = 0;

    /**
     * Language in use; -1 until initIntro picks the saved value or 0.
     */
    private static byte languageIndex = -1;

    /**
     * Highlighted prompt answer: 0 the first option, 1 the second; commitConfirm treats 1 as yes.
     */
    private static byte confirmIndex = 0;

    private static boolean confirmResult = false;

    /**
     * Set by commitConfirm and cleared by consumeConfirm, so only the init that follows a prompt
     * sees its answer.
     */
    private static boolean confirmPending = false;

    /**
     * Screen the prompt returns to; its init reads the answer.
     */
    private static byte pendingState = -1;

    /**
     * Prompt text; updateConfirm and paintConfirm compare it by reference with Main.strings[74] to
     * spot the save prompt.
     */
    private static String pendingMessage = "";

    private final static byte ringCountValue = (byte) (Layout.width() / 9 + 1);

    private final static int screenMidY = Layout.centerY();

    /**
     * Set by initTransition and cleared when the transition enters its target; while set, most
     * paint methods skip their panels.
     */
    private static boolean transitionOut = false;

    private static boolean fadeIn = false;

    /**
     * Next time advanceFrame steps frameCounter; one step every 40 ms.
     */
    private static long frameTime = 0L;

    /**
     * Frame counter cycling 1..9, stepped by advanceFrame.
     */
    private static byte frameCounter = 0;

    /**
     * Half-height of the black band in the screen transition; grows by 10 per step.
     */
    private static int fadeProgress = 0;

    /**
     * Next step time of the screen transition.
     */
    private static long fadeNextTime = 0L;

    /**
     * Screen that startTransition or a caller of fadeTo(14) will enter.
     */
    public static byte nextScreen = -1;

    /**
     * Set by fadeTo and cleared by initFade; several update methods ignore input while it is set.
     */
    private static boolean fading = false;

    private static boolean closing = false;

    /**
     * Counted down by updateFade; it starts at 0, so the fade finishes on its first step.
     */
    private static int closeProgress = 0;

    /**
     * Screen that updateFade enters; also read by paintFade.
     */
    private static byte closeTarget = -1;

    private static String[] creditLines;

    /**
     * Scroll position of the results text; reset to -height / 4 when the last line has passed
     * above the panel so the lines start over.
     */
    private static int creditScrollY = 0;

    /**
     * Lines of the rewards screen, built by initRewards.
     */
    private static String[] rewardLines = null;

    private final static int lineSpacing = Layout.height() >> 4;

    /**
     * How far the credits text has scrolled upward; starts at minus half the screen height so the
     * text enters from below the middle.
     */
    private static int creditOffset = 0;

    private static long creditNextTime = 0L;

    /**
     * Line count of the credits text, returned by the last wrappedText call and used to wrap the
     * scroll.
     */
    private static int creditHeight = 0;

    private static final int statsTopY = Layout.height() >> 2;

    private static final int statsRowHeight = (Layout.height() - (Layout.height() >> 2)) / 8;

    private static final int statsLabelX = Layout.width() >> 1;

    private static final int statsValueX = (Layout.width() >> 1) + (Layout.width() >> 5);

    /**
     * Level within its tier (currentLevel % 3), set by initStats.
     */
    private static int tierSubIndex = 0;

    private static int totalScore = 0;

    // first row of carStats for each car
    public final static byte[] carStatOffsets = new byte[] { 0, 3, 6, 8, 10, 12, 13 };

    /**
     * Three stat values per car variant, row carStatOffsets[car] + variant; paintShop draws each
     * value times barHeight. Car 1 variant 2 reads row 3 + 2 = 5, that is { 8, 6, 6 }.
     */
    public final static byte[][] carStats = new byte[][] { { 1, 3, 1 }, { 2, 4, 1 }, { 3, 5, 1 }, { 2, 4, 4 }, { 4, 5, 3 },
            { 8, 6, 6 }, { 2, 1, 2 }, { 4, 1, 2 }, { 3, 2, 3 }, { 6, 2, 4 }, { 5, 3, 5 }, { 7, 3, 4 }, { 7, 7, 7 },
            { 8, 8, 8 } };

    /**
     * Each row's length is the number of variants of that car (3, 3, 2, 2, 2, 1, 1, matching the
     * 14 rows of carStats) and bounds shopVariant.
     */
    public static final byte[][] carVariants = new byte[][] { { 1, 1, 1 }, { 5, 4, 7 }, { 1, 1 }, { 3, 5 }, { 6, 5 }, { 8 },
            { 15 } };

    /**
     * Purchase price per car and variant, same shape as carVariants; car 0 variant 0 is free in
     * isUnlocked, so its price is never shown.
     */
    public final static short[][] carPrices = new short[][] { { 3500, 4500, 5500 }, { 7000, 9500, 13000 }, { 2500, 5500 },
            { 1000, 8500 }, { 3500, 6500 }, { 12500 }, { 15000 } };

    /**
     * Car and variant kept in the save record; only career choices made without the cheat change
     * them.
     */
    public static int savedCar = 0;

    public static int savedVariant = 0;

    /**
     * Car and variant equipped in the current shop visit; initShop starts them from the saved
     * pair.
     */
    public static int currentCar = 0;

    public static int currentVariant = 0;

    // one bit per bought variant of each car
    public static byte[] ownedVariants = new byte[7];

    /**
     * Shop sprite: frame 1 is the selector, 2 and 11 the left and right arrows, 12 and 13 the up
     * and down arrows, and frames from 4 on the car pictures.
     */
    static GlyphSheet menuSprite;

    /**
     * Main-menu arrows; reloaded only when null, so it survives menu reloads.
     */
    public static GlyphSheet arrowSprite;

    /**
     * Tier map buttons: frame 0 locked, 1 open, 2 newest open tier, 3 selected tier.
     */
    static GlyphSheet selectSprite;

    /**
     * Column of the selected car among the three visible: -1 left, 0 middle, 1 right.
     */
    static int selectorSlot = 0;

    /**
     * Pixel offset of the car strip while it slides; moved 10 pixels toward 0 per update.
     */
    static int carouselScroll = 0;

    /**
     * Car shown in the leftmost column of the strip.
     */
    static int carouselStart = 0;

    static int shopCar;

    static int shopVariant;

    /**
     * Width of selector frame 1, used as the width of one car column.
     */
    static int carFrameWidth;

    /**
     * Time until which the shop message is drawn, 2000 ms after setMessage.
     */
    static long messageUntil = 0L;

    static String message = "";

    /**
     * Marks a new level as not yet visited; cleared when the player selects in the level list of
     * the tier that follows currentLevel.
     */
    private static boolean pendingTrack = false;

    /**
     * Marks a new tier as not yet visited; cleared when the player opens the tier after
     * currentLevel's tier.
     */
    private static boolean pendingHint = false;

    /**
     * Makes the career menu flash the garage row after a tier is finished; cleared when the garage
     * is opened.
     */
    private static boolean pendingAchievement = false;

    /**
     * Alpha of the pulsing highlight, moving between 32 and 200 in steps of 16; resetPulse sets it
     * to 255 so a move shows a bright flash.
     */
    private static int pulseAlpha = 128;

    private static boolean pulseUp = false;

    /**
     * Drops the three menu sprites; menuSprite and selectSprite come back with the next
     * loadMenuResources, arrowSprite only because it is null.
     */
    static void clearSprites() {
        menuSprite = null;
        arrowSprite = null;
        selectSprite = null;
    }

    /**
     * Picks one of three paths: a race was interrupted, so reload the menu and fade to the main
     * menu with music when sound is on; the very first start, so read the app properties, seed
     * trackTable and show the intro; or a race has ended, so move to the results screen, which
     * saves and chooses rewards or the track screen.
     */
    public final void start() {
        TrackRace.reset();
        clearKey(KEY_ALL);
        setFrameDelay(100);
        // The race replaces Draw's image set, so the flag must be cleared or loadMenuResources
        // would skip reloading the menu images.
        menuLoaded = false;
        if (resumeRequested) {
            loadMenuResources();
            fadeTo((byte) 1);
            if (soundOn) {
                Manager.getInstance().playTrack(1);
            }
            return;
        }
        if (!initialized) {
            for (int level = 0; level < levelCount; ++level) {
                bestScores[level] = 0;
            }

            String cheat;
            // getAppProperty gives null when the property is absent, which leaves the cheat off.
            cheatEnabled = (cheat = ((MIDlet) Main.instance).getAppProperty("CHEAT")) != null
                    && cheat.toUpperCase().compareTo("ON") == 0;
            readPromoProperties();
            resetLabels();
            // Slot n of trackTable receives row n of sequenceTable at offset 5n, e.g. row 3 lands
            // at bytes 15..19.
            System.arraycopy(sequenceTable[0], 0, trackTable, 0, 5);
            System.arraycopy(sequenceTable[1], 0, trackTable, 5, 5);
            System.arraycopy(sequenceTable[2], 0, trackTable, 10, 5);
            System.arraycopy(sequenceTable[3], 0, trackTable, 15, 5);
            System.arraycopy(sequenceTable[4], 0, trackTable, 20, 5);
            enterScreen((byte) 0);
            initialized = true;
            return;
        }
        // Screen 13 saves the finished race and then routes to the rewards screen or straight to
        // the track screen.
        startTransition((byte) 13);
    }

    /**
     * Every frame: run the current screen's handler, advance the pulse, then clear all key state,
     * so a key press is seen by one update only. A handler returning raceLogic hands control to
     * the race.
     */
    public final GameLogic update() {
        GameLogic next = this;
        switch (screenState) {
            case 0:
                next = updateIntroScreen();
                break;
            case 1:
                next = updateMainMenu();
                break;
            case 2:
                next = updateGameMenu();
                break;
            case 4:
                next = updateTrackSelect();
                break;
            case 5:
                next = updateGarage();
                break;
            case 6:
                next = updateSettings();
                break;
            case 7:
                next = updateHelp();
                break;
            case 8:
                next = updatePromo();
                break;
            case 9:
                next = updatePromoLink();
                break;
            case 10:
                next = updateOptions();
                break;
            case 11:
                next = updateConfirm();
                break;
            case 12:
                next = updateCredits();
                break;
            case 13:
                next = updateResults();
                break;
            case 14:
                next = updateTransition();
                break;
            case 15:
                next = updateFade();
                break;
            case 16:
                next = updateRace();
                break;
            case 17:
                next = updateCareerMenu();
                break;
            case 18:
                next = updateRewards();
                break;
            case 19:
                next = updateStats();
                break;
            case 20:
                next = updateShop();
                break;
            default:
                break;
        }

        updatePulse();
        resetKeys();
        return next;
    }

    /**
     * Clears the canvas key flags and this logic's key bits together; leaving either set would let
     * a press reach the next screen.
     */
    public static void resetKeys() {
        for (int key = 0; key < GameCanvas.keyDown.length; ++key) {
            GameCanvas.keyDown[key] = false;
        }

        GameCanvas.clearKeys();
        clearKey(KEY_ALL);
    }

    /**
     * Screen 16 draws nothing because the race logic takes over on the next update.
     */
    public final void paint(Graphics graphics) {
        switch (screenState) {
            case 0:
                paintIntroScreen(graphics);
                break;
            case 1:
                paintMainMenu(graphics);
                break;
            case 2:
                paintGameMenu(graphics);
                break;
            case 4:
                paintTrackSelect(graphics);
                break;
            case 5:
                paintGarage(graphics);
                break;
            case 6:
                paintSettings(graphics);
                break;
            case 7:
                paintHelp(graphics);
                break;
            case 8:
                paintPromo(graphics);
                break;
            case 9:
                paintPromoLink(graphics);
                break;
            case 10:
                paintOptions(graphics);
                break;
            case 11:
                paintConfirm(graphics);
                break;
            case 12:
                paintCredits(graphics);
                break;
            case 13:
                paintResults(graphics);
                break;
            case 14:
                paintTransition(graphics);
                break;
            case 15:
                paintFade(graphics);
                break;
            case 16:
                break;
            case 17:
                paintCareerMenu(graphics);
                break;
            case 18:
                paintRewards(graphics);
                break;
            case 19:
                paintStats(graphics);
                break;
            case 20:
                paintShop(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Sets screenState before running the screen's init, so an init that clears inTransition and
     * calls enterScreen again replaces the target with its own. Exceptions from an init are
     * swallowed.
     */
    private static void enterScreen(byte screen) {
        // Checked before the inTransition guard, so even an ignored call restarts the menu music.
        if (soundOn && Manager.currentTrack != 1) {
            Manager.getInstance().playTrack(1);
        }

        if (inTransition) {
            return;
        }
        inTransition = true;
        screenState = screen;

        try {
            switch (screen) {
                case 0:
                    initIntro();
                    break;
                case 1:
                    initMainMenu();
                    break;
                case 2:
                    initGameMenu();
                    break;
                case 4:
                    initTrackSelect();
                    break;
                case 5:
                    initGarage();
                    break;
                case 6:
                    initSettings();
                    break;
                case 7:
                    initHelp();
                    break;
                case 8:
                    initPromo();
                    break;
                case 9:
                    initPromoLink();
                    break;
                case 10:
                    initOptions();
                    break;
                case 11:
                    initConfirm();
                    break;
                case 12:
                    initCredits();
                    break;
                case 13:
                    initResults();
                    break;
                case 14:
                    initTransition();
                    break;
                case 15:
                    initFade();
                    break;
                case 16:
                    initRace();
                    break;
                case 17:
                    initCareerMenu();
                    break;
                case 18:
                    initRewards();
                    break;
                case 19:
                    initStats();
                    break;
                case 20:
                    initShop();
                    break;
                default:
                    break;
            }

            // Cleared only after the init, so enterScreen calls inside an init are ignored unless
            // the init clears the flag itself.
            inTransition = false;
        } catch (Exception e) {
        }

    }

    /**
     * Loading screen: black fill and a row of 1 + 2 * loadingDots dots, where loadingDots cycles
     * 0..19, so between 1 and 39 dots; the label appears once strings are loaded.
     */
    public static void drawLoading(Graphics graphics) {
        int width = Layout.width();
        int height = Layout.height();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        String dots = ".";

        for (int i = 0; i < Draw.loadingDots; ++i) {
            dots = dots + "..";
        }

        // Anchor 17 is TOP | HCENTER in MIDP Graphics, so the dots are centred on x.
        graphics.drawString(dots, Layout.centerX(), Layout.height() - (Layout.height() >> 2), 17);
        if (Main.strings != null) {
            try {
                Draw.text(graphics, 2, Main.strings[72], Layout.centerX(), Layout.height() - (Layout.height() >> 2) - 3, 33);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        ++Draw.loadingDots;
        Draw.loadingDots %= 20;
    }

    public final void pause() {
    }

    public final void resume() {
        // Restarts the menu music unless sound is off or Draw is still busy.
        if (soundOn && !Draw.isBusy()) {
            Manager.getInstance().playTrack(1);
        }

    }

    public static void requestResume() {
        resumeRequested = true;
    }

    /**
     * Quick races record nothing; a career race stores the score, clears the resume flag and lets
     * recordResult update scores and unlocks.
     */
    public static void onRaceFinished(int score) {
        if (!fullGame) {
            return;
        }
        resumeRequested = false;
        levelScore = score;
        recordResult();
    }

    /**
     * Packs the five active stats followed by six bytes: level, bonus points, track slot,
     * saveFlags, sound and the extra flag. initShop reads the track slot back at length - 4.
     */
    public static byte[] buildCarData() {
        byte[] data = new byte[trackValues.length + 6];
        System.arraycopy(trackValues, 0, data, 0, trackValues.length);
        data[data.length - 6] = currentLevel;
        data[data.length - 5] = bonusPoints;
        data[data.length - 4] = trackSlot;
        data[data.length - 3] = saveFlags;
        data[data.length - 2] = (byte) (soundOn ? 1 : 0);
        data[data.length - 1] = (byte) (extraFlag ? 1 : 0);
        return data;
    }

    public static int getLevelTarget() {
        return levelTargets[currentLevel];
    }

    /**
     * Sets exitRequested before quitting so the menus stop drawing.
     */
    private static void exitGame() {
        exitRequested = true;
        Main.instance.quit();
    }

    /**
     * Draws a one-pixel circle of diameter size + 2 centred on x, y, darkened by darken = 320 *
     * (now - start) / 400 + 10 + shade subtracted from each channel; 200 ms in with shade 0 gives
     * 170. The inner ring darkens from 150 ms on with a base of 50.
     */
    private static void drawRings(Graphics graphics, int ring, long now, int shade, long start, int x, int y) {
        int darken = (int) (320L * (now - start) / 400L) + 10 + shade;
        graphics.setColor(blendColor(ringColor, -darken));

        for (int i = 0; i < 1; ++i) {
            graphics.drawArc(x - (outerRingSizes[ring] >> 1) - (1 - i), y - (outerRingSizes[ring] >> 1) - (1 - i),
                    outerRingSizes[ring] + ((1 - i) << 1), outerRingSizes[ring] + ((1 - i) << 1), 0, 360);
        }

        if (innerRingSizes[ring] > 0) {
            int innerDarken = (int) (350L * (now - start - 150L) / 200L) + 50 + shade;
            graphics.setColor(blendColor(ringColor, -innerDarken));

            for (int i = 0; i < 1; ++i) {
                graphics.drawArc(x - (innerRingSizes[ring] >> 1) - (1 - i), y - (innerRingSizes[ring] >> 1) - (1 - i),
                        innerRingSizes[ring] + ((1 - i) << 1), innerRingSizes[ring] + ((1 - i) << 1), 0, 360);
            }
        }

    }

    /**
     * Paints a radial glow into the 70 by 70 buffer around its centre: the radius grows to 35
     * pixels over 150 ms and alpha = (glow + 200 - brightness) / 2, where glow is 255 at the
     * centre and 0 at the edge. At 75 ms the radius is 17 and the centre alpha (255 + 125) / 2 =
     * 190. Pixels outside the radius keep their earlier value; at 0 ms the radius is 0, so no
     * pixel is written and nothing divides by zero.
     */
    private static void updateRing(int buffer, long now) {
        int brightness = (int) (150L * (now - stepStartTime) / 150L);
        int radius = (int) (35L * (now - stepStartTime) / 150L);
        if (brightness > 255) {
            brightness = 255;
        }

        int color = blendColor(glowColor, brightness);
        int fade = 200 - brightness;

        for (int row = 0; row < 70; ++row) {
            for (int column = 0; column < 70; ++column) {
                int distance;
                if ((distance = (column - 35) * (column - 35) + (row - 35) * (row - 35)) < radius * radius) {
                    int glow = 255 - 255 * distance / (radius * radius);
                    int alpha;
                    if ((alpha = (glow + fade) / 2) > 255) {
                        alpha = 255;
                    }

                    glowBuffers[buffer][row * 70 + column] = alpha << 24 | color & 0xffffff;
                }
            }
        }

    }

    private static void allocGlowBuffers() {
        glowBuffers[0] = new int[4900];
        glowBuffers[1] = new int[4900];
    }

    /**
     * Sized frameHeight * frameWidth, so initIntro must set frameHeight before step 0 runs.
     */
    private static void allocFrameBuffer() {
        frameBuffer = new int[frameHeight * frameWidth];
        fillFrame(fillColor);
    }

    /**
     * Fills the first row, then copies it into every other row with arraycopy, which is cheaper
     * than writing each pixel.
     */
    private static void fillFrame(int color) {
        for (int x = 0; x < frameWidth; ++x) {
            frameBuffer[x] = color;
        }

        for (int row = 1; row < frameHeight; ++row) {
            System.arraycopy(frameBuffer, 0, frameBuffer, row * frameWidth, frameWidth);
        }

    }

    /**
     * Adds amount to each of the red, green and blue channels, clamps each to 0..255 and keeps
     * alpha; a negative amount darkens. The alpha shift sign-extends, so the & 0xff mask is needed
     * before repacking.
     */
    private static int blendColor(int color, int amount) {
        int blue = (color & 0xff) + amount;
        int green = ((color & 0xff00) >> 8) + amount;
        int red = ((color & 0xff0000) >> 16) + amount;
        int alpha = (color & ~0xffffff) >> 24;
        if (blue > 255) {
            blue = 255;
        }

        if (blue < 0) {
            blue = 0;
        }

        if (green > 255) {
            green = 255;
        }

        if (green < 0) {
            green = 0;
        }

        if (red > 255) {
            red = 255;
        }

        if (red < 0) {
            red = 0;
        }

        return (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    /**
     * Starts the next step's clock at the current animation time.
     */
    private static void advanceStep(int steps) {
        stepStartTime = elapsedTime;
        stepIndex += steps;
    }

    /**
     * Each case either returns to stay on its step or breaks to advance one step: 0 allocates
     * buffers, 1 fades frameBuffer's alpha from 255 to 0 over 1000 ms, 2 waits 100 ms, 3 runs the
     * ring bursts, 4 holds 1000 ms, 5 raises the alpha again over 100 ms, 6 releases the logo, and
     * 7 or higher does nothing.
     */
    private static void updateIntro() {
        switch (stepIndex) {
            case -1:
                if (animationRunning && elapsedTime - stepStartTime > 3000L) {
                    break;
                }
                return;
            case 0:
                allocFrameBuffer();
                allocGlowBuffers();
                outerRingSizes[0] = 4;
                outerRingSizes[1] = 4;
                break;
            case 1:
                if (animationRunning && elapsedTime - stepStartTime < 1000L) {
                    int alpha;
                    if ((alpha = (int) (255L * (elapsedTime - stepStartTime) / 1000L)) > 255) {
                        alpha = 255;
                    }

                    fillFrame(255 - alpha << 24 | fillColor & 0xffffff);
                    return;
                }

                if (animationRunning && elapsedTime - stepStartTime > 1000L) {
                    break;
                }
                return;
            case 2:
                if (animationRunning && elapsedTime - stepStartTime > 100L) {
                    break;
                }
                return;
            case 3:
                // Every branch under 550 ms returns, so step 3 ends only at 550 ms even though the
                // test below checks 400. With a 240-wide layout, at 200 ms the first outer ring is
                // 4 + 230 * 200 / 400 = 119 and its inner ring 4 + 240 * 50 / 250 = 52.
                if (animationRunning && elapsedTime - stepStartTime < 550L) {
                    if (animationRunning && elapsedTime - stepStartTime < 400L) {
                        outerRingSizes[0] = 4 + (int) ((Layout.width() - 10) * (elapsedTime - stepStartTime) / 400L);
                        if (elapsedTime - stepStartTime > 150L) {
                            innerRingSizes[0] = 4 + (int) (Layout.width() * (elapsedTime - stepStartTime - 150L) / 250L);
                        } else {
                            updateRing(0, elapsedTime);
                        }
                    }

                    // The second burst repeats the first 150 ms later, using the same formulas
                    // shifted by 150.
                    if (animationRunning && elapsedTime - stepStartTime > 150L) {
                        outerRingSizes[1] = 4 + (int) ((Layout.width() - 10) * (elapsedTime - stepStartTime - 150L) / 400L);
                        if (elapsedTime - 150L - stepStartTime > 150L) {
                            innerRingSizes[1] = 4 + (int) (Layout.width() * (elapsedTime - stepStartTime - 150L - 150L) / 250L);
                            return;
                        }

                        updateRing(1, elapsedTime - 150L);
                        return;
                    }

                    return;
                }

                if (animationRunning && elapsedTime - stepStartTime > 400L) {
                    break;
                }
                return;
            case 4:
                if (animationRunning && elapsedTime - stepStartTime > 1000L) {
                    break;
                }
                return;
            case 5:
                if (animationRunning && elapsedTime - stepStartTime < 100L) {
                    int alpha;
                    if ((alpha = (int) (255L * (elapsedTime - stepStartTime) / 100L)) > 255) {
                        alpha = 255;
                    }

                    fillFrame(alpha << 24 | fillColor & 0xffffff);
                    return;
                }

                if (animationRunning && elapsedTime - stepStartTime > 100L) {
                    break;
                }
                return;
            case 6:
                introImage = null;
                break;
            default:
                return;
        }

        advanceStep(1);
    }

    /**
     * Clears animationRunning while drawing and sets it afterwards so updateIntro only times steps
     * that have been shown. Anchor 20 is TOP | LEFT; the glow buffers are blitted centred on the
     * ring point and only during their first 150 or 100 ms.
     */
    private static void paintIntroLogo(Graphics graphics) {
        animationRunning = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.width(), Layout.height());
        switch (stepIndex) {
            case -1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Layout.width(), Layout.height());
                break;
            case 1:
            case 5:
                graphics.drawImage(introImage, imageX, imageY, 20);
                break;
            case 2:
                graphics.drawImage(introImage, imageX, imageY, 20);
                break;
            case 3:
                graphics.drawImage(introImage, imageX, imageY, 20);
                drawRings(graphics, 0, elapsedTime, 0, stepStartTime, imageX + introOffsetX, imageY + introOffsetY);
                if (elapsedTime - stepStartTime < 150L) {
                    graphics.drawRGB(glowBuffers[0], 0, 70, imageX + introOffsetX - 35, imageY + introOffsetY - 35, 70, 70, true);
                }

                if (elapsedTime - stepStartTime > 150L) {
                    drawRings(graphics, 1, elapsedTime - 150L, -10, stepStartTime, imageX + introOffsetX, imageY + introOffsetY);
                    if (elapsedTime - 150L - stepStartTime < 100L) {
                        graphics.drawRGB(glowBuffers[1], 0, 70, imageX + introOffsetX - 35, imageY + introOffsetY - 35, 70, 70, true);
                    }
                }
                break;
            case 4:
                graphics.drawImage(introImage, imageX, imageY, 20);
                break;
            default:
                break;
        }

        animationRunning = true;
    }

    /**
     * Loads the intro images, the big font from raw resource bytes, the save if one exists and
     * none is loaded, then the strings, the medium font once, and finally the images. The save
     * must load before the strings because it holds languageIndex.
     */
    private static void initIntro() {
        introIndex = 0;
        introTimeLeft = introDurations[introIndex];
        Draw.addImages(new short[] { 13, 14, 69 });
        Draw.setLoading(true);
        Draw.loadStep();

        try {
            DataInputStream stream = Engine.openResource("DDerby_bigfont240.ajo");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            int read;

            // read fills at most 100 bytes per call and returns -1 at the end of the resource.
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            stream.close();

            Main.bigFont = new BitmapFont(output.toByteArray(), 0);
            hasSaveRecord = false;
            checkSaveRecord();
            if (hasSaveRecord && !hasSaveGame) {
                loadGame();
            }

            if (languageIndex == -1) {
                languageIndex = 0;
            }

            Main.strings = loadStrings(languageFiles[languageIndex]);
            Draw.loadStep();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Main.mediumFont == null) {
            try {
                DataInputStream stream = Engine.openResource("DDerby_mediumfont240.ajo");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[100];
                int read;

                while ((read = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                stream.close();

                Main.mediumFont = new BitmapFont(output.toByteArray(), 0);
                Draw.loadStep();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Draw.loadAll();
        Draw.setLoading(false);
        // Clears menuLoaded so the next loadMenuResources reloads the menu images in place of the
        // intro set.
        unloadMenuResources();
        // Takes the first frame of the logo sprite and centres it using frameWidth and the image's
        // real height.
        introImage = Draw.images[Draw.frames[introImageIds[0]][0]][0];
        frameHeight = Draw.images[Draw.frames[introImageIds[0]][0]][0].getHeight();
        imageX = (Layout.width() >> 1) - (frameWidth >> 1);
        imageY = (Layout.height() >> 1) - (frameHeight >> 1);
    }

    /**
     * elapsedTime advances by a fixed 50 per update while introTimeLeft consumes real time, so
     * page 0 ends after 300 real milliseconds or when the animation reaches step 7, whichever
     * comes first. After page 2 the game fades to the first options screen unless exit was
     * requested.
     */
    private static GameLogic updateIntroScreen() {
        int delta = elapsedMillis();
        elapsedTime += 50L;
        introTimeLeft -= delta;
        if (introIndex == 0) {
            updateIntro();
            if (stepIndex == 7) {
                introTimeLeft = -1;
            }
        }

        if (introTimeLeft < 0) {
            ++introIndex;
            if (introIndex < 3) {
                introTimeLeft = introDurations[introIndex];
            } else if (!exitRequested) {
                nextScreen = 10;
                fadeTo((byte) 14);
            } else {
                Main.instance.quit();
            }
        }

        return menuLogic;
    }

    /**
     * Page 0 draws the animated logo; pages 1 and 2 draw their image centred on 120, 130 (anchor 3
     * is HCENTER | VCENTER).
     */
    private static void paintIntroScreen(Graphics graphics) {
        int index;
        if ((index = introIndex) >= 3) {
            return;
        }

        Draw.clear(graphics, introColors[index]);
        if (index == 0) {
            paintIntroLogo(graphics);
            return;
        }

        Draw.sprite(introImageIds[index], introPositions[index][0], introPositions[index][1], 0, 0);
        graphics.drawImage(Draw.images[Draw.frames[introImageIds[index]][0]][0], 120, 130, 3);
    }

    /**
     * When re-entered from the exit prompt with yes, shows the promo if the exit location asks for
     * it and a promo mode is set, otherwise quits. Any other entry resets the menu position,
     * clears trackSlot when no save is loaded, sends quick races back to tier 0 and loads the menu
     * images.
     */
    private static void initMainMenu() {
        if (confirmPending && consumeConfirm()) {
            inTransition = false;
            if (promoLocation == 2 && promoMode != 0) {
                if (promoMode == 1 && contentType == 0) {
                    enterScreen((byte) 9);
                } else {
                    enterScreen((byte) 8);
                }
            } else {
                exitGame();
            }

            clearKey(KEY_OK);
            return;
        }
        menuIndex = 0;
        if (!hasSaveGame) {
            trackSlot = 0;
        }

        nextInputTime = System.currentTimeMillis() + 0L;
        if (!fullGame) {
            tierIndex = 0;
        }

        loadMenuResources();
    }

    /**
     * Left and right move through the entries and stop at the ends; with promo mode 0 the last
     * reachable index is menuCount - 2, and indices from 4 up are shifted by one to skip the promo
     * entry, so index 4 opens entry 5 (settings) and index 5 opens entry 6 (exit prompt).
     */
    private static GameLogic updateMainMenu() {
        if (System.currentTimeMillis() > nextInputTime) {
            if (isKeyDown(KEY_LEFT)) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 0;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (isKeyDown(KEY_RIGHT)) {
                ++menuIndex;
                if (menuIndex >= menuCount) {
                    menuIndex = menuCount - 1;
                }

                if (promoMode == 0 && menuIndex >= menuCount - 1) {
                    menuIndex = menuCount - 2;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            }

            if (isKeyDown(KEY_FIRE) || isKeyDown(KEY_OK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                int item = menuIndex;
                // without the promo entry the items after it move up by one
                if (promoMode == 0 && item >= 4) {
                    item++;
                }

                switch (item) {
                    case 0:
                        // Entry 0 starts a career through the game menu; entry 1 sets up a quick
                        // race and goes straight to the career menu screen.
                        fullGame = true;
                        // Gives back the track slot stashed when a quick race was opened.
                        if (pendingSelection != -1) {
                            trackSlot = pendingSelection;
                            pendingSelection = -1;
                        }

                        nextScreen = 2;
                        fadeTo((byte) 14);
                        break;
                    case 1:
                        fullGame = false;
                        if (hasSaveGame) {
                            pendingSelection = trackSlot;
                        }

                        fadeTo((byte) 17);
                        break;
                    case 2:
                        enterScreen((byte) 7);
                        break;
                    case 3:
                        nextScreen = 12;
                        fadeTo((byte) 14);
                        break;
                    case 4:
                        if (promoMode == 1 && contentType == 0) {
                            enterScreen((byte) 9);
                            break;
                        }
                        enterScreen((byte) 8);
                        break;
                    case 5:
                        nextScreen = 6;
                        fadeTo((byte) 14);
                        break;
                    case 6:
                        showConfirm((byte) 1, Main.strings[76]);
                        break;
                    default:
                        break;
                }
            }

            // Cleared even when nothing matched, so a held key does not fire on the next screen.
            clearKey(KEY_FIRE | KEY_OK);
        }

        return menuLogic;
    }

    private static void paintMainMenu(Graphics graphics) {
        if (exitRequested) {
            return;
        }
        paintBackground(graphics);
        // Centres the title sprite: the subtraction binds before the shift, so x = (width - image
        // width) / 2.
        Draw.sprite(328, Layout.width() - Draw.images[Draw.frames[328][0]][0].getWidth() >> 1,
                (Layout.height() >> 3) + (Layout.height() >> 4), 0, 0);
        graphics.setColor(16777215);
        int item = menuIndex;
        if (promoMode == 0 && item >= 4) {
            item++;
        }

        Draw.text(graphics, 2, Main.strings[menuOrder[item]], Layout.centerX(), menuTitleY, 3);
        if (menuIndex != 0) {
            arrowSprite.draw(graphics, 0, System.currentTimeMillis(), arrowCenterX - 14, menuY, 0, true);
        }

        // The right arrow hides on the last reachable entry, which is one earlier when the promo
        // entry is hidden.
        if (promoMode != 0 && menuIndex < menuCount - 1 || promoMode == 0 && menuIndex < menuCount - 2) {
            arrowSprite.draw(graphics, 1, System.currentTimeMillis(), arrowCenterX + 14, menuY, 0, true);
        }

        drawSoftKey(graphics, 2, leftSoftKeyX);
    }

    /**
     * Maps a label code to its string; unknown codes draw an empty string. An x below 120 draws
     * the text at x minus the offset, otherwise at x plus the offset, at row 260; on a 240-wide
     * layout leftSoftKeyX 21 gives 0 and rightSoftKeyX 219 gives 240.
     */
    public static void drawSoftKey(Graphics graphics, int label, int x) {
        String text = "";
        switch (label) {
            case 0:
                text = Main.strings[141];
                break;
            case 2:
                text = Main.strings[140];
                break;
            case 4:
                text = Main.strings[208];
                break;
            case 8:
                text = Main.strings[35];
                break;
            case 18:
                text = Main.strings[6];
                break;
            case 20:
                text = Main.strings[142];
                break;
            case 21:
                text = Main.strings[145];
                break;
            case 22:
                text = Main.strings[34];
                break;
            case 23:
                text = Main.strings[149];
                break;
            case 24:
                text = Main.strings[148];
                break;
            default:
                break;
        }

        int offset = (Layout.width() >> 5) * 3;
        Draw.text(graphics, 2, text, x < 120 ? x - offset : x + offset, 260, x < 120 ? 36 : 40);
    }

    /**
     * Replaces Draw's image set with the menu images and loads the menu sprites once until
     * menuLoaded is cleared.
     */
    private static void loadMenuResources() {
        if (!menuLoaded) {
            Draw.setImages(
                    new short[] { 7, 15, 11, 12, 51, 54, 50, 53, 8, 56, 63, 77, 64, 65, 62, 66, 61, 70, 80, 81, 85, 103, 107 });
            Draw.setLoading(true);
            Draw.loadAll();
            menuSprite = Main.loadSprite("menu.ajo");
            if (arrowSprite == null) {
                arrowSprite = Main.loadSprite("arrow.ajo");
            }

            selectSprite = Main.loadSprite("selecttrack.ajo");
            menuLoaded = true;
        }
    }

    private static void unloadMenuResources() {
        menuLoaded = false;
    }

    /**
     * After the delete prompt with yes, removes the store, clears all career state and rechecks
     * the store; otherwise starts the 500 ms store polling and resets the row.
     */
    private static void initGameMenu() {
        if (confirmPending && consumeConfirm()) {
            inTransition = false;
            deleteRecordStore("Dderby");
            resetProgress();
            checkSaveRecord();
            modeIndex = 0;
            return;
        }
        nextStoreCheckTime = System.currentTimeMillis() + 500L;
        modeIndex = 0;
        nextInputTime = System.currentTimeMillis() + 0L;
    }

    /**
     * Input is ignored while a transition or fade runs. While no save is loaded the store is
     * polled every 500 ms so hasSaveRecord follows it; row 1 only acts when a store exists.
     */
    private static GameLogic updateGameMenu() {
        if (!transitionOut && !fading) {
            advanceFrame();
            if (!hasSaveGame && System.currentTimeMillis() > nextStoreCheckTime) {
                checkSaveRecord();
                nextStoreCheckTime += 500L;
            }

            if (System.currentTimeMillis() > nextInputTime) {
                if (isKeyDown(KEY_DOWN)) {
                    ++modeIndex;
                    if (modeIndex >= 2) {
                        modeIndex = 1;
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                    resetPulse();
                } else if (isKeyDown(KEY_UP)) {
                    --modeIndex;
                    if (modeIndex < 0) {
                        modeIndex = 0;
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                    resetPulse();
                }

                if (isKeyDown(KEY_FIRE) || isKeyDown(KEY_OK)) {
                    if (modeIndex == 0) {
                        if (!hasSaveGame) {
                            // A new career zeroes points and money, re-seeds slots 0 and 1 of
                            // trackTable from sequenceTable rows 0 and 1, one byte at a time,
                            // restores the default name and goes back to tier 0; slots 2 to 4 keep
                            // their bytes.
                            bonusPoints = 0;

                            for (int slot = 0; slot < 2; ++slot) {
                                for (int stat = 0; stat < 5; ++stat) {
                                    System.arraycopy(sequenceTable[slot], stat, trackTable, slot * 5 + stat, 1);
                                }
                            }

                            playerName = new char[] { 'P', 'L', 'A', 'Y', 'E', 'R' };
                            tierIndex = 0;
                            levelInTier = 0;
                            inLevelView = false;
                            pendingTrack = false;
                            pendingHint = false;
                            Player.money = 0;
                            nextScreen = 17;
                            fadeTo((byte) 14);
                        } else {
                            nextScreen = 17;
                            fadeTo((byte) 14);
                        }
                    } else if (modeIndex == 1 && hasSaveRecord) {
                        showConfirm((byte) 2, Main.strings[75]);
                    }

                    clearKey(KEY_FIRE | KEY_OK);
                    nextInputTime = System.currentTimeMillis() + 0L;
                }

                if (isKeyDown(KEY_BACK)) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    fadeTo((byte) 1);
                }
            }
            return menuLogic;
        }

        return menuLogic;
    }

    /**
     * Row 0 reads as a new career or as the continue text with the saved name; the OK key hides on
     * row 1 when no store exists. During a transition only the loading text is drawn.
     */
    private static void paintGameMenu(Graphics graphics) {
        int width = Layout.width();
        paintBackground(graphics);
        Draw.text(graphics, 1, Main.strings[83], centerX, titleY, 1);
        drawSoftKey(graphics, 0, rightSoftKeyX);
        if (hasSaveRecord || modeIndex != 1) {
            drawSoftKey(graphics, 2, leftSoftKeyX);
        }

        if (!transitionOut) {
            Draw.fillBackground(0, Layout.height() >> 2, Layout.width(),
                    Layout.height() / 4 * 3 - Layout.height() / 4 + 27);
            Draw.tile(392, 0, Layout.height() >> 2);
            Draw.sprite(327, 0, Layout.height() >> 2, 0, 0);
            Draw.sprite(327, 0, (Layout.height() >> 2) * 3, 0, 0);
            drawHighlight(graphics, 0, firstRowY + rowSpacing * modeIndex - 2, Layout.width(),
                    Draw.fontHeights[2] - 2);

            Draw.sprite(391, width >> 3, firstRowY + rowSpacing * modeIndex, 0, 0);
            Draw.sprite(390, width - (width >> 3) - (width >> 6), firstRowY + rowSpacing * modeIndex, 0, 0);
            if (!hasSaveGame) {
                Draw.text(graphics, 2, Main.strings[32], width >> 1, firstRowY, 1);
            } else {
                // resetProgress leaves playerName null, so the default name is put back before
                // String.valueOf reads six characters.
                if (playerName == null || playerName.length < 6) {
                    playerName = new char[] { 'P', 'L', 'A', 'Y', 'E', 'R' };
                }

                Draw.text(graphics, 2, Main.strings[35] + " [" + String.valueOf(playerName) + "]", width >> 1, firstRowY, 1);
            }

            Draw.text(graphics, 2, Main.strings[34], width >> 1, firstRowY + rowSpacing, 1);
            return;
        }
        if (!hasSaveGame) {
            Draw.text(graphics, 2, Main.strings[72], Layout.centerX(), Layout.height() - (Layout.height() >> 3), 1);
        }

    }

    /**
     * Resets scrolling and confirmation, locks input for a career entered from the menu, and pulls
     * the selection back to the highest open level when it lies beyond it; highest level 7, for
     * example, gives tier 7 / 3 = 2 and level 7 % 3 = 1.
     */
    private static void initTrackSelect() {
        scrollOffset = 0;
        scrolling = false;
        nextInputTime = System.currentTimeMillis() + 0L;
        if (levelInTier != 0) {
            inLevelView = true;
        }

        inputLocked = fullGame && !justCompleted;
        justCompleted = false;
        inLevelView = false;
        pendingConfirm = false;
        pulseAlpha = 128;
        pulseUp = false;
        hintUntilTime = 0L;
        if (hasNewTier) {
            scrollTarget = (byte) ((currentLevel + 3) / 3 * 3);
        } else if (hasNewLevel) {
            scrollTarget = (byte) (currentLevel + 1);
        }

        if (tierIndex * 3 + levelInTier > highestUnlocked() && fullGame) {
            levelInTier = (byte) (highestUnlocked() % 3);
            tierIndex = (byte) (highestUnlocked() / 3);
        }
    }

    /**
     * The tier scroll moves 40 pixels every 50 ms until it covers the screen width. A level
     * accepted in the last frame starts the race: quick races and the cheat return raceLogic at
     * once, careers recheck the lock, save and enter screen 16.
     */
    private static GameLogic updateTrackSelect() {
        advanceFrame();
        if (System.currentTimeMillis() > scrollNextTime) {
            scrollOffset += 40;
            if (scrollOffset >= Layout.width()) {
                scrolling = false;
            }

            scrollNextTime = System.currentTimeMillis() + 50L;
        }

        if (hintUntilTime != 0L) {
            if (System.currentTimeMillis() > hintUntilTime) {
                hintUntilTime = 0L;
            } else {
                System.currentTimeMillis();
            }
        }

        if (pendingConfirm) {
            byte selected = getSelectedIndex();
            if (!fullGame || cheatEnabled) {
                currentLevel = selected;
                inLevelView = false;
                Player.active = false;
                return raceLogic;
            }

            if (isLevelUnlocked(selected)) {
                currentLevel = selected;
                inLevelView = false;
                saveGame();
                enterScreen((byte) 16);
            } else {
                pendingConfirm = false;
            }

            Player.active = false;
        }

        if (System.currentTimeMillis() > nextInputTime) {
            if (!inputLocked) {
                if (inLevelView) {
                    // Up and down wrap through the tier's levels; the ticker restarts from the
                    // right edge and the highlight flashes.
                    if (isKeyDown(KEY_UP)) {
                        levelInTier--;
                        if (levelInTier < 0) {
                            levelInTier = (byte) (tierLevelCount - 1);
                        }

                        nextInputTime = System.currentTimeMillis() + 0L;
                        resetPulse();
                        textX = Layout.width();
                    } else if (isKeyDown(KEY_DOWN)) {
                        levelInTier++;
                        if (levelInTier >= tierLevelCount) {
                            levelInTier = 0;
                        }

                        nextInputTime = System.currentTimeMillis() + 0L;
                        resetPulse();
                        textX = Layout.width();
                    }
                } else {
                    // Left and right move one tier, clamped to 0..5; the scroll animation starts
                    // only when the tier really changed, and the level resets to 0.
                    if (isKeyDown(KEY_LEFT) && !scrolling) {
                        tierIndex--;
                        if (tierIndex < 0) {
                            tierIndex = 0;
                        } else {
                            scrollOffset = 0;
                            scrolling = true;
                        }

                        levelInTier = 0;
                        tierLevelCount = (byte) modeTable[tierIndex].length;
                        nextInputTime = System.currentTimeMillis() + 0L;
                    } else if (isKeyDown(KEY_RIGHT) && !scrolling) {
                        tierIndex++;
                        if (tierIndex > (byte) modeTable.length - 1) {
                            tierIndex = (byte) (modeTable.length - 1);
                        } else {
                            scrollOffset = 0;
                            scrolling = true;
                        }

                        levelInTier = 0;
                        tierLevelCount = (byte) modeTable[tierIndex].length;
                        nextInputTime = System.currentTimeMillis() + 0L;
                    }
                }
            }

            if (isKeyDown(KEY_FIRE) || isKeyDown(KEY_OK)) {
                nextInputTime = System.currentTimeMillis() + 0L + 0L;
                // When input is locked the first press only unlocks it; in the level list a press
                // accepts an open level; on the map it opens the tier if any of its three levels
                // is open.
                if (inputLocked) {
                    inputLocked = false;
                } else if (inLevelView) {
                    byte selected = getSelectedIndex();
                    if (!fullGame || cheatEnabled || isLevelUnlocked(selected)) {
                        pendingConfirm = true;
                    }

                    // First level of the selected tier; the new-level marker clears when that
                    // equals currentLevel + 1 and the chosen level is open.
                    byte tierStart = (byte) (getSelectedIndex() - levelInTier);
                    if (pendingTrack && tierStart == currentLevel + 1 && isLevelUnlocked(selected)) {
                        pendingTrack = false;
                    }
                } else {
                    boolean firstOpen = isLevelUnlocked((byte) (getSelectedIndex() - levelInTier));
                    boolean secondOpen = isLevelUnlocked((byte) (getSelectedIndex() + 1 - levelInTier));
                    boolean thirdOpen = isLevelUnlocked((byte) (getSelectedIndex() + 2 - levelInTier));
                    boolean open = true;
                    if (!firstOpen && fullGame && !secondOpen && !thirdOpen && !cheatEnabled) {
                        open = false;
                    }

                    if (open) {
                        inLevelView = true;
                        textX = Layout.width();
                        if (pendingHint && tierIndex == currentLevel / 3 + 1) {
                            pendingHint = false;
                        }

                        tierLevelCount = (byte) modeTable[tierIndex].length;
                    }
                }

                hintUntilTime = System.currentTimeMillis() + 1024L;
                clearKey(KEY_FIRE | KEY_OK);
            }

            // Back closes the level list back to the map, or from the map fades to the shop
            // screen.
            if (isKeyDown(KEY_BACK)) {
                nextInputTime = System.currentTimeMillis() + 0L + 0L;
                if (inLevelView) {
                    inLevelView = false;
                    levelInTier = 0;
                } else {
                    fadeTo((byte) 20);
                }

                hintUntilTime = System.currentTimeMillis() + 1024L;
                clearKey(KEY_BACK);
            }
        }

        return menuLogic;
    }

    private static void drawTicker(Graphics graphics, String text) {
        // The big font's cursor is saved and put back so the ticker does not move text drawn later
        // with the same font.
        int savedCursor = Main.bigFont.cursorX;
        String upper = text.toUpperCase();
        // scroll left and wrap once the text has left the screen
        textX = textX + Main.bigFont.drawString(graphics, upper, textX,
                listEndY + smallGap + Main.bigFont.lineHeight + Main.bigFont.baseline, 20) < 0 ? Layout.width() : textX - 4;
        Main.bigFont.cursorX = savedCursor;
    }

    /**
     * Shows the select key only when something can be chosen. The map draws each tier button
     * scaled from buttonPositions by width / 176; on a 240-wide layout tier 0 lands at x 96 * 240
     * / 176 = 130, and its y offset uses the divisor 176 as well, while other widths divide y by
     * the width.
     */
    private static void paintTrackSelect(Graphics graphics) {
        paintBackground(graphics);
        graphics.setColor(16777215);
        int width = Layout.width();
        int height = Layout.height();
        if (pendingConfirm) {
            Draw.text(Draw.graphics, 2, Main.strings[73], width >> 1, height - (height >> 3), 1);
        }

        drawSoftKey(graphics, 0, rightSoftKeyX);
        boolean canSelect = true;
        if (!inputLocked) {
            boolean firstOpen = isLevelUnlocked((byte) (getSelectedIndex() - levelInTier));
            boolean secondOpen = isLevelUnlocked((byte) (getSelectedIndex() + 1 - levelInTier));
            boolean thirdOpen = isLevelUnlocked((byte) (getSelectedIndex() + 2 - levelInTier));
            if (!firstOpen && fullGame && !secondOpen && !thirdOpen && !cheatEnabled) {
                canSelect = false;
            }
        }

        if (!isLevelUnlocked(getSelectedIndex()) && fullGame && !cheatEnabled) {
            canSelect = false;
        }

        if (canSelect) {
            drawSoftKey(graphics, 2, leftSoftKeyX);
        }

        // Cleared on every paint, so the left/right block set by a tier change lasts only until
        // the next frame is drawn.
        scrolling = false;
        if (!inLevelView) {
            Draw.sprite(iconIds[0], 0, topY + 9 + smallGap, 0, 0);

            for (int tier = 0; tier < iconIds.length; ++tier) {
                int frame = !isLevelUnlocked((byte) (tier * 3)) && fullGame ? 0 : 1;
                int divisor = 176;
                if (Layout.width() != 240) {
                    divisor = Layout.width();
                }

                selectSprite.draw(graphics, frame, System.currentTimeMillis(), buttonPositions[tier * 2] * Layout.width() / 176,
                        topY + 9 + smallGap + buttonPositions[tier * 2 + 1] * Layout.width() / divisor, 0, true);
                if (fullGame) {
                    // The last tier is marked once open; any other tier is marked when its first
                    // level is open and the next tier's first level is not.
                    if (tier == iconIds.length - 1 && isLevelUnlocked((byte) (tier * 3))) {
                        selectSprite.draw(graphics, 2, System.currentTimeMillis(), buttonPositions[tier * 2] * Layout.width() / 176,
                                topY + 9 + smallGap + buttonPositions[tier * 2 + 1] * Layout.width() / divisor, 0, true);
                    } else if (isLevelUnlocked((byte) (tier * 3)) && !isLevelUnlocked((byte) ((tier + 1) * 3))) {
                        selectSprite.draw(graphics, 2, System.currentTimeMillis(), buttonPositions[tier * 2] * Layout.width() / 176,
                                topY + 9 + smallGap + buttonPositions[tier * 2 + 1] * Layout.width() / divisor, 0, true);
                    }
                }

                if (tier == tierIndex) {
                    selectSprite.draw(graphics, 3, System.currentTimeMillis(), buttonPositions[tier * 2] * Layout.width() / 176,
                            topY + 9 + smallGap + buttonPositions[tier * 2 + 1] * Layout.width() / divisor, 0, true);
                }
            }
        } else {
            graphics.setClip(0, topY + 9, width, (height >> 2) + (height >> 3));
            Draw.fillBackground(0, Layout.height() >> 2, Layout.width(), Layout.height() / 4 * 3 - Layout.height() / 4);
            Draw.tile(392, 0, Layout.height() >> 2);
        }

        if (!inLevelView) {
            Draw.text(graphics, 1, Main.strings[tierLabelIds[tierIndex]], width >> 1, listEndY + smallGap, 1);
        }

        boolean locked = false;
        if (!isLevelUnlocked(getSelectedIndex()) && fullGame && !cheatEnabled) {
            locked = true;
        }

        if (!inLevelView && locked) {
            Draw.sprite(510, width >> 1, listEndY + smallGap + Draw.frames[510][4], 0, 0);
        }

        // The locked message reports highest / 3 finished tiers and 3 - highest % 3 levels left,
        // adding plural endings; highest 7 gives 2 tiers and 2 levels. Once bit 18 is set the
        // whole message becomes the final text.
        if (inputLocked) {
            byte highest;
            int tiers = (highest = highestUnlocked()) / 3;
            StringBuffer buffer = new StringBuffer();
            buffer.append(Main.strings[statusLabelIds[0]]);
            buffer.append(tiers);
            buffer.append(Main.strings[statusLabelIds[1]]);
            buffer.append(tiers > 1 ? "s" : "");
            buffer.append(Main.strings[statusLabelIds[2]]);
            buffer.append(3 - highest % 3);
            buffer.append(Main.strings[statusLabelIds[3]]);
            if (3 - highest % 3 > 1) {
                buffer.append("s");
            }

            if (isLevelUnlocked(levelCount)) {
                buffer.delete(0, buffer.length());
                buffer.append(Main.strings[251]);
            }

            Draw.wrappedText(graphics, buffer.toString(), 1, (height >> 2) + Draw.fontHeights[2] - 3, width - 1, 2,
                    Draw.fontHeights[2] - 3, 0, buffer.length());
        } else if (!inLevelView) {
            if (tierIndex > 0) {
                Draw.sprite(388, 2, listEndY + smallGap, 0, 0);
            }

            if (tierIndex < (byte) modeTable.length - 1) {
                Draw.sprite(389, Layout.width() - 20, listEndY + smallGap, 0, 0);
            }
        }

        Draw.sprite(327, 0, topY + 1 + smallGap + 4, 0, 0);
        if (fullGame && inLevelView) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // The clip is widened to the full 240 by 260 area so the best-score and target line
            // can be drawn above the list clip, then restored.
            graphics.setClip(0, 0, 240, 260);
            Draw.fillAlpha(graphics, 0, topY - ((height >> 4) + (height >> 5)), width,
                    topY + 1 + smallGap - (topY - ((height >> 4) + (height >> 5))) + 1, -1157627904);
            Draw.text(graphics, 2, Main.strings[25] + Integer.toString(bestScores[tierIndex * 3 + levelInTier]), 2,
                    topY - ((height >> 4) + (height >> 6)), 4);
            Draw.text(graphics, 2, Main.strings[19] + Integer.toString(levelTargets[tierIndex * 3 + levelInTier]), width - 2,
                    topY - ((height >> 4) + (height >> 6)), 8);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        if (inLevelView) {
            // Rows are 18 pixels apart, starting one row below listY.
            drawHighlight(graphics, 0, listY + 18 * (levelInTier + 1) + 3 + 1, width, Draw.fontHeights[2] - 2);

            for (int row = 0; row < tierLevelCount; ++row) {
                byte level = (byte) (getSelectedIndex() - levelInTier + row);
                Draw.text(graphics, 1, Main.strings[modeTable[tierIndex][row]], width >> 1, listY + 18 * (row + 1), 1);
                if (!isLevelUnlocked(level) && fullGame && !cheatEnabled) {
                    Draw.sprite(510, width >> 1, listY + (18 * (row + 1) + 12), 0, 0);
                }
            }

            drawTicker(graphics, Main.strings[133 + levelInTier]);
        }

        if (inLevelView) {
            Draw.text(graphics, 1, Main.strings[248], centerX, titleY, 1);
            return;
        }
        if (fullGame) {
            Draw.text(graphics, 1, Main.strings[77], centerX, titleY, 1);
            return;
        }
        Draw.text(graphics, 1, Main.strings[78], centerX, titleY, 1);
    }

    /**
     * Level index = tierIndex * 3 + levelInTier, built by adding 3 per tier; tier 4 level 2 gives
     * 14.
     */
    private static byte getSelectedIndex() {
        byte index = 0;

        for (int tier = 0; tier < tierIndex; ++tier) {
            index += 3;
        }

        return (byte) (index + levelInTier);
    }

    /**
     * Loads the active slot's stats into trackValues and editBuffer and starts the budget from
     * bonusPoints, or 20 under the cheat.
     */
    private static void initGarage() {
        System.arraycopy(trackTable, trackSlot * 5, trackValues, 0, trackValues.length);
        System.arraycopy(trackValues, 0, editBuffer, 0, editBuffer.length);
        nextInputTime = System.currentTimeMillis() + 0L;
        Draw.images[63][0].getWidth();
        editBudget = bonusPoints;
        if (cheatEnabled && editBudget < 20) {
            editBudget = 20;
        }

        editConfirmed = false;
    }

    /**
     * A confirmed edit copies editBuffer into trackValues and the active slot of trackTable,
     * returns the budget to bonusPoints, saves and leaves. Raising a stat below 8 costs
     * TrackRace.upgradeCosts[current value]; lowering only goes down to the value on entry and
     * refunds upgradeCosts[value - 1], so raising 3 to 4 and lowering again gives back exactly
     * what was paid.
     */
    private static GameLogic updateGarage() {
        if (editConfirmed) {
            System.arraycopy(editBuffer, 0, trackValues, 0, trackValues.length);
            bonusPoints = editBudget;

            for (int stat = 0; stat < 5; ++stat) {
                System.arraycopy(trackValues, stat, trackTable, trackSlot * 5 + stat, 1);
            }

            saveGame();
            nextScreen = 17;
            fadeTo((byte) 14);
        }

        advanceFrame();
        if (System.currentTimeMillis() > nextInputTime) {
            int cursor = editCursor;
            if (isKeyDown(KEY_DOWN)) {
                if (++cursor >= 5) {
                    cursor = 0;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (isKeyDown(KEY_UP)) {
                if (--cursor < 0) {
                    cursor = 4;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (isKeyDown(KEY_RIGHT) || isKeyDown(KEY_FIRE)) {
                if (editBuffer[cursor] < 8) {
                    byte cost = TrackRace.upgradeCosts[editBuffer[cursor]];
                    if (editBudget >= cost) {
                        editBuffer[cursor]++;
                        editBudget -= cost;
                    }
                }

                nextInputTime = System.currentTimeMillis() + 0L;
                clearKey(KEY_FIRE | KEY_OK);
            } else if (isKeyDown(KEY_LEFT)) {
                if (editBuffer[cursor] > trackValues[cursor]) {
                    byte refund = TrackRace.upgradeCosts[editBuffer[cursor] - 1];
                    editBuffer[cursor]--;
                    editBudget += refund;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            }

            editCursor = (byte) cursor;
            if (isKeyDown(KEY_OK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                editConfirmed = true;
            } else if (isKeyDown(KEY_BACK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                nextScreen = 17;
                fadeTo((byte) 14);
            }
        }

        return menuLogic;
    }

    /**
     * Draws five bars 29 pixels apart, each 8 * barHeight wide with value * barHeight - 3 pixels
     * filled, plus row arrows, the remaining budget and the stat labels.
     */
    private static void paintGarage(Graphics graphics) {
        int width = Layout.width();
        int height = Layout.height();
        paintBackground(graphics);
        int textX = width >> 1;
        byte[] values = editBuffer;
        int top = 100 - (height >> 5) - 29;
        Draw.text(graphics, 1, Main.strings[79], centerX, titleY, 1);
        int cursorY = top + (height >> 5) + 29 * (editCursor + 1);
        int barWidth = 8 * barHeight;
        int barX = width - barWidth >> 1;

        for (int stat = 0; stat < 5; ++stat) {
            int barY = top + (height >> 5) + 29 * (stat + 1) + 14 + 6;
            graphics.setColor(5069164);
            graphics.fillRect(barX, barY - barHeight / 2, barWidth, barHeight);
            graphics.setColor(11184810);
            graphics.drawRect(barX, barY - barHeight / 2, barWidth, barHeight);
            graphics.setColor(1964554);
            graphics.fillRect(barX + 2, barY - barHeight / 2 + 2, values[stat] * barHeight - 4 + 1, barHeight - 4 + 1);
        }

        Draw.sprite(390, barX - 10, cursorY + 14, 0, 0);
        Draw.sprite(391, width - barX + 10, cursorY + 14, 0, 0);
        graphics.setColor(16777215);
        Draw.text(graphics, 2, Main.strings[31] + " " + editBudget, textX, top + (height >> 5) + 14, 1);
        Draw.text(graphics, 2, Main.strings[7], textX, top + (height >> 5) + 29, 1);
        Draw.text(graphics, 2, Main.strings[8], textX, top + (height >> 5) + 58, 1);
        Draw.text(graphics, 2, Main.strings[9], textX, top + (height >> 5) + 87, 1);
        Draw.text(graphics, 2, Main.strings[10], textX, top + (height >> 5) + 116, 1);
        Draw.text(graphics, 2, Main.strings[11], textX, top + (height >> 5) + 145, 1);
        drawSoftKey(graphics, 0, rightSoftKeyX);
        drawSoftKey(graphics, 2, leftSoftKeyX);
        if (editConfirmed) {
            Draw.text(Draw.graphics, 2, Main.strings[73], width >> 1, height - (height >> 3), 1);
        }

    }

    private static void initSettings() {
        nextInputTime = System.currentTimeMillis() + 0L;
    }

    /**
     * On the language row left raises languageIndex and right lowers it, wrapping in 0..4, and
     * select also raises it; the strings reload at once so the screen redraws in the new language.
     */
    private static GameLogic updateSettings() {
        if (!transitionOut && !fading) {
            advanceFrame();
            if (System.currentTimeMillis() > nextInputTime) {
                if (isKeyDown(KEY_DOWN)) {
                    ++settingsRow;
                    if (settingsRow >= 2) {
                        settingsRow = 0;
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                } else if (isKeyDown(KEY_UP)) {
                    --settingsRow;
                    if (settingsRow < 0) {
                        settingsRow = 1;
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                }

                if (isKeyDown(KEY_LEFT) || isKeyDown(KEY_RIGHT)) {
                    if (settingsRow == 0) {
                        toggleSound();
                    } else {
                        if (isKeyDown(KEY_LEFT)) {
                            ++languageIndex;
                            if (languageIndex >= 5) {
                                languageIndex = 0;
                            }
                        } else if (isKeyDown(KEY_RIGHT)) {
                            --languageIndex;
                            if (languageIndex < 0) {
                                languageIndex = 4;
                            }
                        }

                        Main.strings = loadStrings(languageFiles[languageIndex]);
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                }

                if (isKeyDown(KEY_FIRE) || isKeyDown(KEY_OK)) {
                    if (settingsRow == 0) {
                        toggleSound();
                    } else {
                        ++languageIndex;
                        if (languageIndex >= 5) {
                            languageIndex = 0;
                        }

                        Main.strings = loadStrings(languageFiles[languageIndex]);
                    }
                }

                if (isKeyDown(KEY_BACK)) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    fadeTo((byte) 1);
                }
            }
            return menuLogic;
        }

        return menuLogic;
    }

    /**
     * Stops any music, then when sound is now on plays track 1 in a loop on the settings screen of
     * this logic, otherwise track 2 once.
     */
    public static void toggleSound() {
        soundOn = !soundOn;
        Manager.getInstance().stop();
        if (soundOn) {
            Manager manager;
            int track;
            boolean loop;
            if (Main.currentLogic() == menuLogic && screenState == 6) {
                manager = Manager.getInstance();
                track = 1;
                loop = true;
            } else {
                manager = Manager.getInstance();
                track = 2;
                loop = false;
            }
            manager.playLoop(track, loop);
        }

    }

    /**
     * The sound state picks string 16 when on and 17 when off (12 + 4 or 12 + 5).
     */
    private static void paintSettings(Graphics graphics) {
        paintBackground(graphics);
        int textX = Layout.centerX();
        Draw.text(graphics, 1, Main.strings[12], centerX, titleY, 1);
        drawSoftKey(graphics, 24, leftSoftKeyX);
        drawSoftKey(graphics, 0, rightSoftKeyX);
        if (!transitionOut) {
            drawPanel();
            drawHighlight(graphics, 0, menuStartY + 18 * (2 * settingsRow + 2) - 2, Layout.width(), Draw.fontHeights[2] - 2);
            int soundLabel = soundOn ? 4 : 5;
            int rowY = menuStartY + 18;
            Draw.text(graphics, 2, Main.strings[89], textX, rowY, 1);
            rowY += 18;
            Draw.text(graphics, 2, Main.strings[14] + Main.strings[12 + soundLabel], textX, rowY, 1);
            if (settingsRow == 0) {
                Draw.sprite(390, Layout.width() >> 2, rowY, 0, 0);
                Draw.sprite(391, Layout.width() - (Layout.width() >> 2), rowY, 0, 0);
            }

            int languageY = menuStartY + 54;
            Draw.text(graphics, 2, Main.strings[15], textX, languageY, 1);
            languageY += 18;
            Draw.text(graphics, 2, Main.strings[100 + languageIndex], menuCenterX, languageY, 1);
            if (settingsRow == 1) {
                Draw.sprite(390, Layout.width() >> 2, languageY, 0, 0);
                Draw.sprite(391, Layout.width() - (Layout.width() >> 2), languageY, 0, 0);
            }
        }

    }

    /**
     * After the save prompt a yes saves and fades to the game menu, a no fades without saving;
     * updateConfirm always answers this prompt with yes. Then copies the name into the editor,
     * stopping when playerName is null.
     */
    private static void initCareerMenu() {
        careerMenuSelection = 0;
        nextInputTime = System.currentTimeMillis() + 0L;
        if (confirmPending) {
            if (consumeConfirm()) {
                inTransition = false;
                saveGame();
                fadeTo((byte) 2);
                return;
            }

            if (!consumeConfirm()) {
                inTransition = false;
                fadeTo((byte) 2);
            }
        }

        for (int i = 0; i < 6 && playerName != null; ++i) {
            nameChars[i] = playerName[i];
        }

    }

    /**
     * While editing the name, left and right move the cursor within six letters, up and down step
     * the letter through the big font's glyph list with wraparound, back writes a space and select
     * ends editing. Otherwise up and down move through entries 0, 2, 3 and 4 with wraparound, or
     * stay on entry 0 in a quick race.
     */
    private static GameLogic updateCareerMenu() {
        advanceFrame();
        if (System.currentTimeMillis() > nextInputTime) {
            if (editingName) {
                if (isKeyDown(KEY_RIGHT)) {
                    ++nameCursor;
                    if (nameCursor > (byte) (nameChars.length - 1)) {
                        nameCursor = (byte) (nameChars.length - 1);
                        resetPulse();
                    }
                }

                if (isKeyDown(KEY_LEFT)) {
                    --nameCursor;
                    if (nameCursor < 0) {
                        nameCursor = 0;
                        resetPulse();
                    }
                }

                if (isKeyDown(KEY_UP)) {
                    int glyph = Main.bigFont.findGlyphIndex(nameChars[nameCursor], 0, Main.bigFont.chars.length - 1);
                    ++glyph;
                    if (glyph == Main.bigFont.chars.length) {
                        glyph = 0;
                    }

                    nameChars[nameCursor] = Main.bigFont.chars[glyph];
                    resetPulse();
                }

                if (isKeyDown(KEY_DOWN)) {
                    int glyph = Main.bigFont.findGlyphIndex(nameChars[nameCursor], 0, Main.bigFont.chars.length - 1);
                    if (--glyph < 0) {
                        glyph = Main.bigFont.chars.length - 1;
                    }

                    nameChars[nameCursor] = Main.bigFont.chars[glyph];
                    resetPulse();
                }

                if (isKeyDown(KEY_FIRE) || isKeyDown(KEY_OK)) {
                    editingName = false;
                    // Makes playerName the same array as nameChars, so later edits change the name
                    // without another commit.
                    playerName = nameChars;
                    clearKey(KEY_FIRE | KEY_OK);
                }

                if (isKeyDown(KEY_BACK)) {
                    nameChars[nameCursor] = ' ';
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            } else {
                if (isKeyDown(KEY_UP)) {
                    --careerMenuSelection;
                    // entry 1 is not shown
                    if (careerMenuSelection == 1) {
                        --careerMenuSelection;
                    }

                    if (!fullGame && careerMenuSelection < 0) {
                        careerMenuSelection = 0;
                    }

                    if (!fullGame) {
                        if (careerMenuSelection < 0) {
                            careerMenuSelection = 1;
                        }
                    } else if (careerMenuSelection < 0) {
                        careerMenuSelection = 4;
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                    resetPulse();
                } else if (isKeyDown(KEY_DOWN)) {
                    ++careerMenuSelection;
                    if (careerMenuSelection == 1) {
                        ++careerMenuSelection;
                    }

                    if (careerMenuSelection >= 5) {
                        careerMenuSelection = 0;
                    }

                    if (!fullGame && careerMenuSelection >= 2) {
                        careerMenuSelection = 0;
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                    resetPulse();
                } else if (isKeyDown(KEY_FIRE) || isKeyDown(KEY_OK)) {
                    // Entry 0 goes to the shop, 2 opens the garage directly, 3 fades to the stats
                    // screen and 4 starts the name editor.
                    if (careerMenuSelection == 0) {
                        fadeTo((byte) 20);
                    } else if (careerMenuSelection == 2) {
                        pendingAchievement = false;
                        enterScreen((byte) 5);
                    } else if (careerMenuSelection == 3) {
                        fadeTo((byte) 19);
                    } else if (careerMenuSelection == 4) {
                        editingName = true;
                    }

                    clearKey(KEY_FIRE | KEY_OK);
                }

                if (isKeyDown(KEY_BACK)) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    // A career asks through the save prompt before leaving; a quick race returns
                    // to the main menu.
                    if (fullGame) {
                        showConfirm((byte) 17, Main.strings[74]);
                    } else {
                        fadeTo((byte) 1);
                    }
                }
            }
        }

        return menuLogic;
    }

    /**
     * A career shows four rows with the selected row highlighted, rows being entry - 1 for entries
     * above 1; a quick race shows only entry 0 two rows lower. The name editor draws six letters
     * with a highlight and triangles above and below the cursor, and hides the confirm key while
     * the name is all spaces.
     */
    private static void paintCareerMenu(Graphics graphics) {
        int width = Layout.width();
        int height = Layout.height();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        paintBackground(graphics);
        if (!transitionOut) {
            drawPanel();
            int arrowSpriteId;
            int arrowX;
            int baseY;
            int offsetY;
            if (fullGame) {
                int row = careerMenuSelection > 1 ? careerMenuSelection - 1 : careerMenuSelection;
                if (!editingName) {
                    drawHighlight(graphics, 0, listStartY + rowHeight * row - 2, Layout.width(), Draw.fontHeights[2] - 2);
                }

                Draw.sprite(391, width >> 4, listStartY + rowHeight * row, 0, 0);
                arrowSpriteId = 390;
                arrowX = width - (width >> 4) - (width >> 6);
                baseY = listStartY;
                offsetY = rowHeight * row;
            } else {
                drawHighlight(graphics, 0, listStartY + rowHeight * careerMenuSelection + (rowHeight << 1) - 2, Layout.width(),
                        Draw.fontHeights[2] - 2);
                Draw.sprite(391, width >> 4, listStartY + rowHeight * careerMenuSelection + (rowHeight << 1), 0, 0);
                arrowSpriteId = 390;
                arrowX = width - (width >> 4);
                baseY = listStartY + rowHeight * careerMenuSelection;
                offsetY = rowHeight << 1;
            }

            Draw.sprite(arrowSpriteId, arrowX, baseY + offsetY, 0, 0);
            if (fullGame) {
                Draw.text(graphics, 2, Main.strings[38], width >> 1, listStartY, 1);
            } else {
                Draw.text(graphics, 2, Main.strings[38], width >> 1, listStartY + (rowHeight << 1), 1);
            }

            if (fullGame) {
                if (pendingAchievement) {
                    drawAlert(graphics, 0, listStartY + rowHeight * 2 - 2 - rowHeight, width, Draw.fontHeights[2] - 2);
                }

                Draw.text(graphics, 2, Main.strings[39], width >> 1, listStartY + rowHeight * 2 - rowHeight, 1);
                Draw.text(graphics, 2, Main.strings[40], width >> 1, listStartY + rowHeight * 3 - rowHeight, 1);
                Draw.text(graphics, 2, Main.strings[37], width >> 1, listStartY + rowHeight * 4 - rowHeight, 1);
            }

            if (editingName) {
                int cursorX = (width >> 2) + charSpacing * (nameCursor + 1) - (width >> 6);
                int nameY = titleY + (height >> 5);
                int gap = (height >> 4) + (height >> 5);
                drawHighlight(graphics, (width >> 2) + charSpacing * (nameCursor + 1) - (width >> 5), nameY + (height >> 6),
                        width >> 4, Draw.fontHeights[2]);

                for (int i = 0; i < 6; ++i) {
                    Draw.text(graphics, 1, String.valueOf(nameChars[i]), (width >> 2) + charSpacing * (i + 1), nameY + (height >> 6), 1);
                }

                graphics.setColor(16671768);
                graphics.fillTriangle(cursorX, nameY, cursorX + (width >> 5), nameY, cursorX + (width >> 6), nameY - (height >> 5));
                gap += 10;
                graphics.fillTriangle(cursorX, nameY + gap, cursorX + (width >> 5), nameY + gap, cursorX + (width >> 6),
                        nameY + gap + (height >> 5));
            } else if (fullGame) {
                Draw.text(graphics, 1, String.valueOf(playerName), centerX, titleY, 1);
            } else {
                Draw.text(graphics, 1, Main.strings[87], centerX, titleY, 1);
            }

            if (editingName) {
                boolean hasText = false;

                for (int i = 0; i < nameChars.length; ++i) {
                    if (nameChars[i] != ' ') {
                        hasText = true;
                        break;
                    }
                }

                if (hasText) {
                    drawSoftKey(graphics, 22, rightSoftKeyX);
                }
            } else {
                drawSoftKey(graphics, 0, rightSoftKeyX);
            }

            drawSoftKey(graphics, 2, leftSoftKeyX);
        }

    }

    /**
     * Removes the old store and writes the data as the only record of a new one, giving up when
     * the store reports too little space or opening or writing fails; the store is closed in
     * every path.
     */
    private static boolean writeRecord(byte[] data) {
        if (!deleteRecordStore("Dderby")) {
            return false;
        }
        recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("Dderby", true);
            if (data.length > recordStore.getSizeAvailable()) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }

                return false;
            }
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }

            return false;
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Missing-store and record-store errors both count as success, so callers go on as if no store
     * were left; only other exceptions return false.
     */
    private static boolean deleteRecordStore(String name) {
        try {
            if (recordStore != null) {
                RecordStore.deleteRecordStore(name);
                recordStore = null;
            }

            return true;
        } catch (RecordStoreNotFoundException e) {
            return true;
        } catch (RecordStoreException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the store without creating it, returns the last record (record ids start at 1), and
     * deletes the store when it is empty or cannot be read, returning null.
     */
    private static byte[] readRecord() {
        byte[] data = null;
        recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("Dderby", false);
            int numRecords;
            if ((numRecords = recordStore.getNumRecords()) == 0) {
                recordStore.closeRecordStore();
                deleteRecordStore("Dderby");
                return null;
            }

            for (int i = 0; i < numRecords; ++i) {
                data = recordStore.getRecord(i + 1);
            }

            recordStore.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            deleteRecordStore("Dderby");
            return null;
        } catch (Exception e) {
            deleteRecordStore("Dderby");
            return null;
        }
    }

    // int shift distances wrap at 32, so the eight bytes fold into an int
    private static int readLong(byte[] bytes, int offset) {
        // Each byte is masked to 0..255 before shifting; loadGame places the int result into
        // unlockMask.
        return ((bytes[offset] & 0xff) << 56) + ((bytes[offset + 1] & 0xff) << 48)
                + ((bytes[offset + 2] & 0xff) << 40) + ((bytes[offset + 3] & 0xff) << 32)
                + ((bytes[offset + 4] & 0xff) << 24) + ((bytes[offset + 5] & 0xff) << 16)
                + ((bytes[offset + 6] & 0xff) << 8) + (bytes[offset + 7] & 0xff);
    }

    /**
     * Big-endian read of four bytes; bytes 0x00 0x00 0x0B 0xB8 give 3000.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16)
                + ((bytes[offset + 2] & 0xff) << 8) + (bytes[offset + 3] & 0xff);
    }

    /**
     * Big-endian read of two bytes as an unsigned char.
     */
    private static char readChar(byte[] bytes, int offset) {
        return (char) (((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff));
    }

    private static byte readByte(byte[] bytes, int offset) {
        return bytes[offset];
    }

    /**
     * Writes eight bytes most significant first and returns 8 so saveGame can add it to its
     * offset.
     */
    private static int writeLong(long value, byte[] bytes, int offset) {
        bytes[offset++] = (byte) (value >> 56 & 0xffL);
        bytes[offset++] = (byte) (value >> 48 & 0xffL);
        bytes[offset++] = (byte) (value >> 40 & 0xffL);
        bytes[offset++] = (byte) (value >> 32 & 0xffL);
        bytes[offset++] = (byte) (value >> 24 & 0xffL);
        bytes[offset++] = (byte) (value >> 16 & 0xffL);
        bytes[offset++] = (byte) (value >> 8 & 0xffL);
        bytes[offset] = (byte) (value & 0xffL);
        return 8;
    }

    /**
     * Writes four bytes most significant first, the layout readInt reads back.
     */
    private static int writeInt(int value, byte[] bytes, int offset) {
        bytes[offset++] = (byte) (value >> 24 & 0xff);
        bytes[offset++] = (byte) (value >> 16 & 0xff);
        bytes[offset++] = (byte) (value >> 8 & 0xff);
        bytes[offset] = (byte) (value & 0xff);
        return 4;
    }

    private static int writeChar(char value, byte[] bytes, int offset) {
        bytes[offset++] = (byte) (value >> 8 & 0xff);
        bytes[offset] = (byte) (value & 0xff);
        return 2;
    }

    private static int writeByte(byte value, byte[] bytes, int offset) {
        bytes[offset] = value;
        return 1;
    }

    /**
     * Loads the slideshow images for mode 2, or the two static-page images for a static
     * single-page promo, once until slideshowLoaded is cleared; a single-link promo loads nothing.
     */
    private static void initPromo() {
        unloadMenuResources();
        slideIndex = 0;
        short[] images;
        if (promoMode == 2 && !slideshowLoaded) {
            images = new short[6];
            images[0] = 72;
            images[1] = 73;
            images[2] = 74;
            images[3] = 75;
            images[4] = 15;
            images[5] = 80;
        } else {
            if (promoMode != 1 || contentType != 1 || slideshowLoaded) {
                return;
            }

            images = new short[2];
            images[0] = 75;
            images[1] = 15;
        }

        Draw.addImages(images);
        Draw.setLoading(true);
        Draw.loadAll();
        slideshowLoaded = true;
    }

    /**
     * Left and right move between pages 0..slideCount. At the boot location select opens the link
     * screen and OK returns to the main menu; from the menu select or OK opens it and back
     * returns; at exit select or OK opens it and back quits.
     */
    private static GameLogic updatePromo() {
        if (System.currentTimeMillis() > nextInputTime) {
            if (isKeyDown(KEY_LEFT)) {
                if (slideIndex > 0) {
                    --slideIndex;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (isKeyDown(KEY_RIGHT)) {
                if (slideIndex < slideCount) {
                    ++slideIndex;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            }

            switch (promoLocation) {
                case 0:
                    if (isKeyDown(KEY_FIRE) && contentType == 0) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        enterScreen((byte) 9);
                        clearKey(KEY_FIRE | KEY_OK);
                    }

                    if (isKeyDown(KEY_OK)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        fadeTo((byte) 1);
                        slideshowLoaded = false;
                    }
                    break;
                case 1:
                    if (isKeyDown(KEY_FIRE) || isKeyDown(KEY_OK)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        if (contentType == 0) {
                            enterScreen((byte) 9);
                        }
                    }

                    if (isKeyDown(KEY_BACK)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        fadeTo((byte) 1);
                        slideshowLoaded = false;
                    }
                    break;
                case 2:
                    if (isKeyDown(KEY_FIRE) || isKeyDown(KEY_OK)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        if (contentType == 0) {
                            enterScreen((byte) 9);
                        }

                        clearKey(KEY_FIRE | KEY_OK);
                    }

                    if (isKeyDown(KEY_BACK)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        exitGame();
                    }
                    break;
                default:
                    break;
            }
        }

        return menuLogic;
    }

    /**
     * A single-link promo draws nothing here because it uses the link screen. Static pages draw
     * the optional image and a page counter; the slideshow draws sprite 374 + page with arrows and
     * its own counter.
     */
    private static void paintPromo(Graphics graphics) {
        if (promoMode == 1 && contentType == 0) {
            return;
        }
        int labelY = Layout.height() >> 3;
        int footerTextY = Layout.height() - (Layout.height() >> 4);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.width(), Layout.height());
        if (promoMode == 1 && contentType == 1) {
            if (hasImage) {
                Draw.sprite(377, 0, 0, 0, 0);
            }

            Draw.text(graphics, 2, Main.strings[209] + (slideIndex + 1) + "/" + (slideCount + 1), Layout.centerX(), footerTextY, 1);
        } else if (promoMode == 2) {
            Draw.sprite(374 + slideIndex, 0, 0, 0, 0);
            Draw.sprite(390, Layout.width() >> 2, footerTextY, 0, 0);
            Draw.sprite(391, Layout.width() - (Layout.width() >> 2), footerTextY, 0, 0);
            graphics.setColor(16777215);
            Draw.text(graphics, 2, Main.strings[210] + (slideIndex + 1) + "/" + (slideCount + 1), Layout.centerX(), footerTextY, 1);
        }

        Draw.text(graphics, 2, labelStrings[1], 120, labelY, 3);
        if (promoLocation == 1) {
            drawSoftKey(graphics, 0, rightSoftKeyX);
        } else if (promoLocation == 2) {
            drawSoftKey(graphics, 18, rightSoftKeyX);
        }

        if (contentType == 0 || promoLocation == 0) {
            drawSoftKey(graphics, 8, leftSoftKeyX);
        }

    }

    /**
     * Reads the promo settings from the app properties: mode Off, On or Slideshow, app state Open
     * or Close, type WAP or Static, up to four links, and the location Exit, Menu or Boot.
     * Unrecognised values keep the earlier value, and the promo is switched off when a link promo
     * lacks its links or when location and state clash.
     */
    private static void readPromoProperties() {
        promoMode = 0;
        String mode;
        if ((mode = ((MIDlet) Main.instance).getAppProperty("GMG-Modes")) == null) {
            mode = ((MIDlet) Main.instance).getAppProperty("GMG-Mode");
        }

        if (mode != null) {
            if (!mode.equals("Off") && !mode.equals("OFF") && !mode.equals("off")) {
                if (!mode.equals("On") && !mode.equals("ON") && !mode.equals("on")) {
                    if (mode.equals("Slideshow") || mode.equals("SLIDESHOW")) {
                        promoMode = 2;
                    }
                } else {
                    promoMode = 1;
                }
            } else {
                promoMode = 0;
            }
        }

        if (promoMode == 0) {
            return;
        }

        String appState;
        if ((appState = ((MIDlet) Main.instance).getAppProperty("GMG-AppState")) != null) {
            if (!appState.equals("Open") && !appState.equals("OPEN") && !appState.equals("open")) {
                if (appState.equals("Close") || appState.equals("CLOSE") || appState.equals("close")) {
                    openState = 0;
                }
            } else {
                openState = 1;
            }
        } else {
            openState = 0;
        }

        String type;
        if ((type = ((MIDlet) Main.instance).getAppProperty("GMG-Type")) != null) {
            if (!type.equals("WAP") && !type.equals("Wap") && !type.equals("wap")) {
                if (type.equals("Static") || type.equals("STATIC") || type.equals("static")) {
                    contentType = 1;
                }
            } else {
                contentType = 0;
            }
        } else {
            contentType = 0;
        }

        if (promoMode == 2) {
            // The last page index: 2 for a link slideshow, so updatePromoLink's slideIndex always
            // picks one of the three slide links, and 3 for static pages.
            slideCount = contentType == 0 ? 2 : 3;
        }

        serverUrls = new String[4];
        serverUrls[0] = ((MIDlet) Main.instance).getAppProperty("GMG-URL1");
        serverUrls[1] = ((MIDlet) Main.instance).getAppProperty("GMG-URL2");
        serverUrls[2] = ((MIDlet) Main.instance).getAppProperty("GMG-URL3");
        serverUrls[3] = ((MIDlet) Main.instance).getAppProperty("GMG-URL");

        for (int i = 0; i < 4; ++i) {
            // Links without the http scheme prefix get it added.
            if (serverUrls[i] != null && !serverUrls[i].startsWith("http://")) {
                serverUrls[i] = "http://" + serverUrls[i];
            }
        }

        if (serverUrls[3] != null) {
            labelStrings[4] = serverUrls[3];
        }

        // A link promo needs the single link in mode 1 and all three slide links in mode 2,
        // otherwise it is switched off.
        if (contentType == 0 && (promoMode == 1 && serverUrls[3] == null
                || promoMode == 2 && (serverUrls[0] == null || serverUrls[1] == null || serverUrls[2] == null))) {
            promoMode = 0;
            return;
        }

        String location;
        if ((location = ((MIDlet) Main.instance).getAppProperty("GMG-Location")) != null) {
            if (!location.equals("Exit") && !location.equals("EXIT") && !location.equals("exit")) {
                if (!location.equals("Menu") && !location.equals("MENU") && !location.equals("menu")) {
                    if (!location.equals("Boot") && !location.equals("BOOT") && !location.equals("boot")) {
                        promoLocation = 2;
                    } else {
                        promoLocation = 0;
                    }
                } else {
                    promoLocation = 1;
                }
            } else {
                promoLocation = 2;
            }

            // Exit with Open and Boot with Close are both rejected, leaving the promo off.
            if (promoLocation == 2 && openState == 1 || promoLocation == 0 && openState == 0) {
                promoMode = 0;
                return;
            }

            try {
                // getResourceAsStream returns null for a missing resource, which leaves hasImage
                // false.
                hasImage = GameCanvas.instance.getClass().getResourceAsStream("/imgt.png") != null;
                return;
            } catch (Exception e) {
                hasImage = false;
                return;
            }
        }
        promoLocation = 1;
    }

    /**
     * Gives every promo text a placeholder until loadStrings fills three of them.
     */
    private static void resetLabels() {
        for (int i = 0; i < labelStrings.length; ++i) {
            labelStrings[i] = "AAA";
        }

    }

    /**
     * Asks the platform to open the link, ignoring failures, then quits when the state is Close or
     * returns to the main menu.
     */
    private static void openUrl(String url) {
        try {
            ((MIDlet) Main.instance).platformRequest(url);
        } catch (Exception e) {
        }

        if (openState == 0) {
            Main.instance.quit();
            return;
        }
        fadeTo((byte) 1);
    }

    private static void initPromoLink() {
        nextInputTime = System.currentTimeMillis() + 0L;
    }

    /**
     * OK opens the single link in mode 1 or the current slide's link in mode 2. Back quits at the
     * exit location, returns to the slides in mode 2 and otherwise returns to the main menu.
     */
    private static GameLogic updatePromoLink() {
        if (System.currentTimeMillis() > nextInputTime) {
            if (isKeyDown(KEY_OK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                if (promoMode == 1) {
                    openUrl(serverUrls[3]);
                } else if (promoMode == 2) {
                    openUrl(serverUrls[slideIndex]);
                }

                if (openState == 0) {
                    exitGame();
                }

                clearKey(KEY_OK);
            }

            if (isKeyDown(KEY_BACK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                if (promoLocation == 2) {
                    exitGame();
                } else if (promoMode == 2) {
                    enterScreen((byte) 8);
                } else {
                    fadeTo((byte) 1);
                }
            }
        }

        return menuLogic;
    }

    /**
     * Shows one text when the game stays open after the link and another when it will quit.
     */
    private static void paintPromoLink(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.width(), Layout.height());
        drawSoftKey(graphics, 4, rightSoftKeyX);
        drawSoftKey(graphics, 2, leftSoftKeyX);
        graphics.setColor(16777215);
        if (openState == 1) {
            Draw.wrappedText(graphics, Main.strings[213], (Layout.width() >> 2) - (Layout.width() >> 4), Layout.centerY(),
                    (Layout.width() >> 1) + (Layout.width() >> 2), 2, Draw.fontHeights[2] - 3, 0, Main.strings[213].length());
            return;
        }
        if (openState == 0) {
            Draw.wrappedText(graphics, Main.strings[211], 2, Layout.centerY(), Layout.width() - 4, 2, Draw.fontHeights[2] - 3, 0,
                    Main.strings[211].length());
        }

    }

    private static void initHelp() {
        nextInputTime = System.currentTimeMillis() + 0L;
        helpPage = 0;
    }

    /**
     * Left and right move through the pages without wrapping; back fades to the main menu.
     */
    private static GameLogic updateHelp() {
        if (!transitionOut && !fading) {
            advanceFrame();
            if (System.currentTimeMillis() > nextInputTime) {
                if (isKeyDown(KEY_LEFT)) {
                    if (helpPage > 0) {
                        --helpPage;
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                } else if (isKeyDown(KEY_RIGHT)) {
                    if (helpPage < helpPageCount - 1) {
                        ++helpPage;
                    }

                    nextInputTime = System.currentTimeMillis() + 0L;
                }

                if (isKeyDown(KEY_BACK)) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    fadeTo((byte) 1);
                }
            }
            return menuLogic;
        }

        return menuLogic;
    }

    private static void paintHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.width(), Layout.height());
        int width = Layout.width();
        int height = Layout.height();
        Draw.text(graphics, 1, Main.strings[85], centerX, titleY, 1);
        drawSoftKey(graphics, 0, rightSoftKeyX);
        if (!transitionOut) {
            Draw.wrappedText(graphics, Main.strings[helpPageIds[helpPage]], 5, 0, width - 10, 2, lineHeight, 2,
                    Main.strings[helpPageIds[helpPage]].length());
        }

        Draw.text(graphics, 2, helpPage + 1 + "/" + helpPageCount, width - (width >> 2), height - (height >> 2) + (height >> 5), 1);
        if (helpPage > 0) {
            Draw.sprite(390, width - (width >> 2) - (width >> 3), height - (height >> 2) + (height >> 5), 0, 0);
        }

        if (helpPage < helpPageCount - 1) {
            Draw.sprite(391, width - (width >> 2) + (width >> 3), height - (height >> 2) + (height >> 5), 0, 0);
        }

    }

    /**
     * The first options screen after the intro; sound always starts off here.
     */
    private static void initOptions() {
        soundOn = false;
        nextInputTime = System.currentTimeMillis() + 0L;
        loadMenuResources();
    }

    /**
     * Up and down switch rows with a 200 ms repeat delay; on the language row left raises and
     * right lowers languageIndex, reloading strings, and on the sound row either key toggles
     * sound. Select continues to the promo when it is set to appear at boot, otherwise to the main
     * menu.
     */
    private static GameLogic updateOptions() {
        if (!transitionOut && !fading) {
            advanceFrame();
            if (System.currentTimeMillis() > nextInputTime) {
                if (isKeyDown(KEY_DOWN)) {
                    ++subMenuIndex;
                    if (subMenuIndex >= 2) {
                        subMenuIndex = 0;
                    }

                    nextInputTime = System.currentTimeMillis() + 200L;
                    resetPulse();
                } else if (isKeyDown(KEY_UP)) {
                    --subMenuIndex;
                    if (subMenuIndex < 0) {
                        subMenuIndex = 1;
                    }

                    nextInputTime = System.currentTimeMillis() + 200L;
                    resetPulse();
                }

                if (isKeyDown(KEY_LEFT)) {
                    if (subMenuIndex == 0) {
                        ++languageIndex;
                        if (languageIndex >= 5) {
                            languageIndex = 0;
                        }

                        Main.strings = loadStrings(languageFiles[languageIndex]);
                    } else if (subMenuIndex == 1) {
                        toggleSound();
                    }

                    nextInputTime = System.currentTimeMillis() + 200L;
                    resetPulse();
                } else if (isKeyDown(KEY_RIGHT)) {
                    if (subMenuIndex == 0) {
                        --languageIndex;
                        if (languageIndex < 0) {
                            languageIndex = 4;
                        }

                        Main.strings = loadStrings(languageFiles[languageIndex]);
                    } else if (subMenuIndex == 1) {
                        toggleSound();
                    }

                    nextInputTime = System.currentTimeMillis() + 200L;
                    resetPulse();
                }

                if (isKeyDown(KEY_OK) || isKeyDown(KEY_FIRE)) {
                    nextInputTime = System.currentTimeMillis() + 200L;
                    if (promoMode != 0) {
                        if (promoLocation == 0) {
                            if (promoMode == 1 && contentType == 0) {
                                enterScreen((byte) 9);
                            } else {
                                enterScreen((byte) 8);
                            }
                        } else {
                            fadeTo((byte) 1);
                        }
                    } else {
                        fadeTo((byte) 1);
                    }
                }
            }
            return menuLogic;
        }

        return menuLogic;
    }

    private static void paintOptions(Graphics graphics) {
        paintBackground(graphics);
        Draw.text(graphics, 1, Main.strings[82], centerX, titleY, 1);
        drawSoftKey(graphics, 8, leftSoftKeyX);
        if (!transitionOut) {
            drawPanel();
            Draw.text(graphics, 2, Main.strings[88], menuCenterX, menuTopY + menuRowHeight, 1);
            int languageY = menuTopY + menuRowHeight * 2;
            languageY += 5;
            if (subMenuIndex == 0) {
                drawHighlight(graphics, 0, languageY - 2, Layout.width(), Draw.fontHeights[2] - 2);
                Draw.sprite(390, Layout.width() >> 2, languageY, 0, 0);
                Draw.sprite(391, Layout.width() - (Layout.width() >> 2), languageY, 0, 0);
            }

            Draw.text(graphics, 2, Main.strings[100 + languageIndex], menuCenterX, languageY, 1);
            Draw.text(graphics, 2, Main.strings[89], menuCenterX, menuTopY + menuRowHeight * 4, 1);
            int soundY = menuTopY + menuRowHeight * 5;
            soundY += 5;
            if (subMenuIndex == 1) {
                drawHighlight(graphics, 0, soundY - 2, Layout.width(), Draw.fontHeights[2] - 2);
                Draw.sprite(390, Layout.width() >> 2, soundY, 0, 0);
                Draw.sprite(391, Layout.width() - (Layout.width() >> 2), soundY, 0, 0);
            }

            Draw.text(graphics, 2, soundOn ? Main.strings[16] : Main.strings[17], menuCenterX, soundY, 1);
        }

    }

    private static void initConfirm() {
        nextInputTime = System.currentTimeMillis() + 0L;
        confirmResult = false;
    }

    /**
     * Up and down wrap between the two answers; a press commits. The save prompt is recognised by
     * reference equality with Main.strings[74].
     */
    private static GameLogic updateConfirm() {
        advanceFrame();
        if (System.currentTimeMillis() > nextInputTime) {
            if (isKeyDown(KEY_UP)) {
                --confirmIndex;
                if (confirmIndex < 0) {
                    confirmIndex = 1;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (isKeyDown(KEY_DOWN)) {
                ++confirmIndex;
                if (confirmIndex >= 2) {
                    confirmIndex = 0;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
            }

            // the save prompt is answered without asking
            if (isKeyDown(KEY_FIRE | KEY_OK) || pendingMessage == Main.strings[74]) {
                if (pendingMessage == Main.strings[74]) {
                    confirmIndex = 1;
                }

                nextInputTime = System.currentTimeMillis() + 0L;
                clearKey(KEY_FIRE | KEY_OK);
                commitConfirm();
            }
        }

        return menuLogic;
    }

    /**
     * Leaves screenState at 11. The save prompt draws nothing so it passes unseen; otherwise draws
     * the message with the two answers, row 1 lower by 18 pixels, and the highlight on the chosen
     * one.
     */
    private static void paintConfirm(Graphics graphics) {
        screenState = pendingState;
        screenState = 11;
        if (pendingMessage == Main.strings[74]) {
            return;
        }
        int width = Layout.width();
        int height = Layout.height();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        Draw.fillBackground(0, Layout.height() >> 2, Layout.width(), Layout.height() / 4 * 3 - Layout.height() / 4 + 27);
        Draw.tile(392, 0, Layout.height() >> 2);
        Draw.sprite(327, 0, height >> 2, 0, 0);
        Draw.sprite(327, 0, (height >> 2) * 3 + 1, 0, 0);
        int arrowSpriteId;
        int arrowX;
        int arrowY;
        int arrowOffset;
        if (confirmIndex == 0) {
            drawHighlight(graphics, 0, height >> 1, width, Draw.fontHeights[2]);
            arrowSpriteId = 391;
            arrowX = width >> 2;
            arrowY = height >> 1;
            arrowOffset = 3;
        } else {
            drawHighlight(graphics, 0, (height >> 1) + 13 + 5, width, Draw.fontHeights[2]);
            arrowSpriteId = 391;
            arrowX = width >> 2;
            arrowY = (height >> 1) + 13 + 3;
            arrowOffset = 5;
        }

        Draw.sprite(arrowSpriteId, arrowX, arrowY + arrowOffset, 0, 0);
        Draw.text(graphics, 1, pendingMessage, width >> 1, (height >> 2) + (height >> 3), 1);
        Draw.text(graphics, 1, Main.strings[207], width >> 1, (height >> 1) - 4, 1);
        Draw.text(graphics, 1, Main.strings[206], width >> 1, (height >> 1) + 13 - 4 + 5, 1);
        drawSoftKey(graphics, 2, leftSoftKeyX);
    }

    /**
     * Remembers where to return and what to ask, then opens the prompt.
     */
    private static void showConfirm(byte returnState, String text) {
        pendingState = returnState;
        pendingMessage = text;
        enterScreen((byte) 11);
    }

    /**
     * Sets confirmPending before re-entering the return screen because that screen's init checks
     * it to read the answer.
     */
    private static void commitConfirm() {
        confirmResult = confirmIndex != 0;
        confirmPending = true;
        enterScreen(pendingState);
    }

    /**
     * Clears the flag so a later ordinary entry to the same screen is not taken for an answer.
     */
    private static boolean consumeConfirm() {
        confirmPending = false;
        return confirmResult;
    }

    /**
     * Marks the transition as running and loads the menu images when heading for the first options
     * screen or the results screen.
     */
    private static void initTransition() {
        nextInputTime = System.currentTimeMillis() + 0L;
        transitionOut = true;
        if (nextScreen == 10 || nextScreen == 13) {
            loadMenuResources();
        }

        System.currentTimeMillis();
    }

    private static void startTransition(byte screen) {
        nextScreen = screen;
        enterScreen((byte) 14);
    }

    /**
     * fadeIn is set on entry, so each step, at most every 5 ms, adds 10 to fadeProgress, and once
     * it reaches width / 4 (60 on a 240-wide layout, after six steps) the target screen is
     * entered.
     */
    private static GameLogic updateTransition() {
        fadeIn = true;
        if (System.currentTimeMillis() > fadeNextTime) {
            fadeProgress += 10;
            if (!fadeIn) {
                fadeProgress += 15;
                if (fadeProgress >= Layout.width()) {
                    fadeProgress = 0;
                    fadeIn = true;
                }
            } else if (fadeProgress >= Layout.width() >> 2) {
                fadeProgress = 0;
                fadeIn = false;
                transitionOut = false;
                enterScreen(nextScreen);
            }

            fadeNextTime = System.currentTimeMillis() + 5L;
        }

        fadeIn = true;
        return menuLogic;
    }

    /**
     * Paints the target screen underneath by swapping screenState, then covers a black band 2 *
     * fadeProgress high around the vertical middle, edged with sprite 327.
     */
    private void paintTransition(Graphics graphics) {
        screenState = nextScreen;
        paint(graphics);
        screenState = 14;
        if (!fadeIn) {
            for (int i = -1; i < ringCountValue; ++i) {
                Draw.sprite(327, 0, screenMidY, 0, 0);
                Draw.sprite(327, 0, screenMidY, 0, 2);
            }
            return;
        }
        for (int i = -1; i < ringCountValue; ++i) {
            graphics.setColor(0);
            graphics.fillRect(0, screenMidY - fadeProgress, Layout.width(), fadeProgress << 1);
            Draw.sprite(327, 0, screenMidY - fadeProgress, 0, 0);
            Draw.sprite(327, 0, screenMidY + fadeProgress, 0, 0);
        }

    }

    /**
     * Steps the frame counter through 1..9 at most once per 40 ms.
     */
    private static void advanceFrame() {
        if (System.currentTimeMillis() > frameTime) {
            ++frameCounter;
            if (frameCounter > 9) {
                frameCounter = 1;
            }

            frameTime = System.currentTimeMillis() + 40L;
        }

    }

    /**
     * Draws the common middle panel: background fill between a quarter and three quarters of the
     * height, tile 392 and border sprite 327 at top and bottom.
     */
    private static void drawPanel() {
        Draw.fillBackground(0, Layout.height() >> 2, Layout.width(), Layout.height() / 4 * 3 - Layout.height() / 4 + 27);
        Draw.tile(392, 0, Layout.height() >> 2);
        Draw.sprite(327, 0, Layout.height() >> 2, 0, 0);
        Draw.sprite(327, 0, (Layout.height() >> 2) * 3, 0, 0);
    }

    private static void initFade() {
        closing = false;
        fading = false;
        closeProgress = 0;
        nextInputTime = System.currentTimeMillis() + 0L;
    }

    /**
     * Loads the menu images when the fade leads to or follows the options screen or leads to the
     * results screen, enters the fade screen, then sets closeTarget, which initFade does not read.
     */
    private static void fadeTo(byte screen) {
        fading = true;
        if (nextScreen == 10 || screen == 10 || screen == 13) {
            loadMenuResources();
            Draw.setLoading(false);
        }

        enterScreen((byte) 15);
        closeTarget = screen;
    }

    /**
     * closeProgress starts at 0, so the first step past fadeNextTime sets closing and enters the
     * target; fadeNextTime is shared with the screen transition and not advanced here.
     */
    private static GameLogic updateFade() {
        if (System.currentTimeMillis() > fadeNextTime) {
            closeProgress -= 10;
            if (closeProgress <= 0) {
                closeProgress = 0;
                if (!closing) {
                    closing = true;
                }
            }

            if (closing) {
                enterScreen(closeTarget);
            }
        }

        return menuLogic;
    }

    /**
     * The shop target gets a plain black frame; others show the background tile.
     */
    private static void paintFade(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.width(), Layout.height());
        if (closeTarget == 20) {
            return;
        }
        Draw.tile(405, 0, 0);
    }

    private static void paintBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.width(), Layout.height());
        Draw.tile(405, 0, 0);
    }

    /**
     * Saves the finished race and marks it so the track screen opens unlocked.
     */
    private static void initResults() {
        creditScrollY = 0;
        saveGame();
        nextInputTime = System.currentTimeMillis() + 0L;
        justCompleted = true;
    }

    /**
     * Without any reward goes straight to the track screen; advanceSelection runs after
     * enterScreen because initTrackSelect closes the level list, which advanceSelection then
     * reopens.
     */
    private static GameLogic updateResults() {
        if (!hasNewTrack && !hasFinishedTier && !hasNewLevel && !hasNewTier) {
            enterScreen((byte) 4);
            advanceSelection();
        } else {
            enterScreen((byte) 18);
        }

        return menuLogic;
    }

    /**
     * Scrolls creditLines inside the panel, drawing only lines between the panel edges and
     * restarting from below once the last line passes the top; errors while drawing the lines are
     * ignored.
     */
    private static void paintResults(Graphics graphics) {
        int width = Layout.width();
        int height = Layout.height();
        paintBackground(graphics);
        graphics.setColor(16777215);
        if (!transitionOut) {
            Draw.fillBackground(0, Layout.height() >> 2, Layout.width(), Layout.height() / 4 * 3 - Layout.height() / 4 + 27);
            Draw.tile(392, 0, Layout.height() >> 2);
            graphics.setColor(16777215);
            graphics.fillTriangle(width - (width >> 4), height - (height >> 2) - (height >> 4), width - (width >> 5) + 1,
                    height - (height >> 2) - (height >> 4), width - (width >> 5) - (width >> 6),
                    height - (height >> 2) - (height >> 4) + (height >> 5));
            int line = 0;

            try {
                for (; line < creditLines.length; line++) {
                    int lineY;
                    if ((lineY = (height >> 1) + lineSpacing * line - creditScrollY) > height >> 2
                            && lineY < (height >> 2) * 3 - 9 - (height >> 6)) {
                        Draw.text(graphics, 2, creditLines[line], Layout.width() >> 1, lineY, 1);
                    }

                    if (line == creditLines.length - 1 && lineY < height >> 2) {
                        creditScrollY = -(height >> 2);
                    }
                }
            } catch (Exception e) {
            }

            Draw.sprite(327, 0, height >> 2, 0, 0);
            Draw.sprite(327, 0, (height >> 2) * 3 - 9, 0, 0);
        } else {
            Draw.text(graphics, 2, Main.strings[73], Layout.centerX(), height - (height >> 3), 1);
        }

        drawSoftKey(graphics, 8, leftSoftKeyX);
    }

    /**
     * One line for a finished tier, three for a new tier plus one more when that tier is tier 1,
     * or one for a single new level. Finishing level 2 opens tier 1, giving 1 + 3 + 1 = 5 lines;
     * with no reward the screen shows one default line.
     */
    private static void initRewards() {
        int count = 0;
        if (hasFinishedTier) {
            count++;
        }

        if (hasNewTier) {
            count += 3;
            if (currentLevel / 3 + 1 == 1) {
                count++;
            }
        } else if (hasNewLevel) {
            count++;
        }

        if (count > 0) {
            rewardLines = new String[count];
        } else {
            rewardLines = new String[1];
            rewardLines[0] = Main.strings[30];
        }

        int index = 0;
        if (hasFinishedTier) {
            index = 1;
            rewardLines[0] = Main.strings[23];
        }

        if (hasNewTier) {
            // currentLevel / 3 + 1 is the tier just opened, whose first level is named next.
            rewardLines[index] = Main.strings[28] + " : " + Main.strings[tierLabelIds[currentLevel / 3 + 1]];
            int next = index + 1;
            rewardLines[next] = Main.strings[20] + " : " + Main.strings[modeLabelIds[0]];
            next++;
            if (currentLevel / 3 + 1 == 1) {
                rewardLines[next] = Main.strings[29];
                next++;
            }

            rewardLines[next] = Main.strings[243];
        } else {
            if (!hasNewLevel) {
                return;
            }

            // (currentLevel + 1) % 3 names the level that just opened within the same tier.
            rewardLines[index] = Main.strings[20] + " : " + Main.strings[modeLabelIds[(currentLevel + 1) % 3]];
        }
    }

    /**
     * On select reloads the menu images, opens the track screen, moves the selection to the new
     * level or tier, and clears all four reward flags.
     */
    private static GameLogic updateRewards() {
        advanceFrame();
        if (isKeyDown(KEY_OK) || isKeyDown(KEY_FIRE)) {
            nextInputTime = System.currentTimeMillis() + 0L;
            menuLoaded = false;
            loadMenuResources();
            enterScreen((byte) 4);
            advanceSelection();
            hasNewLevel = false;
            hasNewTier = false;
            hasNewTrack = false;
            hasFinishedTier = false;
            clearKey(KEY_FIRE | KEY_OK);
        }

        return menuLogic;
    }

    /**
     * Joins the reward lines with newlines and adds the final text when the last level was played.
     */
    private static void paintRewards(Graphics graphics) {
        int height = Layout.height();
        paintBackground(graphics);
        graphics.setColor(16777215);
        Draw.text(graphics, 1, Main.strings[86], centerX, titleY, 1);
        if (!transitionOut) {
            Draw.fillBackground(0, Layout.height() >> 2, Layout.width(), Layout.height() / 4 * 3 - Layout.height() / 4 + 27);
            Draw.tile(392, 0, Layout.height() >> 2);
            String text = "";

            for (int i = 0; i < rewardLines.length; ++i) {
                text = text + rewardLines[i] + "\n";
            }

            if (currentLevel >= levelCount - 1) {
                text = text + Main.strings[251].toUpperCase();
            }

            Draw.wrappedText(graphics, text, 2, (height >> 2) + (height >> 4) + lineSpacing, Layout.width() - 4, 2,
                    Draw.fontHeights[2], 1, Main.strings[48].length());
            Draw.sprite(327, 0, height >> 2, 0, 0);
            Draw.sprite(327, 0, (height >> 2) * 3 - 9, 0, 0);
        }

        drawSoftKey(graphics, 8, leftSoftKeyX);
    }

    /**
     * (-height) >> 1 starts the credits half a screen below the panel top.
     */
    private static void initCredits() {
        nextInputTime = System.currentTimeMillis() + 0L;
        creditOffset = -Layout.height() >> 1;
        creditHeight = 0;
    }

    /**
     * Scrolls the credits 3 pixels per update and restarts once the scroll passes the text height
     * of creditHeight lines; back fades to the main menu.
     */
    private static GameLogic updateCredits() {
        if (!transitionOut && !fading) {
            advanceFrame();
            if (System.currentTimeMillis() > creditNextTime) {
                creditOffset += 3;
                creditNextTime = System.currentTimeMillis() + 0L;
                if (creditHeight * (Main.mediumFont.lineHeight + Main.mediumFont.baseline) - creditOffset < 0) {
                    creditOffset = -Layout.height() >> 1;
                }
            }

            if (System.currentTimeMillis() > nextInputTime && isKeyDown(KEY_BACK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                clearKey(KEY_FIRE | KEY_OK);
                fadeTo((byte) 1);
            }
            return menuLogic;
        }

        return menuLogic;
    }

    /**
     * Draws the credits through a clip inside the panel and stores the wrapped line count for
     * updateCredits.
     */
    private static void paintCredits(Graphics graphics) {
        int height = Layout.height();
        paintBackground(graphics);
        Draw.text(graphics, 1, Main.strings[3], centerX, titleY, 1);
        drawSoftKey(graphics, 0, rightSoftKeyX);
        if (!transitionOut) {
            Draw.fillBackground(0, Layout.height() >> 2, Layout.width(), Layout.height() / 4 * 3 - Layout.height() / 4 + 27);
            Draw.tile(392, 0, Layout.height() >> 2);
            int textY = (height >> 2) + lineSpacing * 0 - creditOffset;
            graphics.setClip(0, (height >> 2) + (height >> 5), Layout.width(), (height >> 2) * 3 - (height >> 4) - (height >> 2) - 3);
            creditHeight = Draw.wrappedText(graphics, Main.strings[48].toUpperCase(), 2, textY, Layout.width() - 4, 2,
                    Draw.fontHeights[2], 1, Main.strings[48].length());
            Draw.sprite(327, 0, height >> 2, 0, 0);
            Draw.sprite(327, 0, (height >> 2) * 3, 0, 0);
        }

    }

    /**
     * Replaces Draw's image set with the race images before the race logic takes over.
     */
    private static void initRace() {
        Draw.setImages(new short[] { 59, 15, 11, 56, 64, 65, 66, 67, 68, 62, 61 });
        Draw.loadAll();
        System.currentTimeMillis();
    }

    private static GameLogic updateRace() {
        return raceLogic;
    }

    /**
     * Progress = (highest open level + 1 if any score exists) * 100 / 18, only when a save is
     * loaded; highest 5 with a score gives 6 * 100 / 18 = 33.
     */
    private static void initStats() {
        nextInputTime = System.currentTimeMillis() + 0L;
        tierSubIndex = (byte) (currentLevel % 3);
        totalScore = sumScores();
        if (hasSaveGame) {
            int completed = highestUnlocked();
            if (totalScore != 0) {
                completed++;
            }

            progressPercent = (byte) (completed * 100 / levelCount);
        }

    }

    private static GameLogic updateStats() {
        if (isKeyDown(KEY_BACK)) {
            fadeTo((byte) 17);
        }

        return menuLogic;
    }

    /**
     * Lists name, progress, total score, bonus points and money in rows statsRowHeight apart.
     */
    private static void paintStats(Graphics graphics) {
        paintBackground(graphics);
        Draw.text(graphics, 1, Main.strings[40], centerX, titleY, 1);
        Draw.text(graphics, 2, Main.strings[42], statsLabelX, statsTopY, 8);
        Draw.text(graphics, 2, String.valueOf(playerName), statsValueX, statsTopY, 4);
        Draw.text(graphics, 2, Main.strings[41], statsLabelX, statsTopY + statsRowHeight, 8);
        Draw.text(graphics, 2, String.valueOf(progressPercent) + Main.strings[46], statsValueX, statsTopY + statsRowHeight, 4);
        Draw.text(graphics, 2, Main.strings[45], statsLabelX, statsTopY + statsRowHeight * 2, 8);
        Draw.text(graphics, 2, String.valueOf(totalScore), statsValueX, statsTopY + statsRowHeight * 2, 4);
        Draw.text(graphics, 2, Main.strings[31], statsLabelX, statsTopY + statsRowHeight * 3, 8);
        Draw.text(graphics, 2, String.valueOf(bonusPoints), statsValueX, statsTopY + statsRowHeight * 3, 4);
        Draw.text(graphics, 2, Main.strings[247], statsLabelX, statsTopY + statsRowHeight * 4, 8);
        Draw.wrappedText(graphics, "" + Player.money, statsValueX, statsTopY + statsRowHeight * 4, Layout.width() >> 1, 2,
                Draw.fontHeights[2], 0, Main.strings[modeLabelIds[tierSubIndex]].length());
        drawSoftKey(graphics, 0, rightSoftKeyX);
    }

    private static int sumScores() {
        int sum = 0;

        for (int i = 0; i < bestScores.length; ++i) {
            sum += bestScores[i];
        }

        return sum;
    }

    /**
     * Car 0 variant 0 is always available; in a career without the cheat a variant needs its bit
     * in ownedVariants, otherwise everything is available.
     */
    private static boolean isUnlocked(int car, int variant) {
        if (car == 0 && variant == 0) {
            return true;
        }
        if (fullGame && !cheatEnabled) {
            if ((ownedVariants[car] & 1 << variant) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Sets the variant's bit; variants 0..2 fit in a byte.
     */
    private static void unlock(int car, int variant) {
        ownedVariants[car] |= 1 << variant;
    }

    /**
     * Starts on the car used in the race, places the selector in the left column for car 0, the
     * right column for car 6 and the middle otherwise, and builds the car data so Player.carSlot
     * holds the track slot.
     */
    private static void initShop() {
        shopCar = TrackRace.carIndex;
        shopVariant = TrackRace.carVariant;
        currentCar = savedCar;
        currentVariant = savedVariant;
        carFrameWidth = menuSprite.frameWidth(1);
        nextInputTime = 0L;
        carouselScroll = 0;
        if (shopCar == 0) {
            selectorSlot = -1;
            carouselStart = 0;
        } else if (shopCar == 6) {
            selectorSlot = 1;
            carouselStart = shopCar - 2;
        } else {
            selectorSlot = 0;
            carouselStart = shopCar - 1;
        }

        Player.carData = buildCarData();
        Player.carSlot = Player.carData[Player.carData.length - 4];
    }

    /**
     * Back returns to the career menu. Left and right move between cars 0..6 and start the strip
     * sliding; up and down pick a variant within the car's range. Select on the equipped car sends
     * it to the race through the track screen, on an owned one equips it, and otherwise buys it if
     * money covers the price.
     */
    private static GameLogic updateShop() {
        if (isKeyDown(KEY_BACK)) {
            fadeTo((byte) 17);
        } else if (!isKeyDown(KEY_OK) && !isKeyDown(KEY_FIRE)) {
            if (isKeyDown(KEY_LEFT)) {
                --shopCar;
                shopVariant = 0;
                if (shopCar < 0) {
                    shopCar = 0;
                } else if (shopCar == 0) {
                    selectorSlot = -1;
                    carouselStart = 0;
                    carouselScroll = 0;
                } else if (shopCar == 5) {
                    selectorSlot = 0;
                    carouselStart = shopCar - 1;
                    carouselScroll = 0;
                } else {
                    selectorSlot = 0;
                    carouselStart = shopCar - 1;
                    // The strip starts one column to the left and slides right into place as
                    // carouselScroll returns to 0.
                    carouselScroll = -carFrameWidth;
                }

                clearKey(KEY_LEFT);
            } else if (isKeyDown(KEY_RIGHT)) {
                ++shopCar;
                shopVariant = 0;
                if (shopCar >= 7) {
                    shopCar = 6;
                } else if (shopCar == 6) {
                    selectorSlot = 1;
                    carouselStart = shopCar - 2;
                    carouselScroll = 0;
                } else if (shopCar == 1) {
                    selectorSlot = 0;
                    carouselStart = shopCar - 1;
                    carouselScroll = 0;
                } else {
                    selectorSlot = 0;
                    // While sliding right the strip starts one car earlier so the outgoing car
                    // stays visible; it is moved up when the slide ends.
                    carouselStart = shopCar - 2;
                    carouselScroll = carFrameWidth;
                }

                clearKey(KEY_RIGHT);
            } else if (isKeyDown(KEY_UP)) {
                --shopVariant;
                if (shopVariant < 0) {
                    shopVariant = 0;
                }

                clearKey(KEY_UP);
            } else if (isKeyDown(KEY_DOWN)) {
                ++shopVariant;
                if (shopVariant >= carVariants[shopCar].length) {
                    shopVariant = carVariants[shopCar].length - 1;
                }

                clearKey(KEY_DOWN);
            }
        } else {
            if (shopCar == currentCar && shopVariant == currentVariant) {
                TrackRace.carIndex = shopCar;
                TrackRace.carVariant = shopVariant;
                fadeTo((byte) 4);
            } else if (isUnlocked(shopCar, shopVariant)) {
                currentCar = shopCar;
                currentVariant = shopVariant;
                if (fullGame && !cheatEnabled) {
                    savedCar = shopCar;
                    savedVariant = shopVariant;
                }

                setMessage(147);
            } else {
                // Prices index the same car and variant as isUnlocked, so every buyable variant
                // has one.
                short price = carPrices[shopCar][shopVariant];
                if (Player.money >= price) {
                    setMessage(144);
                    unlock(shopCar, shopVariant);
                    Player.money -= price;
                    currentCar = shopCar;
                    currentVariant = shopVariant;
                    if (fullGame && !cheatEnabled) {
                        savedCar = shopCar;
                        savedVariant = shopVariant;
                    }
                } else {
                    setMessage(143);
                }
            }

            clearKey(KEY_OK | KEY_FIRE);
        }

        // slide the car carousel back into place
        if (carouselScroll < 0) {
            // Moves 10 pixels toward 0 per update and clamps so it never overshoots.
            carouselScroll += 10;
            if (carouselScroll > 0) {
                carouselScroll = 0;
            }
        } else if (carouselScroll > 0) {
            carouselScroll -= 10;
            if (carouselScroll < 0) {
                carouselScroll = 0;
            }

            if (carouselScroll == 0) {
                // The slide has ended, so the strip now starts one car before the selected one.
                carouselStart = shopCar - 1;
            }
        }

        return menuLogic;
    }

    private static void setMessage(int stringId) {
        message = Main.strings[stringId];
        messageUntil = System.currentTimeMillis() + 2000L;
    }

    /**
     * Uses fixed 240 by 260 coordinates. Draws three stat bars from carStats, then the car strip
     * with three cars, or four while sliding, clipped to three columns, the selector and arrows,
     * the chosen variant's name with its equipped or price tag, and a 2-second message box.
     */
    private static void paintShop(Graphics graphics) {
        graphics.setClip(0, 0, 240, 260);
        Draw.sprite(392, 0, 0, 0, 0);
        byte statRowHeight = Draw.fontHeights[0];
        byte lineGap = Draw.fontHeights[2];
        Draw.text(graphics, 1, Main.strings[152], 120, titleY - 12, 1);
        graphics.setColor(3166601);
        int rowY = 80;
        graphics.fillRect(0, 80, 240, 180);
        graphics.setColor(6193583);
        graphics.fillRect(2, 82, 236, 176);
        graphics.setColor(0);
        graphics.fillRect(4, 84, 232, 172);
        if (fullGame) {
            Draw.text(graphics, 1, "$" + Player.money, 240, 61, 40);
        }

        rowY += 2;

        for (int stat = 0; stat < 3; ++stat) {
            rowY += statRowHeight;
            Draw.text(graphics, 2, Main.strings[167 + stat], 96, rowY - statRowHeight / 2, 8);
            int barWidth = 8 * barHeight;
            graphics.setColor(5069164);
            graphics.fillRect(106, rowY - barHeight / 2, barWidth, barHeight);
            graphics.setColor(11184810);
            graphics.drawRect(106, rowY - barHeight / 2, barWidth, barHeight);
            graphics.setColor(1964554);
            // The filled part is stat * barHeight - 3 pixels, so a stat of 8 fills the bar between
            // its borders.
            graphics.fillRect(108, rowY - barHeight / 2 + 2, carStats[carStatOffsets[shopCar] + shopVariant][stat] * barHeight - 4 + 1,
                    barHeight - 4 + 1);
        }

        int carouselY = rowY + statRowHeight;
        int clipWidth = carFrameWidth * 3;
        int carX = 120 - carFrameWidth;
        graphics.setClip(carX - carFrameWidth / 2, carouselY, clipWidth, carFrameWidth);
        int carY = carouselY + carFrameWidth / 2;
        int visibleCars = 3;
        if (carouselScroll != 0) {
            visibleCars++;
            carX += carouselScroll;
            if (carouselScroll > 0) {
                carX -= carFrameWidth;
            }
        }

        for (int i = 0; i < visibleCars; ++i) {
            menuSprite.draw(GameCanvas.graphics, carouselStart + 4 + i, 0L, carX, carY, 0, false);
            carX += carFrameWidth;
        }

        graphics.setClip(0, 0, 240, 260);
        menuSprite.draw(GameCanvas.graphics, 1, System.currentTimeMillis(), 120 + selectorSlot * carFrameWidth, carY, 0, true);
        if (shopCar > 0) {
            menuSprite.draw(GameCanvas.graphics, 2, System.currentTimeMillis(), 120, carY, 0, true);
        }

        if (shopCar < 6) {
            menuSprite.draw(GameCanvas.graphics, 11, System.currentTimeMillis(), 120, carY, 0, true);
        }

        if (carVariants[shopCar].length > 1) {
            if (shopVariant > 0) {
                menuSprite.draw(GameCanvas.graphics, 12, System.currentTimeMillis(), 120, carY, 0, true);
            }

            if (shopVariant < carVariants[shopCar].length - 1) {
                menuSprite.draw(GameCanvas.graphics, 13, System.currentTimeMillis(), 120, carY, 0, true);
            }
        }

        int textY = carY + carFrameWidth / 2;

        for (int variant = 0; variant < carVariants[shopCar].length; ++variant) {
            if (variant == shopVariant) {
                int labelY = textY + lineGap;
                Draw.text(graphics, 2, Main.strings[153 + carStatOffsets[shopCar] + variant], 20, labelY + statRowHeight / 2, 4);
                if (currentCar == shopCar && currentVariant == variant) {
                    Draw.text(graphics, 2, Main.strings[146], 220, labelY + statRowHeight / 2, 8);
                } else if (!isUnlocked(shopCar, variant)) {
                    Draw.text(graphics, 2, "$:" + carPrices[shopCar][variant], 220, labelY + statRowHeight / 2, 8);
                }

                textY = labelY + lineGap;
            }
        }

        drawSoftKey(graphics, 0, rightSoftKeyX);
        if (shopCar == currentCar && shopVariant == currentVariant) {
            drawSoftKey(graphics, 2, leftSoftKeyX);
        } else if (isUnlocked(shopCar, shopVariant)) {
            drawSoftKey(graphics, 21, leftSoftKeyX);
        } else {
            drawSoftKey(graphics, 20, leftSoftKeyX);
        }

        if (messageUntil > System.currentTimeMillis()) {
            int boxY = 80 - lineGap - 10;
            Draw.fillAlpha(graphics, 0, boxY, 240, lineGap + 10, -1428374745);
            Draw.text(graphics, 1, message, Layout.centerX(), boxY + 5, 1);
        }

    }

    /**
     * Clears every career value held in memory; playerName becomes null, which paintGameMenu and
     * initCareerMenu handle.
     */
    private static void resetProgress() {
        bonusPoints = 0;
        Player.money = 0;
        savedCar = 0;
        savedVariant = 0;

        for (int i = 0; i < ownedVariants.length; ++i) {
            ownedVariants[i] = 0;
        }

        unlockMask = 1L;
        playerName = null;
        trackSlot = 0;
        currentLevel = 0;
        levelScore = 0;
        bestScores = new int[levelCount];
        trackTable = new byte[25];
        nextSlot = 2;
        pendingAchievement = false;
        pendingTrack = false;
        pendingHint = false;
    }

    /**
     * Reads the record in saveGame's order: mask at 0..7, track slot 8, points 9, level 10, next
     * slot 11, name 12..23, 18 scores 24..95, 25 track bytes 96..120, money 121, car 125, variant
     * 129, owned bytes 133..139 and language 140, 141 bytes in all. A shorter record throws and
     * returns false, with fields read so far already changed.
     */
    private static boolean loadGame() {
        try {
            int offset = 0;
            byte[] data;
            if ((data = readRecord()) == null) {
                return false;
            }

            unlockMask = readLong(data, 0);
            offset += 8;
            offset++;
            trackSlot = readByte(data, 8);
            offset++;
            bonusPoints = readByte(data, 9);
            offset++;
            currentLevel = readByte(data, 10);
            offset++;
            nextSlot = readByte(data, 11);

            for (int i = 0; i < 6; ++i) {
                playerName[i] = readChar(data, offset);
                nameChars[i] = playerName[i];
                offset += 2;
            }

            for (int i = 0; i < levelCount; ++i) {
                bestScores[i] = readInt(data, offset);
                offset += 4;
            }

            for (int i = 0; i < trackTable.length; ++i) {
                trackTable[i] = readByte(data, offset++);
            }

            System.arraycopy(trackTable, trackSlot * 5, trackValues, 0, trackValues.length);
            // Set only after the track table is read, so a record cut short before this point does
            // not count as a save.
            hasSaveGame = true;
            Player.money = readInt(data, offset);
            offset += 4;
            savedCar = readInt(data, offset);
            offset += 4;
            savedVariant = readInt(data, offset);
            offset += 4;

            for (int i = 0; i < ownedVariants.length; ++i) {
                ownedVariants[i] = readByte(data, offset);
                offset++;
            }

            languageIndex = readByte(data, offset);
            return true;
        } catch (Exception e) {
            playerName[0] = 'E';
            return false;
        }
    }

    /**
     * Quick races never save. Builds a fresh 141-byte buffer in the order loadGame reads it and
     * marks the save present only if the write succeeds.
     */
    private static void saveGame() {
        if (!fullGame) {
            return;
        }
        saveBuffer = new byte[saveBufferSize];
        int offset = 0;
        offset += writeLong(unlockMask, saveBuffer, offset);
        offset += writeByte(trackSlot, saveBuffer, offset);
        offset += writeByte(bonusPoints, saveBuffer, offset);
        offset += writeByte(currentLevel, saveBuffer, offset);
        offset += writeByte(nextSlot, saveBuffer, offset);

        for (int i = 0; i < 6; ++i) {
            offset += writeChar(playerName[i], saveBuffer, offset);
        }

        for (int i = 0; i < levelCount; ++i) {
            offset += writeInt(bestScores[i], saveBuffer, offset);
        }

        for (int i = 0; i < 25; ++i) {
            offset += writeByte(trackTable[i], saveBuffer, offset);
        }

        offset += writeInt(Player.money, saveBuffer, offset);
        offset += writeInt(savedCar, saveBuffer, offset);
        offset += writeInt(savedVariant, saveBuffer, offset);

        for (int i = 0; i < ownedVariants.length; ++i) {
            offset += writeByte(ownedVariants[i], saveBuffer, offset);
        }

        writeByte(languageIndex, saveBuffer, offset);
        if (writeRecord(saveBuffer)) {
            hasSaveGame = true;
            hasSaveRecord = true;
        }

    }

    /**
     * Lists the record stores and looks for "Dderby"; when it is absent the loaded save is
     * forgotten, and on an exception both flags keep the result of the reset above.
     */
    private static void checkSaveRecord() {
        hasSaveRecord = false;

        try {
            String[] stores;
            if ((stores = RecordStore.listRecordStores()) != null && stores.length > 0) {
                for (int i = 0; i < stores.length; ++i) {
                    if (stores[i].equals("Dderby")) {
                        hasSaveRecord = true;
                        break;
                    }
                }
            }

            if (!hasSaveRecord) {
                hasSaveGame = false;
            }
            return;
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Tests bit level of unlockMask with a long shift; level 18 is the finished-everything mark.
     */
    public static boolean isLevelUnlocked(byte level) {
        if ((unlockMask & 1L << level) > 0L) {
            return true;
        }
        return false;
    }

    /**
     * Only a score that meets the target changes anything: it may set the best score, award a
     * track slot, finish the tier and open the next level. The award and tier checks run before
     * opening level + 1 because they test whether that level is still closed.
     */
    private static void recordResult() {
        if (!fullGame) {
            return;
        }
        byte level = currentLevel;
        if (levelScore > bestScores[level] && levelScore >= levelTargets[level]) {
            bestScores[level] = levelScore;
        }

        if (levelScore >= levelTargets[level]) {
            // these levels award a new track built from the current one
            if ((level == 4 || level == 10 || level == 15) && !isLevelUnlocked((byte) (level + 1))) {
                // The new slot starts as a copy of the current stats, then two stat positions
                // picked from Math.abs(randomBelow(5)) are raised; a pick already at 8 raises stat
                // 0 instead unless it is also at 8.
                System.arraycopy(trackValues, 0, trackTable, nextSlot * 5, 5);

                for (int i = 0; i < 2; ++i) {
                    int stat = Math.abs(GameCanvas.randomBelow(5));
                    if (trackTable[nextSlot * 5 + stat] < 8) {
                        trackTable[nextSlot * 5 + stat]++;
                    } else {
                        if (trackTable[nextSlot * 5 + 0] >= 8) {
                            continue;
                        }
                        trackTable[nextSlot * 5 + 0]++;
                    }
                }

                ++nextSlot;
                hasNewTrack = true;
            }

            int tier = level / 3;
            // A tier finishes when all three best scores meet their targets and the next tier is
            // still closed; finishing level 2 of tier 0 with levels 0 and 1 done adds 10 points
            // and opens level 3.
            if (bestScores[tier * 3] >= levelTargets[tier * 3] && bestScores[tier * 3 + 1] >= levelTargets[tier * 3 + 1]
                    && bestScores[tier * 3 + 2] >= levelTargets[tier * 3 + 2] && !isLevelUnlocked((byte) (tier * 3 + 3))) {
                bonusPoints += 10;
                if (bonusPoints > 20) {
                    bonusPoints = 20;
                }

                hasFinishedTier = true;
                pendingAchievement = true;
                unlockLevel((byte) (tier * 3 + 3));
                // The last tier opens bit 18, which is not a real level, so no new tier is
                // announced.
                if (tier * 3 + 3 < levelCount) {
                    hasNewTier = true;
                    pendingTrack = true;
                    pendingHint = true;
                }
            }

            // The third level of a tier opens nothing here; the tier check above opens the next
            // tier instead.
            if (level % 3 != 2 && !isLevelUnlocked((byte) (level + 1))) {
                unlockLevel((byte) (level + 1));
                pendingTrack = true;
            }
        }

    }

    /**
     * After a new tier moves the selection to its first level, after a new level moves one level
     * down, and always opens the level list.
     */
    private static void advanceSelection() {
        if (hasNewTier) {
            if (tierIndex < tierLabelIds.length - 1) {
                ++tierIndex;
                levelInTier = 0;
            }
        } else if (hasNewLevel) {
            levelInTier = (byte) (levelInTier + 1);
        }

        inLevelView = true;
    }

    /**
     * Reports a new level only when it was closed and is a real level; bit 18 is still set to mark
     * the last tier as done.
     */
    private static void unlockLevel(byte level) {
        if (!isLevelUnlocked(level) && level < levelCount) {
            hasNewLevel = true;
        }

        unlockMask |= 1 << level;
    }

    /**
     * Scans down from level 17 and returns the first open one; it returns 0 when only level 0 is
     * open.
     */
    private static byte highestUnlocked() {
        for (int level = levelCount - 1; level > 0; level--) {
            if (isLevelUnlocked((byte) level)) {
                return (byte) level;
            }
        }

        return 0;
    }

    /**
     * Moves the alpha 16 per frame and turns at the limits; rising from 128 it goes 144, 160, 176,
     * 192, then 208 is clamped to 200 and it starts falling.
     */
    private static void updatePulse() {
        boolean up;
        if (pulseUp) {
            pulseAlpha -= 16;
            if (pulseAlpha >= 32) {
                return;
            }

            pulseAlpha = 32;
            up = false;
        } else {
            pulseAlpha += 16;
            if (pulseAlpha <= 200) {
                return;
            }

            pulseAlpha = 200;
            up = true;
        }

        pulseUp = up;
    }

    private static void resetPulse() {
        pulseAlpha = 255;
        pulseUp = true;
    }

    /**
     * Fixed highlight colour with the pulse alpha in the top byte.
     */
    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height) {
        Draw.fillAlpha(graphics, x, y, width, height, 7449855 + (pulseAlpha << 24));
    }

    /**
     * Same pulse on another colour, shown only in a career.
     */
    private static void drawAlert(Graphics graphics, int x, int y, int width, int height) {
        if (!fullGame) {
            return;
        }
        Draw.fillAlpha(graphics, x, y, width, height, 187 + (pulseAlpha << 24));
    }

    /**
     * Repeatedly finds the first match, appends the text before it plus the replacement and
     * continues after the match; idx - replaceThisLen + replaceThis.length() equals idx. Empty
     * text or an empty search string returns the text unchanged.
     */
    private static String replaceAll(String text, String replaceThis, String withThis) {
        if (text.length() == 0) {
            return text;
        }
        int replaceThisLen;
        if ((replaceThisLen = replaceThis.length()) == 0) {
            return text;
        }

        StringBuffer buffer = new StringBuffer();

        int idx;
        while ((idx = text.indexOf(replaceThis)) != -1) {
            if (idx != 0) {
                buffer.append(text.substring(0, idx - replaceThisLen + replaceThis.length()) + withThis);
            } else {
                buffer.append(withThis);
            }

            text = text.substring(idx + replaceThisLen);
        }

        buffer.append(text);
        return buffer.toString();
    }

    /**
     * Splits the file at byte 10, decoding each line as UTF-8; bytes after the last line feed are
     * dropped. Each line then has '^' turned into a line break and a trailing carriage return
     * removed. Any exception returns null.
     */
    private static String[] loadStrings(String fileName) {
        String[] lines;

        try {
            Vector collected = new Vector();
            DataInputStream stream = Engine.openResource(fileName);
            ByteArrayOutputStream line = new ByteArrayOutputStream();

            int read;
            for (DataInputStream input = stream; (read = input.read()) != -1; input = stream) {
                if (read != 10) {
                    line.write(read);
                }

                if (read == 10) {
                    collected.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }
            stream.close();

            lines = new String[collected.size()];

            for (int i = 0; i < collected.size(); ++i) {
                lines[i] = (String) collected.elementAt(i);
                lines[i] = replaceAll(lines[i], "^", "\n");
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
        } catch (Exception e) {
            return null;
        }

        labelStrings[2] = lines[211];
        labelStrings[3] = lines[212];
        labelStrings[0] = lines[213];
        lines[48] = lines[47] + Main.versionInfo + lines[48];
        return lines;
    }
}
