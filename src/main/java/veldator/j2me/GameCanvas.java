package veldator.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.util.AnimationData;
import z.veldator.j2me.util.BitmapFont;
import z.veldator.j2me.util.Gfx;
import z.veldator.j2me.util.KeyQueue;
import z.veldator.j2me.util.Resources;

public final class GameCanvas
        extends Canvas {

    // ---------------------------------------------------------------------------
    // C O N S T A N T S
    // ---------------------------------------------------------------------------
    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 149;
    private static final int HALF_SCREEN_WIDTH = SCREEN_WIDTH / 2;
    private static final int HALF_SCREEN_HEIGHT = SCREEN_HEIGHT / 2;

    /**
     * key characters delivered by the key queue
     */
    private static final char CANVAS_ACCEPT_1 = '\0';
    private static final char CANVAS_BACK = '\u0001';
    private static final char CANVAS_ACCEPT_2 = '\u0002';
    private static final char CANVAS_LEFT_1 = '\u0003';
    private static final char CANVAS_RIGHT_1 = '\u0004';
    private static final char CANVAS_UP_2 = '\u0005';
    private static final char CANVAS_DOWN_2 = '\u0006';
    private static final char CANVAS_UP_3 = '2';
    private static final char CANVAS_LEFT_3 = '4';
    private static final char CANVAS_ACCEPT_3 = '5';
    private static final char CANVAS_RIGHT_2 = '6';
    private static final char CANVAS_DOWN_3 = '8';

    /**
     * states
     */
    static final byte STATE_LOGO = 0,
            STATE_SPLASH = 1,
            STATE_MENU = 2,
            STATE_GAME = 3,
            STATE_MENU_FROM_GAME = 4;

    /**
     * menu screens
     */
    private static final byte MENU_MAIN = 0,
            MENU_LANGUAGE = 1,
            MENU_HELP = 3,
            MENU_ABOUT = 4,
            MENU_LINK = 5,
            MENU_INFO = 6,
            MENU_SAVE = 7,
            MENU_LEVEL = 8,
            MENU_TRACK = 9,
            MENU_DIFFICULTY = 10,
            MENU_PAUSE = 11,
            MENU_CONFIRM = 12;

    public static byte state = STATE_LOGO;
    /**
     * key field
     */
    static final String KEY_FIELD =
            "0^1^ABC2^DEF3^GHI4^JKL5^MNO\ufffd?^PQRS7^TUV8^WXYZ9^*^#";

    /**
     * fonts
     */
    public static BitmapFont font;

    /**
     * text strings
     */
    public static String[] strings;
    /**
     * current language
     */
    public static int language = -1;

    // ---------------------------------------------------------------------------
    // V A R I A B L E   F I E L D S
    // ---------------------------------------------------------------------------
    /**
     * key queue
     */
    public static KeyQueue keys = new KeyQueue(KEY_FIELD);
    // ---------------------------------------------------------------------------
    // D R A W   /   U P D A T E
    // ---------------------------------------------------------------------------
    /**
     * loading screen
     */
    public static int frame = 0;
    public static int frameTotal = 0;
    public static boolean loading = false;

    /**
     * texts
     */
    private static final short TEXT_LOADING = 191;
    /**
     * logo
     */
    public static Image zedImage;
    public static Image playxImage;

    public static int splashStage = 0;
    public static long stageTime;

    // Splash
    public static Image splashImage = null;
    public static long loadStart;
    private static final int SPLASH_DURATION = 3000;

    // Menu
    public static byte menuState = MENU_MAIN;
    public static Image menuTop;
    public static Image menuBottom;
    private static boolean menuImagesLoaded;

    /**
     * current menu selection
     */
    public static int selected = 0;
    public static byte menuFlags = 0; // soft key label bits

    // flags for soft key labels
    public static boolean leftVisible;
    public static boolean rightVisible;

    private int textIndex; // text to show while loading the game
    /**
     * index for menu text
     */
    private int menuTextIndex;
    private short[] menuItems;

    private byte parentMenu;

    public static final short[] menuIds = {0, 85, 4, 2, 3, 6};

    public static final byte[] menuItemStates = {8, -1, 5, 3, 4, 12};

    public static final short[] saveOptionIds = {35, 34};
    public static final short[] levelNameIds = {103, 104, 105, 106, 107};
    public static final short[] trackNameIds = {109, 114, 115, 111, 113, 116};
    public static final short[] difficultyNameIds = {127, 128, 129};
    public static final short[] pauseOptionIds = {168, 261, 2, 246};
    public static final short[] confirmIds = {203, 204};

    // wrapped text pages
    int scrollOffset;
    int visibleCount;
    char[] wrapChars;
    short[][] wrapLines;

    // ---------------------------------------------------------------------------
    // G A M E   R E S O U R C E S
    // ---------------------------------------------------------------------------
    public static AnimationData levelData;
    public static AnimationData randomLevelData;
    public static Image tile0Image;
    public static Image tile1Image;
    public static Image backgroundImage;
    public static Image treeImage;
    public static AnimationData speedData;
    public static AnimationData numberData;
    public static AnimationData[] obstacleData;
    public static RaceGame game;
    private static final short TEXT_WINNER = 192;

    private static boolean worldLoaded;
    private static boolean obstaclesLoaded;

    /**
     * save data: language, progress, then 3 bytes per grid cell
     */
    public static final int gridSize = trackNameIds.length * 3 * 3;
    public static final int saveLength = 2 + gridSize;
    static byte[] saveData = new byte[saveLength];

    // ---------------------------------------------------------------------------
    // M O V E   L O G I C
    // ---------------------------------------------------------------------------
    public static long now = 0L; // delta=40ms
    public static boolean running = false;
    public static boolean redraw = false;
    /**
     * timing
     */
    public static long totalTime = 0L;
    public static long lastTick;
    public static int accumulated;

    private static void loadFont() {
        if (font == null) {
            font = new BitmapFont(Resources.getInstance().readBytes("font.ajo"), 0);
        }
    }

    private static void loadLanguage(int lang, boolean init) {
        language = lang;
        strings = readStrings("lang" +
                Mid.languageCodes[language] + ".dat");
        if (init) {
            saveProgress();
        }
    }

    /**
     * Reads the UTF-8 lines of a language file, upper-cased, with '^' turned into line breaks.
     */
    private static String[] readStrings(String filename) {
        try {
            byte[] bytes = Resources.getInstance().readBytes(filename);
            Vector v = new Vector();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b = bais.read()) != -1) {
                baos.write(b);
                if (b == '\n') {
                    // add string
                    String str = new String(baos.toByteArray(), "UTF-8").toUpperCase();
                    v.addElement(str);
                    baos.reset();
                }
            }
            if (baos.size() > 0) {
                v.addElement(new String(baos.toByteArray(), "UTF-8").toUpperCase());
            }
            String[] lines = new String[v.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) v.elementAt(i);
                if (lines[i].endsWith("\r\n")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 2);
                }
                lines[i] = Gfx.replace(lines[i], "^", "\n");
            }
            return lines;
        } catch (Exception ex) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------
    // L I F E   C Y C L E
    // ---------------------------------------------------------------------------
    public GameCanvas() {
        applyFullScreen(true);
        loadFont();
    }

    private void applyFullScreen(final boolean FULL) {
        super.setFullScreenMode(FULL);
    }

    public final void showNotify() {
        if (!loading) {
            keys.flush();
            if (state == STATE_GAME && game != null) {
                pauseGame();
            }
        }
    }

    public final void hideNotify() {
        if (!loading) {
            keys.flush();
            if (state == STATE_GAME && game != null) {
                pauseGame();
            }
        }
    }

    // ---------------------------------------------------------------------------
    // U S E R   I N P U T
    // ---------------------------------------------------------------------------
    public final void keyPressed(final int keyCode) {
        keys.press(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        keys.release(keyCode);
    }

    public final void pointerPressed(final int x, final int y) {
    }

    public final void pointerReleased(final int x, final int y) {
    }

    public final void pointerDragged(final int x, final int y) {
    }

    private void processKeys() {
        if (keys == null) {
            return;
        }
        while (keys.hasKey) {
            final char key = keys.nextChar();
            switch (keys.type) {
                case 0:
                    handleKeyPress(key);
                    break;
                case 1:
                    handleKeyRelease(key);
                    break;
                default:
                    continue;
            }
            keys.type = -100;
        }
    }

    // check key based on game states
    private void handleKeyPress(final char key) {
        switch (state) {
            case STATE_SPLASH:
                if (key == CANVAS_ACCEPT_3
                        || key == CANVAS_ACCEPT_1
                        || key == CANVAS_ACCEPT_2) {
                    enterMenu();
                }
                break;
            case STATE_MENU:
                handleMenuKey(key);
                break;
            case STATE_GAME:
                RaceGame.pressKey(key);
                break;
            case STATE_MENU_FROM_GAME:
                handleMenuKey(key);
                break;
            default:
        }
    }

    private static void handleKeyRelease(final char key) {
        switch (state) {
            case STATE_GAME:
                RaceGame.releaseKey(key);
                break;
            default:
        }
    }

    private void tickLoading() {
        if (loading) {
            frame++;
            elapsedMillis();
            repaint();
            serviceRepaints();
        }
    }

    private void drawLoading(final Graphics g) {
        Gfx.fillRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
        boolean hint = true;
        if (menuState == MENU_DIFFICULTY && state == STATE_MENU) {
            final int mOffset = font.lineHeight + 4;
            final int elements = SCREEN_HEIGHT - font.lineHeight * 2 - mOffset;
            final int lines = font.drawString(g, strings[textIndex] + RaceGame.TIME_LIMITS_TEXT + strings[textIndex + 1],
                    10, mOffset, SCREEN_WIDTH - 20, elements,
                    Graphics.LEFT | Graphics.VCENTER).length;
            final int y = mOffset + ((elements - lines * font.lineHeight) / 2 - font.lineHeight);
            font.drawString(g, strings[TEXT_LOADING], HALF_SCREEN_WIDTH, y,
                    Graphics.HCENTER | Graphics.VCENTER);
            if (worldLoaded && obstaclesLoaded) {
                hint = false;
                if ((now / 500) % 2 == 0) {
                    font.drawString(g, strings[241],
                            HALF_SCREEN_WIDTH, SCREEN_HEIGHT - font.lineHeight,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        if (hint) {
            // draw loading progress line
            g.setColor(0xCCCCCC);
            g.fillRect(0, SCREEN_HEIGHT - font.lineHeight, SCREEN_WIDTH, 1);
            g.setColor(0x95ED03);
            g.fillRect(0, SCREEN_HEIGHT - font.lineHeight, frame * SCREEN_WIDTH / frameTotal, 1);
        }
    }

    // ---------------------------------------------------------------------------
    // S P L A S H   S C R E E N
    // ---------------------------------------------------------------------------
    private void loadSplash() {
        loading = true;
        frameTotal = 2;
        frame = 0;
        tickLoading();
        zedImage = Resources.getInstance().loadImage("zed.png");
        tickLoading();
        playxImage = Resources.getInstance().loadImage("playx.png");
        loading = false;
    }

    private static void unloadSplash() {
        zedImage = null;
        playxImage = null;
        Gfx.reset();
    }

    private static void drawSplash(final Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        final int x = HALF_SCREEN_WIDTH;
        final int y = HALF_SCREEN_HEIGHT;
        final int anchor = Graphics.HCENTER | Graphics.VCENTER;
        switch (splashStage) {
            case 1:
                g.drawImage(zedImage, x, y, anchor);
                break;
            case 2:
                g.drawImage(playxImage, x, y, anchor);
                break;
        }
    }

    private static void advanceSplash(final int amount) {
        stageTime = now;
        splashStage += amount;
    }

    private void updateSplash() {
        switch (splashStage) {
            case 0:
                loadSplash();
                advanceSplash(1); // next
                break;
            case 1:
            case 2:
                if ((now - stageTime) > 2000) {
                    advanceSplash(1); // next
                }
                break;
            case 3:
                // from logo splash to main menu
                loading = true;
                frameTotal = 5;
                frame = 0;
                tickLoading();
                // unload logo image
                unloadSplash();
                tickLoading();
                loadMenuImages(true);
                loadProgress();
                if (language != -1) {
                    loadLanguage(language, true);
                    showSplash();
                    gotoMenu(MENU_MAIN);
                } else {
                    language = 0;
                    loadLanguage(language, true);
                    // show language list
                    gotoMenu(MENU_LANGUAGE);
                    state = STATE_MENU;
                }
                loading = false;
                break;
        }
    }

    // ---------------------------------------------------------------------------
    // M A I N   M E N U
    // ---------------------------------------------------------------------------
    private static void loadSplashImage() {
        loading = true;
        frameTotal = 1;
        splashImage = Resources.getInstance().loadImage("splash.png");
        loading = false;
    }

    private void showSplash() {
        loadSplashImage();
        loadStart = now;
        state = STATE_SPLASH;
    }

    private void enterMenu() {
        state = STATE_MENU;
        gotoMenu(MENU_MAIN);
    }

    private static void drawSplashLogo(final Graphics g) {
        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // press key
        if ((now / 500) % 2 == 0) {
            final int y =
                    SCREEN_HEIGHT
                    - (font.lineHeight * 2);
            font.drawString(g, strings[241],
                    HALF_SCREEN_WIDTH, y,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    //load menu resources
    private void loadMenuImages(final boolean isSplash) {
        if (menuImagesLoaded) {
            return;
        }
        if (!isSplash) {
            loading = true;
            frameTotal = 4;
            frame = 0;
        }
        tickLoading();
        if (splashImage == null) {
            splashImage = Resources.getInstance().loadImage("splash.png");
        }
        tickLoading();
        menuTop =
                Resources.getInstance().loadImage("menutop.png");
        tickLoading();
        menuBottom =
                Resources.getInstance().loadImage("menudown.png");
        menuImagesLoaded = true;
        if (!isSplash) {
            loading = false;
        }
        Gfx.reset();
        flushKeys();
    }

    // unload menu images
    private static void unloadMenuImages() {
        splashImage = null;
        menuTop = null;
        menuBottom = null;

        if (menuImagesLoaded) {
            Gfx.reset();
            menuImagesLoaded = false;
        }
    }

    /* assign menu to its list of items */
    private void gotoMenu(final byte newState) {
        switch (newState) {
            case MENU_MAIN: {
                int curr = 0;
                menuItems = menuIds;
                byte[] ids = menuItemStates;
                // without the link setting the item 4 is left out
                if (!Mid.linkSetting.toUpperCase().equals("ON")) {
                    menuItems = new short[menuIds.length - 1];
                    ids = new byte[menuItemStates.length - 1];
                    int count = 0;
                    for (int i = 0; i < menuIds.length; i++) {
                        if (menuIds[i] != 4) {
                            ids[count] = menuItemStates[i];
                            menuItems[count++] = menuIds[i];
                        }
                    }
                }
                // keep the cursor on the item of the menu we came from
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] == menuState) {
                        curr = i;
                        break;
                    }
                }
                setMenu(newState, (byte) 1, -1, menuItems, (byte) -1);
                selected = curr;
                break;
            }
            case MENU_LANGUAGE:
                setMenu(newState, (byte) 1, -1, null, (byte) -1);
                break;
            case MENU_HELP: {
                final int maxY = SCREEN_HEIGHT - (font.lineHeight + font.spacing) * 2;
                wrapChars = strings[48].toUpperCase().toCharArray();
                wrapLines = font.wrap(wrapChars, SCREEN_WIDTH - 4);
                scrollOffset = 0;
                visibleCount = maxY / (font.lineHeight + font.spacing);
                if (visibleCount > wrapLines.length) {
                    visibleCount = wrapLines.length;
                }
                setMenu(newState, (byte) 4, 3, null, MENU_MAIN); // text with scrollbar
                break;
            }
            case MENU_ABOUT: {
                final int maxY = SCREEN_HEIGHT - (font.lineHeight + font.spacing) * 2;
                wrapChars = strings[47].toUpperCase().toCharArray();
                wrapLines = font.wrap(wrapChars, SCREEN_WIDTH - 4);
                // insert the version number
                Gfx.applyPattern(wrapChars, 0,
                        wrapChars.length,
                        "X.X.X", Mid.version);
                scrollOffset = 0;
                visibleCount = maxY / (font.lineHeight + font.spacing);
                if (visibleCount > wrapLines.length) {
                    visibleCount = wrapLines.length;
                }
                setMenu(newState, (byte) 4, 3, null, MENU_MAIN); // text with scrollbar
                break;
            }
            case MENU_LINK: {
                final int maxY = SCREEN_HEIGHT - (font.lineHeight + font.spacing) * 2;
                wrapChars = strings[208].toUpperCase().toCharArray();
                wrapLines = font.wrap(wrapChars, SCREEN_WIDTH - 4);
                scrollOffset = 0;
                visibleCount = maxY / (font.lineHeight + font.spacing);
                if (visibleCount > wrapLines.length) {
                    visibleCount = wrapLines.length;
                }
                setMenu(newState, (byte) 5, 3, null, MENU_MAIN); // text with scrollbar
                break;
            }
            case MENU_INFO:
                setMenu(newState, (byte) 5, 5, null, MENU_MAIN);
                break;
            case MENU_SAVE:
                setMenu(newState, (byte) 5, 80, saveOptionIds, MENU_MAIN);
                break;
            case MENU_LEVEL:
                setMenu(newState, (byte) 5, 77, levelNameIds, MENU_MAIN);
                break;
            case MENU_TRACK:
                setMenu(newState, (byte) 5, 74, trackNameIds, MENU_LEVEL);
                break;
            case MENU_DIFFICULTY:
                setMenu(newState, (byte) 5, 245, difficultyNameIds, MENU_TRACK);
                break;
            case MENU_PAUSE:
                setMenu(newState, (byte) 1, 169, pauseOptionIds, (byte) -1);
                break;
            default:
                System.out.println("NOT DEFINED goto menu! id:" + newState);
        }
    }

    private void setMenu(final byte state, final byte softKeys, final int textIndex,
            final short[] itemIds, final byte backMenu) {
        menuState = state;
        menuFlags = softKeys;
        menuTextIndex = textIndex;
        menuItems = itemIds;
        parentMenu = backMenu;
        selected = 0;
    }

    private static void drawMenuBackground(Graphics g) {
        // background
        Gfx.fillRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
        if (loading) {
            return;
        }
        if (menuState == MENU_MAIN) {
            g.drawImage(splashImage, 0, 0, 0);
        } else if (menuState == MENU_PAUSE
                || menuState == MENU_CONFIRM
                || menuState == MENU_ABOUT
                || menuState == MENU_HELP) {
            return;
        } else if (menuState == MENU_LINK) {
            return;
        } else {
            // top and bottom
            g.drawImage(menuTop, 0, 0, 0);
            g.drawImage(menuBottom, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * y of the first of the given number of items, centred between the menu images
     */
    private static int menuItemY(final int elements) {
        // item text total height
        final int textHeight = elements * (font.spacing + font.lineHeight) - font.spacing;
        if (menuTop == null) {
            return 30 + (94 - textHeight) / 2;
        }
        final int height = menuTop.getHeight();
        return height + (SCREEN_HEIGHT - height - menuBottom.getHeight() - textHeight) / 2;
    }

    /**
     * Draws the soft key labels whose bits are set in arrowMode.
     */
    public static void drawArrows(final Graphics g, int arrowMode) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        leftVisible = true;
        rightVisible = true;
        if ((arrowMode & 1) == 1
                && leftVisible) {
            font.drawString(g, strings[137],
                    0, SCREEN_HEIGHT,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((arrowMode & 16) == 16
                && leftVisible) {
            font.drawString(g, strings[203],
                    0, SCREEN_HEIGHT,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((arrowMode & 32) == 32
                && rightVisible) {
            font.drawString(g, strings[204],
                    SCREEN_WIDTH, SCREEN_HEIGHT,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((arrowMode & 2) == 2
                && rightVisible) {
            font.drawString(g, strings[205],
                    SCREEN_WIDTH, SCREEN_HEIGHT,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((arrowMode & 4) == 4
                && rightVisible) {
            font.drawString(g, strings[138],
                    SCREEN_WIDTH, SCREEN_HEIGHT,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private final void paintMenu(final Graphics g) {
        drawMenuBackground(g);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (menuState) {
            case MENU_MAIN:
                drawOptionSelector(g);
                break;
            case MENU_LANGUAGE:
                drawLanguageList(g);
                break;
            case MENU_HELP:
            case MENU_ABOUT:
            case MENU_LINK:
                drawWrappedText(g);
                break;
            case MENU_DIFFICULTY:
                drawInfo(g);
                // falls through to the item list
            case MENU_SAVE:
            case MENU_LEVEL:
            case MENU_TRACK:
            case MENU_PAUSE:
            case MENU_CONFIRM:
                drawItemList(g);
                break;
            default:
                System.out.println("todo menu paint.menuState : " + menuState);
        }
        drawArrows(g, menuFlags);
    }

    private void drawItemList(final Graphics g) {
        // item text
        font.drawString(g, strings[menuTextIndex],
                1, font.lineHeight,
                SCREEN_WIDTH - 2, SCREEN_HEIGHT,
                Graphics.HCENTER | Graphics.TOP);
        final int max = menuItems.length;
        final int mOffset = font.spacing
                + font.lineHeight;
        int y = menuItemY(max) + (font.lineHeight / 2);
        for (int i = 0; i < max; i++) {
            final int len = font.drawString(g, strings[menuItems[i]],
                    HALF_SCREEN_WIDTH, y,
                    Graphics.HCENTER | Graphics.VCENTER);
            // draw selection arrow
            if (i == selected) {
                int leftX = HALF_SCREEN_WIDTH - (len / 2) - 2;
                int rightX = HALF_SCREEN_WIDTH + (len / 2) + 1;
                if (isLocked()) {
                    Gfx.drawArrowFlipped(g, leftX, y, false, now);
                    Gfx.drawArrowFlipped(g, rightX,
                            y, true, now);
                } else {
                    Gfx.drawArrow(g, leftX, y, false, now);
                    Gfx.drawArrow(g, rightX,
                            y, true, now);
                }
            }
            y += mOffset;
        }
    }

    /**
     * true when the selected entry is not unlocked by the saved progress yet
     */
    private static boolean isLocked() {
        byte progress = saveData[1];
        switch (menuState) {
            case MENU_TRACK:
                if ((progress / 3) < selected) {
                    return true;
                }
                return false;
            case MENU_DIFFICULTY:
                if (progress < ((RaceGame.getTrack() * 3) + selected)) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void handleMenuKey(final char key) {
        if (loading) {
            handleLoadingKey(key);
            return;
        }
        switch (menuState) {
            case MENU_MAIN:
                handleOptionKey(key);
                break;
            case MENU_LANGUAGE:
                handleLanguageKey(key);
                break;
            case MENU_HELP: // text pages
            case MENU_ABOUT:
            case MENU_LINK:
                handleTextKey(key);
                break;
            case MENU_SAVE:
            case MENU_LEVEL:
            case MENU_TRACK:
            case MENU_DIFFICULTY:
            case MENU_PAUSE:
            case MENU_CONFIRM:
                handleSubMenuKey(key);
                break;
            default:
                handleSubMenuKey(key);
                System.out.println("todo menu keypress. menuState : " + menuState);
        }
    }

    private void handleSubMenuKey(final char key) {
        switch (key) {
            case CANVAS_ACCEPT_1:
            case CANVAS_ACCEPT_2:
            case CANVAS_ACCEPT_3:
                switch (menuState) {
                    case MENU_SAVE:
                        selectMode();
                        break;
                    case MENU_LEVEL:
                        selectLevel();
                        break;
                    case MENU_TRACK:
                        selectTrack();
                        break;
                    case MENU_DIFFICULTY:
                        selectDifficulty();
                        break;
                    case MENU_PAUSE:
                        selectPauseOption();
                        break;
                    case MENU_CONFIRM:
                        selectConfirm();
                        break;
                    default:
                        System.out.println("TODO in processSubMenu. menuState:" + menuState);
                }
                break;
            case CANVAS_BACK:
                if (parentMenu >= 0) {
                    gotoMenu(parentMenu);
                }
                break;
            case CANVAS_UP_2:
            case CANVAS_UP_3:
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
                break;
            case CANVAS_DOWN_2:
            case CANVAS_DOWN_3:
                selected++;
                if (selected >= menuItems.length) {
                    selected =
                            menuItems.length - 1;
                }
                break;
            default:
        }
        if (menuState == MENU_TRACK
                || menuState == MENU_DIFFICULTY) {
            // hide the accept label while the entry is locked
            menuFlags =
                    (isLocked()) ? (byte) (menuFlags & ~1) : (byte) (menuFlags | 1);
        }
    }

    // L A N G U A G E   L I S T
    private void drawLanguageList(final Graphics g) {
        // title
        font.drawString(g, strings[85],
                HALF_SCREEN_WIDTH, font.lineHeight,
                Graphics.HCENTER | Graphics.TOP);
        final int max = Mid.languageNames.length;
        int y = menuItemY(max) + (font.lineHeight / 2);
        for (int i = 0; i < max; i++) {
            final int len = font.drawString(g, Mid.languageNames[i],
                    HALF_SCREEN_WIDTH, y,
                    Graphics.HCENTER | Graphics.VCENTER);
            if (language == i) {
                final int leftX = HALF_SCREEN_WIDTH - (len / 2) - 8;
                final int rightX = HALF_SCREEN_WIDTH + (len / 2)
                        + 8;
                Gfx.drawArrow(g, leftX, y,
                        false, now);
                Gfx.drawArrow(g, rightX, y,
                        true, now);
            }
            y += font.lineHeight + font.spacing;
        }
    }

    private void handleLanguageKey(final char key) {
        switch (key) {
            case CANVAS_ACCEPT_1:
            case CANVAS_ACCEPT_2:
            case CANVAS_ACCEPT_3:
                loadLanguage(language, true);
                if (parentMenu == -1) {
                    showSplash();
                    return;
                }
                break;
            case CANVAS_BACK:
                if (parentMenu == -1) {
                    return;
                }
                language = saveData[0];
                break;
            case CANVAS_UP_2:
            case CANVAS_UP_3:
                language--;
                if (language < 0) {
                    language = 0;
                }
                return;
            case CANVAS_DOWN_2:
            case CANVAS_DOWN_3:
                language++;
                if (language >= Mid.languageIds.length) {
                    language = Mid.languageIds.length - 1;
                }
                return;
            default:
                return;
        }
        gotoMenu(parentMenu);
        selected = 1;
    }

    /*
     * OPTION SELECTOR
     */
    private void drawOptionSelector(final Graphics g) {
        final int moffset = font.lineHeight * 2;
        int y;
        g.setColor(0x000000);
        y = SCREEN_HEIGHT - (font.lineHeight * 2) - moffset;
        g.fillRect(0, y, SCREEN_WIDTH,
                moffset);
        y += font.lineHeight;
        font.drawString(g, strings[menuItems[selected]],
                HALF_SCREEN_WIDTH, y,
                Graphics.HCENTER | Graphics.VCENTER);
        if (selected > 0) {
            Gfx.drawArrow(g, 6, y, true, now);
        }
        if (selected < menuItems.length - 1) {
            Gfx.drawArrow(g, SCREEN_WIDTH - 6, y, false, now);
        }
    }

    private void handleOptionKey(final char key) {
        switch (key) {
            case CANVAS_ACCEPT_1:
            case CANVAS_ACCEPT_2:
            case CANVAS_ACCEPT_3:
                final short item = menuItems[selected];
                switch (item) {
                    case 0:
                        if (hasSave()) {
                            gotoMenu(MENU_SAVE);
                        } else {
                            gotoMenu(MENU_LEVEL);
                        }
                        return;
                    case 2:
                        gotoMenu(MENU_HELP);
                        return;
                    case 3:
                        gotoMenu(MENU_ABOUT);
                        return;
                    case 4:
                        gotoMenu(MENU_LINK);
                        return;
                    case 6:
                        setMenu(MENU_CONFIRM, (byte) 5, 73, confirmIds, MENU_MAIN);
                        return;
                    case 85:
                        setMenu(MENU_LANGUAGE, (byte) 5, -1, null, MENU_MAIN);
                        return;
                    default:
                        System.out.println(strings[item] + " not implement yet!");
                        return;
                }
            case CANVAS_LEFT_1:
            case CANVAS_LEFT_3:
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
                break;
            case CANVAS_RIGHT_1:
            case CANVAS_RIGHT_2:
                selected++;
                if (selected >= menuItems.length) {
                    selected =
                            menuItems.length - 1;
                }
                break;
            default:
        }
    }

    private void selectMode() {
        if (selected == 1) {
            setMenu(MENU_CONFIRM, (byte) 5, 72,
                    confirmIds, MENU_SAVE);
            return;
        }
        gotoMenu(MENU_LEVEL);
    }

    private void selectLevel() {
        RaceGame.setLevel(selected);
        gotoMenu(MENU_TRACK);
    }

    private void selectTrack() {
        if (!isLocked()) {
            RaceGame.setTrack(selected);
            gotoMenu(MENU_DIFFICULTY);
        }
    }

    private static void drawInfo(Graphics g) {
        int padding = menuTop.getHeight() + 2;
        font.drawString(g, strings[25]
                + getCell(RaceGame.getTrack(), selected),
                1, padding,
                Graphics.TOP | Graphics.LEFT);
        padding = SCREEN_HEIGHT - menuBottom.getHeight()
                - 1;
        font.drawString(g, strings[19] + RaceGame.TARGET_SCORES[RaceGame.getTrack()][selected],
                SCREEN_WIDTH, padding,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void selectDifficulty() {
        if (isLocked()) {
            return;
        }
        RaceGame.setDifficulty(selected);
        if (RaceGame.getDifficulty() == 2) {
            textIndex =
                    TEXT_WINNER;
        } else {
            textIndex =
                    (Gfx.randomInt(0, 1) == 0) ? 196 : 194;
        }
        startLevel();
    }

    private void selectPauseOption() {
        switch (pauseOptionIds[selected]) {
            case 2:
                final int maxY = SCREEN_HEIGHT - (font.lineHeight + font.spacing) * 2;
                wrapChars = strings[48].toUpperCase().toCharArray();
                wrapLines = font.wrap(wrapChars, SCREEN_WIDTH - 4);
                scrollOffset = 0;
                visibleCount = maxY / (font.lineHeight + font.spacing);
                if (visibleCount > wrapLines.length) {
                    visibleCount = wrapLines.length;
                }
                setMenu(MENU_HELP, (byte) 4, 3, null, MENU_PAUSE); // text with scrollbar
                break;
            case 168:
                state = STATE_GAME;
                break;
            case 246:
                setMenu(MENU_CONFIRM, (byte) 5, 247, confirmIds, MENU_PAUSE);
                break;
            case 261:
                setMenu(MENU_CONFIRM, (byte) 5, 262, confirmIds, MENU_PAUSE);
                break;
            default:
                break;
        }
        RaceGame.lastTick = now;
    }

    private void selectConfirm() {
        if (confirmIds[selected] == 203) {
            switch (parentMenu) {
                case MENU_MAIN:
                    running = false;
                    return;
                case MENU_SAVE:
                    clearSave();
                    gotoMenu(MENU_MAIN);
                    selected = 0;
                    break;
                case MENU_PAUSE:
                    if (menuTextIndex == 262) {
                        game.restart();
                        state = STATE_GAME;
                        return;
                    }
                    game.nextState = MENU_MAIN;
                    game.setState(6, now);
                    state = STATE_GAME;
                    return;
                default:
                    break;
            }
            return;
        }
        if (confirmIds[selected] == 204) {
            gotoMenu(parentMenu);
        }
    }

    // ---------------------------------------------------------------------------
    // W R A P   T E X T
    // ---------------------------------------------------------------------------
    private void drawWrappedText(final Graphics g) {
        int y = (SCREEN_HEIGHT - visibleCount * (font.lineHeight + font.spacing)) / 2;
        font.drawWrapped(g, wrapChars, wrapLines,
                2, y,
                SCREEN_WIDTH - 4, Graphics.HCENTER | Graphics.TOP,
                scrollOffset, visibleCount);
        if (scrollOffset != 0) {
            Gfx.drawPageArrow(g, 60, 143, true, 0L);
        }
        if (scrollOffset + visibleCount < wrapLines.length) {
            Gfx.drawPageArrow(g, 68, 143, false, 0L);
        }
    }

    private void handleTextKey(final char key) {
        switch (key) {
            case CANVAS_ACCEPT_1:
            case CANVAS_ACCEPT_2:
            case CANVAS_ACCEPT_3:
                if (menuState == MENU_LINK) {
                    try {
                        exitApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                break;
            case CANVAS_BACK:
                gotoMenu(parentMenu);
                return;
            case CANVAS_UP_2:
            case CANVAS_UP_3:
                if (--scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
                break;
            case CANVAS_DOWN_2:
            case CANVAS_DOWN_3:
                if (++scrollOffset > (wrapLines.length - visibleCount)) {
                    scrollOffset =
                            (wrapLines.length - visibleCount);
                }
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------
    // G A M E
    // ---------------------------------------------------------------------------
    private void startLevel() {
        enterGame();
    }

    private final void enterGame() {
        loading = true;
        unloadMenuImages();
        loadCore();
        flushKeys();
    }

    // leaves the loading screen once the game is ready
    private static void handleLoadingKey(final char key) {
        if (key == CANVAS_ACCEPT_2
                || key == CANVAS_ACCEPT_1
                || key == CANVAS_ACCEPT_3) {
            state = STATE_GAME;
            game.start();
            loading = false;
        }
    }

    private static void flushKeys() {
        keys.flush();
    }

    private void loadCore() {
        Gfx.reset();
        frameTotal = 12;
        frame = 0;
        tickLoading();
        // load core resources
        loadWorld();
        loadObstacles();
        Gfx.reset();
    }

    private final void loadWorld() {
        if (!worldLoaded) {
            levelData = new AnimationData(Resources.getInstance().readBytes("play" + RaceGame.getLevel() + ".ajo"), 0, true);
            tickLoading();
            // a second level other than the chosen one
            int random = Gfx.randomInt(0, 3);
            if (random >= RaceGame.getLevel()) {
                random++;
            }
            randomLevelData = new AnimationData(Resources.getInstance().readBytes("play" + random + ".ajo"), 0, true);
            tickLoading();
            tile0Image =
                    Resources.getInstance().loadImage("t0.png");
            tickLoading();
            tile1Image =
                    Resources.getInstance().loadImage("t1.png");
            tickLoading();
            backgroundImage =
                    Resources.getInstance().loadImage("bg.png");
            speedData = new AnimationData(Resources.getInstance().readBytes("speed.ajo"), 0, true);
            tickLoading();
            numberData = new AnimationData(Resources.getInstance().readBytes("number.ajo"), 0, true);
            game = new RaceGame();
            tickLoading();
            worldLoaded = true;
            Gfx.reset();
        }
    }

    private final void loadObstacles() {
        if (!obstaclesLoaded) {
            // obstacle data
            obstacleData = new AnimationData[3];
            obstacleData[0] = new AnimationData(Resources.getInstance().readBytes("can.ajo"), 0, true);
            tickLoading();
            obstacleData[1] = new AnimationData(Resources.getInstance().readBytes("oil.ajo"), 0, true);
            tickLoading();
            obstacleData[2] = new AnimationData(Resources.getInstance().readBytes("fire.ajo"), 0, true);
            tickLoading();
            // trees
            treeImage =
                    Resources.getInstance().loadImage("tree" + (RaceGame.getTrack() % 2)
                    + ".png");
            tickLoading();
            obstaclesLoaded = true;
        }
    }

    // UNLOAD RESOURCES
    private static void releaseAll() {
        releaseObstacles();
        releaseWorld();
        Gfx.reset();
    }

    private static final void releaseObstacles() {
        if (obstaclesLoaded) {
            RaceGame.releaseImages();
            for (int i = 0;
                    i < 3; i++) {
                obstacleData[i] = null;
            }
            obstacleData = null;
            treeImage = null;
            Gfx.reset();
            obstaclesLoaded = false;
        }
    }

    private static final void releaseWorld() {
        if (worldLoaded) {
            levelData = null;
            randomLevelData = null;
            tile0Image = null;
            tile1Image = null;
            backgroundImage = null;
            game = null;
            Gfx.reset();
            worldLoaded = false;
        }
    }

    /*
     * SAVE PROGRESS
     */
    public static void saveProgress() {
        saveData[0] = (byte) language;
        Mid.writeRecord("CarCrash", saveData);
    }

    private static boolean loadProgress() {
        DataInputStream dis = Mid.readRecord("CarCrash");
        if (dis != null) {
            try {
                dis.read(saveData, 0, saveData.length);
                language = saveData[0];
                return true;
            } catch (IOException e) {
                resetSave();
                return false;
            }
        }
        resetSave();
        return false;
    }

    public static int getCell(final int row, final int col) {
        int i = row * 3 * 3
                + col * 3
                + 2;
        return ((saveData[i] & 0xFF) << 16)
                + ((saveData[i + 1] & 0xFF) << 8)
                + (saveData[i + 2] & 0xFF);
    }

    public static void setCell(final int row, final int col, int n) {
        int i = row * 3 * 3
                + col * 3
                + 2;
        saveData[i++] = (byte) ((n & 0x00FF0000) >> 16);
        saveData[i++] = (byte) ((n & 0x0000FF00) >> 8);
        saveData[i] = (byte) (n & 0x000000FF);
    }

    private static void resetSave() {
        language = -1;
        saveData[0]
                = ((byte) (language));
        for (int i = 1;
                i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveProgress();
    }

    private static void clearSave() {
        for (int i = 1;
                i < saveData.length; i++) {
            saveData[i] = 0;
        }
        saveProgress();
    }

    private static boolean hasSave() {
        if (saveData[1] > 0) {
            return true;
        }
        return false;
    }

    // PAUSE GAME
    public final void pauseGame() {
        state = STATE_MENU_FROM_GAME;
        RaceGame.clearKey();
        gotoMenu(MENU_PAUSE);
    }

    // ---------------------------------------------------------------------------
    // M A I N   L O O P
    // ---------------------------------------------------------------------------
    public final void paint(final Graphics g) {
        if (!running) {
            Gfx.fillRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0xFF000000);
            return;
        }
        if (loading) {
            drawLoading(g);
            if (frame >= frameTotal) {
                loading = false;
            }
            return;
        }
        switch (state) {
            case STATE_LOGO:
                drawSplash(g);
                break;
            case STATE_SPLASH:
                drawSplashLogo(g);
                break;
            case STATE_MENU:
            case STATE_MENU_FROM_GAME:
                paintMenu(g);
                break;
            case STATE_GAME:
                game.paint(g);
                break;
            default:
                break;
        }
    }

    private void tick() {
        now += 40;

        processKeys();
        switch (state) {
            case STATE_LOGO:
                updateSplash();
                break;
            case STATE_SPLASH:
                // wait for 3 seconds max
                if (now - loadStart > SPLASH_DURATION) {
                    enterMenu();
                }
                break;
            case STATE_MENU: // menu
                break;
            case STATE_GAME: // game
                boolean racing = game.tick(now);
                if (!racing) {
                    byte newState = game.nextState;
                    // back to the menu, freeing the game resources
                    loading = true;
                    frameTotal = 7;
                    frame = 0;
                    tickLoading();
                    int saveSelected = 0;
                    if (newState == MENU_TRACK) {
                        saveSelected = (game.hasMessage()) ? saveData[1] / 3 : RaceGame.getTrack();
                    } else if (newState == MENU_DIFFICULTY) {
                        saveSelected = (game.hasMessage()) ? saveData[1] % 3 : RaceGame.getDifficulty();
                    }
                    releaseAll();
                    tickLoading();
                    loadMenuImages(true);
                    tickLoading();
                    state = STATE_MENU;
                    loading = false;
                    gotoMenu(newState);
                    selected = saveSelected;
                }
                break;
            case STATE_MENU_FROM_GAME:
                break;
            default:
                break;
        }
    }

    public final void run() {
        // framerate = 25fps
        flushKeys();
        lastTick = System.currentTimeMillis();
        accumulated = 0;

        running = true;
        while (running) {
            redraw = false;
            final long elapsed = elapsedMillis();
            accumulated += elapsed;
            while (accumulated >= 40 && running) {
                redraw = true;
                tick();
                accumulated -= 40;
            }
            if (redraw) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        endLoop();
    }

    private void endLoop() {
        flushKeys();
        releaseAll();
        unloadMenuImages();
    }

    private static long elapsedMillis() {
        final long newTick = System.currentTimeMillis();
        final long dt = newTick - lastTick; // time spent
        lastTick = newTick;
        totalTime += dt;
        if (dt > 5000) {
            Mid.canvas.showNotify();
        }
        if (dt < 160) {
            return dt;
        }
        return 160; // limit delta
    }

    private static void exitApp() throws Exception {
        Mid.instance.platformRequest(Mid.linkUrl);
        running = false;
        Mid.instance.destroyApp(true);
        Mid.instance.notifyDestroyed();
    }
}
