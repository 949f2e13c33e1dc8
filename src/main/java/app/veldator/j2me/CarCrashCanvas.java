package app.veldator.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import veldator.j2me.util.BitmapFont;
import veldator.j2me.util.KeyInput;
import veldator.j2me.util.MiscUtil;
import veldator.j2me.util.Resources;
import veldator.j2me.util.TileSet;

/**
 * Core game canvas for Car Crash. Manages the game loop, input dispatching,
 * screen navigation, asset loading, rendering pipeline, and save data.
 */
public final class CarCrashCanvas extends Canvas {

    private static byte gameState = 0;

    public static BitmapFont font;
    public static String[] texts;

    private static int langIndex = -1;

    private static KeyInput keypad = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\ufffd?^PQRS7^TUV8^WXYZ9^*^#");

    private static int progress = 0;
    private static int progressMax = 0;
    private static boolean loading = false;

    private int msgIndex;

    private static Image zedImage;
    private static Image playxImage;
    private static int introStep = 0;
    private static long introTime;
    private static Image splashImage = null;

    private static long stateTime;
    private static byte menuState = 0;
    private static Image menuTopImage;
    private static Image menuBottomImage;
    private static boolean menuImagesLoaded;
    private static int menuSelection = 0;
    private static byte menuFlags = 0;
    private static boolean softKeyLeft;
    private static boolean softKeyRight;
    private int titleId;
    private short[] menuItems;
    private byte returnState;
    private static short[] mainMenuIds = new short[]{0, 85, 4, 2, 3, 6};
    private static byte[] mainMenuFlags = new byte[]{8, -1, 5, 3, 4, 12};
    private static short[] playMenuIds = new short[]{35, 34};
    private static short[] carMenuIds = new short[]{103, 104, 105, 106, 107};
    public static final short[] sceneIds = new short[]{109, 114, 115, 111, 113, 116};
    private static short[] modeMenuIds = new short[]{127, 128, 129};
    private static short[] pauseMenuIds = new short[]{168, 261, 2, 246};
    private static short[] submenuIds = new short[]{203, 204};

    private int scrollOffset;
    private int visibleCount;
    private char[] textChars;
    private short[][] wrappedLines;

    public static TileSet playerCarSprite;
    public static TileSet rivalCarSprite;
    public static Image tileImage0;
    public static Image tileImage1;
    public static Image backgroundImage;
    public static Image treeImage;
    public static TileSet speedSprite;
    public static TileSet numberSprite;
    public static TileSet[] hazardSprites;
    public static RaceScreen gameplay;

    private static boolean gameAssetsLoaded;
    private static boolean hazardAssetsLoaded;

    static {
        int[] colors = new int[]{0xFFFFFF00, 0xFFFF0000};
    }

    private static void selectLanguage(int newIndex, boolean saveRecord) {
        langIndex = newIndex;
        String resPath = "lang" + Mid.langSuffixes[langIndex];
        texts = loadStrings(resPath + ".dat");
        saveRecord();
    }

    private static String[] loadStrings(String path) {
        String[] result;
        try {
            byte[] data = Resources.instance().readBytes(path);
            Vector lines = new Vector();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int b;
            for (b = bis.read(); b != -1; b = bis.read()) {
                bos.write(b);
                if (b == 10) {
                    byte[] lineBytes = bos.toByteArray();
                    lines.addElement(new String(lineBytes, "UTF-8").toUpperCase());
                    bos.reset();
                }
            }

            result = new String[lines.size()];

            for (int i = 0; i < lines.size(); ++i) {
                result[i] = (String) lines.elementAt(i);
                if (result[i].endsWith("\r\n")) {
                    result[i] = result[i].substring(0, result[i].length() - 2);
                }
                result[i] = MiscUtil.replaceAll(result[i], "^", "\n");
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public CarCrashCanvas() {
        super.setFullScreenMode(true);
        if (font == null) {
            font = new BitmapFont(Resources.instance().readBytes("font.ajo"), 0);
        }
    }

    public final void keyPressed(int key) {
        keypad.press(key);
    }

    public final void keyReleased(int key) {
        keypad.release(key);
    }

    public final void pointerPressed(int x, int y) {
        // NOP
    }

    public final void pointerReleased(int x, int y) {
        // NOP
    }

    public final void pointerDragged(int x, int y) {
        // NOP
    }

    private void tickProgress() {
        if (loading) {
            ++progress;
            frameDelta();
            this.repaint();
            this.serviceRepaints();
        }
    }

    private static void advanceIntro(int newStep) {
        introTime = gameTime;
        ++introStep;
    }

    private void showSplash() {
        loading = true;
        progressMax = 1;
        Resources.instance();
        splashImage = Resources.loadImage("splash.png");
        loading = false;
        stateTime = gameTime;
        gameState = 1;
    }

    private void startMenu() {
        gameState = 2;
        gotoMenu((byte) 0);
    }

    private void loadMenuImages(boolean unused) {
        if (!menuImagesLoaded) {
            tickProgress();
            if (splashImage == null) {
                Resources.instance();
                splashImage = Resources.loadImage("splash.png");
            }
            tickProgress();
            Resources.instance();
            menuTopImage = Resources.loadImage("menutop.png");
            tickProgress();
            Resources.instance();
            menuBottomImage = Resources.loadImage("menudown.png");
            menuImagesLoaded = true;
            MiscUtil.collectGarbage();
            keypad.clear();
        }
    }

    private static void releaseMenuImages() {
        splashImage = null;
        menuTopImage = null;
        menuBottomImage = null;
        if (menuImagesLoaded) {
            MiscUtil.collectGarbage();
            menuImagesLoaded = false;
        }
    }

    private void gotoMenu(byte target) {
        switch (target) {
            case 0: {
                int selectedIndex = 0;
                menuItems = mainMenuIds;
                byte[] flagArray = mainMenuFlags;
                if (!Mid.infoMode.toUpperCase().equals("ON")) {
                    menuItems = new short[mainMenuIds.length - 1];
                    flagArray = new byte[mainMenuFlags.length - 1];
                    int itemIdx = 0;
                    for (int j = 0; j < mainMenuIds.length; ++j) {
                        if (mainMenuIds[j] != 4) {
                            flagArray[itemIdx] = mainMenuFlags[j];
                            menuItems[itemIdx++] = mainMenuIds[j];
                        }
                    }
                }
                // preselect the entry that leads back to the current menu state
                for (int j = 0; j < flagArray.length; ++j) {
                    if (flagArray[j] == menuState) {
                        selectedIndex = j;
                        break;
                    }
                }
                setMenuState(target, (byte) 1, -1, menuItems, (byte) -1);
                menuSelection = selectedIndex;
                break;
            }
            case 1: {
                setMenuState(target, (byte) 1, -1, null, (byte) -1);
                break;
            }
            case 3: {
                int sliceH = 205 - 2 * (font.ascent + font.descent);
                textChars = texts[48].toUpperCase().toCharArray();
                wrappedLines = font.wrapLines(textChars, 172);
                scrollOffset = 0;
                visibleCount = sliceH / (font.ascent + font.descent);
                if (visibleCount > wrappedLines.length) {
                    visibleCount = wrappedLines.length;
                }
                setMenuState(target, (byte) 4, 3, null, (byte) 0);
                break;
            }
            case 4: {
                int sliceH = 205 - 2 * (font.ascent + font.descent);
                textChars = texts[47].toUpperCase().toCharArray();
                wrappedLines = font.wrapLines(textChars, 172);
                MiscUtil.replaceChars(textChars, 0, textChars.length, "X.X.X", Mid.version);
                scrollOffset = 0;
                visibleCount = sliceH / (font.ascent + font.descent);
                if (visibleCount > wrappedLines.length) {
                    visibleCount = wrappedLines.length;
                }
                setMenuState(target, (byte) 4, 3, null, (byte) 0);
                break;
            }
            case 5: {
                int sliceH = 205 - 2 * (font.ascent + font.descent);
                String templateText = texts[209].toUpperCase();
                String urlText = MiscUtil.replaceAll(templateText, "$MGINFOURL", Mid.infoUrl);
                textChars = urlText.toUpperCase().toCharArray();
                wrappedLines = font.wrapLines(textChars, 172);
                scrollOffset = 0;
                visibleCount = sliceH / (font.ascent + font.descent);
                if (visibleCount > wrappedLines.length) {
                    visibleCount = wrappedLines.length;
                }
                setMenuState(target, (byte) 4, 3, null, (byte) 0);
                break;
            }
            case 6: {
                setMenuState(target, (byte) 5, 5, null, (byte) 0);
                break;
            }
            case 7: {
                setMenuState(target, (byte) 5, 80, playMenuIds, (byte) 0);
                break;
            }
            case 8: {
                setMenuState(target, (byte) 5, 77, carMenuIds, (byte) 0);
                break;
            }
            case 9: {
                setMenuState(target, (byte) 5, 74, sceneIds, (byte) 8);
                break;
            }
            case 10: {
                setMenuState(target, (byte) 5, 245, modeMenuIds, (byte) 9);
                break;
            }
            case 11: {
                setMenuState(target, (byte) 1, 169, pauseMenuIds, (byte) -1);
                break;
            }
            default: {
                System.out.println("NOT DEFINED goto menu! id:" + target);
            }
        }
    }

    private void setMenuState(byte state, byte flags, int titleId, short[] items, byte returnTo) {
        menuState = state;
        menuFlags = flags;
        this.titleId = titleId;
        menuItems = items;
        returnState = returnTo;
        menuSelection = 0;
    }

    private static int menuItemY(int itemCount) {
        int totalHeight = itemCount * font.ascent + (itemCount - 1) * font.descent;
        return menuTopImage == null ? 30 + (150 - totalHeight) / 2 : menuTopImage.getHeight() + (205 - menuTopImage.getHeight() - menuBottomImage.getHeight() - totalHeight) / 2;
    }

    public static void drawSoftKeys(Graphics g, int bitmask) {
        g.setClip(0, 0, 176, 205);
        softKeyLeft = true;
        softKeyRight = true;
        if ((bitmask & 1) == 1 && softKeyLeft) {
            font.drawString(g, texts[137], 0, 205, 36);
        }
        if ((bitmask & 16) == 16 && softKeyLeft) {
            font.drawString(g, texts[203], 0, 205, 36);
        }
        if ((bitmask & 32) == 32 && softKeyRight) {
            font.drawString(g, texts[204], 176, 205, 40);
        }
        if ((bitmask & 2) == 2 && softKeyRight) {
            font.drawString(g, texts[205], 176, 205, 40);
        }
        if ((bitmask & 4) == 4 && softKeyRight) {
            font.drawString(g, texts[138], 176, 205, 40);
        }
    }

    private void paintMenu(Graphics g) {
        MiscUtil.fillScreen(g, 0, 0, 176, 205, 0);
        if (!loading) {
            if (menuState == 0) {
                g.drawImage(splashImage, 0, 0, 0);
            } else if (menuState != 11 && menuState != 12 && menuState != 4 && menuState != 3 && menuState != 5) {
                g.drawImage(menuTopImage, 0, 0, 0);
                g.drawImage(menuBottomImage, 0, 205, 36);
            }
        }
        g.setClip(0, 0, 176, 205);
        switch (menuState) {
            case 0: {
                g.setColor(-16777216);
                int barH = 2 * font.ascent;
                int barRow = (205 - 2 * font.ascent) - barH;
                g.fillRect(0, barRow, 176, barH);
                barRow += font.ascent;
                font.drawString(g, texts[menuItems[menuSelection]], 88, barRow, 3);
                if (menuSelection > 0) {
                    MiscUtil.drawBlinkArrow(g, 6, barRow, true, gameTime);
                }
                if (menuSelection < menuItems.length - 1) {
                    MiscUtil.drawBlinkArrow(g, 170, barRow, false, gameTime);
                }
                break;
            }
            case 1: {
                font.drawString(g, texts[85], 88, 14 + font.ascent, 17);
                int itemCount = Mid.langNames.length;
                int startY = menuItemY(itemCount) + font.ascent / 2;
                for (int i = 0; i < itemCount; ++i) {
                    int textW = font.drawString(g, Mid.langNames[i], 88, startY, 3);
                    if (langIndex == i) {
                        MiscUtil.drawBlinkArrow(g, 88 - textW / 2 - 8, startY, false, gameTime);
                        MiscUtil.drawBlinkArrow(g, 88 + textW / 2 + 8, startY, true, gameTime);
                    }
                    startY += font.ascent + font.descent;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                int viewportH = visibleCount * (font.ascent + font.descent);
                int startY = (205 - viewportH) / 2;
                font.drawLines(g, textChars, wrappedLines, 2, startY, 172, 17, scrollOffset, visibleCount);
                if (scrollOffset != 0) {
                    MiscUtil.drawBlinkTriangle(g, 84, 199, true, 0L);
                }
                if (scrollOffset + visibleCount < wrappedLines.length) {
                    MiscUtil.drawBlinkTriangle(g, 92, 199, false, 0L);
                }
                break;
            }
            case 10: {
                int row = menuTopImage.getHeight() + 2;
                font.drawString(g, texts[25] + getSaveValue(RaceScreen.getLevel(), menuSelection), 1, row, 20);
                row = 205 - menuBottomImage.getHeight() - 1;
                font.drawString(g, texts[19] + RaceScreen.targetTable[RaceScreen.getLevel()][menuSelection], 176, row, 40);
                // falls through to draw the item list
            }
            case 7:
            case 8:
            case 9:
            case 11:
            case 12: {
                paintSubMenu(g);
                break;
            }
            default: {
                System.out.println("todo menu paint.menuState : " + menuState);
            }
        }
        drawSoftKeys(g, menuFlags);
    }

    private void paintSubMenu(Graphics g) {
        font.drawParagraph(g, texts[titleId], 1, 14 + font.ascent, 174, 205, 17);
        int itemCount = menuItems.length;
        int startY = menuItemY(itemCount) + font.ascent / 2;
        for (int i = 0; i < itemCount; ++i) {
            int textW = font.drawString(g, texts[menuItems[i]], 88, startY, 3);
            if (i == menuSelection) {
                if (isItemLocked()) {
                    MiscUtil.drawBlinkMarker(g, 88 - textW / 2 - 2, startY, false, gameTime);
                    MiscUtil.drawBlinkMarker(g, 88 + textW / 2 + 1, startY, true, gameTime);
                } else {
                    MiscUtil.drawBlinkArrow(g, 88 - textW / 2 - 2, startY, false, gameTime);
                    MiscUtil.drawBlinkArrow(g, 88 + textW / 2 + 1, startY, true, gameTime);
                }
            }
            startY += font.ascent + font.descent;
        }
    }

    private static boolean isItemLocked() {
        byte saveByte = saveData[1];
        switch (menuState) {
            case 9:
                if (saveByte / 3 < menuSelection) {
                    return true;
                }
                return false;
            case 10:
                if (saveByte < RaceScreen.getLevel() * 3 + menuSelection) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void handleMenuKey(char key) {
        if (loading) {
            if (key != '\u0002' && key != 0 && key != '5') {
                return;
            }
            gameState = 3;
            gameplay.startRace();
            loading = false;
            return;
        }
        switch (menuState) {
            case 0: {
                short selectedId;
                switch (key) {
                    case '\u0000':
                    case '\u0002':
                    case '5':
                        switch (selectedId = menuItems[menuSelection]) {
                            case 0:
                                boolean hasSave = saveData[1] > 0;
                                if (hasSave) {
                                    gotoMenu((byte) 7);
                                } else {
                                    gotoMenu((byte) 8);
                                }
                                break;
                            case 2:
                                gotoMenu((byte) 3);
                                break;
                            case 3:
                                gotoMenu((byte) 4);
                                break;
                            case 4:
                                gotoMenu((byte) 5);
                                break;
                            case 6:
                                setMenuState((byte) 12, (byte) 5, 73, submenuIds, (byte) 0);
                                break;
                            case 85:
                                setMenuState((byte) 1, (byte) 5, -1, null, (byte) 0);
                                break;
                            default:
                                System.out.println(texts[selectedId] + " not implement yet!");
                        }
                        break;
                    case '\u0003':
                    case '4':
                        menuSelection--;
                        if (menuSelection < 0) {
                            menuSelection = 0;
                        }
                        break;
                    case '\u0004':
                    case '6':
                        menuSelection++;
                        if (menuSelection >= menuItems.length) {
                            menuSelection = menuItems.length - 1;
                        }
                }
                break;
            }
            case 1: {
                switch (key) {
                    case '\u0000':
                    case '\u0002':
                    case '5':
                        selectLanguage(langIndex, true);
                        if (returnState != -1) {
                            gotoMenu(returnState);
                            menuSelection = 1;
                            break;
                        }
                        showSplash();
                        break;
                    case '\u0001':
                        if (returnState != -1) {
                            gotoMenu(returnState);
                            menuSelection = 1;
                        }
                        break;
                    default: {
                        break;
                    }
                    case '\u0005':
                    case '2':
                        --langIndex;
                        if (langIndex < 0) {
                            langIndex = 0;
                        }
                        break;
                    case '\u0006':
                    case '8':
                        ++langIndex;
                        if (langIndex >= Mid.langKeys.length) {
                            langIndex = Mid.langKeys.length - 1;
                        }
                        break;
                }
                break;
            }
            case 3:
            case 4:
            case 5: {
                switch (key) {
                    case '\u0000':
                    case '\u0002':
                    case '5':
                        break;
                    case '\u0001':
                        gotoMenu(returnState);
                        break;
                    default: {
                        break;
                    }
                    case '\u0005':
                    case '2':
                        --scrollOffset;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    case '\u0006':
                    case '8':
                        ++scrollOffset;
                        if (scrollOffset > wrappedLines.length - visibleCount) {
                            scrollOffset = wrappedLines.length - visibleCount;
                        }
                        break;
                }
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                handleSubMenuKey(key);
                break;
            }
            default: {
                handleSubMenuKey(key);
                System.out.println("todo menu keypress. menuState : " + menuState);
            }
        }
    }

    private void handleSubMenuKey(char key) {
        switch (key) {
            case '\u0000':
            case '\u0002':
            case '5': {
                switch (menuState) {
                    case 7: {
                        if (menuSelection == 1) {
                            setMenuState((byte) 12, (byte) 5, 72, submenuIds, (byte) 7);
                        } else {
                            gotoMenu((byte) 8);
                        }
                        break;
                    }
                    case 8: {
                        RaceScreen.setCarChoice(menuSelection);
                        gotoMenu((byte) 9);
                        break;
                    }
                    case 9: {
                        if (!isItemLocked()) {
                            RaceScreen.setLevel(menuSelection);
                            gotoMenu((byte) 10);
                        }
                        break;
                    }
                    case 11: {
                        switch (pauseMenuIds[menuSelection]) {
                            case 2: {
                                int sliceH = 205 - 2 * (font.ascent + font.descent);
                                textChars = texts[48].toUpperCase().toCharArray();
                                wrappedLines = font.wrapLines(textChars, 172);
                                scrollOffset = 0;
                                visibleCount = sliceH / (font.ascent + font.descent);
                                if (visibleCount > wrappedLines.length) {
                                    visibleCount = wrappedLines.length;
                                }
                                setMenuState((byte) 3, (byte) 4, 3, null, (byte) 11);
                                break;
                            }
                            case 168: {
                                gameState = 3;
                                break;
                            }
                            case 246: {
                                setMenuState((byte) 12, (byte) 5, 247, submenuIds, (byte) 11);
                                break;
                            }
                            case 261: {
                                setMenuState((byte) 12, (byte) 5, 262, submenuIds, (byte) 11);
                            }
                        }
                        RaceScreen.lastFrameTime = gameTime;
                        break;
                    }
                    case 10: {
                        if (!isItemLocked()) {
                            RaceScreen.selectMode(menuSelection);
                            int msgId;
                            if (RaceScreen.getMode() == 2) {
                                msgId = 192;
                            } else {
                                boolean coinFlip = MiscUtil.randomRange(0, 1) == 0;
                                msgId = coinFlip ? 196 : 194;
                            }
                            msgIndex = msgId;
                            loading = true;
                            releaseMenuImages();
                            MiscUtil.collectGarbage();
                            progressMax = 12;
                            progress = 0;
                            tickProgress();
                            if (!gameAssetsLoaded) {
                                playerCarSprite = new TileSet(Resources.instance().readBytes("play" + RaceScreen.getCarChoice() + ".ajo"), 0, true);
                                tickProgress();
                                // pick a random opponent index different from the player's
                                int rivalCarIdx = MiscUtil.randomRange(0, 3);
                                if (rivalCarIdx >= RaceScreen.getCarChoice()) {
                                    ++rivalCarIdx;
                                }
                                rivalCarSprite = new TileSet(Resources.instance().readBytes("play" + rivalCarIdx + ".ajo"), 0, true);
                                tickProgress();
                                Resources.instance();
                                tileImage0 = Resources.loadImage("t0.png");
                                tickProgress();
                                Resources.instance();
                                tileImage1 = Resources.loadImage("t1.png");
                                tickProgress();
                                Resources.instance();
                                backgroundImage = Resources.loadImage("bg.png");
                                speedSprite = new TileSet(Resources.instance().readBytes("speed.ajo"), 0, true);
                                tickProgress();
                                numberSprite = new TileSet(Resources.instance().readBytes("number.ajo"), 0, true);
                                gameplay = new RaceScreen();
                                tickProgress();
                                gameAssetsLoaded = true;
                                MiscUtil.collectGarbage();
                            }
                            if (!hazardAssetsLoaded) {
                                hazardSprites = new TileSet[3];
                                hazardSprites[0] = new TileSet(Resources.instance().readBytes("can.ajo"), 0, true);
                                tickProgress();
                                hazardSprites[1] = new TileSet(Resources.instance().readBytes("oil.ajo"), 0, true);
                                tickProgress();
                                hazardSprites[2] = new TileSet(Resources.instance().readBytes("fire.ajo"), 0, true);
                                tickProgress();
                                Resources.instance();
                                treeImage = Resources.loadImage("tree" + RaceScreen.getLevel() % 2 + ".png");
                                tickProgress();
                                hazardAssetsLoaded = true;
                            }
                            MiscUtil.collectGarbage();
                            keypad.clear();
                        }
                        break;
                    }
                    case 12: {
                        if (submenuIds[menuSelection] == 203) {
                            switch (returnState) {
                                case 0: {
                                    running = false;
                                    break;
                                }
                                case 7: {
                                    clearRecord();
                                    gotoMenu((byte) 0);
                                    menuSelection = 0;
                                    break;
                                }
                                case 11: {
                                    if (titleId == 262) {
                                        gameplay.restart();
                                        gameState = 3;
                                        break;
                                    }
                                    gameplay.setResultCode((byte) 0);
                                    gameplay.setState(6, gameTime);
                                    gameState = 3;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        if (submenuIds[menuSelection] != 204) break;
                        gotoMenu(returnState);
                        break;
                    }
                    default: {
                        System.out.println("TODO in processSubMenu. menuState:" + menuState);
                    }
                }
                break;
            }
            case '\u0001': {
                if (returnState >= 0) {
                    gotoMenu(returnState);
                }
                break;
            }
            case '\u0005': 
            case '2': {
                --menuSelection;
                if (menuSelection < 0) {
                    menuSelection = 0;
                }
                break;
            }
            case '\u0006': 
            case '8': {
                ++menuSelection;
                if (menuSelection >= menuItems.length) {
                    menuSelection = menuItems.length - 1;
                }
                break;
            }
        }
        if (menuState == 9 || menuState == 10) {
            if (isItemLocked()) {
                menuFlags = (byte) (menuFlags & 0xFFFFFFFE);
            } else {
                menuFlags = (byte) (menuFlags | 1);
            }
        }
    }

    private static void releaseGameAssets(boolean skipHazards) {
        int i;
        if (hazardAssetsLoaded) {
            RaceScreen.releaseImages();
            for (i = 0; i < 3; ++i) {
                hazardSprites[i] = null;
            }
            hazardSprites = null;
            treeImage = null;
            MiscUtil.collectGarbage();
            hazardAssetsLoaded = false;
        }
        if (gameAssetsLoaded) {
            playerCarSprite = null;
            rivalCarSprite = null;
            tileImage0 = null;
            tileImage1 = null;
            backgroundImage = null;
            gameplay = null;
            MiscUtil.collectGarbage();
            gameAssetsLoaded = false;
        }
        MiscUtil.collectGarbage();
    }

    private static int recordStride = sceneIds.length * 3 * 3;
    private static int saveLength;
    static byte[] saveData = new byte[saveLength = 2 + recordStride];

    public static void saveRecord() {
        saveData[0] = (byte) langIndex;
        Mid.writeRecord("CarCrash", saveData);
    }

    private static boolean loadRecord() {
        DataInputStream dis = Mid.readRecord("CarCrash");
        if (dis != null) {
            try {
                dis.read(saveData, 0, saveData.length);
                langIndex = saveData[0];
                return true;
            } catch (IOException e) {
                resetRecord();
                return false;
            }
        }
        resetRecord();
        return false;
    }

    public static int getSaveValue(int sceneIdx, int modeIdx) {
        int offset = sceneIdx * 3 * 3 + modeIdx * 3 + 2;
        return ((saveData[offset] & 255) << 16) + ((saveData[offset + 1] & 255) << 8) + (saveData[offset + 2] & 255);
    }

    public static void setSaveValue(int sceneIdx, int modeIdx, int score) {
        int offset = sceneIdx * 3 * 3 + modeIdx * 3 + 2;
        saveData[offset++] = (byte) (score >> 16 & 255);
        saveData[offset++] = (byte) (score >> 8 & 255);
        saveData[offset] = (byte) score;
    }

    private static void resetRecord() {
        langIndex = -1;
        saveData[0] = (byte) langIndex;
        for (int i = 1; i < saveData.length; ++i) {
            saveData[i] = 0;
        }
        saveRecord();
    }

    private static void clearRecord() {
        for (int i = 1; i < saveData.length; ++i) {
            saveData[i] = 0;
        }
        saveRecord();
    }

    public final void resumeGame() {
        gameState = 4;
        RaceScreen.clearKeys();
        gotoMenu((byte) 11);
    }

    public final void showNotify() {
        if (!loading) {
            keypad.clear();
            if (gameState == 3 && gameplay != null) {
                resumeGame();
            }
        }
    }

    public final void hideNotify() {
        if (!loading) {
            keypad.clear();
            if (gameState == 3 && gameplay != null) {
                resumeGame();
            }
        }
    }

    public final void paint(Graphics g) {
        if (!running) {
            MiscUtil.fillScreen(g, 0, 0, 176, 205, -16777216);
            return;
        }
        if (loading) {
            MiscUtil.fillScreen(g, 0, 0, 176, 205, 0);
            boolean drawProgress = true;
            if (menuState == 10 && gameState == 2) {
                int pad = 4;
                int usableH = (205 - 2 * font.ascent) - (font.ascent + pad);
                String fullMsg = texts[msgIndex] + RaceScreen.targetScore + texts[msgIndex + 1];
                int msgTop = font.ascent + pad;
                short[][] lines = font.drawParagraph(g, fullMsg, 10, msgTop, 156, usableH, Graphics.VCENTER | Graphics.LEFT);
                int loadY = msgTop + ((usableH - lines.length * font.ascent) / 2 - font.ascent);
                font.drawString(g, texts[191], 88, loadY, Graphics.VCENTER | Graphics.HCENTER);
                if (gameAssetsLoaded && hazardAssetsLoaded) {
                    drawProgress = false;
                    if (gameTime / 500L % 2L == 0L) {
                        font.drawString(g, texts[241], 88, 205 - font.ascent, 3);
                    }
                }
            }
            if (drawProgress) {
                g.setColor(-3355444);
                g.fillRect(0, 205 - font.ascent, 176, 1);
                g.setColor(-6951677);
                g.fillRect(0, 205 - font.ascent, progress * 176 / progressMax, 1);
            }
            if (progress >= progressMax) {
                loading = false;
            }
            return;
        }
        switch (gameState) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 205);
                switch (introStep) {
                    case 1: {
                        g.drawImage(zedImage, 88, 102, 3);
                        break;
                    }
                    case 2: {
                        g.drawImage(playxImage, 88, 102, 3);
                    }
                }
                break;
            }
            case 1: {
                g.drawImage(splashImage, 0, 0, 20);
                if (gameTime / 500L % 2L == 0L) {
                    font.drawString(g, texts[241], 88, 205 - 2 * font.ascent, 33);
                }
                break;
            }
            case 2: {
                paintMenu(g);
                break;
            }
            case 3: {
                gameplay.paint(g);
                break;
            }
            case 4: {
                paintMenu(g);
            }
        }
    }

    public static long gameTime = 0L;
    public static boolean running = false;
    private static boolean redraw = false;
    private static long elapsedTotal = 0L;
    private static long lastTime;
    private static int accumulator;

    public final void gameLoop() {
        keypad.clear();
        lastTime = System.currentTimeMillis();
        accumulator = 0;
        running = true;
        while (running) {
            redraw = false;
            accumulator = (int) (accumulator + frameDelta());
            // fixed 40 ms logic steps
            while (accumulator >= 40 && running) {
                redraw = true;
                gameTime += 40L;
                if (keypad != null) {
                    while (keypad.hasKey) {
                        char key = keypad.nextKey();
                        switch (keypad.mode) {
                            case 0: {
                                switch (gameState) {
                                    case 1: {
                                        if (key != '5' && key != 0 && key != '\u0002') break;
                                        startMenu();
                                        break;
                                    }
                                    case 2: {
                                        handleMenuKey(key);
                                        break;
                                    }
                                    case 3: {
                                        RaceScreen.onKeyPressed(key);
                                        break;
                                    }
                                    case 4: {
                                        handleMenuKey(key);
                                    }
                                }
                                keypad.mode = -100;
                                continue;
                            }
                            case 1: {
                                switch (gameState) {
                                    case 3: {
                                        RaceScreen.onKeyReleased(key);
                                    }
                                }
                                keypad.mode = -100;
                            }
                        }
                    }
                }
                switch (gameState) {
                    case 0: {
                        CarCrashCanvas self = this;
                        switch (introStep) {
                            case 0: {
                                self.loading = true;
                                self.progressMax = 2;
                                self.progress = 0;
                                self.tickProgress();
                                Resources.instance();
                                zedImage = Resources.loadImage("zed.png");
                                self.tickProgress();
                                Resources.instance();
                                playxImage = Resources.loadImage("playx.png");
                                self.loading = false;
                                advanceIntro(1);
                                break;
                            }
                            case 1:
                            case 2: {
                                if (!(gameTime - introTime > 2000L)) break;
                                advanceIntro(1);
                                break;
                            }
                            case 3: {
                                self.loading = true;
                                self.progressMax = 5;
                                self.progress = 0;
                                self.tickProgress();
                                zedImage = null;
                                playxImage = null;
                                MiscUtil.collectGarbage();
                                self.tickProgress();
                                self.loadMenuImages(true);
                                loadRecord();
                                if (langIndex != -1) {
                                    selectLanguage(langIndex, true);
                                    self.showSplash();
                                    self.gotoMenu((byte) 0);
                                } else {
                                    langIndex = 0;
                                    selectLanguage(langIndex, true);
                                    self.gotoMenu((byte) 1);
                                    gameState = 2;
                                }
                                self.loading = false;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (!(gameTime - stateTime > 3000L)) break;
                        startMenu();
                        break;
                    }
                    case 3: {
                        boolean raceActive = gameplay.update(gameTime);
                        if (raceActive) break;
                        byte resultCode = gameplay.getResultCode();
                        loading = true;
                        progressMax = 7;
                        progress = 0;
                        tickProgress();
                        int cursorPos = 0;
                        if (resultCode == 9) {
                            cursorPos = gameplay.hasMessage() ? saveData[1] / 3 : RaceScreen.getLevel();
                        } else if (resultCode == 10) {
                            cursorPos = gameplay.hasMessage() ? saveData[1] % 3 : RaceScreen.getMode();
                        }
                        releaseGameAssets(false);
                        tickProgress();
                        loadMenuImages(true);
                        tickProgress();
                        gameState = 2;
                        loading = false;
                        gotoMenu(resultCode);
                        menuSelection = cursorPos;
                    }
                }
                accumulator -= 40;
            }
            if (redraw) {
                this.repaint();
                this.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        keypad.clear();
        releaseGameAssets(true);
        releaseMenuImages();
    }

    private static long frameDelta() {
        long now = System.currentTimeMillis();
        long delta = now - lastTime;
        lastTime = now;
        elapsedTotal += delta;
        if (delta > 5000L) {
            Mid.canvas.showNotify();
        }
        return delta < 160L ? delta : 160L;
    }
}
