/*
 * Runs the whole game screen on a 128x160 canvas. gameLoop advances a fixed 40 ms update and
 * repaints. A top-level state picks the screen: 0 logo splash, 1 title splash, 2 menus, 3
 * gameplay, 4 pause menu. Key events are queued by the Keypad and drained each tick by
 * processKeys, which routes them by state and then by menuState. Loading runs on the loop thread
 * and sets the shared loading flag and progress counters, and redrawFrame forces a synchronous
 * repaint so the progress bar appears between asset loads. Assets, menu state and the save buffer
 * are static and shared, and the load and unload helpers are guarded by flags so repeated calls do
 * nothing.
 */
package z.veldator.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.veldator.j2me.util.BitmapFont;
import z.veldator.j2me.util.Keypad;
import z.veldator.j2me.util.ResourceLoader;
import z.veldator.j2me.util.Sprite;
import z.veldator.j2me.util.Utils;

public final class GameCanvas extends Canvas
{
	/**
	 * Top-level screen read by update, paint and handleGameKey; values 0 to 4 as listed above.
	 */
	public static byte state = 0;

	public static BitmapFont font;
	public static String[] strings;

	/**
	 * -1 means no language chosen yet; loadState reads it from save byte 0 and resetSave puts it
	 * back to -1.
	 */
	public static int language = -1;

	public static Keypad keypad;
	/**
	 * paintLoading draws the bar as 128 * progress / progressMax pixels wide, and paint clears
	 * loading once progress reaches progressMax.
	 */
	public static int progress = 0, progressMax = 0;
	public static boolean loading = false;

	/**
	 * Index of the first of two consecutive hint strings shown on the loading screen for menu 10;
	 * selectWeapon sets it to 192, 194 or 196.
	 */
	private int hintStart; 
	static
	{
		keypad = new Keypad("0^1^ABC2^DEF3^GHI4^JKL5^MNO\ufffd?^PQRS7^TUV8^WXYZ9^*^#");
		int[] indicatorColors =
		{
		    0xFFFFFF00, 0xFFFF0000
		};
	}

	public static Image zedImage, playxImage;
	/**
	 * 0 loads the logo images, 1 and 2 each show one image for 2 seconds, 3 loads the menu and
	 * picks the next screen.
	 */
	public static int splashStep = 0;
	public static long stepStart;

	public static Image splashImage = null;
	public static long splashStart;

	/**
	 * Current menu id as passed to gotoMenu or setMenuState; paintMenu and handleMenuKey switch on
	 * it to choose drawing and key handling.
	 */
	public static byte menuState = 0;

	public static Image menuTop, menuDown;

	private static boolean menuLoaded;

	public static int menuSelection = 0;
	/**
	 * Bit mask handed to paintHints: 0x01 and 0x10 draw a bottom-left hint, 0x02, 0x04 and 0x20 a
	 * bottom-right one.
	 */
	public static byte menuFlags = 0;
	public static boolean showLeftHints, showRightHints;

	/**
	 * Index into strings for the submenu title; -1 where no title is drawn.
	 */
	private int menuTitleIndex;
	/**
	 * Entries are indices into strings, not menu ids; a null array is used by screens that never
	 * read it.
	 */
	private short[] menuItems;
	/**
	 * Menu id that the back key and "no" answers return to; handleSubMenuKey ignores it when
	 * negative, and handleLanguageKey treats -1 as first start.
	 */
	private byte menuAction;
	/**
	 * String indices of the main menu entries, kept parallel to menuValues; gotoMenu drops the
	 * entry 4 and its value when the update setting is not ON.
	 */
	public static final short[] menuIds =
	{
		0, 85, 4, 2, 3, 6
	};
	// Menu state opened by each entry of menuIds
	public static final byte[] menuValues =
	{
		8, -1, 5, 3, 4, 12
	};
	/**
	 * String indices for the submenus; handleMainMenuSelect, selectPauseItem and handleConfirm
	 * compare against these exact values, so entries and their checks must change together.
	 */
	public static final short[] continueIds =
	{
		35, 34
	};
	public static final short[] levelIds =
	{
		103, 104, 105, 106, 107
	};
	public static final short[] vehicleIds =
	{
		109, 114, 115, 111, 113, 116
	};
	public static final short[] weaponIds =
	{
		127, 128, 129
	};
	public static final short[] pauseIds =
	{
		168, 261, 2, 246
	};
	/**
	 * handleConfirm treats 203 as yes and 204 as no.
	 */
	public static final short[] confirmIds =
	{
		203, 204
	};
	/**
	 * scrollPos, visibleLines, wrapChars and wrapLines hold one scrolling text page; they are
	 * filled by gotoMenu or selectPauseItem and read by paintTextPage and handleTextKey.
	 */
	int scrollPos;
	int visibleLines;
	char[] wrapChars;
	short[][] wrapLines;
	public static Sprite playerData, rivalData;
	public static Image tile0Image, tile1Image, backgroundImage, treeImage;
	public static Sprite speedData, numberData;
	public static Sprite[] vehicleData;
	public static Gameplay gameplay;
	private static boolean gameLoaded, vehiclesLoaded;
	/**
	 * Three bytes per value, three values per vehicle, six vehicles: 6 * 3 * 3 = 54 bytes;
	 * saveSize adds two header bytes for 56.
	 */
	public static final int vehicleSaveSize = vehicleIds.length * 3 * 3;
	public static final int saveSize = 2 + vehicleSaveSize;
	/**
	 * Byte 0 holds the language, byte 1 a progress counter read by hasSave and isSelectionLocked, and
	 * from offset 2 the 24-bit values of getSaveValue.
	 */
	static byte[] saveData = new byte[saveSize];
	public static long gameTime = 0L;
	public static boolean running = false, needsRepaint = false;
	public static long totalTime = 0L, lastTime;
	/**
	 * Milliseconds not yet consumed by 40 ms update ticks.
	 */
	public static int accumulator;

	public GameCanvas()
	{
		setFullScreen(true);
		loadFont();
	}

	private void setFullScreen(boolean fullScreen)
	{
		super.setFullScreenMode(fullScreen);
	}

	private static void loadFont()
	{
		if (font == null)
		{
			font = new BitmapFont(ResourceLoader.getInstance().loadBytes("font.ajo"), 0);
		}
	}

	private static void loadLanguage(int languageIndex, boolean saveNow)
	{
		language = languageIndex;
		// The file name is built from Mid.languageCodes; readStrings returns null on any failure,
		// leaving strings null.
		strings = readStrings("lang" + Mid.languageCodes[language] + ".dat");
		if (saveNow)
		{
			saveState();
		}
	}

	/**
	 * Splits the file at byte 10, which never occurs inside a multi-byte UTF-8 sequence, so each
	 * chunk decodes whole. Each line is uppercased, a trailing CR LF is cut, and ^ becomes a line
	 * break. Bytes after the last newline byte form the last line.
	 */
	private static String[] readStrings(String path)
	{
		try
		{
			byte[] bytes = ResourceLoader.getInstance().loadBytes(path);
			Vector vector = new Vector();
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int value;
			while ((value = stream.read()) != -1)
			{
				byteArrayOutputStream.write(value);
				if (value == 10)
				{
					vector.addElement(new String(byteArrayOutputStream.toByteArray(), "UTF-8").toUpperCase());
					byteArrayOutputStream.reset();
				}
			}
			if (byteArrayOutputStream.size() > 0)
			{
				vector.addElement(new String(byteArrayOutputStream.toByteArray(), "UTF-8").toUpperCase());
			}
			String[] tmp = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++)
			{
				tmp[i] = (String) vector.elementAt(i);
				if (tmp[i].endsWith("\r\n"))
				{
					tmp[i] = tmp[i].substring(0, tmp[i].length() - 2);
				}
				tmp[i] = Utils.replace(tmp[i], "^", "\n");
			}
			return tmp;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public final void keyPressed(int keyCode)
	{
		keypad.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		keypad.keyReleased(keyCode);
	}

	/**
	 * Drains every queued key event each tick; eventType 0 is a press and 1 a release.
	 */
	private void processKeys()
	{
		if (keypad == null)
		{
			return;
		}
		char key;
		while (keypad.hasEvent)
		{
			key = keypad.nextKey();
			switch (keypad.eventType)
			{
				case 0:
					handleGameKey(key);
					break;
				case 1:
					handleGameKeyRelease(key);
					break;
				// Other event types continue the loop without the reset below, leaving eventType
				// as the keypad set it.
				default:
					continue;
			}
			keypad.eventType = -100;
		}
	}

	/**
	 * Both menu states, 2 and 4, share handleMenuKey; on the title splash, '5' or codes 0 and 2
	 * jump straight to the main menu.
	 */
	private void handleGameKey(char c)
	{
		switch (state)
		{
			case 1:
				if (c == '5' || c == 0 || c == 2)
				{
					enterMenu();
				}
				break;
			case 2:
				handleMenuKey(c);
				break;
			case 3:
				Gameplay.keyPressed(c);
				break;
			case 4:
				handleMenuKey(c);
				break;
		}
	}

	private static void handleGameKeyRelease(char c)
	{
		switch (state)
		{
			case 3:
				Gameplay.keyReleased(c);
				break;
		}
	}

	/**
	 * Advances progress one step and paints at once. The elapsedMillis call moves lastTime
	 * forward, so the loading time is not later counted as game ticks by gameLoop.
	 */
	private void redrawFrame()
	{
		if (loading)
		{
			progress++;
			elapsedMillis();
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * For menu 10 in state 2 this is the pre-game screen: it shows a hint pair, and once both
	 * asset groups are loaded it blinks strings[241] in place of the bar until handleLoadingKey
	 * starts play.
	 */
	private void paintLoading(Graphics graphics)
	{
		Utils.fillRect(graphics, 0, 0, 128, 160, 0);
		boolean drawBar = true;
		if (menuState == 10 && state == 2)
		{
			// Here height is the room between the top line and two font lines from the
			// bottom; with font.height 8 it is 160 - 16 - 12 = 132.
			int x = 0, y = font.height + 4, height = 160 - font.height * 2 - y;
			String text = strings[hintStart] + Gameplay.hintSeparator + strings[hintStart + 1];
			int lineCount = font.drawText(graphics, text, 10, y, 108, height, 6).length;
			// Centers the heading in the space left under the hint. With 4 hint lines of height 8:
			// y = 12 + (132 - 32) / 2 - 8 = 54.
			y += (height - lineCount * font.height) / 2 - font.height;
			GameCanvas.font.drawString(graphics, strings[191], 64, y, 3);
			if (gameLoaded && vehiclesLoaded)
			{
				drawBar = false;
				if ((gameTime / 500L) % 2L == 0L)
				{
					GameCanvas.font.drawString(graphics, strings[241], 64, 160 - font.height, 3);
				}
			}
		}
		if (drawBar)
		{
			graphics.setColor(0xCCCCCC);
			int y = 160 - font.height;
			graphics.fillRect(0, y, 128, 1);
			graphics.setColor(0x95ED03);
			// For example, progress 3 of 12 gives a bar 32 pixels wide.
			graphics.fillRect(0, y, 128 * progress / progressMax, 1);
		}
	}

	private void loadSplashImages()
	{
		// progressMax is 2 to match the two redrawFrame calls below.
		loading = true;
		progressMax = 2;
		progress = 0;
		redrawFrame();
		ResourceLoader.getInstance();
		zedImage = ResourceLoader.loadImage("zed.png");
		redrawFrame();
		ResourceLoader.getInstance();
		playxImage = ResourceLoader.loadImage("playx.png");
		loading = false;
	}

	private static void unloadSplashImages()
	{
		zedImage = null;
		playxImage = null;
		Utils.gc();
	}

	private static void paintSplash(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		switch (splashStep)
		{
			case 1:
				graphics.drawImage(zedImage, 64, 80, 3);
				break;
			case 2:
				graphics.drawImage(playxImage, 64, 80, 3);
				break;
		}
	}

	private static void advanceSplash(int step)
	{
		stepStart = gameTime;
		splashStep += step;
	}

	/**
	 * Step 3 sets progress to 0 of 5 and has loadMenuImages(true) reuse those counters. With a
	 * saved language it reloads it and shows the title splash; otherwise it picks language 0 and
	 * opens the language list directly in state 2.
	 */
	private void updateSplash()
	{
		switch (splashStep)
		{
			case 0:
				loadSplashImages();
				advanceSplash(1);
				break;
			case 1:
			case 2:
				if (gameTime - stepStart > 2000L)
				{
					advanceSplash(1);
				}
				break;
			case 3:
			{
				loading = true;
				progressMax = 5;
				progress = 0;
				redrawFrame();
				unloadSplashImages();
				redrawFrame();
				loadMenuImages(true);
				loadState();
				if (language != -1)
				{
					loadLanguage(language, true);
					enterSplash();
					gotoMenu((byte) 0);
				}
				else
				{
					language = 0;
					loadLanguage(language, true);
					gotoMenu((byte) 1);
					state = 2;
				}
				loading = false;
				break;
			}
		}
	}

	private static void loadSplashScreen()
	{
		loading = true;
		progressMax = 1;
		ResourceLoader.getInstance();
		splashImage = ResourceLoader.loadImage("splash.png");
		loading = false;
	}

	private void enterSplash()
	{
		loadSplashScreen();
		splashStart = gameTime;
		state = 1;
	}

	private void enterMenu()
	{
		state = 2;
		gotoMenu((byte) 0);
	}

	private static void paintSplashScreen(Graphics graphics)
	{
		graphics.drawImage(splashImage, 0, 0, 0x14);
		// Integer division by 500 makes the text visible for 500 ms and hidden for the next 500
		// ms.
		if ((gameTime / 500L) % 2L == 0L)
		{
			font.drawString(graphics, strings[241], 64, 160 - font.height * 2, 0x21);
		}
	}

	/**
	 * With keepLoading true the caller already owns the loading flag and counters, so they are
	 * left untouched. The splash image is loaded only if missing. The keypad reset drops keys
	 * pressed while loading.
	 */
	private void loadMenuImages(boolean keepLoading)
	{
		if (menuLoaded)
		{
			return;
		}
		if (!keepLoading)
		{
			loading = true;
			progressMax = 4;
			progress = 0;
		}
		redrawFrame();
		if (splashImage == null)
		{
			ResourceLoader.getInstance();
			splashImage = ResourceLoader.loadImage("splash.png");
		}
		redrawFrame();
		ResourceLoader.getInstance();
		menuTop = ResourceLoader.loadImage("menutop.png");
		redrawFrame();
		ResourceLoader.getInstance();
		menuDown = ResourceLoader.loadImage("menudown.png");
		menuLoaded = true;
		if (!keepLoading)
		{
			loading = false;
		}
		Utils.gc();
		keypad.reset();
	}

	private static void unloadMenuImages()
	{
		splashImage = null;
		menuTop = null;
		menuDown = null;
		if (menuLoaded)
		{
			Utils.gc();
			menuLoaded = false;
		}
	}

	/**
	 * Builds the menu for id. setMenuState zeroes menuSelection, so any preselection is assigned
	 * afterwards.
	 */
	private void gotoMenu(byte id)
	{
		int selection = 0;
		short[] items;
		byte[] _menuValues;
		switch (id)
		{
			case 0:
				items = menuIds;
				_menuValues = menuValues;
				// When the entry 4 is removed, the loop copies the other entries in order, so
				// indices after it shift down by one.
				if (!Mid.updateSetting.toUpperCase().equals("ON"))
				{
					items = new short[menuIds.length - 1];
					_menuValues = new byte[menuValues.length - 1];
					int j = 0;
					for (int i = 0; i < menuIds.length; i++)
					{
						if (menuIds[i] != 4)
						{
							_menuValues[j] = menuValues[i];
							items[j++] = menuIds[i];
						}
					}
				}
				// Preselect the entry that leads to the menu being left
				for (int i = 0; i < _menuValues.length; ++i)
				{
					// For example, coming back from menu 3 finds value 3 at index 3, or at index 2
					// when the entry 4 was removed.
					if (_menuValues[i] == menuState)
					{
						selection = i;
						break;
					}
				}
				setMenuState(id, (byte) 1, -1, items, (byte) -1);
				menuSelection = selection;
				break;
			case 1:
				setMenuState(id, (byte) 0x1, -1, null, (byte) -1);
				break;
			case 3:
			case 4:
			{
				// selection is reused here as the pixel height of the text area; visibleLines is
				// how many lines fit, capped at the wrapped line count.
				selection = 160 - (font.height + font.spacing) * 2;
				wrapChars = (strings[id == 4 ? 47 : 48]).toUpperCase().toCharArray();
				wrapLines = font.wrap(wrapChars, 124);
				if (id == 4)
				{
					Utils.replaceChars(wrapChars, 0, wrapChars.length, "X.X.X", Mid.version);
				}
				scrollPos = 0;
				visibleLines = (selection / (font.height + font.spacing));
				if (visibleLines > wrapLines.length)
				{
					visibleLines = wrapLines.length;
				}
				setMenuState(id, (byte) 0x4, 0x3, null, (byte) 0);
				break;
			}
			case 5:
			{
				selection = 160 - (font.height + font.spacing) * 2;
				wrapChars = (strings[208]).toUpperCase().toCharArray();
				wrapLines = font.wrap(wrapChars, 124);
				scrollPos = 0;
				visibleLines = (selection / (font.height + font.spacing));
				if (visibleLines > wrapLines.length)
				{
					visibleLines = wrapLines.length;
				}
				setMenuState(id, (byte) 0x5, 0x3, null, (byte) 0);
				break;
			}
			case 6:
				setMenuState(id, (byte) 0x5, 0x5, null, (byte) 0);
				break;
			case 7:
				setMenuState(id, (byte) 0x5, 0x50, continueIds, (byte) 0);
				break;
			case 8:
				setMenuState(id, (byte) 0x5, 0x4D, levelIds, (byte) 0);
				break;
			case 9:
				setMenuState(id, (byte) 0x5, 0x4A, vehicleIds, (byte) 8);
				break;
			case 10:
				setMenuState(id, (byte) 0x5, 0xF5, weaponIds, (byte) 9);
				break;
			case 11:
				setMenuState(id, (byte) 0x1, 0xA9, pauseIds, (byte) -1);
				break;
			default:
				System.out.println("NOT DEFINED goto menu! id:" + id);
				break;
		}
	}

	/**
	 * Always resets menuSelection to 0.
	 */
	private void setMenuState(byte newState, byte newFlags, int titleIndex, short[] items, byte action)
	{
		menuState = newState;
		menuFlags = newFlags;
		menuTitleIndex = titleIndex;
		menuItems = items;
		menuAction = action;
		menuSelection = 0;
	}

	/**
	 * During loading only clears the screen. Menu 0 shows the full splash image, text and confirm
	 * screens stay black, and the others draw the top bar plus the bottom bar anchored BOTTOM|LEFT
	 * at y 160.
	 */
	private static void paintMenuBackground(Graphics graphics)
	{
		Utils.fillRect(graphics, 0, 0, 128, 160, 0);
		if (loading)
		{
			return;
		}
		Image image;
		int x, y, anchor;
		if (menuState == 0)
		{
			image = splashImage;
			x = 0;
			y = 0;
			anchor = 0;
		}
		else if (menuState == 11 || menuState == 12 || menuState == 4 || menuState == 3)
		{
			return;
		}
		else if (menuState == 5)
		{
			return;
		}
		else
		{
			graphics.drawImage(menuTop, 0, 0, 0);
			image = menuDown;
			x = 0;
			y = 160;
			anchor = 36;
		}
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * Returns the top y that centers itemCount rows between the bars, or in a fixed band when no
	 * bars are loaded. With height 8 and spacing 2, three rows need 28 px: 30 + (105 - 28) / 2 =
	 * 68 without bars, and 20 + (160 - 20 - 20 - 28) / 2 = 66 with 20 px bars.
	 */
	private static int menuItemY(int itemCount)
	{
		int y = itemCount * (font.spacing + font.height) - font.spacing;
		if (menuTop == null)
		{
			return 0x1E + (0x69 - y) / 2;
		}
		else
		{
			int height = menuTop.getHeight();
			y = height + (0xA0 - height - menuDown.getHeight() - y) / 2;
		}
		return y;
	}

	public static void paintHints(Graphics graphics, int flags)
	{
		graphics.setClip(0, 0, 128, 160);
		// Both flags are forced on here, so only the bits in flags decide what is drawn; hints
		// sharing a corner are drawn at the same spot.
		showLeftHints = true;
		showRightHints = true;
		if ((flags & 0x01) == 0x01 && showLeftHints)
		{
			font.drawString(graphics, strings[137], 0, 160, 36);
		}
		if ((flags & 0x10) == 0x10 && showLeftHints)
		{
			font.drawString(graphics, strings[203], 0, 160, 36);
		}
		if ((flags & 0x20) == 0x20 && showRightHints)
		{
			font.drawString(graphics, strings[204], 128, 160, 40);
		}
		if ((flags & 0x02) == 0x02 && showRightHints)
		{
			font.drawString(graphics, strings[205], 128, 160, 40);
		}
		if ((flags & 0x04) == 0x04 && showRightHints)
		{
			font.drawString(graphics, strings[138], 128, 160, 40);
		}
	}

	private final void paintMenu(Graphics graphics)
	{
		paintMenuBackground(graphics);
		graphics.setClip(0, 0, 128, 160);
		switch (menuState)
		{
			case 0:
				paintMainMenu(graphics);
				break;
			case 1:
				paintLanguageList(graphics);
				break;
			case 3:
			case 4:
			case 5:
				paintTextPage(graphics);
				break;
			case 10:
				// No break: menu 10 draws its info lines and then falls into the shared item list.
				paintInfo(graphics);
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
				paintMenuItems(graphics);
				break;
			default:
				System.out.println("todo menu paint." + "menuState : " + menuState);
				break;
		}
		paintHints(graphics, menuFlags);
	}

	/**
	 * Wraps the title at the top and centers each item at x 64. The selected item gets arrows just
	 * outside its text width, dim ones when isSelectionLocked reports it locked.
	 */
	private void paintMenuItems(Graphics graphics)
	{
		font.drawText(graphics, strings[menuTitleIndex], 1, font.height, 126, 160, 17);
		int index = 0;
		int count = menuItems.length;
		int lineHeight = font.height + font.spacing;
		int itemY = menuItemY(count) + font.height / 2;
		int textWidth;
		while (index < count)
		{
			textWidth = font.drawString(graphics, strings[menuItems[index]], 64, itemY, 3);
			if (index == menuSelection)
			{
				if (isSelectionLocked())
				{
					Utils.drawDimArrow(graphics, 64 - textWidth / 2 - 2, itemY, false, gameTime);
					Utils.drawDimArrow(graphics, 64 + textWidth / 2 + 1, itemY, true, gameTime);
				}
				else
				{
					Utils.drawArrow(graphics, 64 - textWidth / 2 - 2, itemY, false, gameTime);
					Utils.drawArrow(graphics, 64 + textWidth / 2 + 1, itemY, true, gameTime);
				}
			}
			index++;
			itemY += lineHeight;
		}
	}

	/**
	 * Returns true when the selection is beyond the unlocked progress in save byte 1. In menu 9
	 * with byte 1 = 4, 4 / 3 = 1, so rows 0 and 1 pass and row 2 returns true.
	 */
	private static boolean isSelectionLocked()
	{
		byte level = saveData[1];
		switch (menuState)
		{
			case 9:
				if (level / 3 < menuSelection)
				{
					return true;
				}
				break;
			case 10:
				// In menu 10 with byte 1 = 4 and vehicle 1, rows 0 (3) and 1 (4) pass and row 2
				// (5) returns true.
				if (level < Gameplay.getVehicle() * 3 + menuSelection)
				{
					return true;
				}
				break;
		}
		return false;
	}

	private void handleMenuKey(char c)
	{
		// Loading while in a menu means the pre-game screen is up, so a confirm key starts the
		// game.
		if (loading)
		{
			handleLoadingKey(c);
			return;
		}
		switch (menuState)
		{
			case 0:
				handleMainMenuSelect(c);
				break;
			case 1:
				handleLanguageKey(c);
				break;
			case 3:
			case 4:
			case 5:
				handleTextKey(c);
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				handleSubMenuKey(c);
				break;
			default:
				handleSubMenuKey(c);
				System.out.println("todo menu keypress. " + "menuState : " + menuState);
				break;
		}
	}

	/**
	 * Codes 0, 2 and '5' confirm and 1 goes back; 6/'8' and 5/'2' move the selection, clamped to
	 * the list ends. Afterwards menus 9 and 10 set hint bit 0x01 when the selection is unlocked
	 * and clear it when locked.
	 */
	private void handleSubMenuKey(char c)
	{
		switch (c)
		{
			case 0:
			case 2:
			case '5':
				switch (menuState)
				{
					case 7:
						selectContinueItem();
						break;
					case 8:
						selectLevel();
						break;
					case 9:
						selectVehicle();
						break;
					case 10:
						selectWeapon();
						break;
					case 11:
						selectPauseItem();
						break;
					case 12:
						handleConfirm();
						break;
					default:
						System.out.println("TODO in processSubMenu. menuState:" + menuState);
						break;
				}
				break;
			case 1:
				if (menuAction >= 0)
				{
					gotoMenu(menuAction);
				}
				break;
			case 6:
			case '8':
				menuSelection++;
				if (menuSelection >= menuItems.length)
				{
					menuSelection = menuItems.length - 1;
				}
				break;
			case 5:
			case '2':
				menuSelection--;
				if (menuSelection < 0)
				{
					menuSelection = 0;
				}
				break;
		}
		if (menuState == 9 || menuState == 10)
		{
			menuFlags = (byte) (isSelectionLocked() ? menuFlags & ~0x01 : menuFlags | 0x01);
		}
	}

	/**
	 * Lists Mid.languageNames and puts arrows around the current language.
	 */
	private void paintLanguageList(Graphics graphics)
	{
		font.drawString(graphics, strings[85], 64, font.height, 17);
		int count = Mid.languageNames.length;
		int y = menuItemY(count) + font.height / 2;
		int textWidth;
		for (int i = 0; i < count; y += font.height + font.spacing)
		{
			textWidth = font.drawString(graphics, Mid.languageNames[i], 64, y, 3);
			if (language == i)
			{
				Utils.drawArrow(graphics, 64 - textWidth / 2 - 8, y, false, gameTime);
				Utils.drawArrow(graphics, 64 + textWidth / 2 + 8, y, true, gameTime);
			}
			++i;
		}
	}

	/**
	 * Up and down change language directly, clamped to Mid.languageIds. Confirm reloads the
	 * strings and saves. With menuAction -1 (first start) it goes to the title splash and back is
	 * ignored; otherwise it returns to menuAction with row 1 selected.
	 */
	private void handleLanguageKey(char c)
	{
		switch (c)
		{
			case 0:
			case 2:
			case '5':
				loadLanguage(language, true);
				if (menuAction == -1)
				{
					enterSplash();
					return;
				}
				break;
			case 1:
				if (menuAction == -1)
				{
					return;
				}
				language = saveData[0];
				break;
			case '8':
			case 6:
				language++;
				if (language >= Mid.languageIds.length)
				{
					language = Mid.languageIds.length - 1;
					return;
				}
				return;
			case '2':
			case 5:
				language--;
				if (language < 0)
				{
					language = 0;
					return;
				}
				return;
			default:
				return;
		}
		gotoMenu(menuAction);
		menuSelection = 1;
	}

	/**
	 * The main menu shows one entry at a time in a black band above the bottom; arrows appear only
	 * on sides that have more entries.
	 */
	private void paintMainMenu(Graphics graphics)
	{
		graphics.setColor(0);
		int height = font.height * 2;
		int y = 160 - font.height * 2 - height;
		graphics.fillRect(0, y, 128, height);
		y += font.height;
		font.drawString(graphics, strings[menuItems[menuSelection]], 64, y, 3);
		if (menuSelection > 0)
		{
			Utils.drawArrow(graphics, 6, y, true, gameTime);
		}
		if (menuSelection < menuItems.length - 1)
		{
			Utils.drawArrow(graphics, 122, y, false, gameTime);
		}
	}

	private void handleMainMenuSelect(char c)
	{
		switch (c)
		{
			case 0:
			case 2:
			case '5':
				// The switch is on the entry's string index, which also names the target.
				short entry = menuItems[menuSelection];
				switch (entry)
				{
					case 0:
						// With progress in the save the entry goes to menu 7, which offers
						// clearing; otherwise straight to menu 8.
						if (hasSave())
						{
							gotoMenu((byte) 0x07);
						}
						else
						{
							gotoMenu((byte) 0x08);
						}
						break;
					case 85:
						// Action 0 makes confirm and back in the language list return to the main
						// menu.
						setMenuState((byte) 1, (byte) 5, -1, null, (byte) 0);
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
						// Action 0 makes a yes answer end the game loop.
						setMenuState((byte) 12, (byte) 5, 73, confirmIds, (byte) 0);
						break;
					default:
						System.out.println(strings[entry] + " not implement yet!");
						break;
				}
				break;
			case '6':
			case 4:
				menuSelection++;
				if (menuSelection >= menuItems.length)
				{
					menuSelection = menuItems.length - 1;
					return;
				}
				break;
			case '4':
			case 3:
				menuSelection--;
				if (menuSelection < 0)
				{
					menuSelection = 0;
					return;
				}
				break;
		}
	}

	/**
	 * In menu 7, row 1 asks for confirmation with action 7, which clears the save; any other row
	 * goes to menu 8.
	 */
	private void selectContinueItem()
	{
		if (menuSelection == 1)
		{
			setMenuState((byte) 12, (byte) 5, 72, confirmIds, (byte) 7);
		}
		else
		{
			gotoMenu((byte) 8);
		}
	}

	private void selectLevel()
	{
		// The row picked in menu 8 becomes the level passed to Gameplay, then menu 9 opens.
		Gameplay.setLevel(menuSelection);
		gotoMenu((byte) 9);
	}

	private void selectVehicle()
	{
		// Locked rows do nothing; otherwise the row becomes the vehicle and menu 10 opens.
		if (!isSelectionLocked())
		{
			Gameplay.setVehicle(menuSelection);
			gotoMenu((byte) 10);
		}
	}

	/**
	 * Shows the stored 24-bit value for the current vehicle and row, and the target score from
	 * Gameplay.targetScores.
	 */
	private static void paintInfo(Graphics graphics)
	{
		int y = menuTop.getHeight() + 2;
		font.drawString(graphics, strings[25] + getSaveValue(Gameplay.getVehicle(), menuSelection), 1, y, 20);
		y = 160 - menuDown.getHeight() - 1;
		font.drawString(graphics, strings[19] + Gameplay.targetScores[Gameplay.getVehicle()][menuSelection], 128, y, 40);
	}

	/**
	 * Stores the weapon and chooses the hint pair: 192 for weapon 2, otherwise 194 or 196 at
	 * random. It then loads the game assets behind the loading screen.
	 */
	private void selectWeapon()
	{
		if (!isSelectionLocked())
		{
			Gameplay.setWeapon(menuSelection);
			if (Gameplay.getWeapon() == 2)
			{
				hintStart = 192;
			}
			else
			{
				hintStart = Utils.random(0, 1) == 0 ? 196 : 194;
			}
			loadGame();
		}
	}

	/**
	 * Handles the pause menu: 168 resumes play, 2 opens a text page that returns to menu 11, and
	 * 261 or 246 open confirmations whose titles 262 or 247 handleConfirm later checks.
	 */
	private void selectPauseItem()
	{
		int height = 160 - (font.height + font.spacing) * 2;
		switch (pauseIds[menuSelection])
		{
			case 2:
				wrapChars = (strings[48]).toUpperCase().toCharArray();
				wrapLines = font.wrap(wrapChars, 124);
				scrollPos = 0;
				visibleLines = (height / (font.height + font.spacing));
				if (visibleLines > wrapLines.length)
				{
					visibleLines = wrapLines.length;
				}
				setMenuState((byte) 3, (byte) 4, 3, null, (byte) 0x0B);
				break;
			case 246:
				setMenuState((byte) 0x0C, (byte) 0x05, 247, confirmIds, (byte) 0x0B);
				break;
			case 261:
				setMenuState((byte) 0x0C, (byte) 0x05, 262, confirmIds, (byte) 0x0B);
				break;
			case 168:
				state = 3;
				break;
		}
		Gameplay.menuTime = gameTime;
	}

	/**
	 * A 204 answer goes back to menuAction. A 203 answer acts on menuAction: 0 stops the loop, 7
	 * clears progress and returns to the main menu, and 11 restarts the level when the title is
	 * 262, else hands Gameplay state 6 with nextMenu 0.
	 */
	private void handleConfirm()
	{
		if (confirmIds[menuSelection] == 203)
		{
			switch (menuAction)
			{
				case 0:
					running = false;
					return;
				case 7:
					clearSave();
					gotoMenu((byte) 0);
					menuSelection = 0;
					break;
				case 11:
					if (menuTitleIndex == 262)
					{
						gameplay.restart();
						state = 3;
						return;
					}
					gameplay.nextMenu = 0;
					gameplay.setState(6, gameTime);
					state = 3;
					break;
			}
		}
		else if (confirmIds[menuSelection] == 204)
		{
			gotoMenu(menuAction);
		}
	}

	private void paintTextPage(Graphics graphics)
	{
		// Centers the visible block vertically; arrows show only when more text lies above or
		// below.
		int itemY = (160 - visibleLines * (font.height + font.spacing)) / 2;
		font.drawLines(graphics, wrapChars, wrapLines, 2, itemY, 124, 17, scrollPos, visibleLines);
		if (scrollPos != 0)
		{
			Utils.drawScrollArrow(graphics, 60, 154, true, 0L);
		}
		if (scrollPos + visibleLines < wrapLines.length)
		{
			Utils.drawScrollArrow(graphics, 68, 154, false, 0L);
		}
	}

	private void handleTextKey(char c)
	{
		switch (c)
		{
			case '2':
			case 5:
				scrollPos--;
				if (scrollPos < 0)
				{
					scrollPos = 0;
					return;
				}
				break;
			case '8':
			case 6:
				scrollPos++;
				// visibleLines never exceeds wrapLines.length, so this upper bound is never
				// negative.
				if (scrollPos > wrapLines.length - visibleLines)
				{
					scrollPos = wrapLines.length - visibleLines;
				}
				break;
			case 1:
				gotoMenu(menuAction);
				break;
			case 0:
			case 2:
			case '5':
				// Only the menu 5 text page acts on confirm, by opening the platform URL.
				if (menuState == 5)
				{
					try
					{
						openPlatformUrl();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				break;
		}
	}

	private void loadGame()
	{
		unloadMenuAndLoadGame();
	}

	/**
	 * loading stays true afterwards; handleLoadingKey clears it on a confirm key.
	 */
	private void unloadMenuAndLoadGame()
	{
		loading = true;
		unloadMenuImages();
		loadGameAssets();
		clearKeys();
	}

	private static void handleLoadingKey(char c)
	{
		// Codes 2 and 0 and '5' start the game.
		if (c == 2 || c == 0 || c == '5')
		{
			state = 3;
			gameplay.start();
			loading = false;
		}
	}

	private static void clearKeys()
	{
		keypad.reset();
	}

	private void loadGameAssets()
	{
		Utils.gc();
		progressMax = 12;
		progress = 0;
		redrawFrame();
		loadLevelAssets();
		loadVehicleAssets();
		Utils.gc();
	}

	private final void loadLevelAssets()
	{
		if (!gameLoaded)
		{
			playerData = new Sprite(ResourceLoader.getInstance().loadBytes("play" + Gameplay.getLevel() + ".ajo"), 0, true);
			redrawFrame();
			// Values at or above the current level are shifted up by one, so the rival never loads
			// the player's file; for example, level 2 with 2 gives 3.
			int index = Utils.random(0, 3);
			if (index >= Gameplay.getLevel())
			{
				index++;
			}
			rivalData = new Sprite(ResourceLoader.getInstance().loadBytes("play" + index + ".ajo"), 0, true);
			redrawFrame();
			ResourceLoader.getInstance();
			tile0Image = ResourceLoader.loadImage("t0.png");
			redrawFrame();
			ResourceLoader.getInstance();
			tile1Image = ResourceLoader.loadImage("t1.png");
			redrawFrame();
			ResourceLoader.getInstance();
			backgroundImage = ResourceLoader.loadImage("bg.png");
			speedData = new Sprite(ResourceLoader.getInstance().loadBytes("speed.ajo"), 0, true);
			redrawFrame();
			numberData = new Sprite(ResourceLoader.getInstance().loadBytes("number.ajo"), 0, true);
			gameplay = new Gameplay();
			redrawFrame();
			gameLoaded = true;
			Utils.gc();
		}
	}

	private final void loadVehicleAssets()
	{
		if (!vehiclesLoaded)
		{
			vehicleData = new Sprite[3];
			vehicleData[0] = new Sprite(ResourceLoader.getInstance().loadBytes("can.ajo"), 0, true);
			redrawFrame();
			vehicleData[1] = new Sprite(ResourceLoader.getInstance().loadBytes("oil.ajo"), 0, true);
			redrawFrame();
			vehicleData[2] = new Sprite(ResourceLoader.getInstance().loadBytes("fire.ajo"), 0, true);
			redrawFrame();
			ResourceLoader.getInstance();
			// The vehicle's parity picks the image: even vehicles use tree0, odd ones tree1.
			treeImage = ResourceLoader.loadImage("tree" + Gameplay.getVehicle() % 2 + ".png");
			redrawFrame();
			vehiclesLoaded = true;
		}
	}

	/**
	 * Vehicle assets go first so Gameplay.release runs while gameplay still exists.
	 */
	private static void unloadAll(boolean forceUnload)
	{
		unloadVehicleAssets();
		unloadLevelAssets();
		Utils.gc();
	}

	private static final void unloadVehicleAssets()
	{
		if (vehiclesLoaded)
		{
			Gameplay.release();
			for (int i = 0; i < 3; i++)
			{
				vehicleData[i] = null;
			}
			vehicleData = null;
			treeImage = null;
			Utils.gc();
			vehiclesLoaded = false;
		}
	}

	private static final void unloadLevelAssets()
	{
		if (gameLoaded)
		{
			playerData = null;
			rivalData = null;
			tile0Image = null;
			tile1Image = null;
			backgroundImage = null;
			gameplay = null;
			Utils.gc();
			gameLoaded = false;
		}
	}

	/**
	 * Copies the current language into byte 0 before handing the whole buffer to Mid.saveRecord.
	 */
	public static void saveState()
	{
		saveData[0] = (byte) language;
		Mid.saveRecord("CarCrash", saveData);
	}

	/**
	 * A missing record or read error calls resetSave, which also writes the blank buffer, and
	 * returns false.
	 */
	private static boolean loadState()
	{
		DataInputStream stream = Mid.loadRecord("CarCrash");
		if (stream != null)
		{
			try
			{
				stream.read(saveData, 0, saveData.length);
				language = saveData[0];
			}
			catch (IOException ex)
			{
				resetSave();
				return false;
			}
		}
		else
		{
			resetSave();
			return false;
		}
		return true;
	}

	/**
	 * Reads a 24-bit big-endian value at offset index1 * 9 + index2 * 3 + 2; vehicle 1, weapon 2
	 * uses bytes 17 to 19.
	 */
	public static int getSaveValue(int index1, int index2)
	{
		index1 = index1 * 3 * 3 + index2 * 3 + 2;
		return ((saveData[index1] & 0xFF) << 16) + ((saveData[index1+1] & 0xFF) << 8) + (saveData[index1+2] & 0xFF);
	}

	/**
	 * Writes only the low 24 bits of value, in the layout getSaveValue reads.
	 */
	public static void setSaveValue(int index1, int index2, int value)
	{
		index1 = index1 * 3 * 3 + index2 * 3 + 2;
		saveData[index1++] = (byte) ((value & 0xff0000) >> 16);
		saveData[index1++] = (byte) ((value & 0xff00) >> 8);
		saveData[index1++] = (byte) (value & 0xff);
	}

	private static void resetSave()
	{
		language = -1;
		saveData[0] = (byte) language;
		for (int i = 1; i < saveData.length; i++)
		{
			saveData[i] = 0;
		}
		saveState();
	}

	/**
	 * Unlike resetSave, this keeps byte 0, so the chosen language survives.
	 */
	private static void clearSave()
	{
		for (int i = 1; i < saveData.length; i++)
		{
			saveData[i] = 0;
		}
		saveState();
	}

	private static boolean hasSave()
	{
		if (saveData[1] > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Moves a running game into the pause menu: state 4, Gameplay paused, menu 11 shown.
	 */
	public final void pauseGame()
	{
		state = 4;
		Gameplay.pause();
		gotoMenu((byte) 0x0B);
	}

	/**
	 * Both visibility callbacks pause an active game unless loading is in progress.
	 */
	public final void showNotify()
	{
		if (!loading)
		{
			keypad.reset();
			if (state == 3 && gameplay != null)
			{
				pauseGame();
			}
		}
	}

	public final void hideNotify()
	{
		if (!loading)
		{
			keypad.reset();
			if (state == 3 && gameplay != null)
			{
				pauseGame();
			}
		}
	}

	/**
	 * Draws black until gameLoop sets running; while loading it draws the progress screen and
	 * clears loading once the bar is full.
	 */
	public final void paint(Graphics graphics)
	{
		if (!running)
		{
			Utils.fillRect(graphics, 0, 0, 128, 160, 0xFF000000);
			return;
		}
		if (loading)
		{
			paintLoading(graphics);
			if (progress >= progressMax)
			{
				loading = false;
			}
		}
		else
		{
			switch (state)
			{
				case 0:
					paintSplash(graphics);
					break;
				case 1:
					paintSplashScreen(graphics);
					break;
				case 2:
					paintMenu(graphics);
					break;
				case 3:
					gameplay.paint(graphics);
					break;
				case 4:
					paintMenu(graphics);
					break;
			}
		}
	}

	/**
	 * One 40 ms tick. When Gameplay.update returns false it reads nextMenu and picks a preselected
	 * row. It swaps game assets for menu images behind a 7-step bar, then opens that menu.
	 */
	private void update()
	{
		gameTime += 40L;
		processKeys();
		switch (state)
		{
			case 0:
				updateSplash();
				break;
			case 1:
				if (gameTime - splashStart > 3000L)
				{
					enterMenu();
					return;
				}
				break;
			case 2:
				break;
			case 3:
			{
				boolean playing = gameplay.update(gameTime);
				if (!playing)
				{
					byte action = gameplay.nextMenu;
					int nextSelection = 0;
					loading = true;
					progressMax = 7;
					progress = 0;
					redrawFrame();
					switch (action)
					{
						default:
							break;
						case 9:
							// After a new record the row comes from save byte 1: 7 gives 7 / 3 = 2
							// for menu 9 and 7 % 3 = 1 for menu 10.
							nextSelection = gameplay.isNewRecord() ? saveData[1] / 3 : Gameplay.getVehicle();
							break;
						case 10:
							nextSelection = gameplay.isNewRecord() ? saveData[1] % 3 : Gameplay.getWeapon();
							break;
					}
					unloadAll(false);
					redrawFrame();
					loadMenuImages(true);
					redrawFrame();
					state = 2;
					loading = false;
					gotoMenu(action);
					// Set after gotoMenu because setMenuState zeroes the selection.
					menuSelection = nextSelection;
				}
			}
			case 4:
				break;
		}
	}

	/**
	 * Fixed-step loop: it runs as many 40 ms updates as the elapsed time covers, repaints once if
	 * any ran, then sleeps 5 ms. elapsedMillis caps each gap at 160 ms, so one pass runs at most 4
	 * updates; 95 ms gives 2 with 15 left over.
	 */
	public final void gameLoop()
	{
		keypad.reset();
		lastTime = System.currentTimeMillis();
		accumulator = 0;
		running = true;
		while (running)
		{
			needsRepaint = false;
			accumulator += elapsedMillis();
			while (accumulator >= 40 && running)
			{
				needsRepaint = true;
				update();
				accumulator -= 40;
			}
			if (needsRepaint)
			{
				repaint();
				serviceRepaints();
			}
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
		endGame();
	}

	private void endGame()
	{
		keypad.reset();
		unloadAll(true);
		unloadMenuImages();
	}

	/**
	 * totalTime gets the uncapped gap. A gap over 5 seconds calls showNotify, which pauses an
	 * active game.
	 */
	private static long elapsedMillis()
	{
		long currentTime = System.currentTimeMillis();
		long delta = currentTime - lastTime;
		lastTime = currentTime;
		totalTime += delta;
		if (delta > 5000L)
		{
			Mid.canvas.showNotify();
		}
		return (delta < 160L) ? delta : 160L;
	}

	/**
	 * Stops the loop and ends the MIDlet right after the platform request.
	 */
	private static void openPlatformUrl() throws Exception
	{
		((MIDlet) Mid.instance).platformRequest(Mid.updateUrl);
		running = false;
		Mid.instance.destroyApp(true);
		((MIDlet) Mid.instance).notifyDestroyed();
	}

	/**
	 * Touch input does nothing; all control goes through the keypad queue.
	 */
	public final void pointerPressed(int x, int y)
	{
	}

	public final void pointerReleased(int x, int y)
	{
	}

	public final void pointerDragged(int x, int y)
	{
	}
}
