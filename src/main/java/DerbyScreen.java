/*
 * Runs every menu, intro and result screen of the game as one state machine keyed by currentState
 * (0 to 20). update and paint dispatch to a per-state routine, and switchState runs the matching
 * enter routine once when a state begins. Screens move on either directly, through fadeTo (state
 * 15, where frame borders slide into place) or through goToState and nextAppState (state 14, a
 * star-strip wipe); both of those states call switchState again when their animation ends. All
 * data lives in static fields shared with StageScreen, Race and GameCanvas: selected track,
 * level and car, unlock bits, best scores, upgrade points, shop purchases and money. saveGame
 * packs this into one record of the "Dderby" record store and loadGame reads it back in the same
 * byte order, while recordResult turns a finished race score into the unlocks that the results
 * screen reports.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import veldator.j2me.util.TileSet;

public final class DerbyScreen extends ScreenBase {
    /**
     * Target score for each of the 18 levels, indexed by level (trackSel * 3 + levelSel, or
     * selectedLevel). recordResult counts a race as passed when its score is at least this value,
     * and getTargetTime hands the same number to the race.
     */
    private static final int[] targetScores = {3000, 3000, 10000, 3000, 3000, 10000, 6000, 6000, 18000, 6000, 6000,
            18000, 10000, 10000, 24000, 10000, 10000, 24000};
    /**
     * Text-table indices of the pages shown by state 7. Its length, 23, becomes helpPageCount, the
     * upper bound for galleryPage.
     */
    public static final int[] helpTextIds = {49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66,
            67, 68, 69, 70, 71};
    /**
     * One text id per track, indexed by trackSel, slideFrom and slideTo in drawTrackSelect and by the
     * next track in enterScores. advanceSelection stops trackSel at its last index.
     */
    private static final int[] trackNameIds = {112, 117, 118, 114, 116, 119};
    /**
     * Three text ids, one per level position inside a track. enterScores picks one by (selectedLevel
     * + 1) % 3.
     */
    private static final int[] levelNameIds;
    /**
     * One row per track, and every row is the same levelNameIds array, so all tracks list the same
     * three level names. The outer length (6) is the track count and each row length becomes
     * levelCount.
     */
    private static final int[][] trackLevelNameIds;
    /**
     * Four text pieces that drawTrackSelect joins with two counts to build the progress summary.
     */
    private static final int[] statusTextIds;
    /**
     * X position handed to drawMenuLabel for the labels drawn with keys 0, 18 and 22. Its value
     * lies past 120, so drawMenuLabel right-aligns those labels near the right edge.
     */
    public static final int rightLabelX;
    /**
     * X position for the other soft-key labels (keys 2, 8, 20, 21 and 24). Its value is below 120,
     * so drawMenuLabel left-aligns them at the left edge.
     */
    public static final int leftLabelX;
    private static final int centerX;
    /**
     * Baseline of each screen title. On a 348-pixel-high screen it is 348/16 - 348/64 = 21 - 5 =
     * 16.
     */
    public static final int titleY;
    /**
     * Sprite used as the preview picture of each track, indexed by trackSel, slideFrom and slideTo
     * in drawTrackSelect.
     */
    private static final short[] trackSpriteIds;
    /**
     * Base stats of each car: five values in the order of the five stat labels (texts 7 to 11),
     * drawn as bars of 8 cells. Rows 0 to 4 seed the matching slices of carSaves.
     */
    private static final byte[][] carStats;
    /**
     * 6 tracks × 3 levels = 18. It sizes bestScores and the score block of the save record, and
     * bit 18 of unlockMask is set once the last track is completed.
     */
    public static final byte totalLevels;
    /**
     * Selects the update, paint and enter routine. drawTransition swaps it briefly while painting
     * the screen under the wipe.
     */
    public static byte currentState;
    /**
     * Re-entry guard of switchState. It is set before an enter routine runs and cleared only when
     * that routine returns normally. Enter routines that call switchState or fadeTo themselves,
     * such as dialog replies, therefore reset it to false first.
     */
    private static boolean transitioning;
    /**
     * Earliest time at which the next key is accepted. Almost every handler sets it to now + 0, so
     * a new key is only taken in a later millisecond. The startup screen adds 200 ms instead.
     */
    public static long nextInputTime;
    /**
     * Set by quitGame. After that, drawMenu paints nothing and the intro shuts the application
     * down instead of moving on.
     */
    private static boolean finished;
    /**
     * True for saved play (first title entry, also the default) and false after the second title
     * entry. While false, saveGame, recordScore and recordResult return at once and the lock
     * checks let every car and level be chosen.
     */
    public static boolean hasSave;
    /**
     * Car index held back during unsaved play, so that choosing the first title entry again
     * restores it. -1 means nothing is held.
     */
    private static byte pendingCar;
    /**
     * Makes the one-time setup in enter run only on the first call.
     */
    private static boolean started;
    /**
     * True once progress was read from or written to the record store. It decides whether the
     * new-game defaults are applied and which stats the car screen shows.
     */
    private static boolean loadedFromSave;
    /**
     * Set by unlockLevel when a level below totalLevels opens for the first time. updateScores
     * clears it.
     */
    private static boolean newUnlock;
    /**
     * Set by recordResult when all three levels of a track are passed for the first time and
     * another track follows. enterScores then lists the new track and advanceSelection moves to
     * it.
     */
    private static boolean newTrackUnlock;
    /**
     * Set when a race wins a new car. It adds a line to the results screen.
     */
    private static boolean carUnlocked;
    /**
     * Set when a track completion adds upgrade points. It adds a line to the results screen.
     */
    private static boolean bonusAwarded;
    /**
     * Copied into the trailing bytes of buildSaveData. This class only ever assigns it 0.
     */
    private static byte savedFlag;
    /**
     * Also written into buildSaveData. It is forced off each time the startup screen opens and
     * flipped by toggleSound.
     */
    public static boolean soundOn;
    private static boolean vibrateOn;
    /**
     * Set by requestResume(). The next enter() then only reloads the menu sheets and fades back to the
     * title, and recordScore clears it.
     */
    public static boolean paused;
    /**
     * True when the CHEAT application property equals "ON" in any letter case. It bypasses every
     * lock check and gives at least 20 points in the garage.
     */
    public static boolean cheatOn;
    /**
     * Read by GameCanvas to draw a debug marker; never set here, so it stays false.
     */
    static boolean showDebugMarker;
    /**
     * The state shown before the newest switch. Fade (15) and wipe (14) states are never stored
     * here, so Back on the car screen can return to the screen that opened it.
     */
    public static byte previousState;
    /**
     * Time budget of each of the three intro stages. countdownLeft is loaded from it and reduced
     * by the frame delta.
     */
    private static final int[] countdownFrames;
    /**
     * Screen fill colour for each intro stage.
     */
    private static final int[] countdownColors;
    private static final int[][] countdownPos;
    /**
     * Sprite for each intro stage. The first frame of entry 0 is also the image of the stage-0
     * logo effect.
     */
    private static final int[] countdownSpriteIds;
    /**
     * Clock of the logo effect. updateCountdown advances it by exactly 50 per update, so effect
     * timings count updates (20 updates per 1000 units) rather than wall time.
     */
    public static long frameTime;
    /**
     * Image drawn under the effect overlays. Effect phase 6 drops it.
     */
    static Image bgImage;
    public static int imageX;
    public static int imageY;
    public static int imageHeight;
    public static int imageWidth;
    /**
     * Point inside the logo image, relative to imageX and imageY, where the rings and glow are
     * centred.
     */
    public static int pivotX;
    public static int pivotY;
    public static int bgColor;
    /**
     * Current diameter of the first ring in each of the two pulse layers.
     */
    private static int[] arcSizes;
    /**
     * Diameter of each layer's second ring. It stays 0 until that ring starts, and drawPulse skips
     * it while it is 0.
     */
    private static int[] arcSizesAlt;
    /**
     * Two 70 × 70 ARGB buffers, one per pulse layer, filled by buildGlow.
     */
    static int[][] glowBuf;
    /**
     * ARGB overlay of imageWidth × imageHeight pixels, drawn over the logo to fade it in and out.
     */
    static int[] frameBuf;
    public static int glowColor;
    public static int glowColorAlt;
    /**
     * frameTime at which the current effect phase began. Each phase times itself from it.
     */
    public static long effectStart;
    /**
     * Step of the logo effect: 0 allocates buffers, 1 fades in, 2 waits, 3 runs the pulse, 4
     * holds, 5 fades out and 6 frees the image. Reaching 7 tells updateCountdown the effect is
     * over.
     */
    public static int effectPhase;
    /**
     * False while drawEffect is painting and true after it. updateEffect therefore only advances a
     * phase once a frame has actually been drawn.
     */
    static boolean effectActive;
    /**
     * Current intro stage (0 to 2; 3 means done) and the time left in it.
     */
    private static int countdownIdx;
    private static int countdownLeft;
    /**
     * Y of the title screen's row of three icons.
     */
    private static final int menuRowY;
    /**
     * Baseline of the selected title entry's label.
     */
    private static final int menuBottomY;
    /**
     * Icon spacing unit. Icons sit at menuStepTriple + 3 × menuStep × slot, which is 60, 120 and
     * 180 on a 240-pixel screen.
     */
    private static final int menuStep;
    private static final int menuStepTriple;
    private static final int halfWidth;
    private static boolean menuBuilt;
    /**
     * Number of title entries. titleCursor is the highlighted entry, and menuOrder maps an entry
     * to its label text id (one to one here).
     */
    public static int menuLength;
    static int titleCursor;
    public static final int[] menuOrder;
    /**
     * Vertical gap between the two rows of the new/continue screen: 240/8 - 240/32 = 30 - 7 = 23
     * pixels.
     */
    private static final byte bannerRange;
    /**
     * Y of that screen's first row, one bannerRange above the vertical centre.
     */
    private static final int bannerY;
    /**
     * Horizontal step between name characters: 240/16 + 240/64 = 15 + 3 = 18 pixels.
     */
    private static final int nameCharStep;
    /**
     * Row of the new/continue screen. 0 starts or continues, 1 deletes the save.
     */
    private static byte menuSel;
    /**
     * True when a record store named "Dderby" exists, as found by loadSaveRecordFlag or after a
     * successful save.
     */
    private static boolean saveExists;
    /**
     * Completion percentage shown on the stats screen, computed in enterStats.
     */
    private static byte progressPercent;
    /**
     * Used by the new/continue screen as the next time to recheck whether a save exists, 500 ms
     * apart.
     */
    private static long saveCheckTime;
    private static final int midX;
    /**
     * Width of one stat-bar cell. With centerX 120 it is (120/8) × 7 / 8 = 15 × 7 / 8 = 13 pixels.
     */
    private static final byte cellW;
    private static final int carX;
    private static final int carY;
    private static final int carBaseY;
    /**
     * Car shown before the last move. While it differs from carCurIdx, the slide offset keeps
     * advancing.
     */
    private static byte carPrevIdx;
    /**
     * Car under the cursor on the car screen (0 to 4).
     */
    private static byte carCurIdx;
    /**
     * Slide offset in pixels, drawn only while carSliding is set. carSlideDir true means the
     * cursor moved left.
     */
    private static int carSlide;
    private static long carSlideTime;
    private static boolean carSliding;
    private static boolean carSlideDir;
    /**
     * Set when a race wins a car. It forces the cursor onto the new car and blocks moving and Back
     * until the player confirms.
     */
    private static boolean carLocked;
    private static final int raceTopY;
    private static final int raceBottomY;
    private static final int raceLineY;
    private static final int raceListY;
    private static final int raceTextY;
    private static final int raceTextPad;
    /**
     * Next time the track-slide offset advances. It ticks every 50 ms.
     */
    private static long raceNextTick;
    /**
     * Selected track (0 to 5). levelSel is the level inside it (0 to 2), and levelCount is the
     * number of levels listed for it.
     */
    private static byte trackSel;
    private static byte levelSel;
    private static byte levelCount;
    /**
     * Horizontal progress of the track slide, from 0 up to the screen width. slideFrom and slideTo
     * are the outgoing and incoming tracks, and slideLeft gives the direction.
     */
    private static int slideX;
    private static byte slideFrom;
    private static byte slideTo;
    private static boolean sliding;
    private static boolean slideLeft;
    /**
     * True while the level list of the chosen track is shown, false while tracks are browsed.
     */
    private static boolean levelMode;
    /**
     * Time until which the last confirm or Back press counts as recent. It is only cleared once
     * that time passes.
     */
    private static long hintTime;
    /**
     * Set when a level is confirmed. The next update, after one paint has shown the waiting text,
     * checks the lock and starts the race.
     */
    private static boolean pendingEnter;
    /**
     * Shows the progress summary instead of the track browser. enterTrackSelect turns it on in saved play
     * unless introOnce says the screen was just reached from a race.
     */
    private static boolean showIntro;
    private static boolean introOnce;
    /**
     * Level that drawTrackSelect marks as new while showNew is set.
     */
    private static byte pendingLevel;
    /**
     * X of the scrolling level description. It is reset to the screen width whenever the level
     * changes.
     */
    private static int textX;
    private static final int rowH;
    /**
     * Working copy of the driven car's stats while the garage is open. It is written back only on
     * confirm.
     */
    private static byte[] carTempStates;
    /**
     * Garage row under the cursor (0 to 4).
     */
    private static byte carTempIdx;
    /**
     * Pixels per upgrade point in the garage bar: frame 63's width / 21.
     */
    private static byte carBarUnit;
    /**
     * Upgrade points left while editing. They are spent and refunded as stats move, and stored
     * into upgradePoints on confirm.
     */
    private static byte carBarValue;
    /**
     * Set when the garage is confirmed. The commit happens on the next update.
     */
    private static boolean carConfirmed;
    private static final int rowStep;
    /**
     * Y of the options screen's first row; rows are rowStep apart.
     */
    private static final int menuStartY;
    /**
     * Options-screen row under the cursor: 0 is sound, 1 is language.
     */
    private static byte optionsCursor;
    /**
     * Language files indexed by langIndex.
     */
    public static String[] langFiles;
    /**
     * Row spacing on the main menu: 240/8 - 240/32 = 23. This gives nameMenuY = 174 - 46 - 11 =
     * 117 on a 240 × 348 screen.
     */
    private static final int nameRowStep;
    private static final int nameMenuY;
    /**
     * Edit buffer for the player name. It is loaded from playerName when the main menu opens.
     */
    private static char[] nameChars;
    private static byte nameCursor;
    private static boolean nameEditing;
    /**
     * Main-menu row under the cursor: 0 shop, 1 car, 2 garage, 3 stats, 4 name.
     */
    private static byte mainMenuCursor;
    /**
     * Bytes in one save record; its value is worked out in the static initialiser.
     */
    private static final int saveSize;
    /**
     * Handle kept from the last open. deleteRecordStore only deletes when it is set.
     */
    private static RecordStore recordStore;
    private static byte[] saveBuffer;
    /**
     * Upgrade points the player owns, from 0 up to 20 through track bonuses. They are spent in the
     * garage.
     */
    private static byte upgradePoints;
    /**
     * Index of the car the player drives. It picks the five-byte slice of carSaves.
     */
    private static byte carStartIdx;
    /**
     * Stats of the driven car, copied from carSaves. buildSaveData passes them to the race.
     */
    public static byte[] carStateBuf;
    /**
     * Five stat bytes for each of five cars, with car n at offset n × 5. Won cars are appended at
     * carCount × 5.
     */
    private static byte[] carSaves;
    /**
     * Holds the index of the chosen level (0 to 17). It indexes targetScores and bestScores and is
     * divided by 3 to find the track.
     */
    public static byte selectedLevel;
    /**
     * Score of the last race, set by recordScore for recordResult.
     */
    private static int lastScore;
    /**
     * Player name of six characters, stored as six 16-bit chars in the save.
     */
    private static char[] playerName;
    /**
     * One bit per level; bit n is set when level n is open. Bit 0 is open from the start.
     */
    private static long unlockMask;
    /**
     * Number of cars the player owns. Cars with a lower index can be driven.
     */
    private static byte carCount;
    /**
     * Best passing score for each level. Their sum is the total on the stats screen.
     */
    private static int[] bestScores;
    /**
     * Link targets read from the GMG-URL1, GMG-URL2, GMG-URL3 and GMG-URL properties, in that
     * order.
     */
    private static String[] gmgUrls;
    /**
     * Promo mode from the GMG-Modes property: 0 off, 1 on, 2 slideshow. Every promo check reads
     * it.
     */
    private static int promoMode;
    /**
     * 0 when GMG-Type is WAP or missing, 1 when it is Static. Only subtype 0 offers the link page
     * (state 9).
     */
    private static int gmgSubtype;
    /**
     * 1 when GMG-AppState is Open, 0 when it is Close or missing. With 0, following a link shuts
     * the application down.
     */
    private static int gmgAppState;
    /**
     * 0 for Boot, 1 for Menu or a missing property, 2 for Exit and any other value. It decides
     * where the promo pages appear and where Back leads from them.
     */
    private static int locationMode;
    /**
     * Texts for the promo screens. Slot 1 is drawn as the header, slots 0, 2 and 3 come from the
     * language table and slot 4 from GMG-URL.
     */
    private static String[] gmgTexts;
    /**
     * Current slideshow page and the highest page index.
     */
    private static int promoPage;
    private static int promoPageMax;
    /**
     * Whether the resource /imgt.png exists. The static promo page draws its image only then.
     */
    private static boolean promoImageExists;
    /**
     * Set once the promo sprites are loaded, so enterPromo loads them only once until the pages are
     * left for the title.
     */
    private static boolean promoLoaded;
    public static final byte helpPageCount;
    public static final int helpLineHeight;
    /**
     * Current help page, 0 to helpPageCount - 1.
     */
    public static byte galleryPage;
    /**
     * Top of the option rows: 348/4 + 348/32 = 87 + 10 = 97.
     */
    private static final int menuTopY;
    private static final int menuCenterX;
    private static final int menuRowH;
    /**
     * Startup-screen row under the cursor: 0 language, 1 sound.
     */
    private static byte startupCursor;
    /**
     * Index into langFiles. It is -1 until a save sets it or loadAssets falls back to 0.
     */
    private static byte langIndex;
    /**
     * Dialog row under the cursor. Row 1 is the one submitDialog reports as yes. It is not reset
     * between dialogs.
     */
    private static byte confirmCursor;
    /**
     * Answer of the last dialog, read once through isDialogYes.
     */
    private static boolean dialogResult;
    /**
     * Set by submitDialog so that the enter routine of the return state knows it was reached as a
     * dialog reply. isDialogYes clears it.
     */
    private static boolean dialogActive;
    /**
     * State the dialog returns to; -1 until a dialog is opened.
     */
    private static byte dialogState;
    /**
     * Title of the open dialog. It is compared by reference with Main.texts[74] to recognise the
     * auto-confirmed dialog.
     */
    private static String dialogText;
    /**
     * Stars per strip: 240 / 9 + 1 = 27. The 9-pixel star sprites start one slot left of the
     * screen, so they still cover the width while the strip scrolls.
     */
    private static final byte starCount;
    /**
     * Y of the wipe's star rows. transitionOffset (27 × 9 = 243) is how far left the incoming row
     * starts.
     */
    private static final int transitionY;
    private static final int transitionOffset;
    /**
     * True from the start of a wipe until it switches to its target. While it is set, several
     * update routines ignore input and several paints skip their content.
     */
    private static boolean inTransition;
    /**
     * False during the wipe's first phase, when the rows close in, and true during the second.
     */
    private static boolean fadeOutDone;
    /**
     * Next time the star strips move, 40 ms apart. starOffset is their phase, 1 to 9.
     */
    private static long starTime;
    private static byte starOffset;
    /**
     * Wipe progress in pixels. fadeTime is the next wipe tick and also gates the frame fade.
     */
    private static int fadeShift;
    private static long fadeTime;
    /**
     * Target of the star wipe (state 14).
     */
    public static byte nextAppState;
    /**
     * Starting offset of the frame fade: centerX + 1, which is 121 on a 240-pixel screen.
     */
    private static final int frameFadeStart;
    /**
     * Set by fadeTo and cleared when the fade state starts. While set, several update routines
     * ignore input.
     */
    private static boolean frameFadeRequested;
    /**
     * Set once the frame fade has reached 0; the next fade update then switches state.
     */
    private static boolean frameFadeDone;
    /**
     * Offset of the frame borders during a fade, counting down to 0.
     */
    private static int frameFadeOffset;
    /**
     * State the frame fade switches to when it ends.
     */
    private static byte frameFadeTarget;
    private static String[] creditLines;
    private static int creditsScroll;
    /**
     * Lines of the results screen, built in enterScores.
     */
    private static String[] resultLines;
    private static final int lineStep;
    /**
     * Scroll offset of the long text on state 12. aboutScrollTime is its next tick and
     * aboutTextLines the wrapped line count from the last paint.
     */
    private static int aboutScroll;
    private static long aboutScrollTime;
    private static int aboutTextLines;
    /**
     * Stats screen layout: rows start a quarter of the way down and are (348 - 87) / 8 = 32 pixels
     * apart.
     */
    private static final int statsTop;
    private static final int statsRowH;
    private static final int statsLabelX;
    private static final int statsValueX;
    /**
     * Level position within its track (selectedLevel % 3). statsTotal is the summed best scores.
     */
    private static int statsLevelSlot;
    private static int statsTotal;
    /**
     * First row of shopItemStats for each of the 7 categories. Category c owns the rows from its
     * start up to the next category's start; category 6 owns only row 13.
     */
    public static final byte[] shopCategoryStart;
    /**
     * Three bar values (0 to 8) per shop item, drawn beside texts 167 to 169.
     */
    public static final byte[][] shopItemStats;
    /**
     * One row per category. Only the row lengths are read here, as the item count of the category.
     */
    public static final byte[][] shopItems;
    /**
     * Price of each item, with the same shape as shopItems. It is compared with StageScreen.totalScore.
     */
    public static final short[][] shopPrices;
    /**
     * Selection stored in the save. It is updated only in saved play without cheats.
     */
    public static int savedCategory;
    public static int savedItem;
    /**
     * Item currently in use. It is shown with text 146, and confirming it starts the race.
     */
    public static int activeCategory;
    public static int activeItem;
    /**
     * One bit mask per category; bit n is set when item n is bought.
     */
    public static byte[] purchasedItems;
    /**
     * Sheets loaded by loadMenuAssets. carSprite holds the car pictures, iconSprite the title
     * icons, and shopSprite (from menu.ajo) the shop parts.
     */
    static TileSet shopSprite;
    static TileSet carSprite;
    public static TileSet arrowSprite;
    static TileSet iconSprite;
    /**
     * Slot of the shop cursor among the three visible category icons: -1 left, 0 middle, 1 right.
     */
    static int shopCursorOffset;
    /**
     * Offset of the sliding icon strip. It moves 10 pixels toward 0 on each update.
     */
    static int shopScroll;
    /**
     * Category whose icon is drawn leftmost in the strip.
     */
    static int shopFirstIcon;
    static int shopCategory;
    static int shopItem;
    /**
     * Width of one category icon, frame 1 of shopSprite.
     */
    static int shopIconSize;
    /**
     * The shop message stays visible until this time, 2 seconds after it is set.
     */
    static long shopMessageTime;
    static String shopMessage;
    /**
     * Flags that make screens flash a highlight over something new.
     */
    private static boolean showNew;
    private static boolean showNewTrack;
    private static boolean showNewCar;
    private static boolean showNewUpgrade;
    /**
     * Alpha of the pulsing highlight. It bounces between 32 and 200 in steps of 16 per update, and
     * alphaDir true means it is falling.
     */
    private static int alphaFade;
    private static boolean alphaDir;

    static {
        int[] loadingSpriteIds = {121, 122, 123, 124, 125, 126, 127, 128, 129};
        levelNameIds = new int[]{130, 131, 132};
        // All six rows point at the same array, so a change to one track's level names changes
        // them all.
        trackLevelNameIds = new int[][]{levelNameIds, levelNameIds, levelNameIds, levelNameIds, levelNameIds,
                levelNameIds};
        int[] extraTextIds = {133, 134, 135};
        statusTextIds = new int[]{136, 137, 138, 139};
        // A width of 240 gives 240 - 7 × 3 = 219 here and 21 for leftLabelX. drawMenuLabel
        // therefore right-aligns labels at rightLabelX and left-aligns them at leftLabelX.
        rightLabelX = ScreenInfo.width() - (ScreenInfo.width() >> 5) * 3;
        leftLabelX = (ScreenInfo.width() >> 5) * 3;
        centerX = ScreenInfo.centerX();
        titleY = (ScreenInfo.height() >> 4) - (ScreenInfo.height() >> 6);
        trackSpriteIds = new short[]{353, 359, 360, 354, 361, 379};
        carStats = new byte[][]{{1, 2, 1, 2, 1}, {2, 2, 1, 1, 1}, {1, 1, 1, 2, 2}, {2, 2, 1, 3, 2},
                {2, 3, 2, 3, 3}, {4, 3, 3, 4, 3}};
        // 6 rows × 3 = 18.
        totalLevels = (byte) (trackLevelNameIds.length * 3);
        finished = false;
        hasSave = true;
        pendingCar = -1;
        started = false;
        loadedFromSave = false;
        newUnlock = false;
        newTrackUnlock = false;
        carUnlocked = false;
        bonusAwarded = false;
        savedFlag = 0;
        soundOn = false;
        vibrateOn = false;
        paused = false;
        cheatOn = false;
        previousState = 0;
        countdownFrames = new int[]{300, 300, 300};
        countdownColors = new int[]{0, 0, 16777215};
        // All three intro stages draw their sprite at the screen centre.
        countdownPos = new int[][]{ScreenInfo.centerPos(), ScreenInfo.centerPos(), ScreenInfo.centerPos()};
        countdownSpriteIds = new int[]{154, 155, 364};
        frameTime = 0L;
        imageWidth = 126;
        pivotX = 65;
        pivotY = 34;
        bgColor = 0;
        arcSizes = new int[2];
        arcSizesAlt = new int[2];
        // The inner arrays come from allocGlowBuffers in effect phase 0.
        glowBuf = new int[2][];
        glowColor = -6951677;
        glowColorAlt = -16711936;
        effectPhase = 0;
        effectActive = false;
        menuRowY = ScreenInfo.layoutUnit() + (ScreenInfo.layoutUnit() >> 1);
        menuBottomY = ScreenInfo.height() - 45;
        menuStep = ScreenInfo.width() / 12;
        menuStepTriple = menuStep * 3;
        halfWidth = ScreenInfo.width() / 2;
        menuBuilt = false;
        menuLength = 7;
        titleCursor = 0;
        menuOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        bannerRange = (byte) ((ScreenInfo.width() >> 3) - (ScreenInfo.width() >> 5));
        bannerY = (ScreenInfo.height() >> 1) - bannerRange;
        nameCharStep = (ScreenInfo.width() >> 4) + (ScreenInfo.width() >> 6);
        menuSel = 0;
        saveExists = false;
        progressPercent = 0;
        saveCheckTime = 0L;
        midX = ScreenInfo.width() >> 1;
        cellW = (byte) ((ScreenInfo.centerX() >> 3) * 7 / 8);
        carX = ScreenInfo.centerX();
        carY = (ScreenInfo.height() >> 2) + (ScreenInfo.height() >> 3) + 2;
        carBaseY = (ScreenInfo.height() >> 2) + (ScreenInfo.height() >> 4) - 4;
        carPrevIdx = 0;
        carCurIdx = 0;
        carSlide = 0;
        carSlideTime = 0L;
        carSliding = false;
        carSlideDir = false;
        carLocked = false;
        raceTopY = ScreenInfo.height() >> 2;
        raceBottomY = ScreenInfo.height() - (ScreenInfo.height() >> 2) - (ScreenInfo.height() >> 3);
        raceLineY = (ScreenInfo.height() >> 1) - (ScreenInfo.height() >> 5);
        raceListY = (ScreenInfo.height() >> 2) + (ScreenInfo.height() >> 5) + (ScreenInfo.height() >> 6);
        raceTextY = raceBottomY + (ScreenInfo.height() >> 4);
        raceTextPad = ScreenInfo.width() >> 5;
        raceNextTick = 0L;
        trackSel = 0;
        levelSel = 0;
        levelCount = 0;
        slideX = 0;
        slideFrom = 0;
        slideTo = 0;
        sliding = false;
        slideLeft = false;
        levelMode = false;
        hintTime = 0L;
        pendingEnter = false;
        showIntro = false;
        introOnce = false;
        pendingLevel = 0;
        textX = ScreenInfo.width();
        rowH = ScreenInfo.height() >> 4;
        // Sized to the five stats of one car.
        carTempStates = new byte[carStats[0].length];
        carTempIdx = 0;
        carBarUnit = 0;
        carBarValue = 0;
        carConfirmed = false;
        rowStep = ScreenInfo.height() >> 4;
        menuStartY = (ScreenInfo.height() >> 2) + (ScreenInfo.height() >> 3) - (2 * rowStep >> 1);
        optionsCursor = 0;
        langFiles = new String[]{"langen.dat", "langfr.dat", "langit.dat", "langde.dat", "langes.dat"};
        nameRowStep = (ScreenInfo.width() >> 3) - (ScreenInfo.width() >> 5);
        nameMenuY = (ScreenInfo.height() >> 1) - (nameRowStep << 1) - (nameRowStep >> 1);
        nameChars = new char[]{'P', 'L', 'A', 'Y', 'E', 'R'};
        nameCursor = 0;
        nameEditing = false;
        mainMenuCursor = 0;
        // 24 header bytes (8 unlock bytes, 4 single bytes, 6 two-byte name chars), plus 18 × 4
        // score bytes, plus 25 stat bytes, plus 19 shop bytes (3 ints and 7 masks), plus 1
        // language byte = 141. That is exactly what saveGame writes.
        saveSize = 24 + totalLevels * 4 + 25 + 19 + 1;
        recordStore = null;
        upgradePoints = 0;
        carStartIdx = 0;
        carStateBuf = new byte[carStats[0].length];
        // Five cars × five stats.
        carSaves = new byte[25];
        selectedLevel = 0;
        lastScore = 0;
        playerName = new char[6];
        // Only level 0 is open at first.
        unlockMask = 1L;
        // Two cars are owned at first.
        carCount = 2;
        bestScores = new int[totalLevels];
        String[] langCodes = {"en", "fr", "it", "de", "es"};
        gmgTexts = new String[5];
        promoImageExists = false;
        promoLoaded = false;
        helpPageCount = (byte) helpTextIds.length;
        helpLineHeight = (ScreenInfo.height() >> 4) - (ScreenInfo.height() >> 6);
        galleryPage = 0;
        menuTopY = (ScreenInfo.height() >> 2) + (ScreenInfo.height() >> 5);
        menuCenterX = ScreenInfo.centerX();
        menuRowH = ScreenInfo.height() >> 4;
        startupCursor = 0;
        // -1 means no language chosen yet; loadAssets falls back to 0.
        langIndex = -1;
        confirmCursor = 0;
        dialogResult = false;
        dialogActive = false;
        dialogState = -1;
        dialogText = "";
        starCount = (byte) (ScreenInfo.width() / 9 + 1);
        transitionY = ScreenInfo.layoutUnit();
        transitionOffset = starCount * 9;
        inTransition = false;
        fadeOutDone = false;
        starTime = 0L;
        starOffset = 0;
        fadeShift = 0;
        fadeTime = 0L;
        nextAppState = -1;
        frameFadeStart = ScreenInfo.centerX() + 1;
        frameFadeRequested = false;
        frameFadeDone = false;
        frameFadeOffset = 0;
        frameFadeTarget = -1;
        creditsScroll = 0;
        resultLines = null;
        lineStep = ScreenInfo.height() >> 4;
        aboutScroll = 0;
        aboutScrollTime = 0L;
        aboutTextLines = 0;
        int[][] pathPoints = {{0, 255}, {119, 255}, {143, 229}, {143, 160}, {92, 160}, {92, 92}, {119, 60},
                {237, 60}};
        statsTop = ScreenInfo.height() >> 2;
        statsRowH = (ScreenInfo.height() - (ScreenInfo.height() >> 2)) / 8;
        statsLabelX = ScreenInfo.width() >> 1;
        statsValueX = (ScreenInfo.width() >> 1) + (ScreenInfo.width() >> 5);
        statsLevelSlot = 0;
        statsTotal = 0;
        shopCategoryStart = new byte[]{0, 3, 6, 8, 10, 12, 13};
        shopItemStats = new byte[][]{{1, 3, 1}, {2, 4, 1}, {3, 5, 1}, {2, 4, 4}, {4, 5, 3}, {8, 6, 6}, {2, 1, 2},
                {4, 1, 2}, {3, 2, 3}, {6, 2, 4}, {5, 3, 5}, {7, 3, 4}, {7, 7, 7}, {8, 8, 8}};
        shopItems = new byte[][]{{1, 1, 1}, {5, 4, 7}, {1, 1}, {3, 5}, {6, 5}, {8}, {15}};
        shopPrices = new short[][]{{3500, 4500, 5500}, {7000, 9500, 13000}, {2500, 5500}, {1000, 8500},
                {3500, 6500}, {12500}, {15000}};
        savedCategory = 0;
        savedItem = 0;
        activeCategory = 0;
        activeItem = 0;
        purchasedItems = new byte[7];
        shopCursorOffset = 0;
        shopScroll = 0;
        shopFirstIcon = 0;
        shopMessageTime = 0L;
        shopMessage = "";
        showNew = false;
        showNewTrack = false;
        showNewCar = false;
        showNewUpgrade = false;
        alphaFade = 128;
        alphaDir = false;
    }

    /**
     * Drops the three sheet references. menuBuilt is left unchanged, so a caller must also clear
     * it for loadMenuAssets to load them again.
     */
    static void clearSprites() {
        shopSprite = null;
        iconSprite = null;
        carSprite = null;
    }

    /**
     * Called each time this screen becomes active. A paused game resumes straight to the title,
     * the first call does the one-time setup and starts the intro, and every later call comes back
     * from a race and wipes to state 13, which saves and reports the result.
     */
    public final void enter() {
        Race.init();
        // Drops keys that were held while the previous screen was active.
        ScreenBase.consumeKeys(ScreenBase.KEY_ALL);
        ScreenBase.setIdleLimit(100);
        menuBuilt = false;

        if (paused) {
            // Resuming from pause
            loadMenuAssets();
            fadeTo((byte) 1);
            SoundPlayer.getInstance().play(1);
            return;
        }

        if (!started) {
            // Clears best scores before any save is read. loadAssets then overwrites them when a
            // save exists.
            for (int i = 0; i < totalLevels; i++) {
                bestScores[i] = 0;
            }
            // Compares the CHEAT property with "ON" ignoring case. A missing property leaves
            // cheats off.
            String prop = Main.instance.getAppProperty("CHEAT");
            cheatOn = prop != null && prop.toUpperCase().compareTo("ON") == 0;

            // Promo settings must be known before the intro ends, since the startup screen and the
            // title menu consult them.
            readAppProperties();
            clearTexts();
            // Seeds cars 0 to 4 with their base stats. carStats row 5 has no slot in the 25-byte
            // carSaves.
            System.arraycopy(carStats[0], 0, carSaves, 0, 5);
            System.arraycopy(carStats[1], 0, carSaves, 5, 5);
            System.arraycopy(carStats[2], 0, carSaves, 10, 5);
            System.arraycopy(carStats[3], 0, carSaves, 15, 5);
            System.arraycopy(carStats[4], 0, carSaves, 20, 5);

            // State 0 loads fonts, texts and the save, then plays the intro.
            switchState((byte) 0);
            started = true;
            return;
        }

        // Wipes to state 13, which saves and then picks between the results screen and the
        // selection screens.
        goToState((byte) 13);
    }

    // ================================================================
    //  State update
    // ================================================================
    public final ScreenBase update() {
        // Most handlers return CURRENT_SCREEN. The race screen and the preload state return
        // gameScene to leave this screen.
        ScreenBase nextScreen = this;

        switch (currentState) {
            case 0:  nextScreen = updateCountdown();   break;
            case 1:  nextScreen = updateTitle();       break;
            case 2:  nextScreen = updateNewOrContinue(); break;
            case 3:  nextScreen = updateCarSelect();   break;
            case 4:  nextScreen = updateTrackSelect(); break;
            case 5:  nextScreen = updateGarage();      break;
            case 6:  nextScreen = updateOptions();     break;
            case 7:  nextScreen = updateGallery();     break;
            case 8:  nextScreen = updatePromo();       break;
            case 9:  nextScreen = updateLinkPage();    break;
            case 10: nextScreen = updateStartup();     break;
            case 11: nextScreen = updateConfirm();     break;
            case 12: nextScreen = updateAbout();       break;
            case 13: nextScreen = updateBackOrMenu();  break;
            case 14: nextScreen = updateTransition();  break;
            case 15: nextScreen = updateFade();        break;
            case 16: nextScreen = updateRaceLoading(); break;
            case 17: nextScreen = updateMainMenu();    break;
            case 18: nextScreen = updateScores();      break;
            case 19: nextScreen = updateStats();       break;
            case 20: nextScreen = updateShop();        break;
            default: break;
        }

        // Runs on every update whatever the state, so highlights keep pulsing on every screen.
        updateBlink();
        // Clearing all inputs after each update means a press is handled in one update only.
        resetInputs();
        return nextScreen;
    }

    /**
     * Clears the soft keys, the canvas keys and the key mask held in ScreenBase.
     */
    public static void resetInputs() {
        for (int i = 0; i < GameCanvas.softKeysDown.length; i++) {
            GameCanvas.softKeysDown[i] = false;
        }
        GameCanvas.clearKeys();
        ScreenBase.consumeKeys(ScreenBase.KEY_ALL);
    }

    // ================================================================
    //  State draw
    // ================================================================
    public final void paint(Graphics g) {
        // Draws the current state. State 16 draws nothing while the race sprites load.
        switch (currentState) {
            case 0:  drawCountdown(g);     break;
            case 1:  drawMenu(g);          break;
            case 2:  drawNewOrContinue(g); break;
            case 3:  drawCarSelect(g);     break;
            case 4:  drawTrackSelect(g);   break;
            case 5:  drawGarage(g);        break;
            case 6:  drawOptions(g);       break;
            case 7:  drawGallery(g);       break;
            case 8:  drawPromo(g);         break;
            case 9:  drawLinkPage(g);      break;
            case 10: drawStartup(g);       break;
            case 11: drawConfirm(g);       break;
            case 12: drawAbout(g);         break;
            case 13: drawCreditsScroll(g); break;
            case 14: drawTransition(g);    break;
            case 15: drawFade(g);          break;
            case 16: break;
            case 17: drawMainMenu(g);      break;
            case 18: drawScores(g);        break;
            case 19: drawStats(g);         break;
            case 20: drawShop(g);          break;
            default: break;
        }
    }

    // ================================================================
    //  State management
    // ================================================================
    private static void switchState(byte newState) {
        // Restarts music 1 whenever sound is on and the player is not already in its state 1. This
        // happens even when the switch itself is rejected below.
        if (soundOn && SoundPlayer.currentTrack != 1) {
            SoundPlayer.getInstance().play(1);
        }
        // A switch requested while an enter routine is still running is dropped.
        if (transitioning) {
            return;
        }

        // Touch buttons belong to one state, and each enter routine adds its own.
        GameCanvas.clearButtons();
        transitioning = true;

        // Fade and wipe states are skipped, so previousState keeps the last real screen.
        if (currentState != 15 && currentState != 14) {
            previousState = currentState;
        }
        // currentState changes before the enter routine runs, so the routine sees its own state
        // and may switch again after clearing transitioning.
        currentState = newState;

        try {
            switch (newState) {
                case 0:  loadAssets();          break;
                case 1:  enterTitle();          break;
                case 2:  enterNewOrContinue();  break;
                case 3:  enterCarSelect();      break;
                case 4:  enterTrackSelect();    break;
                case 5:  enterGarage();         break;
                case 6:  enterOptions();        break;
                case 7:  enterGallery();        break;
                case 8:  enterPromo();          break;
                case 9:  enterLinkPage();       break;
                case 10: enterStartup();        break;
                case 11: enterConfirm();        break;
                case 12: enterAbout();          break;
                case 13: enterFromSave();       break;
                case 14: enterTransition();     break;
                case 15: enterFade();           break;
                case 16: enterRaceLoading();    break;
                case 17: enterMainMenu();       break;
                case 18: enterScores();         break;
                case 19: enterStats();          break;
                case 20: enterShop();           break;
                default: break;
            }
            transitioning = false;
        } catch (Exception e) {
            // Init failed: stay in the current state
        }
    }

    // Generic loading progress
    public static void drawLoading(Graphics g) {
        // Dots grow by two per call: dotCount n gives 2n + 1 dots, wrapping after 20 calls.
        int w = ScreenInfo.width();
        int h = ScreenInfo.height();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(16777215);
        String dots = ".";
        for (int i = 0; i < SpriteDrawer.dotCount; i++) {
            dots = dots + "..";
        }
        g.drawString(dots, ScreenInfo.centerX(), ScreenInfo.height() - (ScreenInfo.height() >> 2), 17);
        // The caption needs the text table, which does not exist yet early in start-up.
        if (Main.texts != null) {
            try {
                SpriteDrawer.drawText(g, 2, Main.texts[72], ScreenInfo.centerX(),
                        ScreenInfo.height() - (ScreenInfo.height() >> 2) - 3, 33);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        SpriteDrawer.dotCount++;
        SpriteDrawer.dotCount %= 20;
    }

    // MIDlet lifecycle
    public final void pause() {}

    /**
     * Restarts music when the window is shown again and SpriteDrawer is not busy loading.
     */
    public final void resume() {
        if (!SpriteDrawer.isOverlayActive()) {
            SoundPlayer.getInstance().play(1);
        }
    }

    // ================================================================
    //  Game-specific helpers
    // ================================================================
    public static void requestResume() {
        paused = true;
    }

    /**
     * Receives a finished race's score. It is ignored when progress is not saved; otherwise
     * recordResult updates best scores and unlocks.
     */
    public static void recordScore(int time) {
        paused = false;
        if (!hasSave) {
            return;
        }
        lastScore = time;
        recordResult();
    }

    /**
     * Packs the driven car's stats followed by six bytes: level index, upgrade points, car index,
     * savedFlag, sound and vibration. With five stats the array has 11 bytes, and the car index
     * sits at data.length - 4 = 7, where enterShop reads it back.
     */
    public static byte[] buildSaveData() {
        byte[] data = new byte[carStateBuf.length + 6];
        System.arraycopy(carStateBuf, 0, data, 0, carStateBuf.length);
        data[data.length - 6] = selectedLevel;
        data[data.length - 5] = upgradePoints;
        data[data.length - 4] = carStartIdx;
        data[data.length - 3] = savedFlag;
        data[data.length - 2] = (byte) (soundOn ? 1 : 0);
        data[data.length - 1] = (byte) (vibrateOn ? 1 : 0);
        return data;
    }

    /**
     * Target score of the chosen level, read by the race.
     */
    public static int getTargetTime() {
        return targetScores[selectedLevel];
    }

    /**
     * Marks the screen finished so drawMenu stops painting, then asks Main to shut down.
     */
    private static void quitGame() {
        finished = true;
        Main.instance.quit();
    }

    // ================================================================
    //  Intro logo effect
    // ================================================================
    private static void drawPulse(Graphics g, int index, long time, int layerOfs, long startTime, int cx, int cy) {
        // Ring brightness falls with elapsed time. For the first layer, 200 units after startTime
        // gives alpha = 320 × 200 / 400 + 10 = 170, and blendAlpha subtracts 170 from each channel
        // of glowColor. layerOfs (-10 for the second layer) shifts that value.
        int alpha = (int) (320L * (time - startTime) / 400L) + 10 + layerOfs;
        g.setColor(blendAlpha(glowColor, -alpha));
        // Runs once, with i = 0, drawing the ring one pixel outside its radius: offset by 1 with a
        // diameter of r + 2.
        for (int i = 0; i < 1; i++) {
            int r = arcSizes[index];
            g.drawArc(cx - (r >> 1) - (1 - i), cy - (r >> 1) - (1 - i), r + (1 - i << 1), r + (1 - i << 1), 0, 360);
        }

        // The second ring starts 150 units later and darkens faster, 350 per 200 units, from a
        // base of 50.
        if (arcSizesAlt[index] > 0) {
            int alphaAlt = (int) (350L * (time - startTime - 150L) / 200L) + 50 + layerOfs;
            g.setColor(blendAlpha(glowColor, -alphaAlt));
            for (int i = 0; i < 1; i++) {
                int r = arcSizesAlt[index];
                g.drawArc(cx - (r >> 1) - (1 - i), cy - (r >> 1) - (1 - i), r + (1 - i << 1), r + (1 - i << 1), 0,
                        360);
            }
        }
    }

    // Fills a 70x70 buffer with a radial glow that grows with time
    private static void buildGlow(int bufIdx, long time) {
        // Glow strength and radius both grow with time. After 75 units alpha is 75 and dist is 35
        // × 75 / 150 = 17 pixels; after 150 units dist reaches 35, the buffer's half width.
        int alpha = (int) (150L * (time - effectStart) / 150L);
        int dist = (int) (35L * (time - effectStart) / 150L);
        if (alpha > 255) alpha = 255;
        int col = blendAlpha(glowColorAlt, alpha);
        // Pixels fade from the centre outward, and the whole glow weakens as baseAlpha falls. At
        // 75 units baseAlpha is 125 and the centre pixel gets (255 + 125) / 2 = 190.
        int baseAlpha = 200 - alpha;

        for (int y = 0; y < 70; y++) {
            for (int x = 0; x < 70; x++) {
                int dsq = (x - 35) * (x - 35) + (y - 35) * (y - 35);
                // Only pixels inside the current radius are written, and pixels outside keep their
                // earlier values. While dist is 0 no pixel passes, which also keeps the division
                // below from dividing by zero.
                if (dsq < dist * dist) {
                    int a = (255 - 255 * dsq / (dist * dist) + baseAlpha) / 2;
                    if (a > 255) a = 255;
                    // Alpha goes in the top byte, and the colour's low 24 bits are kept.
                    glowBuf[bufIdx][y * 70 + x] = a << 24 | col & 0xFFFFFF;
                }
            }
        }
    }

    private static void allocGlowBuffers() {
        // 70 × 70 = 4900 pixels per buffer.
        glowBuf[0] = new int[4900];
        glowBuf[1] = new int[4900];
    }

    /**
     * Needs imageHeight, which loadAssets sets from the intro image, so loadAssets must run before
     * effect phase 0.
     */
    private static void allocFrame() {
        frameBuf = new int[imageHeight * imageWidth];
        fillFrame(bgColor);
    }

    /**
     * Fills the first row and then copies it into every following row, instead of writing each
     * pixel.
     */
    private static void fillFrame(int col) {
        for (int i = 0; i < imageWidth; i++) {
            frameBuf[i] = col;
        }
        for (int i = 1; i < imageHeight; i++) {
            System.arraycopy(frameBuf, 0, frameBuf, i * imageWidth, imageWidth);
        }
    }

    // Adds the given amount to each colour channel, clamped to 0..255
    private static int blendAlpha(int color, int alpha) {
        // Each byte is shifted down, the amount added and the result clamped to 0 to 255, then
        // packed back into the same position. For 0xFF102030 and -32, the bytes 0x30, 0x20 and
        // 0x10 become 0x10, 0 and 0, giving 0xFF000010.
        int r = (color & 0xFF) + alpha;
        int g = ((color & 0xFF00) >> 8) + alpha;
        int b = ((color & 0xFF0000) >> 16) + alpha;
        // The arithmetic shift sign-extends a set top bit. The & 0xFF in the return masks that
        // away, so the alpha byte comes back unchanged.
        int a = (color & 0xFF000000) >> 24;
        if (r > 255) r = 255;
        if (r < 0) r = 0;
        if (g > 255) g = 255;
        if (g < 0) g = 0;
        if (b > 255) b = 255;
        if (b < 0) b = 0;
        return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | (r & 0xFF);
    }

    private static void startEffect(int step) {
        // Phases measure their time from the frameTime at which they start.
        effectStart = frameTime;
        effectPhase += step;
    }

    private static void updateEffect() {
        // Each case either returns, to stay in its phase, or breaks to the startEffect(1) at the
        // end, which moves to the next phase and restarts its timer.
        switch (effectPhase) {
            case -1:
                if (effectActive && frameTime - effectStart > 3000L) {
                    break;
                }
                return;
            case 0:
                // Phase 0 needs no timer: it allocates the buffers, fills the overlay with bgColor
                // and moves on at once.
                allocFrame();
                allocGlowBuffers();
                arcSizes[0] = 4;
                arcSizes[1] = 4;
                break;
            case 1:
                if (effectActive && frameTime - effectStart < 1000L) {
                    // Overlay alpha falls from 255 to 0 over 1000 units, so the logo fades in. At
                    // 250 units alpha is 63 and the overlay alpha 255 - 63 = 192.
                    int alpha = (int) (255L * (frameTime - effectStart) / 1000L);
                    if (alpha > 255) alpha = 255;
                    fillFrame(255 - alpha << 24 | bgColor & 0xFFFFFF);
                    return;
                }
                if (effectActive && frameTime - effectStart > 1000L) {
                    break;
                }
                return;
            case 2:
                if (effectActive && frameTime - effectStart > 100L) {
                    break;
                }
                return;
            case 3:
                // Phase 3 animates while under 550 units and advances once that test fails. The
                // later test against 400 is then always true, so the phase ends at 550.
                if (effectActive && frameTime - effectStart < 550L) {
                    if (effectActive && frameTime - effectStart < 400L) {
                        // The first ring grows from 4 to width - 6 over 400 units. With width 240,
                        // at 200 units it is 4 + 230 × 200 / 400 = 119.
                        arcSizes[0] = 4 + (int) ((ScreenInfo.width() - 10) * (frameTime - effectStart) / 400L);
                        if (frameTime - effectStart > 150L) {
                            // After 150 units the layer's second ring grows from 4 to width + 4
                            // over 250 units. Before that, the glow buffer is rebuilt instead.
                            arcSizesAlt[0] = 4 + (int) (ScreenInfo.width() * (frameTime - effectStart - 150L) / 250L);
                        } else {
                            buildGlow(0, frameTime);
                        }
                    }
                    if (effectActive && frameTime - effectStart > 150L) {
                        // The second layer repeats the first with a 150-unit delay.
                        arcSizes[1] = 4 + (int) ((ScreenInfo.width() - 10) * (frameTime - effectStart - 150L) / 400L);
                        if (frameTime - 150L - effectStart > 150L) {
                            arcSizesAlt[1] = 4 + (int) (ScreenInfo.width() * (frameTime - effectStart - 150L - 150L)
                                    / 250L);
                            return;
                        }
                        buildGlow(1, frameTime - 150L);
                        return;
                    }
                    return;
                }
                if (effectActive && frameTime - effectStart > 400L) {
                    break;
                }
                return;
            case 4:
                if (effectActive && frameTime - effectStart > 1000L) {
                    break;
                }
                return;
            case 5:
                if (effectActive && frameTime - effectStart < 100L) {
                    // Overlay alpha rises from 0 to 255 over 100 units, hiding the logo behind
                    // bgColor.
                    int alpha = (int) (255L * (frameTime - effectStart) / 100L);
                    if (alpha > 255) alpha = 255;
                    fillFrame(alpha << 24 | bgColor & 0xFFFFFF);
                    return;
                }
                if (effectActive && frameTime - effectStart > 100L) {
                    break;
                }
                return;
            case 6:
                // Phase 6 releases the image and advances to 7, which updateCountdown treats as
                // the end of the effect.
                bgImage = null;
                break;
            default:
                return;
        }
        startEffect(1);
    }

    private static void drawEffect(Graphics g) {
        effectActive = false;
        g.setColor(0);
        g.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());

        switch (effectPhase) {
            // Phase -1 paints the whole screen white.
            case -1:
                g.setColor(16777215);
                g.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());
                break;
            case 1:
            case 5:
                g.drawImage(bgImage, imageX, imageY, 20);
                // Draws the fade overlay over the logo with alpha processing on.
                g.drawRGB(frameBuf, 0, imageWidth, imageX, imageY, imageWidth, imageHeight, true);
                break;
            case 2:
                g.drawImage(bgImage, imageX, imageY, 20);
                break;
            case 3:
                g.drawImage(bgImage, imageX, imageY, 20);
                drawPulse(g, 0, frameTime, 0, effectStart, imageX + pivotX, imageY + pivotY);
                // Each glow is shown only early in its layer, matching the window in which
                // buildGlow fills it.
                if (frameTime - effectStart < 150L) {
                    g.drawRGB(glowBuf[0], 0, 70, imageX + pivotX - 35, imageY + pivotY - 35, 70, 70, true);
                }
                if (frameTime - effectStart > 150L) {
                    drawPulse(g, 1, frameTime - 150L, -10, effectStart, imageX + pivotX, imageY + pivotY);
                    if (frameTime - 150L - effectStart < 100L) {
                        g.drawRGB(glowBuf[1], 0, 70, imageX + pivotX - 35, imageY + pivotY - 35, 70, 70, true);
                    }
                }
                break;
            case 4:
                g.drawImage(bgImage, imageX, imageY, 20);
                break;
            default:
                break;
        }
        effectActive = true;
    }

    // ================================================================
    //  Loading
    // ================================================================
    private static void loadAssets() {
        // One full-screen touch region for the intro.
        GameCanvas.addButton(0, 0, ScreenInfo.width(), ScreenInfo.height(), 2, 1, -1, -1, -1, -1, 2);
        countdownIdx = 0;
        countdownLeft = countdownFrames[countdownIdx];

        // Loads sprites 13, 14 and 69 with the cache kept, so the font and text loads below do not
        // evict them.
        SpriteDrawer.loadSprites(new short[]{13, 14, 69});
        SpriteDrawer.setKeepCache(true);
        SpriteDrawer.refreshCache();

        try {
            DataInputStream dis = ResourceLoader.open("DDerby_bigfont240.ajo");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads the font resource in 100-byte chunks into memory before building the font.
            byte[] buf = new byte[100];
            int n;
            while ((n = dis.read(buf)) != -1) {
                baos.write(buf, 0, n);
            }
            dis.close();
            Main.defaultFont = new BitmapFont(baos.toByteArray(), 0);
            // Checks for a save and loads it only when one exists and nothing is loaded yet.
            // loadGame also restores the language, which the table load below then uses.
            saveExists = false;
            loadSaveRecordFlag();
            if (saveExists && !loadedFromSave) {
                loadGame();
            }
            if (langIndex == -1) {
                langIndex = 0;
            }
            // A failed table load leaves Main.texts null; drawLoading then skips its caption.
            Main.texts = loadStringTable(langFiles[langIndex]);
            SpriteDrawer.refreshCache();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The medium font is loaded only once.
        if (Main.mediumFont == null) {
            try {
                DataInputStream dis = ResourceLoader.open("DDerby_mediumfont240.ajo");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[100];
                int n;
                while ((n = dis.read(buf)) != -1) {
                    baos.write(buf, 0, n);
                }
                dis.close();
                Main.mediumFont = new BitmapFont(baos.toByteArray(), 0);
                SpriteDrawer.refreshCache();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // After the pending sprites load, the cache is released and the menu marked as not built,
        // so loadMenuAssets loads the menu sheets again later.
        SpriteDrawer.loadPending();
        SpriteDrawer.setKeepCache(false);
        clearMenuBuilt();
        // The intro image and its placement. Its width is the fixed 126, so imageX = 120 - 63 = 57
        // on a 240-pixel screen.
        bgImage = SpriteDrawer.frames[SpriteDrawer.spriteMap[countdownSpriteIds[0]][0]][0];
        imageHeight = SpriteDrawer.frames[SpriteDrawer.spriteMap[countdownSpriteIds[0]][0]][0].getHeight();
        imageX = (ScreenInfo.width() >> 1) - (imageWidth >> 1);
        imageY = (ScreenInfo.height() >> 1) - (imageHeight >> 1);
    }

    private static ScreenBase updateCountdown() {
        // Stage time uses the real frame delta, while the logo effect uses the fixed 50-unit step
        // in frameTime.
        int delta = ScreenBase.getFrameTime();
        frameTime += 50L;
        countdownLeft -= delta;

        // Only stage 0 runs the effect. Forcing countdownLeft below 0 ends that stage as soon as
        // the effect reaches phase 7.
        if (countdownIdx == 0) {
            updateEffect();
            if (effectPhase == 7) {
                countdownLeft = -1;
            }
        }

        if (countdownLeft < 0) {
            countdownIdx++;
            // After stage 2 the intro wipes to the startup language and sound screen (state 10),
            // or shuts down if quitGame already ran.
            if (countdownIdx < 3) {
                countdownLeft = countdownFrames[countdownIdx];
            } else if (!finished) {
                nextAppState = 10;
                fadeTo((byte) 14);
            } else {
                Main.instance.quit();
            }
        }

        return ScreenBase.CURRENT_SCREEN;
    }

    /**
     * Stages 1 and 2 draw their sprite at the centre and its first frame again at the fixed point
     * 120, 174 with anchor 3 (centred both ways).
     */
    private static void drawCountdown(Graphics g) {
        int i = countdownIdx;
        if (i >= 3) return;

        SpriteDrawer.fillScreen(g, countdownColors[i]);
        if (i == 0) {
            drawEffect(g);
            return;
        }
        SpriteDrawer.drawSprite(countdownSpriteIds[i], countdownPos[i][0], countdownPos[i][1], 0, 0);
        g.drawImage(SpriteDrawer.frames[SpriteDrawer.spriteMap[countdownSpriteIds[i]][0]][0], 120, 174, 3);
    }

    // ================================================================
    //  Title menu
    // ================================================================
    private static void enterTitle() {
        // Confirmed quit dialog
        if (dialogActive && isDialogYes()) {
            // isDialogYes above already cleared dialogActive, so the reply is used only once.
            // Clearing transitioning lets the switches below run from inside this enter routine.
            transitioning = false;
            // After a yes, the promo pages take over when they are set to appear on exit;
            // otherwise the application ends.
            if (locationMode == 2 && promoMode != 0) {
                if (promoMode == 1 && gmgSubtype == 0) {
                    switchState((byte) 9);
                } else {
                    switchState((byte) 8);
                }
            } else {
                quitGame();
            }
            ScreenBase.consumeKeys(ScreenBase.KEY_SELECT);
            return;
        }

        titleCursor = 0;
        // A car choice survives only when progress was loaded, and unsaved play restarts at the
        // first track.
        if (!loadedFromSave) carStartIdx = 0;
        nextInputTime = System.currentTimeMillis() + 0L;
        if (!hasSave) trackSel = 0;

        loadMenuAssets();

        GameCanvas.buildMenu(true, false, false);
        GameCanvas.addButton(0, 232, 80, 116, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 232, 80, 116, 4, 1, -1, -1, -1, -1, 2);
    }

    /**
     * Left and right clamp instead of wrapping. Without promo (promoMode 0) the last reachable
     * cursor is menuLength - 2, because entries from 4 on are shifted by one to skip entry 4.
     */
    private static ScreenBase updateTitle() {
        if (System.currentTimeMillis() > nextInputTime) {
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                --titleCursor;
                if (titleCursor < 0) {
                    titleCursor = 0;
                }
                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                ++titleCursor;
                if (titleCursor >= menuLength) {
                    titleCursor = menuLength - 1;
                }
                if (promoMode == 0 && titleCursor >= menuLength - 1) {
                    titleCursor = menuLength - 2;
                }
                nextInputTime = System.currentTimeMillis() + 0L;
            }

            if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) ||
                ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                int i = titleCursor;
                // Skip the GMG entry when it is not offered
                if (promoMode == 0 && i >= 4) {
                    i++;
                }
                // Entry mapping after the skip: 0 saved play (wipe to state 2), 1 unsaved play
                // (fade to the main menu), 2 help pages, 3 the scrolling text of state 12, 4
                // promo, 5 options, 6 quit dialog returning to this state.
                switch (i) {
                    case 0:
                        hasSave = true;
                        // A car held back during unsaved play is restored when saved play is
                        // chosen again.
                        if (pendingCar != -1) {
                            carStartIdx = pendingCar;
                            carCurIdx = carStartIdx;
                            System.arraycopy(carSaves, carStartIdx * 5, carStateBuf, 0, carStateBuf.length);
                            pendingCar = -1;
                        }
                        nextAppState = 2;
                        fadeTo((byte) 14);
                        break;
                    case 1:
                        hasSave = false;
                        // Keeps the loaded car so that unsaved play does not lose it, and not the car
                        // of an earlier unsaved play.
                        if (loadedFromSave && pendingCar == -1) {
                            pendingCar = carStartIdx;
                        }
                        fadeTo((byte) 17);
                        break;
                    case 2:
                        nextAppState = 7;
                        fadeTo((byte) 14);
                        break;
                    case 3:
                        nextAppState = 12;
                        fadeTo((byte) 14);
                        break;
                    case 4:
                        if (promoMode == 1 && gmgSubtype == 0) {
                            switchState((byte) 9);
                            break;
                        }
                        switchState((byte) 8);
                        break;
                    case 5:
                        nextAppState = 6;
                        fadeTo((byte) 14);
                        break;
                    case 6:
                        showDialog((byte) 1, Main.texts[76]);
                        break;
                    default:
                        break;
                }
            }
            // Consumed on every gated update, so one press cannot act twice.
            ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawMenu(Graphics g) {
        if (finished) return;

        clearScreen(g);
        // Centres sprite 328 horizontally at (width - frame width) / 2.
        SpriteDrawer.drawSprite(328,
                ScreenInfo.width() - SpriteDrawer.frames[SpriteDrawer.spriteMap[328][0]][0].getWidth() >> 1,
                (ScreenInfo.height() >> 3) + (ScreenInfo.height() >> 4), 0, 0);

        g.setColor(16777215);
        int i = titleCursor;
        if (promoMode == 0 && i >= 4) {
            i++;
        }
        SpriteDrawer.drawText(g, 2, Main.texts[menuOrder[i]], ScreenInfo.centerX(), menuBottomY, 1);

        // Shows a window of three icons starting one before the cursor, clamped so it never runs
        // past the last entry; without promo the window ends one entry earlier. With promoMode 0
        // and cursor 5, j becomes 4, then 3, and slots 3, 4 and 5 are shown.
        int j = titleCursor - 1;
        if (j < 0) {
            j = 0;
        } else if (j > menuLength - 3) {
            j = menuLength - 3;
        }
        if (promoMode == 0 && j > menuLength - 4) {
            j = menuLength - 4;
        }

        for (int i2 = 0; i2 < 3; ++i2) {
            // Each entry owns two frames, plain at 2 × index and highlighted at 2 × index + 1.
            // Without promo, frames from 8 on shift by 2 to skip entry 4's pair, so the example
            // above draws frames 6, 10 and 13.
            int spriteIdx = (i2 + j) * 2;
            if (i2 + j == titleCursor) {
                spriteIdx++;
            }
            if (promoMode == 0 && spriteIdx >= 8) {
                spriteIdx += 2;
            }
            iconSprite.drawAnimated(g, spriteIdx, 0L, menuStepTriple + menuStep * i2 * 3, menuRowY, 0, false);
        }

        // A left arrow unless at the first entry, and a right arrow unless at the last reachable
        // one.
        if (titleCursor != 0) {
            arrowSprite.drawAnimated(g, 0, System.currentTimeMillis(), halfWidth, menuRowY, 0, true);
        }
        if (promoMode != 0 && titleCursor < menuLength - 1 || promoMode == 0 && titleCursor < menuLength - 2) {
            arrowSprite.drawAnimated(g, 1, System.currentTimeMillis(), halfWidth, menuRowY, 0, true);
        }

        drawMenuLabel(g, 2, leftLabelX);
    }

    // ---- Soft key label ----
    public static void drawMenuLabel(Graphics g, int textKey, int x) {
        String text = "";
        switch (textKey) {
            case 0:  text = Main.texts[141]; break;
            case 2:  text = Main.texts[140]; break;
            case 4:  text = Main.texts[208]; break;
            case 8:  text = Main.texts[35];  break;
            case 18: text = Main.texts[6];   break;
            case 20: text = Main.texts[142]; break;
            case 21: text = Main.texts[145]; break;
            case 22: text = Main.texts[34];  break;
            case 23: text = Main.texts[149]; break;
            case 24: text = Main.texts[148]; break;
            default: break;
        }
        int dx = (ScreenInfo.width() >> 5) * 3;
        SpriteDrawer.drawText(g, 2, text, x < 120 ? x - dx : x + dx, 348, x < 120 ? 36 : 40);
    }

    private static void loadMenuAssets() {
        // Loads the sheets at most once until menuBuilt is cleared.
        if (menuBuilt) return;

        SpriteDrawer.preloadSprites(new short[]{7, 15, 11, 12, 51, 54, 50, 53, 8, 56, 63, 77, 64, 65, 62, 66, 61,
                70, 80, 81, 84, 85, 88, 86, 87, 103, 107});
        // Keeps the cache so the loads below do not drop the sprites just preloaded.
        SpriteDrawer.setKeepCache(true);
        SpriteDrawer.loadPending();

        shopSprite = Main.loadSprite("menu.ajo");
        // The arrow sheet is public and shared, so it is kept once loaded.
        if (arrowSprite == null) {
            arrowSprite = Main.loadSprite("arrow.ajo");
        }
        iconSprite = Main.loadSprite("DDerby_menuicons240.ajo");
        carSprite = Main.loadSprite("DDerby_carselect240.ajo");

        menuBuilt = true;
    }

    private static void clearMenuBuilt() {
        menuBuilt = false;
    }

    // ================================================================
    //  New game / continue
    // ================================================================
    private static void enterNewOrContinue() {
        // State 2 (new or continue) setup. A reply to the delete dialog also arrives here.
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);

        // Confirmed deletion of the saved game
        if (dialogActive && isDialogYes()) {
            // After a yes, the store is deleted, in-memory progress is reset and the store flag is
            // re-read, so saveExists becomes false.
            transitioning = false;
            deleteRecordStore("Dderby");
            clearSaveAll();
            loadSaveRecordFlag();
            menuSel = 0;
            return;
        }

        // First save recheck in 500 ms.
        saveCheckTime = System.currentTimeMillis() + 500L;
        menuSel = 0;
        nextInputTime = System.currentTimeMillis() + 0L;
    }

    private static ScreenBase updateNewOrContinue() {
        // Input is ignored while a wipe or frame fade is running.
        if (!inTransition && !frameFadeRequested) {
            ensureStarPhase();

            // Until a save is loaded, the store's presence is rechecked every 500 ms, which
            // decides whether the delete row can be used.
            if (!loadedFromSave && System.currentTimeMillis() > saveCheckTime) {
                loadSaveRecordFlag();
                saveCheckTime += 500L;
            }

            if (System.currentTimeMillis() > nextInputTime) {
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                    ++menuSel;
                    if (menuSel >= 2) menuSel = 1;
                    nextInputTime = System.currentTimeMillis() + 0L;
                    resetFade();
                } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                    --menuSel;
                    if (menuSel < 0) menuSel = 0;
                    nextInputTime = System.currentTimeMillis() + 0L;
                    resetFade();
                }

                if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) ||
                    ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                    if (menuSel == 0) {
                        // Starting fresh restores the two starting cars' stats, the default name,
                        // the first track and level, zero money and no new markers, then opens car
                        // selection. With a loaded save the player goes straight to the main menu.
                        if (!loadedFromSave) {
                            upgradePoints = 0;
                            // Copies carStats rows 0 and 1 into carSaves bytes 0 to 9; the other
                            // cars' slots are left as they are.
                            for (int i = 0; i < 2; i++)
                                for (int j = 0; j < 5; j++)
                                    System.arraycopy(carStats[i], j, carSaves, i * 5 + j, 1);
                            playerName = new char[]{'P', 'L', 'A', 'Y', 'E', 'R'};
                            carCurIdx = 0;
                            trackSel = 0;
                            levelSel = 0;
                            levelMode = false;
                            showNew = false;
                            showNewTrack = false;
                            StageScreen.totalScore = 0;
                            fadeTo((byte) 3);
                        } else {
                            nextAppState = 17;
                            fadeTo((byte) 14);
                        }
                    } else if (menuSel == 1 && saveExists) {
                        showDialog((byte) 2, Main.texts[75]);
                    }
                    ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
                    nextInputTime = System.currentTimeMillis() + 0L;
                }

                // Back returns to the title.
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    fadeTo((byte) 1);
                }
            }
            return ScreenBase.CURRENT_SCREEN;
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawNewOrContinue(Graphics g) {
        int w = ScreenInfo.width();
        clearScreen(g);

        SpriteDrawer.drawText(g, 1, Main.texts[83], centerX, titleY, 1);

        drawMenuLabel(g, 0, rightLabelX);
        // The right label is hidden when the cursor is on the delete row and there is nothing to
        // delete.
        if (saveExists || menuSel != 1) {
            drawMenuLabel(g, 2, leftLabelX);
        }

        if (!inTransition) {
            SpriteDrawer.drawSprite(392, 0, ScreenInfo.height() >> 2, 0, 0);

            // Two scrolling star strips framing the rows.
            for (int s = -1; s < starCount; s++) {
                SpriteDrawer.drawSprite(327, s * 9 + starOffset, ScreenInfo.height() >> 2, 0, 0);
                SpriteDrawer.drawSprite(327, s * 9 + starOffset, (ScreenInfo.height() >> 2) * 3, 0, 0);
            }

            arrowSprite.drawAnimated(g, 2, System.currentTimeMillis(), ScreenInfo.width() / 2, menuTopY - menuRowH, 0, true);
            arrowSprite.drawAnimated(g, 3, System.currentTimeMillis(), ScreenInfo.width() / 2, menuTopY + menuRowH * 7 + 20,
                    0, true);

            // Highlight under the selected row, bannerRange pixels per row.
            drawFadeRect(g, 0, bannerY + bannerRange * menuSel - 2, ScreenInfo.width(),
                    SpriteDrawer.metrics[2] - 2);

            SpriteDrawer.drawSprite(391, w >> 3, bannerY + bannerRange * menuSel, 0, 0);
            SpriteDrawer.drawSprite(390, w - (w >> 3) - (w >> 6), bannerY + bannerRange * menuSel, 0, 0);

            if (!loadedFromSave) {
                SpriteDrawer.drawText(g, 2, Main.texts[32], w >> 1, bannerY, 1);
            } else {
                // Replaces the null name that clearSaveAll leaves.
                if (playerName == null || playerName.length < 6) {
                    playerName = new char[]{'P', 'L', 'A', 'Y', 'E', 'R'};
                }
                SpriteDrawer.drawText(g, 2, Main.texts[35] + " [" + String.valueOf(playerName) + "]", w >> 1,
                        bannerY, 1);
            }

            SpriteDrawer.drawText(g, 2, Main.texts[34], w >> 1, bannerY + bannerRange, 1);
            return;
        }
        // While a wipe runs, only the waiting text is drawn, and only when no save is loaded.
        if (!loadedFromSave) {
            SpriteDrawer.drawText(g, 2, Main.texts[72], ScreenInfo.centerX(),
                    ScreenInfo.height() - (ScreenInfo.height() >> 3), 1);
        }
    }

    // ================================================================
    //  Car selection
    // ================================================================
    private static void enterCarSelect() {
        carSliding = false;

        // A newly won car is shown first
        if (carLocked) {
            // carCount - 1 is the newest car, because recordResult appends each won car at index
            // carCount before raising the count.
            carCurIdx = (byte) (carCount - 1);
        }

        nextInputTime = System.currentTimeMillis() + 0L;
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(0, 0, 80, 174, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 0, 80, 174, 4, 1, -1, -1, -1, -1, 2);
    }

    private static ScreenBase updateCarSelect() {
        ensureStarPhase();

        // The slide runs 30 pixels per update up to centerX + width / 4 (180 on a 240-pixel
        // screen) and then restarts at 0. The offset is only drawn while carSliding is set.
        if (carPrevIdx != carCurIdx && System.currentTimeMillis() > carSlideTime) {
            carSlide += 30;
            carSlideTime = System.currentTimeMillis() + 0L;
            int limit = ScreenInfo.centerX() + (ScreenInfo.width() >> 2);
            if (carSlide >= limit) {
                carSlide = 0;
                carSliding = false;
            }
        }

        if (System.currentTimeMillis() > nextInputTime) {
            // Moving is blocked while a won car waits for confirmation. The cursor wraps over cars
            // 0 to 4.
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT) && !carLocked) {
                carPrevIdx = carCurIdx;
                carSlideDir = false;
                carSliding = true;
                carSlide = 0;
                ++carCurIdx;
                if (carCurIdx >= 5) carCurIdx = 0;
                nextInputTime = System.currentTimeMillis() + 0L + 0L;
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT) && !carLocked) {
                carPrevIdx = carCurIdx;
                carSlideDir = true;
                carSliding = true;
                carSlide = 0;
                --carCurIdx;
                if (carCurIdx < 0) carCurIdx = 4;
                nextInputTime = System.currentTimeMillis() + 0L + 0L;
            }

            if (!ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT) && !ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK) && !carLocked) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    // In saved play, Back returns straight to previousState; in unsaved play it
                    // fades to the main menu.
                    if (hasSave) {
                        switchState(previousState);
                    } else {
                        fadeTo((byte) 17);
                    }
                }
            } else {
                showNewCar = false;
                nextInputTime = System.currentTimeMillis() + 0L;
                // Confirming also releases a won car.
                if (carLocked) carLocked = false;
                // In saved play only owned cars can be driven. The chosen car's stats are copied
                // from carSaves into carStateBuf for the race.
                if (carCurIdx < carCount || !hasSave || cheatOn) {
                    carStartIdx = carCurIdx;
                    System.arraycopy(carSaves, carStartIdx * 5, carStateBuf, 0, carStateBuf.length);
                    fadeTo((byte) 17);
                }
                ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
            }
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawCarSelect(Graphics g) {
        clearScreen(g);
        SpriteDrawer.drawSprite(404, 0, -5, 0, 0);

        for (int s = -1; s < starCount; s++) {
            SpriteDrawer.drawSprite(327, s * 9 + starOffset,
                    ScreenInfo.layoutUnit() - (ScreenInfo.height() >> 5) - 15, 0, 0);
        }

        int w = ScreenInfo.width();
        int h = ScreenInfo.height();
        int cx = ScreenInfo.centerX();
        int statsLabelX = ScreenInfo.centerX() - (w >> 4);
        byte curCar = carCurIdx;
        byte[] statsSrc;
        // The condition reduces to hasSave && loadedFromSave. Only then are the saved stats, which
        // include upgrades, shown; otherwise the base carStats row is used.
        if (hasSave && (!hasSave || loadedFromSave)) {
            statsSrc = new byte[5];
            System.arraycopy(carSaves, curCar * 5, statsSrc, 0, statsSrc.length);
        } else {
            statsSrc = carStats[curCar];
        }

        int baseY = ScreenInfo.layoutUnit() - (h >> 4) + (h >> 5);

        SpriteDrawer.drawText(g, 1, Main.texts[80], centerX, titleY, 1);

        int statsY = h >> 5;

        // Stat bars are hidden for locked cars. A cell is filled when the stat exceeds its index,
        // so a stat of 3 fills cells 0 to 2.
        if (curCar < carCount || !hasSave || cheatOn) {
            for (int s = 0; s < 5; s++) {
                for (int p = 0; p < 8; p++) {
                    SpriteDrawer.drawSprite(statsSrc[s] > p ? 357 : 356, cx + p * cellW,
                            baseY + statsY + rowH * (s + 1), 0, 0);
                }
            }
        }

        g.setColor(16777215);
        SpriteDrawer.drawText(g, 2, Main.texts[7], statsLabelX, baseY + rowH * 1, 8);
        SpriteDrawer.drawText(g, 2, Main.texts[8], statsLabelX, baseY + rowH * 2, 8);
        SpriteDrawer.drawText(g, 2, Main.texts[9], statsLabelX, baseY + rowH * 3, 8);
        SpriteDrawer.drawText(g, 2, Main.texts[10], statsLabelX, baseY + rowH * 4, 8);
        SpriteDrawer.drawText(g, 2, Main.texts[11], statsLabelX, baseY + rowH * 5, 8);

        if (!carLocked)
            drawMenuLabel(g, 0, rightLabelX);

        if (!hasSave || (curCar < carCount && hasSave) || cheatOn)
            drawMenuLabel(g, 8, leftLabelX);

        // When still, the car is drawn once, with a lock over it if not owned. When sliding, the
        // outgoing and incoming cars are drawn at offsets that move with carSlide.
        if (!carSliding) {
            carSprite.drawAnimated(g, curCar, 0L, carX, carBaseY, 0, false);
            if (curCar >= carCount && hasSave && !cheatOn) {
                SpriteDrawer.drawSprite(365, carX, carBaseY, 0, 0);
            }
        } else if (carSlideDir) {
            carSprite.drawAnimated(g, carPrevIdx, 0L, carX + carSlide, carBaseY, 0, false);
            carSprite.drawAnimated(g, curCar, 0L, carSlide - (w >> 2), carBaseY, 0, false);
            // The outgoing car is curCar + 1 with wrap, because a left press moved the cursor
            // down. It gets a lock if not owned.
            if ((curCar + 1 >= 5 ? 0 : curCar + 1) >= carCount && hasSave) {
                SpriteDrawer.drawSprite(365, carX + carSlide, carBaseY, 0, 0);
            }
            if (curCar >= carCount && hasSave) {
                SpriteDrawer.drawSprite(365, carSlide - (w >> 2), carBaseY, 0, 0);
            }
        } else {
            carSprite.drawAnimated(g, carPrevIdx, 0L, carX - carSlide, carBaseY, 0, false);
            carSprite.drawAnimated(g, curCar, 0L, w - carSlide + (w >> 2), carBaseY, 0, false);
            // Mirror case: the outgoing car is curCar - 1 with wrap.
            if ((curCar - 1 < 0 ? 4 : curCar - 1) >= carCount && hasSave) {
                SpriteDrawer.drawSprite(365, carX - carSlide, carBaseY, 0, 0);
            }
            if (curCar >= carCount && hasSave) {
                SpriteDrawer.drawSprite(365, w - carSlide + (w >> 2), carBaseY, 0, 0);
            }
        }

        if (showNewCar) {
            drawHighlight(g, 0, carY - 2, w, SpriteDrawer.metrics[2] - 2);
        }

        // Car name text ids start at 106.
        SpriteDrawer.drawText(g, 2, Main.texts[106 + curCar], midX, carY, 1);

        // Side arrows only when idle and not held on a won car.
        if (!carSliding && !carLocked) {
            SpriteDrawer.drawSprite(388, w >> 3, carBaseY, 0, 0);
            SpriteDrawer.drawSprite(389, w - (w >> 2) + (w >> 4), carBaseY, 0, 0);
        }
    }

    // ================================================================
    //  Track / level selection
    // ================================================================
    private static void enterTrackSelect() {
        // State 4 (track and level selection) setup.
        slideX = 0;
        sliding = false;
        nextInputTime = System.currentTimeMillis() + 0L;

        if (levelSel != 0) {
            levelMode = true;
        }

        // The summary appears in saved play unless the screen is reached from a race, which
        // enterFromSave marks through introOnce. The mark is used once.
        showIntro = hasSave && !introOnce;
        introOnce = false;
        levelMode = false;
        pendingEnter = false;
        alphaFade = 128;
        alphaDir = false;
        hintTime = 0L;

        // Level to mark as new. After a track unlock it is the first level of the next track, e.g.
        // selectedLevel 5 gives (5 + 3) / 3 × 3 = 6; after a level unlock it is the next level.
        if (newTrackUnlock) {
            pendingLevel = (byte) ((selectedLevel + 3) / 3 * 3);
        } else if (newUnlock) {
            pendingLevel = (byte) (selectedLevel + 1);
        }

        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(0, 174, 80, 118, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 174, 80, 118, 4, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 174, 80, 116, 6, 1, -1, -1, -1, -1, 2);

        // The screen never opens on a locked level: the selection moves to the highest open one. A
        // highest level of 7 gives track 2, level 1.
        if (trackSel * 3 + levelSel > highestUnlocked() && hasSave) {
            levelSel = (byte) (highestUnlocked() % 3);
            trackSel = (byte) (highestUnlocked() / 3);
        }
    }

    private static ScreenBase updateTrackSelect() {
        ensureStarPhase();

        // Track slide: 40 pixels per 50 ms tick until the screen width is covered.
        if (System.currentTimeMillis() > raceNextTick) {
            slideX += 40;
            if (slideX >= ScreenInfo.width()) {
                sliding = false;
            }
            raceNextTick = System.currentTimeMillis() + 50L;
        }

        if (hintTime != 0L) {
            if (System.currentTimeMillis() > hintTime) {
                hintTime = 0L;
            } else {
                System.currentTimeMillis();
            }
        }

        // The level confirmed in the previous update is entered now, after one paint has shown the
        // waiting text.
        if (pendingEnter) {
            byte chosen = currentLevelIndex();
            // Unsaved play and cheats skip the save and leave through gameScene at once.
            if (!hasSave || cheatOn) {
                selectedLevel = chosen;
                levelMode = false;
                StageScreen.firstPass = false;
                return ScreenBase.gameScene;
            }
            // In saved play, an open level saves progress and goes to state 16, which preloads the
            // race sprites; a locked level just cancels the request.
            if (isUnlocked(chosen)) {
                selectedLevel = chosen;
                levelMode = false;
                saveGame();
                switchState((byte) 16);
            } else {
                pendingEnter = false;
            }
            StageScreen.firstPass = false;
        }

        if (System.currentTimeMillis() > nextInputTime) {
            if (!showIntro) {
                if (levelMode) {
                    // Level list: up and down wrap and restart the description ticker.
                    if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                        --levelSel;
                        if (levelSel < 0) {
                            levelSel = (byte) (levelCount - 1);
                        }
                        nextInputTime = System.currentTimeMillis() + 0L;
                        resetFade();
                        textX = ScreenInfo.width();
                    } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                        ++levelSel;
                        if (levelSel >= levelCount) {
                            levelSel = 0;
                        }
                        nextInputTime = System.currentTimeMillis() + 0L;
                        resetFade();
                        textX = ScreenInfo.width();
                    }
                } else {
                    // Track browsing: left and right clamp at the ends and start a slide only when
                    // the track actually changed. The level always resets to the first.
                    if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT) && !sliding) {
                        --trackSel;
                        if (trackSel < 0) {
                            trackSel = 0;
                        } else {
                            slideX = 0;
                            sliding = true;
                            slideLeft = true;
                            slideFrom = (byte) (trackSel + 1);
                            slideTo = trackSel;
                        }
                        levelSel = 0;
                        levelCount = (byte) trackLevelNameIds[trackSel].length;
                        nextInputTime = System.currentTimeMillis() + 0L;
                    } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT) && !sliding) {
                        ++trackSel;
                        if (trackSel > (byte) trackLevelNameIds.length - 1) {
                            trackSel = (byte) (trackLevelNameIds.length - 1);
                        } else {
                            slideX = 0;
                            sliding = true;
                            slideLeft = false;
                            slideFrom = (byte) (trackSel - 1);
                            slideTo = trackSel;
                        }
                        levelSel = 0;
                        levelCount = (byte) trackLevelNameIds[trackSel].length;
                        nextInputTime = System.currentTimeMillis() + 0L;
                    }
                }
            }

            if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) || ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                nextInputTime = System.currentTimeMillis() + 0L + 0L;

                // Confirm closes the summary, requests the level in level mode (if open), or opens
                // the level list when at least one of the track's three levels is open.
                if (showIntro) {
                    showIntro = false;
                } else if (levelMode) {
                    byte chosen = currentLevelIndex();
                    if (!hasSave || cheatOn || isUnlocked(chosen)) {
                        pendingEnter = true;
                    }
                    // First level of this track. The new marker clears when that level is the one
                    // right after selectedLevel.
                    byte firstLevel = (byte) (currentLevelIndex() - levelSel);
                    if (showNew && firstLevel == selectedLevel + 1 && isUnlocked(chosen)) {
                        showNew = false;
                    }
                } else {
                    boolean unlockedA = isUnlocked((byte) (currentLevelIndex() - levelSel));
                    boolean unlockedB = isUnlocked((byte) (currentLevelIndex() + 1 - levelSel));
                    boolean unlockedC = isUnlocked((byte) (currentLevelIndex() + 2 - levelSel));
                    boolean canEnterLevels = true;
                    if (!unlockedA && hasSave && !unlockedB && !unlockedC && !cheatOn) {
                        canEnterLevels = false;
                    }
                    if (canEnterLevels) {
                        levelMode = true;
                        textX = ScreenInfo.width();
                        // The new-track marker clears on entering the track after selectedLevel's
                        // track.
                        if (showNewTrack && trackSel == selectedLevel / 3 + 1) {
                            showNewTrack = false;
                        }
                        levelCount = (byte) trackLevelNameIds[trackSel].length;
                    }
                }

                hintTime = System.currentTimeMillis() + 1024L;
                ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
            }

            if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                nextInputTime = System.currentTimeMillis() + 0L + 0L;

                // Back closes the level list, or from the track browser fades to the shop (state
                // 20).
                if (levelMode) {
                    levelMode = false;
                    levelSel = 0;
                } else {
                    fadeTo((byte) 20);
                }

                hintTime = System.currentTimeMillis() + 1024L;
                ScreenBase.consumeKeys(ScreenBase.KEY_BACK);
            }
        }

        return ScreenBase.CURRENT_SCREEN;
    }

    // Scrolling level description ticker
    private static void drawRaceText(Graphics g, String text) {
        // The text moves 4 pixels left per paint. drawString's return value is added to textX, and
        // when that sum drops below 0 the ticker restarts at the screen width. The font's pen
        // position is restored afterwards.
        int prevPenX = Main.defaultFont.penX;
        String upper = text.toUpperCase();
        textX = textX + Main.defaultFont.drawString(g, upper, textX,
                raceTextY + raceTextPad + Main.defaultFont.lineHeight + Main.defaultFont.lineGap, 20) < 0
                ? ScreenInfo.width() : textX - 4;
        Main.defaultFont.penX = prevPenX;
    }

    private static void drawTrackSelect(Graphics g) {
        clearScreen(g);
        g.setColor(16777215);

        int w = ScreenInfo.width();
        int h = ScreenInfo.height();

        // Waiting text shown for the one paint between confirm and entry.
        if (pendingEnter) {
            SpriteDrawer.drawText(SpriteDrawer.graphics, 2, Main.texts[73], w >> 1, h - (h >> 3), 1);
        }

        drawMenuLabel(g, 0, rightLabelX);

        // The confirm label is shown only when at least one of the track's levels is open and the
        // level at the cursor is open (the track's first level while browsing tracks).
        boolean canActivate = true;
        if (!showIntro) {
            boolean a0 = isUnlocked((byte) (currentLevelIndex() - levelSel));
            boolean a1 = isUnlocked((byte) (currentLevelIndex() + 1 - levelSel));
            boolean a2 = isUnlocked((byte) (currentLevelIndex() + 2 - levelSel));
            if (!a0 && hasSave && !a1 && !a2 && !cheatOn) {
                canActivate = false;
            }
        }
        if (!isUnlocked(currentLevelIndex()) && hasSave && !cheatOn) {
            canActivate = false;
        }
        if (canActivate) {
            drawMenuLabel(g, 2, leftLabelX);
        }

        // During a slide both track pictures and names move together, separated by a 4-pixel black
        // bar.
        if (sliding) {
            g.setColor(0);
            if (slideLeft) {
                SpriteDrawer.drawSprite(trackSpriteIds[slideFrom], slideX, raceTopY + 9 + raceTextPad, 0, 0);
                SpriteDrawer.drawSprite(trackSpriteIds[slideTo], slideX - w, raceTopY + 9 + raceTextPad, 0, 0);
                g.fillRect(slideX - 2, raceTopY + raceTextPad, 4, raceBottomY - raceTopY);
                SpriteDrawer.drawText(g, 1, Main.texts[trackNameIds[slideFrom]], slideX + (w >> 1),
                        raceTextY + raceTextPad, 1);
                SpriteDrawer.drawText(g, 1, Main.texts[trackNameIds[slideTo]], slideX - w + (w >> 1),
                        raceTextY + raceTextPad, 1);
            } else if (!slideLeft) {
                SpriteDrawer.drawSprite(trackSpriteIds[slideFrom], -slideX, raceTopY + 9 + raceTextPad, 0, 0);
                SpriteDrawer.drawSprite(trackSpriteIds[slideTo], w - slideX, raceTopY + 9 + raceTextPad, 0, 0);
                g.fillRect(w - slideX - 2, raceTopY + raceTextPad, 4, raceBottomY - raceTopY);
                SpriteDrawer.drawText(g, 1, Main.texts[trackNameIds[slideFrom]], (w >> 1) - slideX,
                        raceTextY + raceTextPad, 1);
                SpriteDrawer.drawText(g, 1, Main.texts[trackNameIds[slideTo]], w - slideX + (w >> 1),
                        raceTextY + raceTextPad, 1);
            }
        } else {
            int spriteIdx;
            int spriteX;
            int spriteY;

            if (!levelMode) {
                spriteIdx = trackSpriteIds[trackSel];
                spriteX = 0;
                spriteY = raceTopY + 9 + raceTextPad;
            } else {
                // Level mode shows sprite 392, clipped to the picture area, instead of the track
                // picture.
                int clipTop = raceTopY + 9;
                g.setClip(0, clipTop, w, (h >> 2) + (h >> 3));
                spriteIdx = 392;
                spriteX = 0;
                spriteY = clipTop - (h >> 3);
            }
            SpriteDrawer.drawSprite(spriteIdx, spriteX, spriteY, 0, 0);

            if (showNewTrack && trackSel == selectedLevel / 3 + 1) {
                drawHighlight(g, 0, raceTextY + raceTextPad - 2, w, SpriteDrawer.metrics[1] - 2);
            }
            if (!levelMode) {
                SpriteDrawer.drawText(g, 1, Main.texts[trackNameIds[trackSel]], w >> 1, raceTextY + raceTextPad, 1);
            }

            // Summary: tracks completed = highest open level / 3, and levels left on the current
            // track = 3 - highest % 3. A highest level of 4 gives 1 track and 2 levels; an "s" is
            // added when a count exceeds 1.
            if (showIntro) {
                byte total = highestUnlocked();
                int count = total / 3;

                StringBuffer summary = new StringBuffer();
                summary.append(Main.texts[statusTextIds[0]]);
                summary.append(count);
                summary.append(Main.texts[statusTextIds[1]]);
                summary.append(count > 1 ? "s" : "");
                summary.append(Main.texts[statusTextIds[2]]);
                summary.append(3 - total % 3);
                summary.append(Main.texts[statusTextIds[3]]);
                if (3 - total % 3 > 1) summary.append("s");

                // Bit 18, set after the last track is completed, replaces the summary with text
                // 251.
                if (isUnlocked(totalLevels)) {
                    summary.delete(0, summary.length());
                    summary.append(Main.texts[251]);
                }

                SpriteDrawer.drawWrappedText(g, summary.toString(), w >> 5, (h >> 2) + (h >> 3),
                        (w >> 1) + (w >> 2), 2, SpriteDrawer.metrics[2] - 3, 0, summary.length());
            } else if (!levelMode) {
                if (trackSel > 0) {
                    SpriteDrawer.drawSprite(388, 2, raceTextY + raceTextPad, 0, 0);
                }
                if (trackSel < (byte) trackLevelNameIds.length - 1) {
                    SpriteDrawer.drawSprite(389, rightLabelX, raceTextY + raceTextPad, 0, 0);
                }
            }
        }

        // Star strips above and below the picture.
        for (int i = -1; i < starCount; i++) {
            SpriteDrawer.drawSprite(327, i * 9 + starOffset, raceTopY + 1 + raceTextPad + 4, 0, 0);
            SpriteDrawer.drawSprite(327, i * 9 + starOffset, raceBottomY + raceTextPad + 2, 0, 0);
        }

        // In saved play the level list gets a bar with the level's best score and its target. It
        // is drawn with the clip opened to the full 240 × 348 screen and restored afterwards.
        if (hasSave && levelMode) {
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            g.setClip(0, 0, 240, 348);

            SpriteDrawer.fillTranslucentRect(g, 0, raceTopY - ((h >> 4) + (h >> 5)), w,
                    raceTopY + 1 + raceTextPad - (raceTopY - ((h >> 4) + (h >> 5))) + 1, -1157627904);

            SpriteDrawer.drawText(g, 2, Main.texts[25] + Integer.toString(bestScores[trackSel * 3 + levelSel]),
                    2, raceTopY - ((h >> 4) + (h >> 6)), 4);
            SpriteDrawer.drawText(g, 2, Main.texts[19] + Integer.toString(targetScores[trackSel * 3 + levelSel]),
                    w - 2, raceTopY - ((h >> 4) + (h >> 6)), 8);

            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }

        if (levelMode) {
            // Highlight under the selected level. Rows are 348/16 + 9 pixels apart.
            drawFadeRect(g, 0, raceListY + (h >> 4) * (levelSel + 1) + 1 + levelSel * 9, w,
                    SpriteDrawer.metrics[2] - 2);

            for (int i = 0; i < levelCount; i++) {
                byte level = (byte) (currentLevelIndex() - levelSel + i);
                // Level row i is the track's first level + i. The row equal to pendingLevel
                // flashes while showNew is set and it is not selected.
                if (showNew && levelSel != i && level == pendingLevel) {
                    drawHighlight(g, 0, raceListY + (h >> 4) * (i + 1) + i * 9, w, SpriteDrawer.metrics[2]);
                }

                SpriteDrawer.drawText(g, 1, Main.texts[trackLevelNameIds[trackSel][i]], w >> 1,
                        raceListY + (h >> 4) * (i + 1) + i * 9, 1);

                if (!isUnlocked(level) && hasSave && !cheatOn) {
                    SpriteDrawer.drawSprite(510, w >> 1, raceListY + ((h >> 4) * (i + 1) + 12) + i * 9, 0, 0);
                }
            }

            // Description text ids follow the level position: 133, 134 and 135.
            drawRaceText(g, Main.texts[133 + levelSel]);

            arrowSprite.drawAnimated(g, 2, System.currentTimeMillis(), ScreenInfo.width() / 2,
                    raceTopY + 1 + raceTextPad + 4, 0, true);
            arrowSprite.drawAnimated(g, 3, System.currentTimeMillis(), ScreenInfo.width() / 2,
                    raceBottomY + raceTextPad + 2 + 20, 0, true);
        }

        // Lock marks during a slide: one for the incoming track, checked by its first level since
        // levelSel was reset, and one for the outgoing track.
        if (sliding && !showIntro) {
            if (slideLeft) {
                if (!isUnlocked(currentLevelIndex()) && hasSave && !cheatOn) {
                    SpriteDrawer.drawSprite(365, slideX - w + (ScreenInfo.width() >> 1) + (ScreenInfo.width() >> 2),
                            raceLineY, 0, 0);
                }
                // The outgoing track of a left slide is trackSel + 1, whose first level is the
                // current level + its row length. That row exists because the slide only started
                // after trackSel was lowered from it.
                if (!isUnlocked((byte) (currentLevelIndex() - levelSel + trackLevelNameIds[trackSel + 1].length))
                        && hasSave && !cheatOn) {
                    SpriteDrawer.drawSprite(365, slideX + (ScreenInfo.width() >> 1) + (ScreenInfo.width() >> 2),
                            raceLineY, 0, 0);
                }
            } else if (!slideLeft) {
                if (!isUnlocked(currentLevelIndex()) && hasSave && !cheatOn) {
                    SpriteDrawer.drawSprite(365, w - slideX + (ScreenInfo.width() >> 1) + (ScreenInfo.width() >> 2),
                            raceLineY, 0, 0);
                }
                // For a right slide, the outgoing track's first level is three below the current
                // one.
                if (!isUnlocked((byte) (currentLevelIndex() - 3)) && hasSave && !cheatOn) {
                    SpriteDrawer.drawSprite(365, (ScreenInfo.width() >> 1) - slideX + (ScreenInfo.width() >> 2),
                            raceLineY, 0, 0);
                }
            }
        } else if (!showIntro) {
            // When still, a lock is drawn only if none of the track's three levels is open.
            boolean a0 = isUnlocked((byte) (currentLevelIndex() - levelSel));
            boolean a1 = isUnlocked((byte) (currentLevelIndex() + 1 - levelSel));
            boolean a2 = isUnlocked((byte) (currentLevelIndex() + 2 - levelSel));
            if (!a0 && hasSave && !a1 && !a2 && !cheatOn) {
                SpriteDrawer.drawSprite(365, ScreenInfo.width() - (ScreenInfo.width() >> 2), raceLineY, 0, 0);
            }
        }

        // Title text: level list first, then saved play, then unsaved play.
        if (levelMode) {
            SpriteDrawer.drawText(g, 1, Main.texts[248], centerX, titleY, 1);
            return;
        }
        if (hasSave) {
            SpriteDrawer.drawText(g, 1, Main.texts[77], centerX, titleY, 1);
            return;
        }
        SpriteDrawer.drawText(g, 1, Main.texts[78], centerX, titleY, 1);
    }

    /**
     * trackSel × 3 + levelSel, built by repeated adding. Track 2, level 1 gives 7.
     */
    private static byte currentLevelIndex() {
        byte idx = 0;
        for (int i = 0; i < trackSel; i++) {
            idx += 3;
        }
        return (byte) (idx + levelSel);
    }

    // ================================================================
    //  Garage (upgrades)
    // ================================================================
    private static void enterGarage() {
        // State 5 (garage) setup.
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(0, 174, 120, 174, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(180, 174, 60, 174, 4, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(120, 0, 120, 174, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(120, 232, 120, 116, 6, 1, -1, -1, -1, -1, 2);

        // Edits happen on a copy so that Back can discard them.
        System.arraycopy(carStateBuf, 0, carTempStates, 0, carTempStates.length);
        nextInputTime = System.currentTimeMillis() + 0L;
        carBarUnit = (byte) (SpriteDrawer.frames[63][0].getWidth() / 21);
        carBarValue = upgradePoints;
        // Cheats give at least 20 points to spend.
        if (cheatOn && carBarValue < 20) carBarValue = 20;
        carConfirmed = false;
    }

    private static ScreenBase updateGarage() {
        // The commit runs one update after confirm, so the waiting text is painted first. Stats,
        // remaining points and the car's carSaves slice are updated and saved, then the wipe
        // returns to the main menu.
        if (carConfirmed) {
            System.arraycopy(carTempStates, 0, carStateBuf, 0, carStateBuf.length);
            upgradePoints = carBarValue;
            for (int i = 0; i < 5; ++i) {
                System.arraycopy(carStateBuf, i, carSaves, carStartIdx * 5 + i, 1);
            }
            saveGame();
            nextAppState = 17;
            fadeTo((byte) 14);
        }

        ensureStarPhase();

        if (System.currentTimeMillis() > nextInputTime) {
            int row = carTempIdx;

            if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                // Rows wrap over the five stats.
                if (++row >= 5) row = 0;
                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                if (--row < 0) row = 4;
                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT) || ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
                // A stat below 8 goes up by one if the points cover Race.upgradeCosts at its
                // current level.
                if (carTempStates[row] < 8) {
                    byte cost = Race.upgradeCosts[carTempStates[row]];
                    if (carBarValue >= cost) {
                        carTempStates[row]++;
                        carBarValue -= cost;
                    }
                }
                nextInputTime = System.currentTimeMillis() + 0L;
                ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                // A stat can only go down to its committed value, refunding upgradeCosts at the
                // level below. Raising n to n + 1 costs upgradeCosts[n] and lowering back refunds
                // the same entry, so points always balance.
                if (carTempStates[row] > carStateBuf[row]) {
                    byte refund = Race.upgradeCosts[carTempStates[row] - 1];
                    carTempStates[row]--;
                    carBarValue += refund;
                }
                nextInputTime = System.currentTimeMillis() + 0L;
            }

            carTempIdx = (byte) row;

            // Select confirms; Back leaves without keeping the edits.
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                carConfirmed = true;
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                nextAppState = 17;
                fadeTo((byte) 14);
            }
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawGarage(Graphics g) {
        int w = ScreenInfo.width();
        int h = ScreenInfo.height();
        clearScreen(g);

        SpriteDrawer.drawSprite(404, 0, -5, 0, 0);

        for (int s = -1; s < starCount; s++) {
            SpriteDrawer.drawSprite(327, s * 9 + starOffset,
                    ScreenInfo.layoutUnit() - (ScreenInfo.height() >> 5) - 17, 0, 0);
        }

        int colX = (w >> 1) + (w >> 6);
        int statsX = colX - (w >> 4) - (w >> 6);
        int rowsTop = (h >> 1) - (h >> 4);

        SpriteDrawer.drawText(g, 1, Main.texts[79], centerX, titleY, 1);

        carSprite.drawAnimated(g, carStartIdx, 0L, w - (w >> 2), (h >> 3) + (h >> 2) - 20, 0, false);

        SpriteDrawer.drawSprite(355, w >> 2, (h >> 2) - (h >> 5), 0, 0);
        g.setColor(65280);
        // The bar's width is points × pixels per point.
        g.fillRect((w >> 4) + (w >> 5) + 2, (h >> 2) + (h >> 5), carBarValue * carBarUnit, (h >> 5) + (h >> 6));
        SpriteDrawer.drawSprite(358, (w >> 4) + (w >> 5), (h >> 2) + (h >> 5), 0, 0);

        // Digits come from sprites 142 + digit, units first and tens to their left; 15 points
        // draws 5 and 1.
        SpriteDrawer.drawSprite(142 + carBarValue % 10, (w >> 2) + (w >> 5), (h >> 2) + (h >> 3) - (h >> 5), 0, 0);
        SpriteDrawer.drawSprite(142 + carBarValue / 10, (w >> 2) - (w >> 4) + (w >> 5),
                (h >> 2) + (h >> 3) - (h >> 5), 0, 0);

        // Row markers follow carTempIdx.
        int arrowY = rowsTop + rowH * (carTempIdx + 1) - (w >> 5);
        SpriteDrawer.drawSprite(390, statsX + (w >> 5) - 6, arrowY + (h >> 4) - 4, 0, 0);
        SpriteDrawer.drawSprite(391, w - (w >> 4) - (w >> 6), arrowY + (h >> 4) - 4, 0, 0);

        int rowStartY = (h >> 4) - 3;
        for (int r = 0; r < 5; r++) {
            for (int col = 0; col < 8; col++) {
                // Cells are filled up to the edited value, as on the car screen.
                SpriteDrawer.drawSprite(carTempStates[r] > col ? 357 : 356, colX + col * cellW,
                        rowsTop + rowStartY + rowH * (r + 1), 0, 0);
            }
        }

        g.setColor(16777215);
        SpriteDrawer.drawText(g, 2, Main.texts[7], statsX, rowsTop + (h >> 5) + rowH * 1, 8);
        SpriteDrawer.drawText(g, 2, Main.texts[8], statsX, rowsTop + (h >> 5) + rowH * 2, 8);
        SpriteDrawer.drawText(g, 2, Main.texts[9], statsX, rowsTop + (h >> 5) + rowH * 3, 8);
        SpriteDrawer.drawText(g, 2, Main.texts[10], statsX, rowsTop + (h >> 5) + rowH * 4, 8);
        SpriteDrawer.drawText(g, 2, Main.texts[11], statsX, rowsTop + (h >> 5) + rowH * 5, 8);

        arrowSprite.drawAnimated(g, 2, System.currentTimeMillis(), ScreenInfo.width() / 2 + ScreenInfo.width() / 4,
                rowsTop + rowStartY, 0, true);
        arrowSprite.drawAnimated(g, 3, System.currentTimeMillis(), ScreenInfo.width() / 2 + ScreenInfo.width() / 4,
                rowsTop + rowStartY + rowH * 6, 0, true);

        drawMenuLabel(g, 0, rightLabelX);
        drawMenuLabel(g, 2, leftLabelX);

        // Waiting text while the commit is pending.
        if (carConfirmed) {
            SpriteDrawer.drawText(SpriteDrawer.graphics, 2, Main.texts[73], w >> 1, h - (h >> 3), 1);
        }
    }

    // ================================================================
    //  Options (sound / language)
    // ================================================================
    private static void enterOptions() {
        // State 6 (sound and language options) setup.
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(0, 116, 80, 116, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 116, 80, 116, 4, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);

        nextInputTime = System.currentTimeMillis() + 0L;
    }

    private static ScreenBase updateOptions() {
        if (!inTransition && !frameFadeRequested) {
            ensureStarPhase();

            if (System.currentTimeMillis() > nextInputTime) {
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                    // The row wraps between 0 and 1.
                    ++optionsCursor;
                    if (optionsCursor >= 2) optionsCursor = 0;
                    nextInputTime = System.currentTimeMillis() + 0L;
                } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                    --optionsCursor;
                    if (optionsCursor < 0) optionsCursor = 1;
                    nextInputTime = System.currentTimeMillis() + 0L;
                }

                // On row 0, left and right toggle sound. On row 1, left steps to the next language
                // and right to the previous (wrapping over five), and the table is reloaded at
                // once.
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT) || ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                    if (optionsCursor == 0) {
                        toggleSound();
                    } else {
                        if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                            ++langIndex;
                            if (langIndex >= 5) langIndex = 0;
                        } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                            --langIndex;
                            if (langIndex < 0) langIndex = 4;
                        }
                        Main.texts = loadStringTable(langFiles[langIndex]);
                    }
                    nextInputTime = System.currentTimeMillis() + 0L;
                }

                // Confirm toggles sound or steps to the next language.
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) || ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                    if (optionsCursor == 0) {
                        toggleSound();
                    } else {
                        ++langIndex;
                        if (langIndex >= 5) langIndex = 0;
                        Main.texts = loadStringTable(langFiles[langIndex]);
                    }
                }

                if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    fadeTo((byte) 1);
                }
            }
            return ScreenBase.CURRENT_SCREEN;
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    /**
     * Flips sound and stops everything. When turning on, music 1 loops if the options screen is
     * showing; otherwise music 2 plays once.
     */
    public static void toggleSound() {
        soundOn = !soundOn;
        SoundPlayer.getInstance().stop();
        if (soundOn) {
            if (Main.getCurrentScene() == ScreenBase.CURRENT_SCREEN && currentState == 6) {
                SoundPlayer.getInstance().play(1, true);
            } else {
                SoundPlayer.getInstance().play(2, false);
            }
        }
    }

    private static void drawOptions(Graphics g) {
        clearScreen(g);
        int cx = ScreenInfo.centerX();

        SpriteDrawer.drawText(g, 1, Main.texts[12], centerX, titleY, 1);
        drawMenuLabel(g, 24, leftLabelX);
        drawMenuLabel(g, 0, rightLabelX);

        if (!inTransition) {
            drawBackground();

            arrowSprite.drawAnimated(g, 2, System.currentTimeMillis(), ScreenInfo.width() / 2, menuTopY - menuRowH, 0, true);
            arrowSprite.drawAnimated(g, 3, System.currentTimeMillis(), ScreenInfo.width() / 2, menuTopY + menuRowH * 7 + 20,
                    0, true);

            // The highlight moves two rows per option, landing on rows 2 and 4.
            drawFadeRect(g, 0, menuStartY + rowStep * (2 * optionsCursor + 2) - 2, ScreenInfo.width(),
                    SpriteDrawer.metrics[2] - 2);

            // Sound state text ids 16 (on) and 17 (off).
            int soundIdx = soundOn ? 4 : 5;
            int y = menuStartY + rowStep;

            SpriteDrawer.drawText(g, 2, Main.texts[89], cx, y, 1);
            y += rowStep;
            SpriteDrawer.drawText(g, 2, Main.texts[14] + Main.texts[12 + soundIdx], cx, y, 1);
            if (optionsCursor == 0) {
                SpriteDrawer.drawSprite(390, ScreenInfo.width() >> 2, y, 0, 0);
                SpriteDrawer.drawSprite(391, ScreenInfo.width() - (ScreenInfo.width() >> 2), y, 0, 0);
            }

            y = menuStartY + rowStep * 3;
            SpriteDrawer.drawText(g, 2, Main.texts[15], cx, y, 1);
            y += rowStep;
            // Language names are text ids 100 to 104.
            SpriteDrawer.drawText(g, 2, Main.texts[100 + langIndex], menuCenterX, y, 1);
            if (optionsCursor == 1) {
                SpriteDrawer.drawSprite(390, ScreenInfo.width() >> 2, y, 0, 0);
                SpriteDrawer.drawSprite(391, ScreenInfo.width() - (ScreenInfo.width() >> 2), y, 0, 0);
            }
        }
    }

    // ================================================================
    //  Main menu (race, car, garage, stats, name)
    // ================================================================
    private static void enterMainMenu() {
        // State 17 (main menu) setup.
        mainMenuCursor = 0;
        nextInputTime = System.currentTimeMillis() + 0L;
        // Back in saved play opens the dialog titled with text 74, which updateConfirm answers yes
        // at once. Either answer lands back here, and a yes saves before fading to state 2.
        if (dialogActive) {
            if (isDialogYes()) {
                transitioning = false;
                saveGame();
                fadeTo((byte) 2);
                return;
            }
            if (!isDialogYes()) {
                transitioning = false;
                fadeTo((byte) 2);
            }
        }
        // Copies the name into the edit buffer; playerName must hold at least six characters.
        for (int i = 0; i < 6 && playerName != null; i++) {
            nameChars[i] = playerName[i];
        }
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);
    }

    private static ScreenBase updateMainMenu() {
        ensureStarPhase();
        if (System.currentTimeMillis() > nextInputTime) {
            if (nameEditing) {
                // The cursor clamps at both ends of the six characters.
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                    nameCursor++;
                    if (nameCursor > (byte) (nameChars.length - 1)) {
                        nameCursor = (byte) (nameChars.length - 1);
                        resetFade();
                    }
                }
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                    nameCursor--;
                    if (nameCursor < 0) {
                        nameCursor = 0;
                        resetFade();
                    }
                }
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                    // The current character's position in defaultFont.chars comes from findGlyphIndex and
                    // is stepped with wrap.
                    int charIdx = Main.defaultFont.findGlyphIndex(nameChars[nameCursor], 0, Main.defaultFont.chars.length - 1);
                    charIdx++;
                    if (charIdx == Main.defaultFont.chars.length) {
                        charIdx = 0;
                    }
                    nameChars[nameCursor] = Main.defaultFont.chars[charIdx];
                    resetFade();
                }
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                    int charIdx = Main.defaultFont.findGlyphIndex(nameChars[nameCursor], 0, Main.defaultFont.chars.length - 1);
                    if (--charIdx < 0) {
                        charIdx = Main.defaultFont.chars.length - 1;
                    }
                    nameChars[nameCursor] = Main.defaultFont.chars[charIdx];
                    resetFade();
                }
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) || ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                    nameEditing = false;
                    // From here both fields refer to the same array, so later edits in nameChars
                    // change playerName directly.
                    playerName = nameChars;
                    ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
                    // Touch regions are swapped back to the menu layout.
                    GameCanvas.clearButtons();
                    GameCanvas.buildMenu(true, false, true);
                    GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
                    GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);
                }
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                    // Back blanks the character under the cursor.
                    nameChars[nameCursor] = ' ';
                }
                nextInputTime = System.currentTimeMillis() + 0L;
            } else {
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                    // Saved play wraps over five rows; unsaved play only over rows 0 and 1.
                    mainMenuCursor--;
                    if (!hasSave) {
                        if (mainMenuCursor < 0) {
                            mainMenuCursor = 1;
                        }
                    } else if (mainMenuCursor < 0) {
                        mainMenuCursor = 4;
                    }
                    nextInputTime = System.currentTimeMillis() + 0L;
                    resetFade();
                } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                    mainMenuCursor++;
                    if (mainMenuCursor >= 5) {
                        mainMenuCursor = 0;
                    }
                    if (!hasSave && mainMenuCursor >= 2) {
                        mainMenuCursor = 0;
                    }
                    nextInputTime = System.currentTimeMillis() + 0L;
                    resetFade();
                } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)
                        || ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                    // Row actions: 0 shop, 1 car selection, 2 garage, 3 statistics, 4 name editing
                    // with its own touch regions.
                    if (mainMenuCursor == 0) {
                        fadeTo((byte) 20);
                    } else if (mainMenuCursor == 1) {
                        fadeTo((byte) 3);
                    } else if (mainMenuCursor == 2) {
                        showNewUpgrade = false;
                        switchState((byte) 5);
                    } else if (mainMenuCursor == 3) {
                        fadeTo((byte) 19);
                    } else if (mainMenuCursor == 4) {
                        nameEditing = true;
                        GameCanvas.clearButtons();
                        GameCanvas.buildMenu(true, false, true);
                        GameCanvas.addButton(0, 0, 80, 58, 3, 1, -1, -1, -1, -1, 2);
                        GameCanvas.addButton(160, 0, 80, 58, 4, 1, -1, -1, -1, -1, 2);
                        GameCanvas.addButton(0, 0, 240, 58, 5, 1, -1, -1, -1, -1, 2);
                        GameCanvas.addButton(0, 58, 240, 58, 6, 1, -1, -1, -1, -1, 2);
                    }
                    ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
                }
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    // In saved play, Back saves through the auto-confirmed dialog; in unsaved play
                    // it fades to the title.
                    if (hasSave) {
                        showDialog((byte) 17, Main.texts[74]);
                    } else {
                        fadeTo((byte) 1);
                    }
                }
            }
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawMainMenu(Graphics g) {
        int w = ScreenInfo.width();
        int h = ScreenInfo.height();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        clearScreen(g);
        if (!inTransition) {
            drawBackground();
            if (!nameEditing) {
                arrowSprite.drawAnimated(g, 2, System.currentTimeMillis(), ScreenInfo.width() / 2, menuTopY - menuRowH, 0,
                        true);
                arrowSprite.drawAnimated(g, 3, System.currentTimeMillis(), ScreenInfo.width() / 2,
                        menuTopY + menuRowH * 7 + 20, 0, true);
            }
            int spriteIdx;
            int spriteX;
            int baseY;
            int offsetY;
            // Saved play shows five rows from nameMenuY. Unsaved play shows only the first two,
            // moved down two rows.
            if (hasSave) {
                if (!nameEditing) {
                    drawFadeRect(g, 0, nameMenuY + nameRowStep * mainMenuCursor - 2, ScreenInfo.width(),
                            SpriteDrawer.metrics[2] - 2);
                }
                SpriteDrawer.drawSprite(391, w >> 3, nameMenuY + nameRowStep * mainMenuCursor, 0, 0);
                spriteIdx = 390;
                spriteX = w - (w >> 3) - (w >> 6);
                baseY = nameMenuY;
                offsetY = nameRowStep * mainMenuCursor;
            } else {
                drawFadeRect(g, 0, nameMenuY + nameRowStep * mainMenuCursor + (nameRowStep << 1) - 2,
                        ScreenInfo.width(), SpriteDrawer.metrics[2] - 2);
                SpriteDrawer.drawSprite(391, w >> 4, nameMenuY + nameRowStep * mainMenuCursor + (nameRowStep << 1),
                        0, 0);
                spriteIdx = 390;
                spriteX = w - (w >> 4);
                baseY = nameMenuY + nameRowStep * mainMenuCursor;
                offsetY = nameRowStep << 1;
            }
            SpriteDrawer.drawSprite(spriteIdx, spriteX, baseY + offsetY, 0, 0);
            if (hasSave) {
                SpriteDrawer.drawText(g, 2, Main.texts[38], w >> 1, nameMenuY, 1);
                SpriteDrawer.drawText(g, 2, Main.texts[36], w >> 1, nameMenuY + nameRowStep, 1);
            } else {
                SpriteDrawer.drawText(g, 2, Main.texts[38], w >> 1, nameMenuY + (nameRowStep << 1), 1);
                SpriteDrawer.drawText(g, 2, Main.texts[36], w >> 1, nameMenuY + (nameRowStep << 1) + nameRowStep, 1);
            }
            if (hasSave) {
                // The garage row flashes after a track bonus until the garage is opened.
                if (showNewUpgrade && mainMenuCursor != 2) {
                    drawHighlight(g, 0, nameMenuY + nameRowStep * 2 - 2, w, SpriteDrawer.metrics[2] - 2);
                }
                SpriteDrawer.drawText(g, 2, Main.texts[39], w >> 1, nameMenuY + nameRowStep * 2, 1);
                SpriteDrawer.drawText(g, 2, Main.texts[40], w >> 1, nameMenuY + nameRowStep * 3, 1);
                SpriteDrawer.drawText(g, 2, Main.texts[37], w >> 1, nameMenuY + nameRowStep * 4, 1);
            }
            if (nameEditing) {
                // Name character i sits at width / 4 + 18 × (i + 1): with width 240 the first is
                // at 78 and the last at 168. The cursor box and triangles follow nameCursor.
                int cursorX = (w >> 2) + nameCharStep * (nameCursor + 1) - (w >> 6);
                int nameY = titleY + (h >> 5);
                int arrowGap = (h >> 4) + (h >> 5);
                drawFadeRect(g, (w >> 2) + nameCharStep * (nameCursor + 1) - (w >> 5), nameY + (h >> 6), w >> 4,
                        SpriteDrawer.metrics[2]);
                for (int i = 0; i < 6; i++) {
                    SpriteDrawer.drawText(g, 1, String.valueOf(nameChars[i]), (w >> 2) + nameCharStep * (i + 1),
                            nameY + (h >> 6), 1);
                }
                g.setColor(16671768);
                g.fillTriangle(cursorX, nameY, cursorX + (w >> 5), nameY, cursorX + (w >> 6), nameY - (h >> 5));
                g.fillTriangle(cursorX, nameY + arrowGap, cursorX + (w >> 5), nameY + arrowGap, cursorX + (w >> 6),
                        nameY + arrowGap + (h >> 5));
            } else if (hasSave) {
                SpriteDrawer.drawText(g, 1, String.valueOf(playerName), centerX, titleY, 1);
            } else {
                SpriteDrawer.drawText(g, 1, Main.texts[87], centerX, titleY, 1);
            }
            if (nameEditing) {
                // The label for key 22 appears only when at least one character is not blank.
                boolean hasChars = false;
                for (int i = 0; i < nameChars.length; i++) {
                    if (nameChars[i] != ' ') {
                        hasChars = true;
                        break;
                    }
                }
                if (hasChars) {
                    drawMenuLabel(g, 22, rightLabelX);
                }
            } else {
                drawMenuLabel(g, 0, rightLabelX);
            }
            drawMenuLabel(g, 2, leftLabelX);
        }
    }

    // ================================================================
    //  Record store
    // ================================================================
    private static boolean writeRecord(byte[] data) {
        // Removes the previous store before writing, so the store keeps one record. This relies on
        // deleteRecordStore finding a handle from an earlier open.
        if (!deleteRecordStore("Dderby")) {
            return false;
        }
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("Dderby", true);
            // A record larger than the remaining space is not written; the finally block still
            // closes the store.
            if (data.length > recordStore.getSizeAvailable()) {
                return false;
            }
            recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            // The store is closed below either way
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }
        return true;
    }

    private static boolean deleteRecordStore(String name) {
        try {
            // Deletes only when a handle was obtained before, and clears it afterwards.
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

    private static byte[] readRecord() {
        byte[] data = null;
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("Dderby", false);
            int count = recordStore.getNumRecords();
            // An empty store is removed.
            if (count == 0) {
                recordStore.closeRecordStore();
                deleteRecordStore("Dderby");
                return null;
            }
            // Record ids start at 1. With several records, the loop leaves data holding the last
            // one.
            for (int i = 0; i < count; i++) {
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

    // Shift distances above 31 wrap on an int, so only the low four bytes land in place
    private static int readLong(byte[] data, int pos) {
        // Example: a mask of 0x7 is written as seven zero bytes and 0x07, and reads back as 7.
        return ((data[pos] & 0xff) << 56) + ((data[pos + 1] & 0xff) << 48)
                + ((data[pos + 2] & 0xff) << 40) + ((data[pos + 3] & 0xff) << 32)
                + ((data[pos + 4] & 0xff) << 24) + ((data[pos + 5] & 0xff) << 16)
                + ((data[pos + 6] & 0xff) << 8) + (data[pos + 7] & 0xff);
    }

    private static int readInt(byte[] data, int pos) {
        // Big-endian, with each byte masked to 0 to 255; bytes 00 00 01 2C give 300.
        return ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16)
                + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
    }

    private static char readChar(byte[] data, int pos) {
        // Big-endian 16-bit char.
        return (char) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
    }

    private static byte readByte(byte[] data, int pos) {
        return data[pos];
    }

    /**
     * Big-endian. Each writer returns its byte count, which callers add to pos.
     */
    private static int writeLong(long value, byte[] data, int pos) {
        data[pos++] = (byte) (value >> 56 & 0xffL);
        data[pos++] = (byte) (value >> 48 & 0xffL);
        data[pos++] = (byte) (value >> 40 & 0xffL);
        data[pos++] = (byte) (value >> 32 & 0xffL);
        data[pos++] = (byte) (value >> 24 & 0xffL);
        data[pos++] = (byte) (value >> 16 & 0xffL);
        data[pos++] = (byte) (value >> 8 & 0xffL);
        data[pos] = (byte) (value & 0xffL);
        return 8;
    }

    private static int writeInt(int value, byte[] data, int pos) {
        data[pos++] = (byte) (value >> 24 & 0xff);
        data[pos++] = (byte) (value >> 16 & 0xff);
        data[pos++] = (byte) (value >> 8 & 0xff);
        data[pos] = (byte) (value & 0xff);
        return 4;
    }

    private static int writeChar(char value, byte[] data, int pos) {
        data[pos++] = (byte) (value >> 8 & 0xff);
        data[pos] = (byte) (value & 0xff);
        return 2;
    }

    private static int writeByte(byte value, byte[] data, int pos) {
        data[pos] = value;
        return 1;
    }

    // ================================================================
    //  GMG promotion screens
    // ================================================================
    private static void enterPromo() {
        // State 8 (promo pages) setup.
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(0, 116, 80, 116, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 116, 80, 116, 4, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);
        clearMenuBuilt();
        promoPage = 0;
        short[] sprites;
        // A slideshow loads six sprites and a static page two; other setups load nothing.
        // promoLoaded limits this to once.
        if (promoMode == 2 && !promoLoaded) {
            sprites = new short[6];
            sprites[0] = 72;
            sprites[1] = 73;
            sprites[2] = 74;
            sprites[3] = 75;
            sprites[4] = 15;
            sprites[5] = 80;
        } else {
            if (promoMode != 1 || gmgSubtype != 1 || promoLoaded) {
                return;
            }
            sprites = new short[2];
            sprites[0] = 75;
            sprites[1] = 15;
        }
        SpriteDrawer.loadSprites(sprites);
        SpriteDrawer.setKeepCache(true);
        SpriteDrawer.loadPending();
        promoLoaded = true;
    }

    private static ScreenBase updatePromo() {
        if (System.currentTimeMillis() > nextInputTime) {
            // Page moves clamp to 0..promoPageMax.
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                if (promoPage > 0) {
                    promoPage--;
                }
                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                if (promoPage < promoPageMax) {
                    promoPage++;
                }
                nextInputTime = System.currentTimeMillis() + 0L;
            }
            // Keys by placement. Boot (0): fire opens the link page when offered, select goes to
            // the title. Menu (1): confirm opens the link page, Back goes to the title. Exit (2):
            // confirm opens the link page, Back ends the application.
            switch (locationMode) {
                case 0:
                    if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) && gmgSubtype == 0) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        switchState((byte) 9);
                        ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
                    }
                    if (ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        fadeTo((byte) 1);
                        // Reset so the sprites load again next time.
                        promoLoaded = false;
                    }
                    break;
                case 1:
                    if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) || ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        if (gmgSubtype == 0) {
                            switchState((byte) 9);
                        }
                    }
                    if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        fadeTo((byte) 1);
                        promoLoaded = false;
                    }
                    break;
                case 2:
                    if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) || ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        if (gmgSubtype == 0) {
                            switchState((byte) 9);
                        }
                        ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
                    }
                    if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                        nextInputTime = System.currentTimeMillis() + 0L;
                        quitGame();
                    }
                    break;
                default:
                    break;
            }
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawPromo(Graphics g) {
        // With a single WAP page nothing is drawn here.
        if (promoMode == 1 && gmgSubtype == 0) {
            return;
        }
        int textY = ScreenInfo.height() >> 3;
        int footerY = ScreenInfo.height() - (ScreenInfo.height() >> 4);
        g.setColor(0);
        g.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());
        // Static mode draws an optional image and a page counter "n/m". Slideshow mode draws one
        // sprite per page starting at 374, with arrows and a counter.
        if (promoMode == 1 && gmgSubtype == 1) {
            if (promoImageExists) {
                SpriteDrawer.drawSprite(377, 0, 0, 0, 0);
            }
            SpriteDrawer.drawText(g, 2, Main.texts[209] + (promoPage + 1) + "/" + (promoPageMax + 1),
                    ScreenInfo.centerX(), footerY, 1);
        } else if (promoMode == 2) {
            SpriteDrawer.drawSprite(374 + promoPage, 0, 0, 0, 0);
            SpriteDrawer.drawSprite(390, ScreenInfo.width() >> 2, footerY, 0, 0);
            SpriteDrawer.drawSprite(391, ScreenInfo.width() - (ScreenInfo.width() >> 2), footerY, 0, 0);
            g.setColor(16777215);
            SpriteDrawer.drawText(g, 2, Main.texts[210] + (promoPage + 1) + "/" + (promoPageMax + 1),
                    ScreenInfo.centerX(), footerY, 1);
        }
        SpriteDrawer.drawText(g, 2, gmgTexts[1], 120, textY, 3);
        if (locationMode == 1) {
            drawMenuLabel(g, 0, rightLabelX);
        } else if (locationMode == 2) {
            drawMenuLabel(g, 18, rightLabelX);
        }
        if (gmgSubtype == 0 || locationMode == 0) {
            drawMenuLabel(g, 8, leftLabelX);
        }
    }

    // Reads the GMG settings from the application descriptor
    private static void readAppProperties() {
        // Defaults to off, and GMG-Mode is read when GMG-Modes is absent. Off, On and Slideshow
        // match only in the listed letter cases; any other value leaves promo off.
        promoMode = 0;
        String modes = Main.instance.getAppProperty("GMG-Modes");
        if (modes == null) {
            modes = Main.instance.getAppProperty("GMG-Mode");
        }
        if (modes != null) {
            if (!modes.equals("Off") && !modes.equals("OFF") && !modes.equals("off")) {
                if (!modes.equals("On") && !modes.equals("ON") && !modes.equals("on")) {
                    if (modes.equals("Slideshow") || modes.equals("SLIDESHOW")) {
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
        // Open gives 1, and Close or a missing property gives 0. Any other value keeps the
        // previous value.
        String appState = Main.instance.getAppProperty("GMG-AppState");
        if (appState != null) {
            if (!appState.equals("Open") && !appState.equals("OPEN") && !appState.equals("open")) {
                if (appState.equals("Close") || appState.equals("CLOSE") || appState.equals("close")) {
                    gmgAppState = 0;
                }
            } else {
                gmgAppState = 1;
            }
        } else {
            gmgAppState = 0;
        }
        // WAP or a missing property gives 0 and Static gives 1. Other values keep the previous
        // value.
        String type = Main.instance.getAppProperty("GMG-Type");
        if (type != null) {
            if (!type.equals("WAP") && !type.equals("Wap") && !type.equals("wap")) {
                if (type.equals("Static") || type.equals("STATIC") || type.equals("static")) {
                    gmgSubtype = 1;
                }
            } else {
                gmgSubtype = 0;
            }
        } else {
            gmgSubtype = 0;
        }
        if (promoMode == 2) {
            // Slideshow pages: three for WAP (one per GMG-URL1 to 3) and four for Static.
            promoPageMax = gmgSubtype == 0 ? 2 : 3;
        }
        gmgUrls = new String[4];
        gmgUrls[0] = Main.instance.getAppProperty("GMG-URL1");
        gmgUrls[1] = Main.instance.getAppProperty("GMG-URL2");
        gmgUrls[2] = Main.instance.getAppProperty("GMG-URL3");
        gmgUrls[3] = Main.instance.getAppProperty("GMG-URL");
        for (int i = 0; i < 4; i++) {
            // Adds the http scheme to addresses that lack it.
            if (gmgUrls[i] != null && !gmgUrls[i].startsWith("http://")) {
                gmgUrls[i] = "http://" + gmgUrls[i];
            }
        }
        if (gmgUrls[3] != null) {
            gmgTexts[4] = gmgUrls[3];
        }
        // A WAP setup without the addresses it needs turns promo off. The single page needs
        // GMG-URL; the slideshow needs all three numbered ones.
        if (gmgSubtype == 0 && (promoMode == 1 && gmgUrls[3] == null
                || promoMode == 2 && (gmgUrls[0] == null || gmgUrls[1] == null || gmgUrls[2] == null))) {
            promoMode = 0;
            return;
        }
        String location = Main.instance.getAppProperty("GMG-Location");
        if (location != null) {
            // Exit and unrecognised values give 2, Menu gives 1 and Boot gives 0. A missing
            // property gives 1 at the end of the method.
            if (!location.equals("Exit") && !location.equals("EXIT") && !location.equals("exit")) {
                if (!location.equals("Menu") && !location.equals("MENU") && !location.equals("menu")) {
                    if (!location.equals("Boot") && !location.equals("BOOT") && !location.equals("boot")) {
                        locationMode = 2;
                    } else {
                        locationMode = 0;
                    }
                } else {
                    locationMode = 1;
                }
            } else {
                locationMode = 2;
            }
            // Exit placement with an Open app state, or Boot placement with a closed one, turns
            // promo off.
            if (locationMode == 2 && gmgAppState == 1 || locationMode == 0 && gmgAppState == 0) {
                promoMode = 0;
                return;
            }
            try {
                // Checks for the static page image; any failure counts as absent.
                promoImageExists = GameCanvas.canvas.getClass().getResourceAsStream("/imgt.png") != null;
                return;
            } catch (Exception e) {
                promoImageExists = false;
                return;
            }
        }
        locationMode = 1;
    }

    private static void clearTexts() {
        for (int i = 0; i < gmgTexts.length; i++) {
            // Puts the placeholder "AAA" in every slot until loadStringTable fills slots 0, 2 and
            // 3.
            gmgTexts[i] = "AAA";
        }
    }

    private static void openUrl(String url) {
        // Asks the platform to open the address, ignoring errors. With a closed app state the
        // application then shuts down; otherwise it fades to the title.
        try {
            Main.instance.platformRequest(url);
        } catch (Exception e) {}
        if (gmgAppState == 0) {
            Main.instance.quit();
            return;
        }
        fadeTo((byte) 1);
    }

    private static void enterLinkPage() {
        // State 9 (link page) setup.
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(0, 116, 80, 116, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 116, 80, 116, 4, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);
        nextInputTime = System.currentTimeMillis() + 0L;
    }

    private static ScreenBase updateLinkPage() {
        if (System.currentTimeMillis() > nextInputTime) {
            // Select opens GMG-URL for the single page, or the current slideshow page's address.
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                if (promoMode == 1) {
                    openUrl(gmgUrls[3]);
                } else if (promoMode == 2) {
                    openUrl(gmgUrls[promoPage]);
                }
                if (gmgAppState == 0) {
                    quitGame();
                }
                ScreenBase.consumeKeys(ScreenBase.KEY_SELECT);
            }
            // Back: exit placement ends the application, a slideshow returns to the pages,
            // anything else goes to the title.
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                if (locationMode == 2) {
                    quitGame();
                } else if (promoMode == 2) {
                    switchState((byte) 8);
                } else {
                    fadeTo((byte) 1);
                }
            }
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawLinkPage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());
        drawMenuLabel(g, 4, rightLabelX);
        drawMenuLabel(g, 2, leftLabelX);
        g.setColor(16777215);
        // Text 213 with an Open app state, 211 with a closed one.
        if (gmgAppState == 1) {
            SpriteDrawer.drawWrappedText(g, Main.texts[213], (ScreenInfo.width() >> 2) - (ScreenInfo.width() >> 4),
                    ScreenInfo.layoutUnit(), (ScreenInfo.width() >> 1) + (ScreenInfo.width() >> 2), 2,
                    SpriteDrawer.metrics[2] - 3, 0, Main.texts[213].length());
            return;
        }
        if (gmgAppState == 0) {
            SpriteDrawer.drawWrappedText(g, Main.texts[211], 2, ScreenInfo.layoutUnit(), ScreenInfo.width() - 4, 2,
                    SpriteDrawer.metrics[2] - 3, 0, Main.texts[211].length());
        }
    }

    // ================================================================
    //  Help pages
    // ================================================================
    private static void enterGallery() {
        // State 7 (help pages) setup; it always starts at the first page.
        nextInputTime = System.currentTimeMillis() + 0L;
        galleryPage = 0;
        GameCanvas.buildMenu(false, false, true);
        GameCanvas.addButton(120, 0, 60, 348, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(180, 0, 60, 348, 4, 1, -1, -1, -1, -1, 2);
    }

    private static ScreenBase updateGallery() {
        if (!inTransition && !frameFadeRequested) {
            ensureStarPhase();
            if (System.currentTimeMillis() > nextInputTime) {
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                    if (galleryPage > 0) {
                        galleryPage--;
                    }
                    nextInputTime = System.currentTimeMillis() + 0L;
                } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                    // Clamped to the last page.
                    if (galleryPage < helpPageCount - 1) {
                        galleryPage++;
                    }
                    nextInputTime = System.currentTimeMillis() + 0L;
                }
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                    nextInputTime = System.currentTimeMillis() + 0L;
                    fadeTo((byte) 1);
                }
            }
            return ScreenBase.CURRENT_SCREEN;
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawGallery(Graphics g) {
        clearScreen(g);
        int w = ScreenInfo.width();
        int h = ScreenInfo.height();
        SpriteDrawer.drawText(g, 1, Main.texts[85], centerX, titleY, 1);
        drawMenuLabel(g, 0, rightLabelX);
        if (!inTransition) {
            drawBackground();
            SpriteDrawer.drawWrappedText(g, Main.texts[helpTextIds[galleryPage]], 5, 0, w - 10, 2, helpLineHeight,
                    2, Main.texts[helpTextIds[galleryPage]].length());
        }
        // Page counter, e.g. "1/23".
        SpriteDrawer.drawText(g, 2, (galleryPage + 1) + "/" + helpPageCount, w - (w >> 2),
                h - (h >> 2) + (h >> 5), 1);
        if (galleryPage > 0) {
            SpriteDrawer.drawSprite(390, w - (w >> 2) - (w >> 3), h - (h >> 2) + (h >> 5), 0, 0);
        }
        if (galleryPage < helpPageCount - 1) {
            SpriteDrawer.drawSprite(391, w - (w >> 2) + (w >> 4) + (w >> 5), h - (h >> 2) + (h >> 5), 0, 0);
        }
    }

    public static byte getLanguage() {
        return langIndex;
    }

    public static void setLanguage(byte language) {
        langIndex = language;
    }

    // ================================================================
    //  Startup language / sound screen
    // ================================================================
    private static void enterStartup() {
        // State 10 (startup language and sound) setup. Sound is switched off on entry and the menu
        // sheets are loaded.
        GameCanvas.buildMenu(true, false, false);
        GameCanvas.addButton(0, 116, 80, 116, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 116, 80, 116, 4, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);

        soundOn = false;
        nextInputTime = System.currentTimeMillis() + 0L;
        loadMenuAssets();
    }

    private static ScreenBase updateStartup() {
        if (!inTransition && !frameFadeRequested) {
            ensureStarPhase();

            if (System.currentTimeMillis() > nextInputTime) {
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                    ++startupCursor;
                    if (startupCursor >= 2) startupCursor = 0;
                    // Up and down wrap over two rows, with 200 ms between accepted keys.
                    nextInputTime = System.currentTimeMillis() + 200L;
                    resetFade();
                } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                    --startupCursor;
                    if (startupCursor < 0) startupCursor = 1;
                    nextInputTime = System.currentTimeMillis() + 200L;
                    resetFade();
                }

                // On row 0, left steps to the next language and right to the previous (wrapping
                // over five), reloading the table at once. On row 1 either key toggles sound.
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                    if (startupCursor == 0) {
                        ++langIndex;
                        if (langIndex >= 5) langIndex = 0;
                        Main.texts = loadStringTable(langFiles[langIndex]);
                    } else if (startupCursor == 1) {
                        toggleSound();
                    }
                    nextInputTime = System.currentTimeMillis() + 200L;
                    resetFade();
                } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                    if (startupCursor == 0) {
                        --langIndex;
                        if (langIndex < 0) langIndex = 4;
                        Main.texts = loadStringTable(langFiles[langIndex]);
                    } else if (startupCursor == 1) {
                        toggleSound();
                    }
                    nextInputTime = System.currentTimeMillis() + 200L;
                    resetFade();
                }

                // Promo set to appear at boot is shown now, going straight to the link page for a
                // single WAP page; otherwise the title follows.
                if (ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT) || ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
                    nextInputTime = System.currentTimeMillis() + 200L;
                    if (promoMode != 0) {
                        if (locationMode == 0) {
                            if (promoMode == 1 && gmgSubtype == 0) {
                                switchState((byte) 9);
                            } else {
                                switchState((byte) 8);
                            }
                        } else {
                            fadeTo((byte) 1);
                        }
                    } else {
                        fadeTo((byte) 1);
                    }
                    ScreenBase.consumeKeys(ScreenBase.KEY_SELECT | ScreenBase.KEY_FIRE);
                }
            }
            return ScreenBase.CURRENT_SCREEN;
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawStartup(Graphics g) {
        clearScreen(g);
        SpriteDrawer.drawText(g, 1, Main.texts[82], centerX, titleY, 1);
        drawMenuLabel(g, 8, leftLabelX);

        if (!inTransition) {
            drawBackground();
            SpriteDrawer.drawText(g, 2, Main.texts[88], menuCenterX, menuTopY + menuRowH, 1);

            int y1 = menuTopY + menuRowH * 2;
            if (startupCursor == 0) {
                drawFadeRect(g, 0, y1 - 2, ScreenInfo.width(), SpriteDrawer.metrics[2] - 2);
                SpriteDrawer.drawSprite(390, ScreenInfo.width() >> 2, y1, 0, 0);
                SpriteDrawer.drawSprite(391, ScreenInfo.width() - (ScreenInfo.width() >> 2), y1, 0, 0);
            }
            SpriteDrawer.drawText(g, 2, Main.texts[100 + langIndex], menuCenterX, y1, 1);

            SpriteDrawer.drawText(g, 2, Main.texts[89], menuCenterX, menuTopY + menuRowH * 4, 1);

            int y2 = menuTopY + menuRowH * 5;
            if (startupCursor == 1) {
                drawFadeRect(g, 0, y2 - 2, ScreenInfo.width(), SpriteDrawer.metrics[2] - 2);
                SpriteDrawer.drawSprite(390, ScreenInfo.width() >> 2, y2, 0, 0);
                SpriteDrawer.drawSprite(391, ScreenInfo.width() - (ScreenInfo.width() >> 2), y2, 0, 0);
            }
            String label = soundOn ? Main.texts[16] : Main.texts[17];
            SpriteDrawer.drawText(g, 2, label, menuCenterX, y2, 1);

            arrowSprite.drawAnimated(g, 2, System.currentTimeMillis(), ScreenInfo.width() / 2, menuTopY - menuRowH, 0, true);
            arrowSprite.drawAnimated(g, 3, System.currentTimeMillis(), ScreenInfo.width() / 2, menuTopY + menuRowH * 7 + 20,
                    0, true);
        }
    }

    // ================================================================
    //  Yes/no dialog
    // ================================================================
    private static void enterConfirm() {
        // State 11 (yes/no dialog) setup; the cursor starts on row 0, the no answer.
        nextInputTime = System.currentTimeMillis() + 0L;
        dialogResult = false;
        confirmCursor = 0;

        GameCanvas.buildMenu(true, false, false);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);
    }

    private static ScreenBase updateConfirm() {
        ensureStarPhase();

        if (System.currentTimeMillis() > nextInputTime) {
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                --confirmCursor;
                if (confirmCursor < 0) confirmCursor = 1;
                nextInputTime = System.currentTimeMillis() + 0L;
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                ++confirmCursor;
                if (confirmCursor >= 2) confirmCursor = 0;
                nextInputTime = System.currentTimeMillis() + 0L;
            }

            // A dialog titled with the very String object Main.texts[74] submits at once with row
            // 1, so Back on the main menu saves without asking. drawConfirm draws nothing for that
            // dialog.
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT) || dialogText == Main.texts[74]) {
                if (dialogText == Main.texts[74]) {
                    confirmCursor = 1;
                }
                nextInputTime = System.currentTimeMillis() + 0L;
                ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
                // Returns to dialogState with dialogActive set.
                submitDialog();
            }
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawConfirm(Graphics g) {
        currentState = dialogState;
        currentState = 11;

        if (dialogText == Main.texts[74]) return;

        int w = ScreenInfo.width();
        int h = ScreenInfo.height();

        g.setColor(0);
        g.fillRect(0, 0, w, h);

        SpriteDrawer.drawSprite(392, 0, ScreenInfo.height() >> 2, 0, 0);

        for (int s = -1; s < starCount; s++) {
            SpriteDrawer.drawSprite(327, s * 9 + starOffset, h >> 2, 0, 0);
            SpriteDrawer.drawSprite(327, s * 9 + starOffset, (h >> 2) * 3 + 1, 0, 0);
        }

        arrowSprite.drawAnimated(g, 2, System.currentTimeMillis(), ScreenInfo.width() / 2, (h >> 2) - 50, 0, true);
        arrowSprite.drawAnimated(g, 3, System.currentTimeMillis(), ScreenInfo.width() / 2, (h >> 2) * 3 + 1 + 50, 0, true);

        // Row 0 shows text 207 and row 1 text 206, the yes answer.
        if (confirmCursor == 0) {
            drawFadeRect(g, 0, h >> 1, w, SpriteDrawer.metrics[2]);
            SpriteDrawer.drawSprite(391, w >> 2, (h >> 1) + 3, 0, 0);
        } else {
            drawFadeRect(g, 0, (h >> 1) + (h >> 4) + (h >> 5), w, SpriteDrawer.metrics[2]);
            SpriteDrawer.drawSprite(391, w >> 2, (h >> 1) + (h >> 4) + 3 + 10, 0, 0);
        }

        SpriteDrawer.drawText(g, 1, dialogText, w >> 1, (h >> 2) + (h >> 3), 1);
        SpriteDrawer.drawText(g, 1, Main.texts[207], w >> 1, h >> 1, 1);
        SpriteDrawer.drawText(g, 1, Main.texts[206], w >> 1, (h >> 1) + (h >> 4) + (h >> 5), 1);

        drawMenuLabel(g, 2, leftLabelX);
    }

    /**
     * Stores the return state and title, then opens state 11.
     */
    private static void showDialog(byte returnState, String title) {
        dialogState = returnState;
        dialogText = title;
        switchState((byte) 11);
    }

    private static void submitDialog() {
        // Yes when the cursor is on row 1.
        dialogResult = confirmCursor != 0;
        dialogActive = true;
        switchState(dialogState);
    }

    private static boolean isDialogYes() {
        // Clears dialogActive so the answer is used once. Callers test dialogActive first, as in
        // dialogActive && isDialogYes().
        dialogActive = false;
        return dialogResult;
    }

    // ================================================================
    //  Star-strip transition
    // ================================================================
    private static void enterTransition() {
        // State 14 (star wipe) setup. The menu sheets are preloaded when the wipe leads to state
        // 10 or 13.
        nextInputTime = System.currentTimeMillis() + 0L;
        inTransition = true;
        if (nextAppState == 10 || nextAppState == 13) {
            loadMenuAssets();
        }
        System.currentTimeMillis();
    }

    /**
     * Starts a star wipe that ends in target.
     */
    private static void goToState(byte target) {
        nextAppState = target;
        switchState((byte) 14);
    }

    private static ScreenBase updateTransition() {
        // Every 5 ms, the first phase moves 25 pixels a tick until the screen width (10 ticks on
        // 240 pixels). The second phase moves 10 a tick until width / 4 (6 ticks, 60 pixels), and
        // then the target state is entered.
        if (System.currentTimeMillis() > fadeTime) {
            fadeShift += 10;
            if (!fadeOutDone) {
                fadeShift += 15;
                if (fadeShift >= ScreenInfo.width()) {
                    fadeShift = 0;
                    fadeOutDone = true;
                }
            } else if (fadeShift >= ScreenInfo.width() >> 2) {
                fadeShift = 0;
                fadeOutDone = false;
                inTransition = false;
                switchState(nextAppState);
            }
            fadeTime = System.currentTimeMillis() + 5L;
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private void drawTransition(Graphics g) {
        // Paints the target state underneath by swapping currentState for the paint call, then
        // restores 14 so update keeps running the wipe.
        currentState = nextAppState;
        paint(g);
        currentState = 14;

        // First phase: two star rows slide in from opposite sides. Second phase: the rows part
        // vertically with black drawn between them.
        if (!fadeOutDone) {
            for (int i = -1; i < starCount; i++) {
                SpriteDrawer.drawSprite(327, i * 9 + fadeShift - transitionOffset, transitionY, 0, 0);
                SpriteDrawer.drawSprite(327, i * 9 + ScreenInfo.width() - fadeShift, transitionY, 0, 2);
            }
            return;
        }
        for (int i = -1; i < starCount; i++) {
            SpriteDrawer.drawSprite(327, i * 9, transitionY - fadeShift, 0, 0);
            SpriteDrawer.drawSprite(327, i * 9, transitionY + fadeShift, 0, 2);
            g.setColor(0);
            g.fillRect(0, transitionY - fadeShift, ScreenInfo.width(), fadeShift << 1);
        }
    }

    // ---- Star strip scrolling ----
    private static void ensureStarPhase() {
        // Every 40 ms the strips move one pixel. The offset cycles 1 to 9, one star sprite's
        // width, so the strip looks endless.
        if (System.currentTimeMillis() > starTime) {
            ++starOffset;
            if (starOffset > 9) starOffset = 1;
            starTime = System.currentTimeMillis() + 40L;
        }
    }

    /**
     * The top strip moves right, and the mirrored bottom strip (transform 2) moves left.
     */
    private static void drawBackground() {
        SpriteDrawer.drawSprite(392, 0, ScreenInfo.height() >> 2, 0, 0);
        for (int s = -1; s < starCount; s++) {
            SpriteDrawer.drawSprite(327, s * 9 + starOffset, ScreenInfo.height() >> 2, 0, 0);
            SpriteDrawer.drawSprite(327, ScreenInfo.width() - ((s + 1) * 9 + starOffset),
                    (ScreenInfo.height() >> 2) * 3, 0, 2);
        }
    }

    // ================================================================
    //  Frame fade
    // ================================================================
    private static void enterFade() {
        // State 15 (frame fade) setup. The borders start 121 pixels out on a 240-pixel screen.
        frameFadeDone = false;
        frameFadeRequested = false;
        frameFadeOffset = frameFadeStart;
        nextInputTime = System.currentTimeMillis() + 0L;
    }

    private static void fadeTo(byte target) {
        // Menu sheets are preloaded for fades to state 10 or 13, or when a wipe targets 10.
        frameFadeRequested = true;
        if (nextAppState == 10 || target == 10 || target == 13) {
            loadMenuAssets();
            SpriteDrawer.setKeepCache(false);
        }
        switchState((byte) 15);
        // Set after switchState, which only resets the fade counters, so the target is in place
        // before the first fade update.
        frameFadeTarget = target;
    }

    private static ScreenBase updateFade() {
        // fadeTime is shared with the wipe and not advanced here, so once it has passed the offset
        // falls 10 per update. From 121 it reaches 0 on the 13th update, which switches to the
        // target.
        if (System.currentTimeMillis() > fadeTime) {
            frameFadeOffset -= 10;
            if (frameFadeOffset <= 0) {
                frameFadeOffset = 0;
                if (!frameFadeDone) frameFadeDone = true;
            }
            if (frameFadeDone) {
                switchState(frameFadeTarget);
            }
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawFade(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());

        // No borders when fading to the shop (state 20).
        if (frameFadeTarget == 20) return;

        // Each border piece is pushed out by frameFadeOffset and lands, at 0, on the positions
        // clearScreen uses.
        SpriteDrawer.drawSprite(405, 0, -frameFadeOffset, 0, 0);
        SpriteDrawer.drawSprite(408, 0, 230 + frameFadeOffset, 0, 0);
        SpriteDrawer.drawSprite(406, -frameFadeOffset, 91, 0, 0);
        SpriteDrawer.drawSprite(407, 94 + frameFadeOffset, 65, 0, 0);
    }

    // Black screen with the frame borders
    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());
        SpriteDrawer.drawSprite(405, 0, 0, 0, 0);
        SpriteDrawer.drawSprite(408, 0, 230, 0, 0);
        SpriteDrawer.drawSprite(406, 0, 91, 0, 0);
        SpriteDrawer.drawSprite(407, 94, 65, 0, 0);
    }

    // ================================================================
    //  Return from a race
    // ================================================================
    private static void enterFromSave() {
        // State 13 entry after a race: saves the result and marks that the next race screen should
        // skip its summary.
        creditsScroll = 0;
        saveGame();
        nextInputTime = System.currentTimeMillis() + 0L;
        introOnce = true;
    }

    private static ScreenBase updateBackOrMenu() {
        // With nothing to report, it goes back to the car screen when a car is pending, otherwise
        // to the race screen; otherwise it shows the results (state 18). advanceSelection runs
        // after the switch, so its levelMode = true overrides enterTrackSelect's reset.
        if (!carUnlocked && !bonusAwarded && !newUnlock && !newTrackUnlock) {
            if (carLocked) {
                fadeTo((byte) 3);
            } else {
                switchState((byte) 4);
            }
            advanceSelection();
        } else {
            switchState((byte) 18);
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawCreditsScroll(Graphics g) {
        int w = ScreenInfo.width();
        int h = ScreenInfo.height();
        clearScreen(g);
        g.setColor(16777215);

        if (!inTransition) {
            SpriteDrawer.drawSprite(392, 0, ScreenInfo.height() >> 2, 0, 0);

            g.setColor(16777215);
            g.fillTriangle(w - (w >> 4), h - (h >> 2) - (h >> 4), w - (w >> 5) + 1, h - (h >> 2) - (h >> 4),
                    w - (w >> 5) - (w >> 6), h - (h >> 2) - (h >> 4) + (h >> 5));
            int idx = 0;
            try {
                for (; idx < creditLines.length; idx++) {
                    // Lines start at mid-screen and rise with creditsScroll. Only lines inside the
                    // band between the star strips are drawn, and once the last line passes the
                    // top the scroll restarts.
                    int y = (h >> 1) + lineStep * idx - creditsScroll;
                    if (y > h >> 2 && y < (h >> 2) * 3 - 9 - (h >> 6)) {
                        SpriteDrawer.drawText(g, 2, creditLines[idx], ScreenInfo.width() >> 1, y, 1);
                    }
                    if (idx == creditLines.length - 1 && y < h >> 2) {
                        creditsScroll = -(h >> 2);
                    }
                }
            } catch (Exception e) {}

            for (int s = -1; s < starCount; s++) {
                SpriteDrawer.drawSprite(327, s * 9 + starOffset, h >> 2, 0, 0);
                SpriteDrawer.drawSprite(327, s * 9 + starOffset, (h >> 2) * 3 - 9, 0, 0);
            }
        } else {
            SpriteDrawer.drawText(g, 2, Main.texts[73], ScreenInfo.centerX(), h - (h >> 3), 1);
        }

        drawMenuLabel(g, 8, leftLabelX);
    }

    // ================================================================
    //  Race results
    // ================================================================
    private static void enterScores() {
        GameCanvas.buildMenu(true, false, true);
        // One line each for a won car and a bonus; three for a new track, plus one when the
        // completed track was the first; one for a new level. Completing track 0 (selectedLevel 2)
        // with a bonus gives 1 + 3 + 1 = 5 lines: bonus, track name, level name, text 29 and text
        // 243. With no lines, only text 30 is shown.
        int count = 0;
        if (carUnlocked) {
            count++;
        }
        if (bonusAwarded) {
            count++;
        }
        if (newTrackUnlock) {
            count += 3;
            if (selectedLevel / 3 + 1 == 1) {
                count++;
            }
        } else if (newUnlock) {
            count++;
        }
        if (count > 0) {
            resultLines = new String[count];
        } else {
            resultLines = new String[1];
            resultLines[0] = Main.texts[30];
        }
        byte line = 0;
        // The bonus line goes first and the others follow in order.
        if (bonusAwarded) {
            line = 1;
            resultLines[0] = Main.texts[23];
        }
        if (carUnlocked) {
            resultLines[line++] = Main.texts[22];
        }
        if (newTrackUnlock) {
            resultLines[line++] = Main.texts[28] + " : " + Main.texts[trackNameIds[selectedLevel / 3 + 1]];
            resultLines[line++] = Main.texts[20] + " : " + Main.texts[levelNameIds[0]];
            if (selectedLevel / 3 + 1 == 1) {
                resultLines[line++] = Main.texts[29];
            }
            resultLines[line] = Main.texts[243];
        } else if (newUnlock) {
            // The new level's name is picked by its position inside the track.
            resultLines[line] = Main.texts[20] + " : " + Main.texts[levelNameIds[(selectedLevel + 1) % 3]];
        }
    }

    private static ScreenBase updateScores() {
        ensureStarPhase();
        // Confirm reloads the menu sheets, moves the selection to what was unlocked, then goes to
        // the car screen (new car) or the race screen. The flags are cleared after
        // advanceSelection has read them.
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT) || ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
            nextInputTime = System.currentTimeMillis() + 0L;
            menuBuilt = false;
            loadMenuAssets();
            // pendingLevel is worked out as in enterTrackSelect.
            if (carLocked) {
                if (newTrackUnlock) {
                    pendingLevel = (byte) ((selectedLevel + 3) / 3 * 3);
                } else if (newUnlock) {
                    pendingLevel = (byte) (selectedLevel + 1);
                }
                fadeTo((byte) 3);
            } else {
                switchState((byte) 4);
            }
            // After the switch, as on the way without results, so enterTrackSelect does not close the
            // level list that advanceSelection opens.
            advanceSelection();
            newUnlock = false;
            newTrackUnlock = false;
            carUnlocked = false;
            bonusAwarded = false;
            ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawScores(Graphics g) {
        int h = ScreenInfo.height();
        clearScreen(g);
        g.setColor(16777215);
        SpriteDrawer.drawText(g, 1, Main.texts[86], centerX, titleY, 1);
        if (!inTransition) {
            SpriteDrawer.drawSprite(392, 0, ScreenInfo.height() >> 2, 0, 0);
            int y = 0;
            for (int i = 0; i < resultLines.length; i++) {
                int rowY = (h >> 2) + (h >> 4) + lineStep * i;
                // Up to four lines are centred in a four-line box. With two lines, each moves down
                // lineStep × (4 - 2) / 2, one full line.
                y = rowY + lineStep * (4 - resultLines.length) / 2;
                SpriteDrawer.drawText(g, 2, resultLines[i], ScreenInfo.width() >> 1, y, 1);
            }
            // After the last level (17), the completion text is added below.
            if (selectedLevel >= totalLevels - 1) {
                int endY = y + lineStep * (4 - resultLines.length) / 2;
                SpriteDrawer.drawWrappedText(g, Main.texts[251].toUpperCase(), 2, endY, ScreenInfo.width() - 4, 2,
                        SpriteDrawer.metrics[2], 1, Main.texts[251].length());
            }
            for (int s = -1; s < starCount; s++) {
                SpriteDrawer.drawSprite(327, s * 9 + starOffset, (h >> 2) + 1, 0, 0);
                SpriteDrawer.drawSprite(327, s * 9 + starOffset, (h >> 2) * 3 - 4, 0, 0);
            }
        }
        drawMenuLabel(g, 8, leftLabelX);
    }

    // ================================================================
    //  About text
    // ================================================================
    private static void enterAbout() {
        nextInputTime = System.currentTimeMillis() + 0L;
        // Unary minus binds before the shift: -348 >> 1 = -174, so the text starts 174 pixels
        // below its base line.
        aboutScroll = -ScreenInfo.height() >> 1;
        aboutTextLines = 0;
        GameCanvas.buildMenu(false, false, true);
    }

    private static ScreenBase updateAbout() {
        if (!inTransition && !frameFadeRequested) {
            ensureStarPhase();
            if (System.currentTimeMillis() > aboutScrollTime) {
                // Scrolls 2 pixels per update. Once everything has passed (line count × font line
                // height < scroll), it restarts below.
                aboutScroll += 2;
                aboutScrollTime = System.currentTimeMillis() + 0L;
                if (aboutTextLines * (Main.mediumFont.lineHeight + Main.mediumFont.lineGap) - aboutScroll < 0) {
                    aboutScroll = -ScreenInfo.height() >> 1;
                }
            }
            if (System.currentTimeMillis() > nextInputTime && ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                nextInputTime = System.currentTimeMillis() + 0L;
                ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
                fadeTo((byte) 1);
            }
            return ScreenBase.CURRENT_SCREEN;
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawAbout(Graphics g) {
        int h = ScreenInfo.height();
        clearScreen(g);
        SpriteDrawer.drawText(g, 1, Main.texts[3], centerX, titleY, 1);
        drawMenuLabel(g, 0, rightLabelX);
        if (!inTransition) {
            SpriteDrawer.drawSprite(392, 0, h >> 2, 0, 0);
            int y = (h >> 2) + lineStep * 0 - aboutScroll;
            g.setClip(0, (h >> 2) + (h >> 5), ScreenInfo.width(), (h >> 2) * 3 - (h >> 4) - (h >> 2) - 3);
            // The paint returns the wrapped line count that update uses for its wrap test.
            aboutTextLines = SpriteDrawer.drawWrappedText(g, Main.texts[48].toUpperCase(), 2, y,
                    ScreenInfo.width() - 4, 2, SpriteDrawer.metrics[2], 1, Main.texts[48].length());
            for (int s = -1; s < starCount; s++) {
                SpriteDrawer.drawSprite(327, s * 9 + starOffset, h >> 2, 0, 0);
                SpriteDrawer.drawSprite(327, s * 9 + starOffset, (h >> 2) * 3, 0, 0);
            }
        }
    }

    // Preloads the race sprites before the race starts
    private static void enterRaceLoading() {
        // Race sprites for state 16, whose update returns gameScene.
        SpriteDrawer.preloadSprites(new short[]{59, 15, 11, 56, 64, 65, 66, 67, 68, 62, 61});
        SpriteDrawer.loadPending();
        System.currentTimeMillis();
    }

    private static ScreenBase updateRaceLoading() {
        return ScreenBase.gameScene;
    }

    // ================================================================
    //  Player statistics
    // ================================================================
    private static void enterStats() {
        // State 19 (statistics) setup.
        nextInputTime = System.currentTimeMillis() + 0L;
        statsLevelSlot = (byte) (selectedLevel % 3);
        statsTotal = totalScore();
        // Progress = (highest open level, plus one when any score exists) × 100 / 18; a highest
        // level of 5 with scores gives 6 × 100 / 18 = 33. Without a loaded save the previous value
        // stays.
        if (loadedFromSave) {
            int unlocked = highestUnlocked();
            if (statsTotal != 0) {
                unlocked++;
            }
            progressPercent = (byte) (unlocked * 100 / totalLevels);
        }
        GameCanvas.buildMenu(false, false, true);
    }

    private static ScreenBase updateStats() {
        // Back returns to the main menu.
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
            fadeTo((byte) 17);
            ScreenBase.consumeKeys(ScreenBase.KEY_BACK);
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void drawStats(Graphics g) {
        clearScreen(g);
        SpriteDrawer.drawText(g, 1, Main.texts[40], centerX, titleY, 1);
        SpriteDrawer.drawText(g, 2, Main.texts[42], statsLabelX, statsTop, 8);
        SpriteDrawer.drawText(g, 2, String.valueOf(playerName), statsValueX, statsTop, 4);
        SpriteDrawer.drawText(g, 2, Main.texts[41], statsLabelX, statsTop + statsRowH, 8);
        SpriteDrawer.drawText(g, 2, String.valueOf(progressPercent) + Main.texts[46], statsValueX,
                statsTop + statsRowH, 4);
        SpriteDrawer.drawText(g, 2, Main.texts[45], statsLabelX, statsTop + statsRowH * 2, 8);
        SpriteDrawer.drawText(g, 2, String.valueOf(statsTotal), statsValueX, statsTop + statsRowH * 2, 4);
        SpriteDrawer.drawText(g, 2, Main.texts[31], statsLabelX, statsTop + statsRowH * 3, 8);
        SpriteDrawer.drawText(g, 2, String.valueOf(upgradePoints), statsValueX, statsTop + statsRowH * 3, 4);
        SpriteDrawer.drawText(g, 2, Main.texts[247], statsLabelX, statsTop + statsRowH * 4, 8);
        SpriteDrawer.drawWrappedText(g, "" + StageScreen.totalScore, statsValueX, statsTop + statsRowH * 4,
                ScreenInfo.width() >> 1, 2, SpriteDrawer.metrics[2], 0,
                String.valueOf(StageScreen.totalScore).length());
        drawMenuLabel(g, 0, rightLabelX);
    }

    private static int totalScore() {
        int total = 0;
        for (int i = 0; i < bestScores.length; i++) {
            total += bestScores[i];
        }
        return total;
    }

    // ================================================================
    //  Shop
    // ================================================================
    private static boolean isItemOwned(int category, int item) {
        // Item 0 of category 0 is always owned, and everything counts as owned in unsaved play or
        // with cheats. Otherwise the item's bit in its category mask decides, e.g. a mask of 2
        // owns item 1 only.
        if (category == 0 && item == 0) {
            return true;
        }
        if (hasSave && !cheatOn) {
            if ((purchasedItems[category] & 1 << item) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void setItemOwned(int category, int item) {
        // Sets the item's bit; one byte holds up to eight items.
        purchasedItems[category] |= 1 << item;
    }

    private static void enterShop() {
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(0, 174, 80, 118, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 174, 80, 118, 4, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 174, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 290, 80, 58, 6, 1, -1, -1, -1, -1, 2);
        // The cursor starts on the last raced item kept in Race, and the active item starts
        // from the saved one.
        shopCategory = Race.shopCategory;
        shopItem = Race.shopItem;
        activeCategory = savedCategory;
        activeItem = savedItem;
        shopIconSize = shopSprite.getFrameWidth(1);
        nextInputTime = 0L;
        shopScroll = 0;
        int firstIcon;
        // Strip layout: the cursor sits on the middle icon except at the first category (left
        // icon) and the last (right icon). Category 3 shows icons 2, 3 and 4.
        if (shopCategory == 0) {
            shopCursorOffset = -1;
            firstIcon = 0;
        } else if (shopCategory == 6) {
            shopCursorOffset = 1;
            firstIcon = shopCategory - 2;
        } else {
            shopCursorOffset = 0;
            firstIcon = shopCategory - 1;
        }
        shopFirstIcon = firstIcon;
        // Builds the race data now so the car picture can use the driven car index stored at
        // length - 4.
        StageScreen.levelData = buildSaveData();
        StageScreen.levelCodeB = StageScreen.levelData[StageScreen.levelData.length - 4];
    }

    private static ScreenBase updateShop() {
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
            fadeTo((byte) 17);
            ScreenBase.consumeKeys(ScreenBase.KEY_BACK);
        } else if (!ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT) && !ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                // Left clamps at 0. Normally the strip starts one icon to the left and slides
                // back; moving to category 0 or 5 only moves the cursor, since the strip is
                // already at its end.
                shopCategory--;
                shopItem = 0;
                if (shopCategory < 0) {
                    shopCategory = 0;
                } else {
                    int scroll;
                    if (shopCategory == 0) {
                        shopCursorOffset = -1;
                        shopFirstIcon = 0;
                        scroll = 0;
                    } else if (shopCategory == 5) {
                        shopCursorOffset = 0;
                        shopFirstIcon = shopCategory - 1;
                        scroll = 0;
                    } else {
                        shopCursorOffset = 0;
                        shopFirstIcon = shopCategory - 1;
                        scroll = -shopIconSize;
                    }
                    shopScroll = scroll;
                }
                ScreenBase.consumeKeys(ScreenBase.KEY_LEFT);
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                // Right mirrors left. While the strip slides, the old first icon (category - 2)
                // stays, and it becomes category - 1 when the slide ends.
                shopCategory++;
                shopItem = 0;
                if (shopCategory >= 7) {
                    shopCategory = 6;
                } else {
                    int scroll;
                    if (shopCategory == 6) {
                        shopCursorOffset = 1;
                        shopFirstIcon = shopCategory - 2;
                        scroll = 0;
                    } else if (shopCategory == 1) {
                        shopCursorOffset = 0;
                        shopFirstIcon = shopCategory - 1;
                        scroll = 0;
                    } else {
                        shopCursorOffset = 0;
                        shopFirstIcon = shopCategory - 2;
                        scroll = shopIconSize;
                    }
                    shopScroll = scroll;
                }
                ScreenBase.consumeKeys(ScreenBase.KEY_RIGHT);
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                // Items clamp within the category.
                shopItem--;
                if (shopItem < 0) {
                    shopItem = 0;
                }
                ScreenBase.consumeKeys(ScreenBase.KEY_UP);
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                shopItem++;
                if (shopItem >= shopItems[shopCategory].length) {
                    shopItem = shopItems[shopCategory].length - 1;
                }
                ScreenBase.consumeKeys(ScreenBase.KEY_DOWN);
            }
        } else {
            // Confirm on the active item stores it in Race and fades to the race (state 4). On
            // an owned item it makes that item active (text 147). Otherwise it buys the item when
            // money allows (text 144) or shows text 143.
            if (shopCategory == activeCategory && shopItem == activeItem) {
                Race.shopCategory = shopCategory;
                Race.shopItem = shopItem;
                fadeTo((byte) 4);
            } else if (isItemOwned(shopCategory, shopItem)) {
                activeCategory = shopCategory;
                activeItem = shopItem;
                // Only saved play without cheats records the choice for the save.
                if (hasSave && !cheatOn) {
                    savedCategory = shopCategory;
                    savedItem = shopItem;
                }
                showShopMessage(147);
            } else {
                short price = shopPrices[shopCategory][shopItem];
                if (StageScreen.totalScore >= price) {
                    showShopMessage(144);
                    setItemOwned(shopCategory, shopItem);
                    StageScreen.totalScore -= price;
                    activeCategory = shopCategory;
                    activeItem = shopItem;
                    if (hasSave && !cheatOn) {
                        savedCategory = shopCategory;
                        savedItem = shopItem;
                    }
                } else {
                    showShopMessage(143);
                }
            }
            ScreenBase.consumeKeys(ScreenBase.KEY_SELECT | ScreenBase.KEY_FIRE);
        }
        // Slide the icon strip back into place
        if (shopScroll < 0) {
            shopScroll += 10;
            if (shopScroll > 0) {
                shopScroll = 0;
            }
        } else if (shopScroll > 0) {
            shopScroll -= 10;
            if (shopScroll < 0) {
                shopScroll = 0;
            }
            if (shopScroll == 0) {
                shopFirstIcon = shopCategory - 1;
            }
        }
        return ScreenBase.CURRENT_SCREEN;
    }

    private static void showShopMessage(int textId) {
        // The message stays for 2 seconds.
        shopMessage = Main.texts[textId];
        shopMessageTime = System.currentTimeMillis() + 2000L;
    }

    private static void drawShop(Graphics g) {
        // Clip reset to the full 240 × 348 screen.
        g.setClip(0, 0, 240, 348);
        SpriteDrawer.drawSprite(404, 0, 0, 0, 0);
        byte rowHeight = SpriteDrawer.metrics[0];
        byte lineHeight = SpriteDrawer.metrics[2];
        carSprite.drawAnimated(g, StageScreen.levelCodeB, 0L, carX, carBaseY, 0, false);
        SpriteDrawer.drawText(g, 1, Main.texts[152], 120, titleY, 1);
        int panelHeight = shopSprite.getFrameHeight(10);
        g.setColor(0);
        int y = 348 - panelHeight;
        g.fillRect(0, y, 240, panelHeight);
        shopSprite.drawAnimated(GameCanvas.graphics, 3, 0L, 0, y, 0, false);
        if (hasSave) {
            // Money is shown only in saved play.
            SpriteDrawer.drawText(g, 1, "$" + StageScreen.totalScore, 240, y - 7, 40);
        }
        y += 2;
        // Three stat bars for the item at the cursor, from row shopCategoryStart[category] + item;
        // category 2, item 1 uses row 7, {4, 1, 2}.
        for (int stat = 0; stat < 3; stat++) {
            int x = 96;
            y += rowHeight;
            SpriteDrawer.drawText(g, 2, Main.texts[167 + stat], 96, y - rowHeight / 2, 8);
            for (int p = 0; p < 8; p++) {
                x += cellW;
                SpriteDrawer.drawSprite(shopItemStats[shopCategoryStart[shopCategory] + shopItem][stat] > p ? 357 : 356,
                        x, y, 0, 0);
            }
        }
        int iconTop = y + rowHeight;
        // Icons are clipped to three icon widths around the centre. While sliding, a fourth icon
        // is drawn and the strip is shifted by shopScroll, one extra icon to the left when
        // shopScroll is positive.
        int clipWidth = shopIconSize * 3;
        int iconX = 120 - shopIconSize;
        g.setClip(iconX - shopIconSize / 2, iconTop, clipWidth, shopIconSize);
        int iconY = iconTop + shopIconSize / 2;
        int iconCount = 3;
        if (shopScroll != 0) {
            iconCount++;
            iconX += shopScroll;
            if (shopScroll > 0) {
                iconX -= shopIconSize;
            }
        }
        for (int i = 0; i < iconCount; i++) {
            shopSprite.drawAnimated(GameCanvas.graphics, shopFirstIcon + 4 + i, 0L, iconX, iconY, 0, false);
            iconX += shopIconSize;
        }
        g.setClip(0, 0, 240, 348);
        // The cursor frame sits over the icon slot given by shopCursorOffset.
        shopSprite.drawAnimated(GameCanvas.graphics, 1, System.currentTimeMillis(), 120 + shopCursorOffset * shopIconSize,
                iconY, 0, true);
        if (shopCategory > 0) {
            shopSprite.drawAnimated(GameCanvas.graphics, 2, System.currentTimeMillis(), 120, iconY, 0, true);
        }
        if (shopCategory < 6) {
            shopSprite.drawAnimated(GameCanvas.graphics, 11, System.currentTimeMillis(), 120, iconY, 0, true);
        }
        // Up and down hints appear only for categories with more than one item.
        if (shopItems[shopCategory].length > 1) {
            if (shopItem > 0) {
                shopSprite.drawAnimated(GameCanvas.graphics, 12, System.currentTimeMillis(), 120, iconY, 0, true);
            }
            if (shopItem < shopItems[shopCategory].length - 1) {
                shopSprite.drawAnimated(GameCanvas.graphics, 13, System.currentTimeMillis(), 120, iconY, 0, true);
            }
        }
        int itemY = iconY + shopIconSize / 2;
        // Item names are text 153 + the category's first row + item. The active item shows text
        // 146, and unowned items show their price.
        for (int item = 0; item < shopItems[shopCategory].length; item++) {
            if (item == shopItem) {
                shopSprite.drawAnimated(GameCanvas.graphics, 0, 0L, 120, itemY + rowHeight, 0, false);
            }
            SpriteDrawer.drawText(g, 2, Main.texts[153 + shopCategoryStart[shopCategory] + item], 20,
                    itemY + rowHeight / 2, 4);
            if (activeCategory == shopCategory && activeItem == item) {
                SpriteDrawer.drawText(g, 2, Main.texts[146], 220, itemY + rowHeight / 2, 8);
            } else if (!isItemOwned(shopCategory, item)) {
                SpriteDrawer.drawText(g, 2, "$:" + shopPrices[shopCategory][item], 220, itemY + rowHeight / 2, 8);
            }
            itemY += lineHeight;
        }
        drawMenuLabel(g, 0, rightLabelX);
        // Right label: 2 for the active item, 21 for an owned one, 20 to buy.
        int labelKey;
        if (shopCategory == activeCategory && shopItem == activeItem) {
            labelKey = 2;
        } else if (isItemOwned(shopCategory, shopItem)) {
            labelKey = 21;
        } else {
            labelKey = 20;
        }
        drawMenuLabel(g, labelKey, leftLabelX);
        // Message bar above the stat panel while the message lasts.
        if (shopMessageTime > System.currentTimeMillis()) {
            int boxY = 348 - panelHeight - lineHeight - 10;
            SpriteDrawer.fillTranslucentRect(g, 0, boxY, 240, lineHeight + 10, -1428374745);
            SpriteDrawer.drawText(g, 1, shopMessage, ScreenInfo.centerX(), boxY + 5, 1);
        }
    }

    // ================================================================
    //  Saved game
    // ================================================================
    private static void clearSaveAll() {
        // Resets all in-memory progress to a new game. playerName is left null; the new-game path
        // assigns a default and drawNewOrContinue replaces a null one.
        upgradePoints = 0;
        StageScreen.totalScore = 0;
        savedCategory = 0;
        savedItem = 0;
        for (int i = 0; i < purchasedItems.length; i++) {
            purchasedItems[i] = 0;
        }
        unlockMask = 1L;
        playerName = null;
        carStartIdx = 0;
        carCurIdx = 0;
        selectedLevel = 0;
        lastScore = 0;
        // Fresh arrays: all best scores and all car stats are 0 until the new-game path copies in
        // the two starting cars.
        bestScores = new int[totalLevels];
        carSaves = new byte[25];
        carCount = 2;
        showNewUpgrade = false;
        showNewCar = false;
        showNew = false;
        showNewTrack = false;
    }

    private static boolean loadGame() {
        try {
            int pos = 0;
            // Layout of the 141 bytes: 0–7 unlock bits, 8 car, 9 points, 10 level, 11 car count,
            // 12–23 name, 24–95 best scores, 96–120 car stats, 121–132 money, shop category and
            // item, 133–139 purchase masks, 140 language.
            byte[] data = readRecord();
            if (data == null) {
                return false;
            }
            // readLong yields an int, which is widened to long here.
            unlockMask = readLong(data, 0);
            pos += 8;
            pos++;
            carStartIdx = readByte(data, 8);
            pos++;
            upgradePoints = readByte(data, 9);
            pos++;
            selectedLevel = readByte(data, 10);
            pos++;
            carCount = readByte(data, 11);
            // The name goes into both playerName and the edit buffer, so playerName must not be
            // null here.
            for (int i = 0; i < 6; i++) {
                playerName[i] = readChar(data, pos);
                nameChars[i] = playerName[i];
                pos += 2;
            }
            for (int i = 0; i < totalLevels; i++) {
                bestScores[i] = readInt(data, pos);
                pos += 4;
            }
            for (int i = 0; i < carSaves.length; i++) {
                carSaves[i] = readByte(data, pos++);
            }
            // Restores the driven car's stats from its slice.
            System.arraycopy(carSaves, carStartIdx * 5, carStateBuf, 0, carStateBuf.length);
            loadedFromSave = true;
            StageScreen.totalScore = readInt(data, pos);
            pos += 4;
            savedCategory = readInt(data, pos);
            pos += 4;
            savedItem = readInt(data, pos);
            pos += 4;
            for (int i = 0; i < purchasedItems.length; i++) {
                purchasedItems[i] = readByte(data, pos);
                pos++;
            }
            langIndex = readByte(data, pos);
            return true;
        } catch (Exception e) {
            playerName[0] = 'E';
            return false;
        }
    }

    private static void saveGame() {
        // Unsaved play never writes.
        if (!hasSave) {
            return;
        }
        // Writes the fields in exactly the order loadGame reads them; saveSize is the total of
        // these writes.
        saveBuffer = new byte[saveSize];
        int pos = 0;
        pos += writeLong(unlockMask, saveBuffer, pos);
        pos += writeByte(carStartIdx, saveBuffer, pos);
        pos += writeByte(upgradePoints, saveBuffer, pos);
        pos += writeByte(selectedLevel, saveBuffer, pos);
        pos += writeByte(carCount, saveBuffer, pos);
        for (int i = 0; i < 6; i++) {
            pos += writeChar(playerName[i], saveBuffer, pos);
        }
        for (int i = 0; i < totalLevels; i++) {
            pos += writeInt(bestScores[i], saveBuffer, pos);
        }
        for (int i = 0; i < 25; i++) {
            pos += writeByte(carSaves[i], saveBuffer, pos);
        }
        pos += writeInt(StageScreen.totalScore, saveBuffer, pos);
        pos += writeInt(savedCategory, saveBuffer, pos);
        pos += writeInt(savedItem, saveBuffer, pos);
        for (int i = 0; i < purchasedItems.length; i++) {
            pos += writeByte(purchasedItems[i], saveBuffer, pos);
        }
        writeByte(langIndex, saveBuffer, pos);
        // Only a successful write marks progress as loaded and stored.
        if (writeRecord(saveBuffer)) {
            loadedFromSave = true;
            saveExists = true;
        }
    }

    private static void loadSaveRecordFlag() {
        // Looks for "Dderby" among the record store names; if it is absent, loadedFromSave is
        // cleared too.
        saveExists = false;
        try {
            String[] stores = RecordStore.listRecordStores();
            if (stores != null && stores.length > 0) {
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].equals("Dderby")) {
                        saveExists = true;
                        break;
                    }
                }
            }
            if (!saveExists) {
                loadedFromSave = false;
            }
        } catch (Exception e) {
        }
    }

    public static boolean isUnlocked(byte level) {
        // Bit test on the 64-bit mask.
        if ((unlockMask & 1L << level) > 0L) {
            return true;
        }
        return false;
    }

    // Applies the last race score: best times, new cars, upgrade points and unlocks
    private static void recordResult() {
        if (!hasSave) {
            return;
        }
        // selectedLevel is used as the level index.
        byte level = selectedLevel;
        // A best score is stored only when it both beats the old one and reaches the target.
        if (lastScore > bestScores[level] && lastScore >= targetScores[level]) {
            bestScores[level] = lastScore;
        }
        if (lastScore >= targetScores[level]) {
            // The first pass of level 4, 10 or 15 (before its next level is open) wins a car. Slot
            // carCount gets the current car's stats plus two +1 steps on stats chosen through
            // GameCanvas.randomInt(5), each applied to that stat if below 8, or else to stat 0 if
            // that is below 8. With carCount 2 this fills carSaves bytes 10 to 14 and raises
            // carCount to 3.
            if ((level == 4 || level == 10 || level == 15) && !isUnlocked((byte) (level + 1))) {
                System.arraycopy(carStateBuf, 0, carSaves, carCount * 5, 5);
                for (int i = 0; i < 2; i++) {
                    int stat = Math.abs(GameCanvas.randomInt(5));
                    if (carSaves[carCount * 5 + stat] < 8) {
                        carSaves[carCount * 5 + stat]++;
                    } else if (carSaves[carCount * 5 + 0] < 8) {
                        carSaves[carCount * 5 + 0]++;
                    }
                }
                carCount++;
                carLocked = true;
                carUnlocked = true;
                showNewCar = true;
            }
            // Passing all three levels of a track for the first time adds 10 points (capped at 20
            // in total) and opens the next track's first level; level 7 checks levels 6 to 8 and
            // opens 9. After the last track this sets bit 18 and raises no track flags.
            int track = level / 3;
            if (bestScores[track * 3] >= targetScores[track * 3]
                    && bestScores[track * 3 + 1] >= targetScores[track * 3 + 1]
                    && bestScores[track * 3 + 2] >= targetScores[track * 3 + 2]
                    && !isUnlocked((byte) (track * 3 + 3))) {
                upgradePoints += 10;
                if (upgradePoints > 20) {
                    upgradePoints = 20;
                }
                bonusAwarded = true;
                showNewUpgrade = true;
                unlockLevel((byte) (track * 3 + 3));
                if (track * 3 + 3 < totalLevels) {
                    newTrackUnlock = true;
                    showNew = true;
                    showNewTrack = true;
                }
            }
            // Within a track, passing any level but the last opens the next one.
            if (level % 3 != 2 && !isUnlocked((byte) (level + 1))) {
                unlockLevel((byte) (level + 1));
                showNew = true;
            }
        }
    }

    private static void advanceSelection() {
        // After a new track the selection moves to its first level, never past track 5; after a
        // new level it moves to the next level. The list is shown either way. A track unlock also
        // sets newUnlock, and the track case takes precedence.
        if (newTrackUnlock) {
            if (trackSel < trackNameIds.length - 1) {
                trackSel++;
                levelSel = 0;
            }
        } else if (newUnlock) {
            levelSel = (byte) (levelSel + 1);
        }
        levelMode = true;
    }

    private static void unlockLevel(byte level) {
        // newUnlock is raised only for a level below 18 that was still closed; bit 18 is set
        // without it.
        if (!isUnlocked(level) && level < totalLevels) {
            newUnlock = true;
        }
        unlockMask |= (long) (1 << level);
    }

    private static byte highestUnlocked() {
        // Scans down from 17 and stops at 1, so it returns 0 when only level 0 is open.
        for (int i = totalLevels - 1; i > 0; i--) {
            if (isUnlocked((byte) i)) {
                return (byte) i;
            }
        }
        return 0;
    }

    // ---- Highlight alpha pulse ----
    private static void updateBlink() {
        // Alpha moves 16 per update, turning at 32 and 200.
        if (alphaDir) {
            alphaFade -= 16;
            if (alphaFade >= 32) {
                return;
            }
            alphaFade = 32;
            alphaDir = false;
        } else {
            alphaFade += 16;
            if (alphaFade <= 200) {
                return;
            }
            alphaFade = 200;
            alphaDir = true;
        }
    }

    private static void resetFade() {
        // Jumping to 255 and then falling makes a moved highlight flash bright first.
        alphaFade = 255;
        alphaDir = true;
    }

    private static void drawFadeRect(Graphics g, int x, int y, int w, int h) {
        // Fixed colour with the pulsing alpha in the top byte.
        SpriteDrawer.fillTranslucentRect(g, x, y, w, h, 7449855 + (alphaFade << 24));
    }

    private static void drawHighlight(Graphics g, int x, int y, int w, int h) {
        // Drawn only in saved play.
        if (!hasSave) {
            return;
        }
        SpriteDrawer.fillTranslucentRect(g, x, y, w, h, 187 + (alphaFade << 24));
    }

    // ================================================================
    //  Language files
    // ================================================================
    private static String replaceAll(String text, String target, String replacement) {
        // Empty text or an empty target returns the text unchanged; the empty-target check also
        // prevents an endless loop.
        if (text.length() == 0) {
            return text;
        }
        int length = target.length();
        if (length == 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int index;
        // Each pass appends the part before the match plus the replacement, then continues after
        // the match. The substring end index - length + target.length() equals index, so "a^b"
        // becomes "a\nb".
        for (; (index = text.indexOf(target)) != -1; text = text.substring(index + length)) {
            if (index != 0) {
                buffer.append(text.substring(0, index - length + target.length()) + replacement);
            } else {
                buffer.append(replacement);
            }
        }
        buffer.append(text);
        return buffer.toString();
    }

    public static final String[] loadStringTable(byte language) {
        // Loads the language at the given langFiles index.
        return loadStringTable(langFiles[language]);
    }

    // One string per line; '^' marks a line break inside a string
    private static String[] loadStringTable(String fileName) {
        String[] lines;
        try {
            Vector lineList = new Vector();
            DataInputStream in = ResourceLoader.open(fileName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            // Splits on byte 10 and decodes each line as UTF-8. Bytes after the last newline make
            // the last line.
            while ((read = in.read()) != -1) {
                if (read != 10) {
                    buffer.write(read);
                }
                if (read == 10) {
                    lineList.addElement(new String(buffer.toByteArray(), "UTF-8"));
                    buffer.reset();
                }
            }
            if (buffer.size() > 0) {
                lineList.addElement(new String(buffer.toByteArray(), "UTF-8"));
            }
            in.close();
            lines = new String[lineList.size()];
            for (int i = 0; i < lineList.size(); i++) {
                lines[i] = (String) lineList.elementAt(i);
                // '^' becomes a newline first, and then a trailing carriage return is removed.
                lines[i] = replaceAll(lines[i], "^", "\n");
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
        } catch (Exception e) {
            // Any read or decode failure returns null without touching gmgTexts.
            return null;
        }
        gmgTexts[2] = lines[211];
        gmgTexts[3] = lines[212];
        gmgTexts[0] = lines[213];
        lines[48] = new StringBuffer().append(lines[47]).append(Main.version).append(lines[48]).toString();
        return lines;
    }
}
