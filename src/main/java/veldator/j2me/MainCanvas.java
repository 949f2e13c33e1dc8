package veldator.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import veldator.j2me.game.util.BitmapFont;
import veldator.j2me.game.util.InputHandler;
import veldator.j2me.game.util.KeypadMapper;
import veldator.j2me.game.util.ResourceArchive;
import veldator.j2me.game.util.ResourceLoader;
import veldator.j2me.game.util.Util;

public final class MainCanvas extends Canvas
{
	//app state
	public static byte state = 0;
	final static byte STATE_LOAD_ADV = 0;
	final static byte STATE_INTRO = 1;
	final static byte STATE_MENU = 2;
	final static byte STATE_GAME = 3;
	final static byte STATE_GAME_MENU = 4;

	final static int SCREEN_W = 360;
	final static int SCREEN_H = 640;

	public static BitmapFont font;
	public static String[] strings;

	public static int langIndex = -1;
	public static KeypadMapper keypad = new KeypadMapper("0^1^ABC2^DEF3^GHI4^JKL5^MNO\ufffd?^PQRS7^TUV8^WXYZ9^*^#");
	public static int progress = 0;
	public static int progressMax = 0;
	public static boolean loading = false;

	//text shown while the game loads
	private int textIndex;

	public static Image logo1;
	public static Image logo2;

	public static int splashStage = 0;
	public static long stageStart;

/*********************[STATE INTRO]*******************/
	public static Image splashImage = null;
	public static long splashStart;

/********************[STATE MAIN MENU]**********************/
	//all menu states
	final static byte MENU_NONE = -1;
	final static byte MENU_MAIN = 0, MENU_LANGUAGE = 1;
	final static byte MENU_SCROLL = 3, MENU_CREDITS = 4, MENU_HTML = 5;
	final static byte MENU_JUMP_LEVEL = 7, MENU_JUMP_CAR = 8, MENU_JUMP_SLOT = 9, MENU_JUMP_MODE = 10;
	final static byte MENU_PAUSE = 11, MENU_CONFIRM = 12;

	public static byte menuState = 0;

	//graphics
	public static Image menuTop;
	public static Image menuBottom;

	private static boolean menuLoaded;

	public static int menuSelection = 0;
	public static byte menuFlags = 0;

	//options
	public static boolean hasTopHint;
	public static boolean hasBottomHint;

	//current menu
	private int menuTextKey;
	private short[] menuItems;
	private byte menuBack; //where to go with BACK key

	//Menu data
	public static final short[] mainMenuTextKeys = {0, 85, 4, 2, 3, 6};

	//menu state that belongs to each main menu item
	public static final byte[] mainMenuStates = {
		MENU_JUMP_CAR, MENU_NONE, MENU_HTML, MENU_SCROLL, MENU_CREDITS, MENU_CONFIRM
	};

	public static final short[] optionKeys = {35, 34};

	public static final short[] profileKeys = {103, 104, 105, 106, 107};

	public static final short[] slotKeys = {109, 114, 115, 111, 113, 116};

	public static final short[] difficultyKeys = {127, 128, 129};

	public static final short[] specialKeys = {168, 261, 2, 246};

	//menu: confirm actions (yes, no)
	public static final short[] confirmKeys = {203, 204};

	//scrolling list vars
	int scrollPos, scrollVisible;
	char[] scrollText;
	short[][] scrollLines;

/*****************************[STATE GAME]***********************************/
	//textures
	public static ResourceArchive imageSetA, imageSetB;
	public static Image tile0, tile1;
	public static Image background;
	public static Image treeImage;

	//sprites
	public static ResourceArchive speedArchive, numberArchive;
	public static ResourceArchive[] carSprites;

	public static GameScene game;

	private static boolean playAssetsLoaded;
	private static boolean carAssetsLoaded;

	// slots * 3 modes * 3 bytes per record
	// 3 bytes value: high byte, middle byte, low byte
	public static final int slotBytes = slotKeys.length * 3 * 3;
	public static final int saveBytes = 2 /*lang,progress*/ + slotBytes;
	static byte[] saveBuffer = new byte[saveBytes];

	/********************************/
	//to prevent image updates when paused due to resize of screen
	public static boolean screenTooSmall = false;
	public static boolean pausedBySize = false;

	//[controller]
	public static long time = 0L;
	public static boolean running = false;
	public static boolean updatedThisLoop = false;
	public static long totalElapsed = 0L;

	public static long lastTick;
	public static int accumulator;

	//touch regions, 11 values each
	public static int[] hitRegions;
	public static int[] pendingRegion;

	public static InputHandler pointer;

	private final static int ACT_NONE = -1;
	private final static int ACT_RELEASE = 30;
	private final static int ACT_PRESS = 31;

	static
	{
		int[] colors = {-256, -65536};

		hitRegions = new int[165];
		pendingRegion = new int[11];
		pendingRegion[4] = -1;

		for (int i = 0; i < hitRegions.length; i++)
			hitRegions[i] = ACT_NONE;

		pointer = new InputHandler();
	}

	public MainCanvas() {

		super();
		setFullScreen(true);
		loadFont();
	}

	private void setFullScreen(boolean enabled) {

		super.setFullScreenMode(enabled);
	}

	private static void loadFont() {

		if (font == null) {
			font = new BitmapFont(ResourceLoader.getInstance().loadBytes("font.ajo"), 0);
		}
	}

	private static void selectLanguage(int langIndex, boolean save)
	{
		MainCanvas.langIndex = langIndex;
		strings = loadStrings("lang" + Mid.langFiles[langIndex] + ".dat");
		if (save) {
			saveSettings();
		}
	}

	private static String[] loadStrings(String resource) {

		String[] strings = null;

		try
		{
			//load entire resource into byte buffer first
			byte[] buffer = ResourceLoader.getInstance().loadBytes(resource);

			Vector strArrays = new Vector();

			//read byte array into line strings
			//separator character = '\n'
			ByteArrayInputStream arrayStream = new ByteArrayInputStream(buffer);
			ByteArrayOutputStream lineStream = new ByteArrayOutputStream();
			int readChar;

			while ((readChar = arrayStream.read()) != -1)
			{
				lineStream.write(readChar);

				if (readChar == '\n')
				{
					strArrays.addElement(new String(lineStream.toByteArray(), "UTF-8").toUpperCase());
					lineStream.reset();
				}
			}

			//add the last line when it has no trailing '\n'
			if (lineStream.size() > 0)
			{
				strArrays.addElement(new String(lineStream.toByteArray(), "UTF-8").toUpperCase());
			}

			//copy lines to strings
			strings = new String[strArrays.size()];
			for (int i = 0; i < strArrays.size(); i++)
			{
				//copy line
				strings[i] = (String) strArrays.elementAt(i);

				//remove the \r\n when encountered
				if (strings[i].endsWith("\r\n"))
				{
					strings[i] = strings[i].substring(0, strings[i].length() - 2);
				}

				//replace ^ with newline (\n)
				strings[i] = Util.replaceAll(strings[i], "^", "\n");
			}
		} catch (Exception e) {
			return null;
		}

		return strings;
	}

	public final void keyPressed(int keyCode)
	{
		keypad.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		keypad.keyReleased(keyCode);
	}

	private void processKeys()
	{
		if (keypad == null) return;

		while (keypad.hasEvents)
		{
			char kCode = keypad.nextKey();

			switch (keypad.action)
			{
				case 0: handleKeyPressed(kCode); break;
				case 1: handleKeyReleased(kCode); break;
				default: continue;
			}

			keypad.action = -100;
		}
	}

	private void handleKeyPressed(char kCode)
	{
		switch (state)
		{
			case STATE_INTRO:
			{
				if (kCode != '5' && kCode != '\0' && kCode != '\u0002')
					break;

				showMainMenu();
				return;
			}
			case STATE_MENU:
			{
				handleMenuKey(kCode);
				return;
			}
			case STATE_GAME:
			{
				GameScene.keyPressed(kCode);
				break;
			}
			case STATE_GAME_MENU:
			{
				handleMenuKey(kCode);
				return;
			}
		}
	}

	private static void handleKeyReleased(char kCode)
	{
		switch (state)
		{
			case STATE_GAME:
				GameScene.keyReleased(kCode);
				break;
		}
	}

/*****************************[STATE INTRO]************************************/
	private void updateProgress() {

		if (loading)
		{
			progress++;

			frameDelta();

			repaint();
			serviceRepaints();
		}
	}

	private void paintLoading(Graphics g) {
		Util.fillColoredRect(g, 0, 0, SCREEN_W, SCREEN_H, 0x00000000);
		boolean ok = true;
		if (menuState == MENU_JUMP_MODE && state == STATE_MENU)
		{
			int ty = font.lineHeight + 4;

			int tyh = SCREEN_H - font.lineHeight * 2 - ty;

			String[] s = font.drawWrapped(g,
					strings[textIndex] + GameScene.goal + strings[textIndex + 1], 10, ty, 340, tyh, 6);

			int textY = ty + ((tyh - s.length * font.lineHeight) / 2 - font.lineHeight);

			font.drawString(g, strings[191], SCREEN_W / 2, textY, Graphics.HCENTER | Graphics.VCENTER);

			if (playAssetsLoaded && carAssetsLoaded)
			{
				ok = false;
				if (time / 500 % 2 == 0)
					font.drawString(g, strings[241], SCREEN_W / 2, SCREEN_H - font.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		if (ok)
		{
			g.setColor(0xCCCCCC);
			int tH = SCREEN_H - font.lineHeight;
			g.fillRect(0, tH, SCREEN_W, 1);
			g.setColor(0x95ED03);
			g.fillRect(0, tH, progress * SCREEN_W / progressMax, 1);
		}
	}

	private void loadLogos()
	{
		loading = true;

		progressMax = 2;

		progress = 0;

		updateProgress();

		logo1 = ResourceLoader.getInstance().loadImage("zed.png");

		updateProgress();

		logo2 = ResourceLoader.getInstance().loadImage("playx.png");

		loading = false;
	}

	private static void unloadLogos() {

		logo1 = logo2 = null;

		Util.collectGarbage();
	}

	private static void paintLogoScreen(Graphics g) {

		g.setColor(0x000000);
		g.fillRect(0, 0, SCREEN_W, SCREEN_H);

		switch (splashStage)
		{
			case 1: g.drawImage(logo1, SCREEN_W / 2, SCREEN_H / 2, Graphics.VCENTER | Graphics.HCENTER); return;
			case 2: g.drawImage(logo2, SCREEN_W / 2, SCREEN_H / 2, Graphics.VCENTER | Graphics.HCENTER); return;
		}
	}

	private static void advanceStage(int add) {

		stageStart = time;

		splashStage += add;
	}

	private void updateStage() {

		switch (splashStage) {

			//load loading scene
			case 0:
			{
				loadLogos();
				advanceStage(1);

				return;
			}

			case 1: case 2: { if (time - stageStart > 2000) { advanceStage(1); } return; }

			//load splash and menu assets
			case 3:
			{
				loading = true;

				progressMax = 5;
				progress = 0;

				updateProgress();

				//unload logos!
				unloadLogos();

				updateProgress();

				//load menu assets
				loadMenuAssets(true);

				//load prefs
				loadSettings();

				//ask for language?
				if (langIndex != -1)
				{
					//use saved setting
					selectLanguage(langIndex, true);

					//go to splash screen
					startSplash();

					gotoMenu(MENU_MAIN);

					clearRegions();
					addRegion(0, 0, SCREEN_W, SCREEN_H, 2, 1, -1, -1, -1, -1, 2);

				} else
				{
					clearRegions();
					//ask language
					addMenuButtons(true, false, false);

					addRegion(0, 0, SCREEN_W, SCREEN_H / 2, 5, 1, -1, -1, -1, -1, 2);
					addRegion(0, SCREEN_H / 2, SCREEN_W, SCREEN_H / 2, 6, 1, -1, -1, -1, -1, 2);

					langIndex = 0;
					selectLanguage(langIndex, true);
					gotoMenu(MENU_LANGUAGE);
					state = STATE_MENU;
				}

				loading = false;
				break;
			}
		}
	}

/* **************************[STATE LOAD_ADV]**************************************/
	private static void loadSplash()
	{
		loading = true;

		progressMax = 1;

		//load images
		splashImage = ResourceLoader.getInstance().loadImage("splash.png");

		loading = false;
	}

	private void startSplash()
	{
		loadSplash();

		//init timer
		splashStart = time;

		//start
		state = STATE_INTRO;
	}

	private void showMainMenu()
	{
		//start main menu
		state = STATE_MENU;
		gotoMenu(MENU_MAIN);

		clearRegions();
		addMenuButtons(true, false, false);

		addRegion(0, 0, 180, 614, 3, 1, -1, -1, -1, -1, 2);
		addRegion(180, 0, 180, 614, 4, 1, -1, -1, -1, -1, 2);
	}

	private static void paintSplash(Graphics g) {

		g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (time / 500 % 2 == 0) {
			font.drawString(g, strings[241], SCREEN_W / 2, SCREEN_H - font.lineHeight * 2, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

/********************[STATE MENU]************************************/

	private void loadMenuAssets(boolean nested)
	{
		if (menuLoaded) return;

		//only manage the loading screen when not already part of one
		if (!nested)
		{
			loading = true;
			progressMax = 4;
			progress = 0;
		}

		updateProgress();

		if (splashImage == null)
		{
			splashImage = ResourceLoader.getInstance().loadImage("splash.png");
		}

		updateProgress();

		menuTop = ResourceLoader.getInstance().loadImage("menutop.png");

		updateProgress();

		menuBottom = ResourceLoader.getInstance().loadImage("menudown.png");

		menuLoaded = true;

		if (!nested)
		{
			loading = false;
		}

		Util.collectGarbage();
		keypad.reset();
	}

	private static void unloadMenuAssets()
	{
		splashImage = null;
		menuTop = null;
		menuBottom = null;

		if (menuLoaded)
		{
			Util.collectGarbage();
			menuLoaded = false;
		}
	}

	private void gotoMenu(byte id)
	{
		switch (id)
		{
			case MENU_MAIN:
			{
				int selection = 0;
				menuItems = mainMenuTextKeys;
				byte[] states = mainMenuStates;

				//hide the html item unless enabled
				if (!Mid.htmlSetting.toUpperCase().equals("ON"))
				{
					menuItems = new short[mainMenuTextKeys.length - 1];
					states = new byte[mainMenuStates.length - 1];
					int n = 0;
					for (int i = 0; i < mainMenuTextKeys.length; i++)
					{
						if (mainMenuTextKeys[i] != 4)
						{
							states[n] = mainMenuStates[i];
							menuItems[n++] = mainMenuTextKeys[i];
						}
					}
				}

				//select the item of the menu we come from
				for (int i = 0; i < states.length; i++)
				{
					if (states[i] == menuState)
					{
						selection = i;
						break;
					}
				}

				setMenu(id, (byte) 1, -1, menuItems, MENU_NONE);
				menuSelection = selection;
				break;
			}
			case MENU_LANGUAGE:
				setMenu(id, (byte) 1, -1, null, MENU_NONE);
				break;
			case MENU_SCROLL:
			{
				int h = SCREEN_H - (font.lineHeight + font.lineSpacing) * 2;
				scrollText = strings[48].toUpperCase().toCharArray();
				scrollLines = font.wrapLines(scrollText, SCREEN_W - 4);
				scrollPos = 0;
				scrollVisible = h / (font.lineHeight + font.lineSpacing);
				if (scrollVisible > scrollLines.length)
				{
					scrollVisible = scrollLines.length;
				}
				setMenu(id, (byte) 4, 3, null, MENU_MAIN);
				break;
			}
			case MENU_CREDITS:
			{
				int h = SCREEN_H - (font.lineHeight + font.lineSpacing) * 2;
				scrollText = strings[47].toUpperCase().toCharArray();
				scrollLines = font.wrapLines(scrollText, SCREEN_W - 4);

				//put the version number into the text
				Util.replaceChars(scrollText, 0, scrollText.length, "X.X.X", Mid.version);
				scrollPos = 0;
				scrollVisible = h / (font.lineHeight + font.lineSpacing);
				if (scrollVisible > scrollLines.length)
				{
					scrollVisible = scrollLines.length;
				}
				setMenu(id, (byte) 4, 3, null, MENU_MAIN);
				break;
			}
			case MENU_HTML:
			{
				int h = SCREEN_H - (font.lineHeight + font.lineSpacing) * 2;
				scrollText = strings[208].toUpperCase().toCharArray();
				scrollLines = font.wrapLines(scrollText, SCREEN_W - 4);
				scrollPos = 0;
				scrollVisible = h / (font.lineHeight + font.lineSpacing);
				if (scrollVisible > scrollLines.length)
				{
					scrollVisible = scrollLines.length;
				}
				setMenu(id, (byte) 5, 3, null, MENU_MAIN);
				break;
			}
			case 6:
				setMenu(id, (byte) 5, 5, null, MENU_MAIN);
				break;
			case MENU_JUMP_LEVEL:
				setMenu(id, (byte) 5, 80, optionKeys, MENU_MAIN);
				break;
			case MENU_JUMP_CAR:
				setMenu(id, (byte) 5, 77, profileKeys, MENU_MAIN);
				break;
			case MENU_JUMP_SLOT:
				setMenu(id, (byte) 5, 74, slotKeys, MENU_JUMP_CAR);
				break;
			case MENU_JUMP_MODE:
				setMenu(id, (byte) 5, 245, difficultyKeys, MENU_JUMP_SLOT);
				break;
			case MENU_PAUSE:
				setMenu(id, (byte) 1, 169, specialKeys, MENU_NONE);
				break;
			default:
				System.out.println("NOT DEFINED goto menu! id:" + id);
				break;
		}

		layoutMenuRegions(id);
	}

	private static void layoutMenuRegions(int id)
	{
		clearRegions();

		//vertical lists: up and down halves
		if (id == MENU_LANGUAGE || id == MENU_CONFIRM || id == MENU_JUMP_CAR || id == MENU_JUMP_SLOT || id == MENU_JUMP_MODE || id == MENU_PAUSE || id == MENU_JUMP_LEVEL)
		{
			addMenuButtons(true, false, true);
			addRegion(0, 0, SCREEN_W, SCREEN_H / 2, 5, 1, -1, -1, -1, -1, 2);
			addRegion(0, SCREEN_H / 2, SCREEN_W, SCREEN_H / 2, 6, 1, -1, -1, -1, -1, 2);
			return;
		}

		if (id == MENU_HTML)
		{
			addMenuButtons(true, false, true);
			return;
		}

		if (id == MENU_MAIN)
		{
			addMenuButtons(true, false, false);
			addRegion(0, 0, 180, 614, 3, 1, -1, -1, -1, -1, 2);
			addRegion(180, 0, 180, 614, 4, 1, -1, -1, -1, -1, 2);
			return;
		}

		if (id == MENU_SCROLL || id == MENU_CREDITS)
		{
			addRegion(0, 614, 180, 26, 5, 1, -1, -1, -1, -1, 2);
			addRegion(180, 614, 120, 26, 6, 1, -1, -1, -1, -1, 2);
			addMenuButtons(false, false, true);
		}
	}

	private void setMenu(byte menu, byte flags, int textKey, short[] items, byte back)
	{
		menuState = menu;
		menuFlags = flags;
		menuTextKey = textKey;
		menuItems = items;
		menuBack = back;
		menuSelection = 0;

		layoutMenuRegions(menu);
	}

	private static void paintMenuBackground(Graphics g)
	{
		Util.fillColoredRect(g, 0, 0, SCREEN_W, SCREEN_H, 0);

		if (loading) return;

		if (menuState == MENU_MAIN)
		{
			g.drawImage(splashImage, 0, 0, 0);
			return;
		}

		if (menuState == MENU_PAUSE || menuState == MENU_CONFIRM || menuState == MENU_CREDITS
				|| menuState == MENU_SCROLL || menuState == MENU_HTML)
			return;

		g.drawImage(menuTop, 0, 0, 0);
		g.drawImage(menuBottom, 0, SCREEN_H, Graphics.BOTTOM | Graphics.LEFT);
	}

	//top of a vertical list of the given item count
	private static int menuY(int items)
	{
		int h = items * (font.lineSpacing + font.lineHeight) - font.lineSpacing;

		if (menuTop == null)
			return 30 + (585 - h) / 2;

		int top = menuTop.getHeight();
		return top + (SCREEN_H - top - menuBottom.getHeight() - h) / 2;
	}

	public static void paintHints(Graphics g, int flags)
	{
		g.setClip(0, 0, SCREEN_W, SCREEN_H);

		hasTopHint = true;
		hasBottomHint = true;

		if (((flags & 1) == 1) && hasTopHint)
		{
			font.drawString(g, strings[137], 0, SCREEN_H, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (((flags & 0x10) == 0x10) && hasTopHint)
		{
			font.drawString(g, strings[203], 0, SCREEN_H, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (((flags & 0x20) == 0x20) && hasBottomHint)
		{
			font.drawString(g, strings[204], SCREEN_W, SCREEN_H, Graphics.RIGHT | Graphics.BOTTOM);
		}

		if (((flags & 2) == 2) && hasBottomHint)
			font.drawString(g, strings[205], SCREEN_W, SCREEN_H, Graphics.RIGHT | Graphics.BOTTOM);

		if (((flags & 4) == 4) && hasBottomHint)
			font.drawString(g, strings[138], SCREEN_W, SCREEN_H, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private final void paintMenu(Graphics g) {

		//draw background
		paintMenuBackground(g);

		//clip to screen borders
		g.setClip(0, 0, SCREEN_W, SCREEN_H);

		switch (menuState)
		{
			case MENU_MAIN:
			{
				paintBottomBar(g);
				break;
			}

			case MENU_LANGUAGE:
			{
				paintLanguageMenu(g);
				break;
			}

			case MENU_SCROLL:
			case MENU_CREDITS:
			case MENU_HTML:
			{
				paintScrollList(g);
				break;
			}

			case MENU_JUMP_MODE:
				paintStatusBar(g);
				// fall through to draw the items
			case MENU_JUMP_LEVEL:
			case MENU_JUMP_CAR:
			case MENU_JUMP_SLOT:
			case MENU_PAUSE:
			case MENU_CONFIRM:
			{
				paintMenuItems(g);
				break;
			}

			default:
			{
				System.out.println("todo menu paint.menuState : " + menuState);
				break;
			}
		}

		paintHints(g, menuFlags);
	}

	private void paintMenuItems(Graphics g)
	{
		//menu title
		font.drawWrapped(g, strings[menuTextKey], 1, font.lineHeight, SCREEN_W - 2, SCREEN_H, Graphics.HCENTER | Graphics.TOP);

		//draw items
		int items = menuItems.length;
		int offset = font.lineSpacing + font.lineHeight;
		int ty = menuY(items) + font.lineHeight / 2;

		//up arrow
		if (menuSelection > 0)
		{
			Util.drawBlinkArrowVertical(g, SCREEN_W / 2, ty - 60, true, time);
		}

		for (int i = 0; i < items; i++)
		{
			final int w = font.drawString(g, strings[menuItems[i]], SCREEN_W / 2, ty, Graphics.HCENTER | Graphics.VCENTER);

			//draw arrows when selected
			if (i == menuSelection)
			{
				if (isSelectionLocked())
				{
					Util.drawBlinkIcon(g, SCREEN_W / 2 - w / 2 - 2, ty, false, time);
					Util.drawBlinkIcon(g, SCREEN_W / 2 + w / 2 + 1, ty, true, time);
				}
				else
				{
					Util.drawBlinkArrow(g, SCREEN_W / 2 - w / 2 - 2, ty, false, time);
					Util.drawBlinkArrow(g, SCREEN_W / 2 + w / 2 + 1, ty, true, time);
				}
			}

			ty += offset;
		}

		//down arrow
		if (menuSelection != (items - 1))
		{
			Util.drawBlinkArrowVertical(g, SCREEN_W / 2, ty + 60 - (font.lineHeight * 2 + font.lineSpacing), false, time);
		}
	}

	private static boolean isSelectionLocked()
	{
		byte unlocked = saveBuffer[1];

		switch (menuState) {

			case MENU_JUMP_SLOT:
			{
				if (unlocked / 3 < menuSelection) return true;
				return false;
			}
			case MENU_JUMP_MODE:
			{
				if (unlocked < GameScene.getLevel() * 3 + menuSelection) return true;
				return false;
			}
		}

		return false;
	}

	private void handleMenuKey(char kCode)
	{
		if (loading)
		{
			handlePauseKey(kCode);
			return;
		}

		switch (menuState) {

			//main menu
			case MENU_MAIN:
			{
				handleMainMenuKey(kCode);
				return;
			}

			//language menu
			case MENU_LANGUAGE:
			{
				handleLanguageKey(kCode);
				return;
			}

			case MENU_SCROLL:
			case MENU_CREDITS:
			case MENU_HTML:
			{
				handleScrollKey(kCode);
				return;
			}

			case MENU_JUMP_LEVEL:
			case MENU_JUMP_CAR:
			case MENU_JUMP_SLOT:
			case MENU_JUMP_MODE:
			case MENU_PAUSE:
			case MENU_CONFIRM:
			{
				handleSubMenuKey(kCode);
				return;
			}
			default:
			{
				handleSubMenuKey(kCode);
				System.out.println("todo menu keypress. menuState : " + menuState);
				return;
			}
		}
	}

	private void handleSubMenuKey(char kCode)
	{
		switch (kCode)
		{
			case '\0':
			case '\u0002':
			case '5':
			{
				switch (menuState)
				{
					case MENU_JUMP_LEVEL: startGameOption(); break;
					case MENU_JUMP_CAR:   selectProfile(); break;
					case MENU_JUMP_SLOT:  selectSlot(); break;
					case MENU_JUMP_MODE:  selectDifficulty(); break;
					case MENU_PAUSE:      handleSpecialMenu(); break;
					case MENU_CONFIRM:    handleConfirm(); break;

					default:
					{
						System.out.println("TODO in processSubMenu. menuState:" + menuState);
						break;
					}
				}
				break;
			}
			case '\u0001':
				if (menuBack >= 0)
				{
					gotoMenu(menuBack);
				}
				break;

			case '\u0005':
			case '2':
			{
				menuSelection--;
				if (menuSelection < 0)
					menuSelection = 0;

				break;
			}
			case '\u0006':
			case '8':
			{
				menuSelection++;
				if (menuSelection >= menuItems.length)
					menuSelection = menuItems.length - 1;

				break;
			}
		}

		if (menuState == MENU_JUMP_SLOT || menuState == MENU_JUMP_MODE)
		{
			menuFlags = isSelectionLocked() ? (byte) (menuFlags & ~1)
				: (byte) (menuFlags | 1);
		}
	}

	private void paintLanguageMenu(Graphics g)
	{
		font.drawString(g, strings[85], SCREEN_W / 2, font.lineHeight, Graphics.HCENTER | Graphics.TOP);

		int items = Mid.langNames.length;

		int ty = menuY(items) + font.lineHeight / 2;

		//up arrow
		if (langIndex > 0)
		{
			Util.drawBlinkArrowVertical(g, SCREEN_W / 2, ty - 60, true, time);
		}

		//draw languages
		for (int i = 0; i < items; i++)
		{
			int w = font.drawString(g, Mid.langNames[i], SCREEN_W / 2, ty, Graphics.HCENTER | Graphics.VCENTER);

			//draw arrows when selected
			if (langIndex == i)
			{
				Util.drawBlinkArrow(g, SCREEN_W / 2 - w / 2 - 8, ty, false, time);
				Util.drawBlinkArrow(g, SCREEN_W / 2 + w / 2 + 8, ty, true, time);
			}

			ty += font.lineHeight + font.lineSpacing;
		}

		//down arrow
		if (langIndex != (items - 1))
		{
			Util.drawBlinkArrowVertical(g, SCREEN_W / 2, ty + 60 - (font.lineHeight * 2 + font.lineSpacing), false, time);
		}
	}

	private void handleLanguageKey(char kCode)
	{
		switch (kCode)
		{
			case '\0':
			case '\u0002':
			case '5':
			{
				//remember language
				selectLanguage(langIndex, true);

				if (menuBack != MENU_NONE)
					break;

				//first start: continue to the splash screen
				startSplash();
				clearRegions();
				addRegion(0, 0, SCREEN_W, SCREEN_H, 2, 1, -1, -1, -1, -1, 2);
				return;
			}
			case '\u0001':
			{
				//prevent quit
				if (menuBack != MENU_NONE)
				{
					langIndex = saveBuffer[0];
					break;
				}

				return;
			}
			case '\u0005':
			case '2':
			{
				langIndex = langIndex - 1;
				if (langIndex < 0)
				{
					langIndex = 0;
				}

				return;
			}
			case '\u0006':
			case '8':
			{
				langIndex = langIndex + 1;
				if (langIndex >= Mid.languages.length)
				{
					langIndex = Mid.languages.length - 1;
				}

				return;
			}
			default:
				return;
		}

		gotoMenu(menuBack);
		menuSelection = 1;
	}

	private void paintBottomBar(Graphics g) {
		g.setColor(0x000000);

		int barH = font.lineHeight * 2;
		int y = SCREEN_H - font.lineHeight * 2 - barH;

		g.fillRect(0, y, SCREEN_W, barH);

		y += font.lineHeight;

		font.drawString(g, strings[menuItems[menuSelection]], SCREEN_W / 2, y, Graphics.HCENTER | Graphics.VCENTER);

		//left arrow
		if (menuSelection > 0)
		{
			Util.drawBlinkArrow(g, 6, y, true, time);
		}

		//right arrow
		if (menuSelection < menuItems.length - 1)
		{
			Util.drawBlinkArrow(g, SCREEN_W - 6, y, false, time);
		}
	}

	private void handleMainMenuKey(char kCode)
	{
		switch (kCode)
		{
			case '\0':
			case '\u0002':
			case '5':
			{
				short key = menuItems[menuSelection];
				switch (key)
				{
					case 0:
					{
						if (hasSavedProgress())
						{
							gotoMenu(MENU_JUMP_LEVEL);
							return;
						}

						gotoMenu(MENU_JUMP_CAR);
						return;
					}
					case 2:
					{
						gotoMenu(MENU_SCROLL);
						return;
					}
					case 3:
					{
						gotoMenu(MENU_CREDITS);
						return;
					}
					case 4:
					{
						gotoMenu(MENU_HTML);
						return;
					}

					//exit confirm
					case 6:
					{
						setMenu(MENU_CONFIRM, (byte) 5, 73, confirmKeys, MENU_MAIN);
						return;
					}
					case 85:
					{
						setMenu(MENU_LANGUAGE, (byte) 5, -1, null, MENU_MAIN);
						return;
					}

					//default message
					default:
					{
						System.out.println(strings[key] + " not implement yet!");
						return;
					}
				}
			}
			case '\u0003':
			case '4':
			{
				menuSelection = menuSelection - 1;
				if (menuSelection < 0)
				{
					menuSelection = 0;
				}

				break;
			}
			case '\u0004':
			case '6':
			{
				menuSelection = menuSelection + 1;
				if (menuSelection >= menuItems.length)
				{
					menuSelection = menuItems.length - 1;
				}

				break;
			}
		}
	}

	private void startGameOption()
	{
		//erase progress?
		if (menuSelection == 1)
		{
			setMenu(MENU_CONFIRM, (byte) 5, 72, confirmKeys, MENU_JUMP_LEVEL);
			return;
		}

		gotoMenu(MENU_JUMP_CAR);
	}

	private void selectProfile()
	{
		GameScene.setStage(menuSelection);
		gotoMenu(MENU_JUMP_SLOT);
	}

	private void selectSlot()
	{
		if (isSelectionLocked() == false)
		{
			GameScene.setLevel(menuSelection);
			gotoMenu(MENU_JUMP_MODE);
		}
	}

	private static void paintStatusBar(Graphics g)
	{
		int ty = menuTop.getHeight() + 2;
		font.drawString(g, strings[25] + readRecordValue(GameScene.getLevel(), menuSelection), 1, ty, Graphics.TOP | Graphics.LEFT);

		int by = SCREEN_H - menuBottom.getHeight() - 1;
		font.drawString(g, strings[19] + GameScene.modeGoals[GameScene.getLevel()][menuSelection], SCREEN_W, by, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private void selectDifficulty()
	{
		if (isSelectionLocked() == false)
		{
			GameScene.setMode(menuSelection);

			if (GameScene.getMode() == GameScene.GAMEMODE_ENDLESS)
				textIndex = 192;
			else
				textIndex = Util.randomInt(0, 1) == 0 ? 196 : 194;

			startGameFlow();
		}
	}

	private void handleSpecialMenu()
	{
		switch (specialKeys[menuSelection])
		{
			//scroll list back to pause
			case 2:
			{
				int offset = font.lineHeight + font.lineSpacing;
				int h = SCREEN_H - offset * 2;

				scrollText = strings[48].toUpperCase().toCharArray();
				scrollLines = font.wrapLines(scrollText, SCREEN_W - 4);

				scrollPos = 0;
				scrollVisible = h / offset;

				if (scrollVisible > scrollLines.length)
				{
					scrollVisible = scrollLines.length;
				}

				setMenu(MENU_SCROLL, (byte) 4, 3, null, MENU_PAUSE);
				break;
			}
			case 168:
			{
				state = STATE_GAME;
				layoutMainScreen();
				break;
			}
			case 246:
			{
				setMenu(MENU_CONFIRM, (byte) 5, 247, confirmKeys, MENU_PAUSE);
				break;
			}
			case 261:
			{
				setMenu(MENU_CONFIRM, (byte) 5, 262, confirmKeys, MENU_PAUSE);
				break;
			}
		}
		GameScene.lastFrameTime = time;
	}

	private void handleConfirm() {

		if (confirmKeys[menuSelection] == 203)
		{
			switch (menuBack)
			{
				//exit
				case MENU_MAIN:
				{
					running = false;
					return;
				}
				case MENU_JUMP_LEVEL:
				{
					clearSaveData();
					gotoMenu(MENU_MAIN);
					menuSelection = 0;
					break;
				}
				case MENU_PAUSE:
				{
					if (menuTextKey == 262)
					{
						game.resetLevel();
						state = STATE_GAME;
						layoutMainScreen();
						return;
					}

					game.setPhase(MENU_MAIN);
					game.changeState(6, time);
					state = STATE_GAME;
					return;
				}
			}
			return;
		}

		if (confirmKeys[menuSelection] == 204)
		{
			gotoMenu(menuBack);
		}
	}

	private void paintScrollList(Graphics g)
	{
		int ty = (SCREEN_H - scrollVisible * (font.lineHeight + font.lineSpacing)) / 2;
		font.drawLines(g, scrollText, scrollLines, 2, ty, SCREEN_W - 4, Graphics.HCENTER | Graphics.TOP, scrollPos, scrollVisible);

		if (scrollPos != 0)
		{
			Util.drawBlinkArrowVertical(g, 90, 634, true, 0L);
		}

		if (scrollPos + scrollVisible < scrollLines.length)
		{
			Util.drawBlinkArrowVertical(g, 270, 634, false, 0L);
		}
	}

	private void handleScrollKey(char kCode)
	{
		switch (kCode)
		{
			case '\0':
			case '\u0002':
			case '5':
			{
				if (menuState == MENU_HTML)
				{
					try
					{
						openGameUrl();
						return;
					} catch (Exception e)
					{
						e.printStackTrace();
						return;
					}
				}
				break;
			}
			case '\u0001':
			{
				gotoMenu(menuBack);
				return;
			}
			case '\u0005':
			case '2':
			{
				if (--scrollPos < 0)
				{
					scrollPos = 0;
					return;
				}
				break;
			}
			case '\u0006':
			case '8':
			{
				if (++scrollPos > scrollLines.length - scrollVisible)
				{
					scrollPos = scrollLines.length - scrollVisible;
				}
				break;
			}
		}
	}

/*****************************[STATE GAME]*************************************/
	private void startGameFlow()
	{
		startGame();
	}

	private final void startGame()
	{
		//set loading message
		loading = true;

		unloadMenuAssets();
		loadGameAssets();

		resetGameScreen();
	}

	private static void handlePauseKey(char kCode)
	{
		if (kCode == '\u0002' || kCode == '\0' || kCode == '5')
		{
			state = STATE_GAME;
			game.start();
			loading = false;
			layoutMainScreen();
		}
	}

	private static void resetGameScreen()
	{
		//clear keyStates
		keypad.reset();

		clearRegions();

		addRegion(0, 0, SCREEN_W, SCREEN_H, 2, 1, -1, -1, -1, -1, 2);
	}

	private void loadGameAssets() {

		//get rid of any game or menu assets as much as possible
		Util.collectGarbage();

		progressMax = 12;
		progress = 0;

		updateProgress();

		//load game assets
		loadPlayAssets();
		loadCarAssets();

		//final cleanup
		Util.collectGarbage();
	}

	private final void loadPlayAssets() {

		//only load if not yet loaded
		if (!playAssetsLoaded)
		{
			//load play images
			imageSetA = new ResourceArchive(ResourceLoader.getInstance().loadBytes("play" + GameScene.getStage() + ".ajo"), 0, true);

			updateProgress();

			//pick a different stage set to use
			int extraStage = Util.randomInt(0, 3);

			if (extraStage >= GameScene.getStage()) extraStage++;

			imageSetB = new ResourceArchive(ResourceLoader.getInstance().loadBytes("play" + extraStage + ".ajo"), 0, true);

			updateProgress();

			tile0 = ResourceLoader.getInstance().loadImage("t0.png");

			updateProgress();

			tile1 = ResourceLoader.getInstance().loadImage("t1.png");

			updateProgress();

			background = ResourceLoader.getInstance().loadImage("bg.png");

			//load play sprites
			speedArchive = new ResourceArchive(ResourceLoader.getInstance().loadBytes("speed.ajo"), 0, true);

			updateProgress();

			numberArchive = new ResourceArchive(ResourceLoader.getInstance().loadBytes("number.ajo"), 0, true);

			//create game scene
			game = new GameScene();

			updateProgress();

			//set flag
			playAssetsLoaded = true;

			Util.collectGarbage();
		}
	}

	private final void loadCarAssets()
	{
		//only load if not yet loaded
		if (!carAssetsLoaded)
		{
			carSprites = new ResourceArchive[3];

			carSprites[0] = new ResourceArchive(ResourceLoader.getInstance().loadBytes("can.ajo"), 0, true);
			updateProgress();
			carSprites[1] = new ResourceArchive(ResourceLoader.getInstance().loadBytes("oil.ajo"), 0, true);
			updateProgress();
			carSprites[2] = new ResourceArchive(ResourceLoader.getInstance().loadBytes("fire.ajo"), 0, true);
			updateProgress();

			//load tile
			treeImage = ResourceLoader.getInstance().loadImage("tree" + (GameScene.getLevel() % 2) + ".png");
			updateProgress();

			//set flag
			carAssetsLoaded = true;
		}
	}

	private static void unloadAll(boolean full)
	{
		unloadCarAssets();
		unloadPlayAssets();

		Util.collectGarbage();
	}

	private static final void unloadCarAssets()
	{
		if (carAssetsLoaded)
		{
			GameScene.releaseBuffer();

			for (int i = 0; i < 3; i++)
				carSprites[i] = null;

			carSprites = null;
			treeImage = null;
			Util.collectGarbage();

			carAssetsLoaded = false;
		}
	}

	private static final void unloadPlayAssets()
	{
		if (playAssetsLoaded)
		{
			imageSetA = imageSetB = null;
			tile0 = tile1 = null;
			background = null;
			game = null;
			//release memory
			Util.collectGarbage();

			playAssetsLoaded = false;
		}
	}

/*****************************[SETTINGS]*************************************/
	public static void saveSettings()
	{
		saveBuffer[0] = (byte) langIndex;
		Mid.saveRecord("CarCrash", saveBuffer);
	}

/*
	[field order]
	0. language
	1. unlocked progress
	2.. records, 3 bytes each
*/
	private static boolean loadSettings()
	{
		DataInputStream dataInputStream = Mid.loadRecord("CarCrash");
		//if store exists
		if (dataInputStream != null)
		{
			//try to load data
			try
			{
				//read saved data
				dataInputStream.read(saveBuffer, 0, saveBuffer.length);
				langIndex = saveBuffer[0];

				return true;
			} catch (IOException e)
			{
				//if read fails, reset
				resetSettings();
				return false;
			}
		}

		//if store doesn't exist, create one
		resetSettings();

		return false;
	}

	public static int readRecordValue(int slot, int mode)
	{
		int idx = slot * 3 * 3 + mode * 3 + 2;

		return ((saveBuffer[idx] & 0x0000FF) << 16)
				+ ((saveBuffer[idx + 1] & 0x0000FF) << 8)
				+ (saveBuffer[idx + 2] & 0x0000FF);
	}

	public static void writeRecordValue(int slot, int mode, int value)
	{
		int idx = slot * 3 * 3 + mode * 3 + 2;

		saveBuffer[idx++] = (byte) ((value & 0x00FF0000) >> 16);
		saveBuffer[idx++] = (byte) ((value & 0x0000FF00) >> 8);
		saveBuffer[idx  ] = (byte)  (value & 0x000000FF);
	}

	private static void resetSettings()
	{
		langIndex = -1;
		saveBuffer[0] = (byte) langIndex;

		for (int i = 1; i < saveBuffer.length; i++)
			saveBuffer[i] = 0;

		saveSettings();
	}

	private static void clearSaveData()
	{
		for (int i = 1; i < saveBuffer.length; i++)
			saveBuffer[i] = 0;

		saveSettings();
	}

	private static boolean hasSavedProgress()
	{
		if (saveBuffer[1] > 0)
			return true;

		return false;
	}

	public final void pauseGame()
	{
		state = STATE_GAME_MENU;

		//clear keys to avoid stuck input
		GameScene.clearKeys();

		gotoMenu(MENU_PAUSE);
	}

	public final void showNotify() {

		if (loading == false)
		{
			keypad.reset();

			if ((state == STATE_GAME) && (game != null)) pauseGame();
		}
	}

	public final void hideNotify() {

		if (loading == false)
		{
			//clear keypad
			keypad.reset();

			if ((state == STATE_GAME) && (game != null)) pauseGame();

			pointer.reset();
		}
	}

/******************************[CONTROLLER]*********************************/
	private static boolean isLarger(int avaliable, int needed)
	{
		if (avaliable > needed)
			return true;

		return false;
	}

	private void paintScreenTooSmall(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		font.drawWrapped(g, strings[264], 0, 0, getWidth(), getHeight(), Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void paint(Graphics g) {

		if (running == false)
		{
			Util.fillColoredRect(g, 0, 0, SCREEN_W, SCREEN_H, 0xFF000000);
			return;
		}

		//paint current progress bar when loading
		if (loading)
		{
			paintLoading(g);

			//if progress is finished, stop loading (show results on next cycle)
			if (progress >= progressMax)
				loading = false;

			return;
		}

		if (screenTooSmall)
		{
			paintScreenTooSmall(g);
			return;
		}

		//render depending on state
		switch (state)
		{
			case STATE_LOAD_ADV:
			{
				paintLogoScreen(g);
				return;
			}

			case STATE_INTRO:
			{
				paintSplash(g);
				return;
			}

			case STATE_MENU:
			case STATE_GAME_MENU:
			{
				paintMenu(g);
				return;
			}

			case STATE_GAME:
			{
				game.render(g);
				break;
			}
		}
	}

	private void update()
	{
		time += 40;

		//check size
		screenTooSmall = isLarger(getWidth(), getHeight());

		if (screenTooSmall)
		{
			//strings are needed for the message
			if (strings == null)
			{
				if (langIndex == -1)
				{
					langIndex = 0;
					selectLanguage(langIndex, false);
					langIndex = -1;
				}
				else
				{
					selectLanguage(langIndex, false);
				}
			}

			//is playing game, push game to pause state
			if (state == STATE_GAME)
			{
				pausedBySize = true;
				hideNotify();
			}

			return;
		}

		//previous state is too small
		if (pausedBySize)
		{
			pausedBySize = false;
			showNotify();
		}

		//check pointer events
		processPointerEvents();

		//check key events
		processKeys();

		//depending on the state...
		switch (state)
		{
			case STATE_LOAD_ADV:
			{
				updateStage();
				return;
			}
			case STATE_INTRO:
			{
				if ((time - splashStart) > 3000L) { showMainMenu(); return; }

				break;
			}

			case STATE_MENU:
			{
				return;
			}

			case STATE_GAME:
			{
				boolean result = game.update(time);

				//game has ended
				if (!result)
				{
					byte endType = game.getPhase();

					loading = true;
					progressMax = 7;
					progress = 0;
					updateProgress();

					int selection = 0;

					if (endType == MENU_JUMP_SLOT)
					{
						if (game.hasMessage())
							selection = saveBuffer[1] / 3;
						else
							selection = GameScene.getLevel();

					} else if (endType == MENU_JUMP_MODE)
					{
						if (game.hasMessage())
							selection = saveBuffer[1] % 3;
						else
							selection = GameScene.getMode();
					}

					unloadAll(false);

					updateProgress();

					loadMenuAssets(true);

					updateProgress();

					state = STATE_MENU;
					loading = false;

					gotoMenu(endType);
					menuSelection = selection;
				}

				break;
			}

			case STATE_GAME_MENU:
				return;
		}
	}

	public final void runGameLoop()
	{
		//clear keypad
		keypad.reset();

		lastTick = System.currentTimeMillis();
		accumulator = 0;

		running = true;

		while (running)
		{
			updatedThisLoop = false;

			accumulator += frameDelta();

			//process update until there should be no accumulated update time left
			while (accumulator >= 40 && running)
			{
				updatedThisLoop = true;
				update();

				accumulator -= 40;
			}

			//only draw if frame has been updated
			if (updatedThisLoop)
			{
				repaint();
				serviceRepaints();
			}

			try
			{
				Thread.sleep(5L);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		//reset pointer input
		pointer.reset();

		shutdown();
	}

	private void shutdown() {

		//clean up memory
		keypad.reset();
		unloadAll(true);
		unloadMenuAssets();
	}

	private static long frameDelta()
	{
		long newTick = System.currentTimeMillis();

		long delta = newTick - lastTick;
		lastTick = newTick;

		totalElapsed += delta;

		//long pause: restore focus
		if (delta > 5000L)
		{
			Mid.canvas.showNotify();
		}

		//cap upper bound
		if (delta > 160L)
		{
			delta = 160L;
		}

		return delta;
	}

	private static void openGameUrl() throws Exception {

		Mid.instance.platformRequest(Mid.gameUrl);

		running = false;
		Mid.instance.destroyApp(true);
		Mid.instance.notifyDestroyed();
	}

	private static void addMenuButtons(boolean softButton, boolean midButton, boolean rightButton)
	{
		if (softButton)
		{
			addRegion(0, 614, 60, 26, 0, 1, -1, -1, -1, -1, 2);
		}

		if (rightButton)
		{
			addRegion(300, 614, 60, 26, 1, 1, -1, -1, -1, -1, 2);
		}
	}

	private static void layoutMainScreen()
	{
		//clear buttons
		clearRegions();

		//add new buttons
		addMenuButtons(true, false, true);

		addRegion(0, 213, 180, 213, 3, 1, -1, -1, -1, -1, 2);
		addRegion(180, 213, 180, 213, 4, 1, -1, -1, -1, -1, 2);
		addRegion(120, 0, 120, 213, 5, 1, -1, -1, -1, -1, 2);
		addRegion(120, 426, 120, 213, 6, 1, -1, -1, -1, -1, 2);
		addRegion(120, 213, 120, 213, 2, 1, -1, -1, -1, -1, 2);
	}

	/************************** POINTER/TOUCH EVENTS *******************************/

	public final void pointerPressed(int pX, int pY)
	{
		pointer.onPressed(pX, pY);
	}

	public final void pointerReleased(int pX, int pY)
	{
		pointer.onReleased(pX, pY);
	}

	public final void pointerDragged(int pX, int pY)
	{
		pointer.onDragged(pX, pY);
	}

	private void hitTestAndSelect(int pX, int pY, boolean type, byte state)
	{
		int h = findHitRegion(pX, pY, type, state);

		if (h != -1)
		{
			//should handle release only for enabled buttons
			if (hitRegions[h + 5] == 1) {
				for (int i = 0; i < pendingRegion.length; i++) {
					pendingRegion[i] = hitRegions[h + i];
				}
			}
		}
	}

	private static int findHitRegion(int pX, int pY, boolean isProg, byte state)
	{
		boolean found = false;
		int h = -1;

		int i = 0;
		while ((i < hitRegions.length) && (found == false))
		{
			if (isProg && (state == 0))
			{
				if (hitRegions[i + 4] == ACT_RELEASE)
				{
					found = true;
					h = i;
				}
			} else if (isProg && (state == 1))
			{
				if (hitRegions[i + 4] == ACT_PRESS)
				{
					found = true;
					h = i;
				}
			} else
			{
				if (
					(pX >= hitRegions[i + 0] &&  //more than x
					pX <  hitRegions[i + 0] + hitRegions[i + 2] && //less than x+w
					pY >= hitRegions[i + 1] && //more than y
					pY <  hitRegions[i + 1] + hitRegions[i + 3]) && //less than y+h
					hitRegions[i + 4] != ACT_NONE &&
					hitRegions[i + 4] != ACT_RELEASE &&
					hitRegions[i + 4] != ACT_PRESS)
				{
					//region is pressed
					found = true;
					h = i;
				}
			}

			//try next region
			i = i + 11;
		}

		return h;
	}

	private static boolean addRegion(int x, int y, int w, int h, int type, int locType, int pressAction, int pressCode, int releaseAction, int releaseCode, int enabled)
	{
		boolean added = false;

		int i = 0;
		while ((i < hitRegions.length) && (added == false))
		{
			if (hitRegions[i + 4] == ACT_NONE)
			{
				added = true;

				//add new region to this offset
				hitRegions[i + 0] = x; //x
				hitRegions[i + 1] = y; //y
				hitRegions[i + 2] = w; //w
				hitRegions[i + 3] = h; //h
				hitRegions[i + 4] = type; //type
				hitRegions[i + 5] = locType; //locType
				hitRegions[i + 6] = pressAction; //pressEvent
				hitRegions[i + 7] = pressCode; //pressCode
				hitRegions[i + 8] = releaseAction; //releaseEvent
				hitRegions[i + 9] = releaseCode; //releaseCode
				hitRegions[i + 10] = enabled; //enabled state
			}

			//try next region
			i = i + 11;
		}

		return added;
	}

	/**
	 * clear registered regions
	 */
	private static void clearRegions()
	{
		int i = 0;
		while (i < hitRegions.length)
		{
			hitRegions[i] = ACT_NONE;

			i = i + 1;
		}
	}

	//forward a touched region as key event
	private static void dispatchPointerAction(int eventType)
	{
		switch (eventType)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			{
				switch (pointer.action)
				{
					case 0: keypad.queue((byte) 0, (char) eventType); return;
					case 1: keypad.queue((byte) 1, (char) eventType); return;
				}
				return;
			}
		}
	}

	private void processPointerEvents() {

		if (pointer == null) return;

		while (pointer.hasEvent)
		{
			//fetch next pointer event
			pointer.poll();

			switch (pointer.action)
			{
				case 0: //pressed
				{
					//go thru the list to find which hit region has been pressed
					hitTestAndSelect(pointer.x, pointer.y, false, (byte) 2);

					//fire event
					firePendingAction();

					//clear after firing
					clearPending(pendingRegion[4]);
					break;
				}

				case 1: //released
				{
					hitTestAndSelect(pointer.x, pointer.y, false, (byte) 2);

					//fire event
					firePendingAction();

					//clear pointer event
					pointer.action = -1;

					break;
				}
				default:
				{
					continue;
				}
			}

			//reset atX/Y
			pointer.x = -1;
			pointer.y = -1;
		}
	}

	private static void clearPending(int eventType)
	{
		pendingRegion[4] = -1;
	}

	private void firePendingAction()
	{
		//only fire if a region is pending
		if (pendingRegion[4] != -1)
		{
			//save code
			int code = pendingRegion[4];

			//clear code
			pendingRegion[4] = -1;

			//process
			dispatchPointerAction(code);
		}
	}
}
