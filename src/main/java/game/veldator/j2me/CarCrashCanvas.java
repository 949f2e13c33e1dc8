package game.veldator.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.util.Atlas;
import z.veldator.j2me.util.Draw;
import z.veldator.j2me.util.Font;
import z.veldator.j2me.util.MultiTapInput;
import z.veldator.j2me.util.ResourceLoader;

public final class CarCrashCanvas extends Canvas
{
	//~ Static fields/initializers -----------------------------------------------------------------
	private static final int		SCR_W				= 320;
	private static final int		SCR_H				= 240;

	public static byte				state				= 0;

	public static Font				font;
	public static String[]			strings;
	public static int				langIndex			= -1;
	public static MultiTapInput		keys				= new MultiTapInput(
		"A^B^C^D^E^F^G^H^I^J^K^L^M^N^O^P^Q^R^S^T^U^V^W^X^Y^Z");

	public static int				progress			= 0;
	public static int				progressMax			= 0;
	public static boolean			loading				= false;

	//race intro text shown while loading a race
	private int						textIndex;

	//loadIntro
	public static Image				logoZed;
	public static Image				logoPlay;
	public static int				introStage			= 0;
	public static long				stageStart;

	public static Image				splash				= null;
	public static long				splashStart;

	//Menu
	public static byte				menuState			= 0;	//current menu state
	public static Image				menuTop;
	public static Image				menuBottom;
	private static boolean			menuLoaded;
	public static int				selection			= 0;	//current selection
	public static byte				menuFlags			= 0;	//current menu flag

	public static boolean			hintsLeft, hintsRight;

	private int						titleIndex;
	private short[]					menuItems;
	private byte					menuAction;

	//static selection menu defs
	public static final short[]		mainMenuItems		= {
		0,
		85,
		4,
		2,
		3,
		6 };
	public static final byte[]		mainMenuStates		= {
		8,
		-1,
		5,
		3,
		4,
		12 };
	public static final short[]		continueItems		= {
		35,
		34 };

	public static final short[]		carItems			= {
		103,
		104,
		105,
		106,
		107 };

	public static final short[]		displayItems		= {
		109,
		114,
		115,
		111,
		113,
		116 };
	public static final short[]		modeItems			= {
		127,
		128,
		129 };
	public static final short[]		pauseItems			= {
		168,
		261,
		2,
		246 };
	public static final short[]		confirmItems		= {
		203,
		204 };

	//drawScrollText
	int								scrollOffset;
	int								visibleCount;

	char[]							textChars;

	short[][]						wrappedLines;

	//Game
	public static Atlas				playerAtlas;
	public static Atlas				opponentAtlas;
	public static Image				tile0;
	public static Image				tile1;
	public static Image				background;

	//pickup & environment
	public static Image				treeImage;

	public static Atlas				speedAtlas;
	public static Atlas				numberAtlas;
	public static Atlas[]			pickupAtlases;
	public static RaceScreen		race;


	private static boolean			gameLoaded;
	private static boolean			pickupsLoaded;

	public final static int			slotSize			= displayItems.length * 3 * 3;
	public static final int			saveSize			= 1 + 1 + slotSize;

	static byte[]					saveData			= new byte[saveSize];

	public static long				gameTime			= 0;
	public static boolean			running				= false;
	public static boolean			needsRepaint		= false;
	public static long				totalTime			= 0;
	public static long				lastFrameTime;
	public static int				accumulator;

	static
	{
		final int[] colors =
		{ 0xFFFFFF00, 0xFFFF0000 };
	}

	//~ Constructors -------------------------------------------------------------------------------

	public CarCrashCanvas()
	{
		setFullScreen(true);
		loadFont();
	}

	//~ Methods ------------------------------------------------------------------------------------

	/** Make this Canvas full screen. */
	private void setFullScreen( final boolean flag )
	{
		super.setFullScreenMode(flag);
	} /* END */

	private static void loadFont()
	{
		//load font
		if (font == null)
		{
			font = new Font(ResourceLoader.getInstance().loadBytes("font.ajo"), 0);
		}
	} /* END */

	/** Load language index i and optionally save the choice */
	private static void setLanguage( final int i, final boolean save )
	{
		langIndex = i;
		strings = loadStrings("lang" + Mid.languageFiles[langIndex] + ".dat");

		if (save)
		{
			saveProgress();
		}
	} /* END */

	/** load strings  */
	private static String[] loadStrings( final String filepath )
	{
		String[] textStrings = null;

		try
		{
			final byte[] stringInfo = ResourceLoader.getInstance().loadBytes(filepath);
			final Vector v = new Vector();
			final ByteArrayInputStream bais = new ByteArrayInputStream(stringInfo);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int data;

			while ((data = bais.read()) != -1)
			{
				baos.write(data);

				if (data == '\n')
				{
					v.addElement(new String(baos.toByteArray(), "UTF-8").toUpperCase());
					baos.reset();
				}
			}

			if (baos.size() > 0)
			{
				v.addElement(new String(baos.toByteArray(), "UTF-8").toUpperCase());
			}

			textStrings = new String[v.size()];

			for (int i = 0; i < v.size(); i++)
			{
				textStrings[i] = (String)v.elementAt(i);

				if (textStrings[i].endsWith("\r\n"))
				{
					textStrings[i] = textStrings[i].substring(0, textStrings[i].length() - 2);
				}

				textStrings[i] = Draw.replaceAll(textStrings[i], "^", "\n");
			}
		}
		catch( final Exception ex )
		{
			return null;
		}

		return textStrings;
	} /* END */

	//START INPUT

	/**
	 * Called when a key is pressed.
	 */
	public final void keyPressed( final int keyCode )
	{
		keys.onKeyPress(keyCode);
	} /* END */

	/**
	 * Called when a key is released.
	 */
	public final void keyReleased( final int keyCode )
	{
		keys.onKeyRelease(keyCode);
	} /* END */

	/**
	 * Implements queued input processing.
	 */
	private void processInput()
	{
		if (keys == null)
		{
			return;
		}

		while (keys.pending)
		{
			final char key = keys.nextChar();

			switch (keys.kind)
			{
				case 0: //press
					handleStateKey(key);

					break;

				case 1: //release
					forwardRaceKey(key);

					break;

				default:
					continue;
			}

			keys.kind = -100;
		}
	} /* END */

	/** Game state specific keyPressed processing */
	private void handleStateKey( final char key )
	{
		switch (state)
		{
			case 1: //splash
				if ((key == '5') || (key == '\0') || (key == '\u0002'))
				{
					enterMenu();
				}

				break;

			case 2: //menu
				handleMenuKeyPress(key);

				break;

			case 3: //race
				RaceScreen.pressKey(key);

				break;

			case 4: //pause
				handleMenuKeyPress(key);

				break;
		}
	} /* END */

	private static void forwardRaceKey( final char key )
	{
		switch (state)
		{
			case 3:
				RaceScreen.releaseKey(key);

				break;

			default:
				break;
		}
	} /* END */

	//END INPUT

	/** Advances the loading progress and repaints the loading screen.   */
	private void tickFrame()
	{
		if (loading)
		{
			progress++;
			computeFrameDelta();

			//draw partial graphic
			repaint();
			serviceRepaints();
		}
	} /* END */

	//START LOADER

	/** loading screen  */
	private void paintLoading( final Graphics g )
	{
		boolean drawBar = true;

		// clear screen
		Draw.fillRect(g, 0, 0, SCR_W, SCR_H, 0);

		//draw race intro text while a race is loading
		if ((menuState == 10) && (state == 2))
		{
			final int textTop = font.lineHeight + 4;
			final int textArea = SCR_H - font.lineHeight * 2 - textTop;
			final int textY = textTop + ((textArea - font.drawWrapped(g, strings[textIndex] + RaceScreen.targetScore +
					strings[textIndex + 1], 10, textTop, 300, textArea, Graphics.LEFT | Graphics.VCENTER
				)
				.length * font.lineHeight) / 2 - font.lineHeight);
			font.drawString(g, strings[191], SCR_W >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);

			if (gameLoaded && pickupsLoaded)
			{
				drawBar = false;

				if (((gameTime / 500) % 2) == 0)
				{
					font.drawString(g, strings[241], SCR_W >> 1, SCR_H - font.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}

		if (drawBar)
		{
			g.setColor(0xcccccc);
			g.fillRect(0, SCR_H - font.lineHeight, SCR_W, 1);
			g.setColor(0x95ed03);
			g.fillRect(0, SCR_H - font.lineHeight, progress * SCR_W / progressMax, 1);
		}
	} /* END */

	private void loadLogo()
	{
		//init and load graphics
		loading = true;
		progressMax = 2;
		progress = 0;
		tickFrame();

		ResourceLoader.getInstance();
		logoZed = ResourceLoader.loadImage("zed.png");
		tickFrame();

		ResourceLoader.getInstance();
		logoPlay = ResourceLoader.loadImage("playx.png");

		loading = false;
	} /* END */

	private static void unloadLogo()
	{
		logoZed = null;
		logoPlay = null;
		Draw.gc();
	} /* END */

	/** intro screen with two logos  */
	private static void paintIntro( final Graphics g )
	{
		final int centerX = 160, centerY = 120;

		g.setColor(0x000000);
		g.fillRect(0, 0, SCR_W, SCR_H);

		switch (introStage)
		{
			case 1:
				g.drawImage(logoZed, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

				break;

			case 2:
				g.drawImage(logoPlay, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

				break;
		}
	} /* END */

	private static void advanceIntro( final int nextStage )
	{
		stageStart = gameTime;
		introStage += nextStage;
	} /* END */

	private void updateIntro()
	{
		switch (introStage)
		{
			case 0:
				loadLogo();
				advanceIntro(1);

				break;

			case 1:
			case 2: //wait logo 2s then go to the next stage
				if ((gameTime - stageStart) > 2000)
				{
					advanceIntro(1);
				}

				break;

			case 3: //start init menu
				loading = true;
				progressMax = 5; //count load graphics time. for avg draw progress bar
				progress = 0;
				tickFrame();

				unloadLogo();
				tickFrame();

				loadMenu(true);

				loadProgress();

				//check lang
				if (langIndex != -1)
				{
					setLanguage(langIndex, true);
					startSplash();
					gotoMenu((byte)0);
				}
				else
				{
					langIndex = 0;
					setLanguage(langIndex, true);
					gotoMenu((byte)1);
					state = 2;
				}

				loading = false;
		}
	} /* END */

	//START SPLASH

	/** load splash screen  */
	private static void loadSplash()
	{
		loading = true;
		progressMax = 1;

		//load and init splash graphic
		ResourceLoader.getInstance();
		splash = ResourceLoader.loadImage("splash.png");
		loading = false;
	} /* END */

	// ------- main menu and sub menu section ------------
	private void startSplash()
	{
		loadSplash();

		splashStart = gameTime;
		state = 1;
	} /* END */

	private void enterMenu()
	{
		state = 2;
		gotoMenu((byte)0);
	} /* END */

	/** splash screen with blinking text  */
	private static void paintSplash( final Graphics g )
	{
		/// draw splash screen
		g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);

		//blink text
		if ((gameTime / 500 % 2) == 0)
		{
			font.drawString(
				g,
				strings[241],
				SCR_W >> 1,
				SCR_H - (font.lineHeight << 1),
				Graphics.BOTTOM | Graphics.HCENTER
			);
		}
	} /* END */

	private void loadMenu( boolean reload )
	{
		if (menuLoaded)
		{
			return;
		}

		if (!reload)
		{
			loading = true;
			progressMax = 4;
			progress = 0;
		}

		tickFrame();

		if (splash == null)
		{
			ResourceLoader.getInstance();
			splash = ResourceLoader.loadImage("splash.png");
		}

		tickFrame();

		ResourceLoader.getInstance();

		menuTop = ResourceLoader.loadImage("menutop.png");

		tickFrame();

		ResourceLoader.getInstance();

		menuBottom = ResourceLoader.loadImage("menudown.png");

		menuLoaded = true;

		if (!reload)
		{
			loading = false;
		}

		Draw.gc();

		keys.discardPending();
	} /* END */

	private static void unloadMenu()
	{
		//unload menu here
		splash = null;

		menuTop = null;
		menuBottom = null;

		if (menuLoaded)
		{
			Draw.gc();
			menuLoaded = false;
		}
	} /* END */

	private void gotoMenu( final byte state )
	{
		switch (state)
		{
			case 0:
				int fixSelection = 0;

				menuItems = mainMenuItems;

				byte[] tempStates = mainMenuStates;

				//hide item 4 unless the link option is on
				if (!Mid.linkOption.toUpperCase().equals("ON"))
				{
					menuItems = new short[mainMenuItems.length - 1];
					tempStates = new byte[mainMenuStates.length - 1];

					for (int i = 0, j = 0; i < mainMenuItems.length; i++)
					{
						if (mainMenuItems[i] != 4)
						{
							tempStates[j] = mainMenuStates[i];
							menuItems[j++] = mainMenuItems[i];
						}
					}
				}

				//select the item of the menu we come from
				for (int i = 0; i < tempStates.length; i++)
				{
					if (tempStates[i] == this.menuState)
					{
						fixSelection = i;

						break;
					}
				}

				setMenu(state, (byte)1, -1, menuItems, (byte)-1);

				selection = fixSelection;

				break;

			case 1: //language menu
				setMenu(state, (byte)1, -1, null, (byte)-1);

				break;

			case 3:
			{
				final int TEXT_AREA = SCR_H - 2 * (font.lineHeight + font.lineSpacing);
				textChars = strings[48].toUpperCase().toCharArray();
				wrappedLines = font.wrap(textChars, SCR_W - 4);
				scrollOffset = 0;
				visibleCount = TEXT_AREA / (font.lineHeight + font.lineSpacing);
				visibleCount = (visibleCount > wrappedLines.length) ? wrappedLines.length : visibleCount;
				setMenu(state, (byte)4, 3, null, (byte)0);
			}

			break;

			case 4: //text with version
			{
				final int TEXT_AREA = SCR_H - 2 * (font.lineHeight + font.lineSpacing);
				textChars = strings[47].toUpperCase().toCharArray();
				wrappedLines = font.wrap(textChars, SCR_W - 4);

				Draw.replaceChars(textChars, 0, textChars.length, "X.X.X", Mid.version);

				scrollOffset = 0;
				visibleCount = TEXT_AREA / (font.lineHeight + font.lineSpacing);
				visibleCount = (visibleCount > wrappedLines.length) ? wrappedLines.length : visibleCount;
				setMenu(state, (byte)4, 3, null, (byte)0);
			}

			break;

			case 5: //text of the link option
			{
				final int TEXT_AREA = SCR_H - 2 * (font.lineHeight + font.lineSpacing);
				textChars = strings[208].toUpperCase().toCharArray();
				wrappedLines = font.wrap(textChars, SCR_W - 4);

				scrollOffset = 0;
				visibleCount = TEXT_AREA / (font.lineHeight + font.lineSpacing);
				visibleCount = (visibleCount > wrappedLines.length) ? wrappedLines.length : visibleCount;

				setMenu(state, (byte)5, 3, null, (byte)0);
			}

			break;

			case 6:
				setMenu(state, (byte)5, 5, null, (byte)0);

				break;

			case 7:
				setMenu(state, (byte)5, 80, continueItems, (byte)0);

				break;

			case 8:
				setMenu(state, (byte)5, 77, carItems, (byte)0);

				break;

			case 9:
				setMenu(state, (byte)5, 74, displayItems, (byte)8);

				break;

			case 10:
				setMenu(state, (byte)5, 245, modeItems, (byte)9);

				break;

			case 11: //pause menu
				setMenu(state, (byte)1, 169, pauseItems, (byte)-1);

				break;

			default:
				System.out.println("NOT DEFINED goto menu! id:" + state);

				break;
		}
	} /* END */

	private void setMenu( byte menuState, byte menuFlags, int titleIndex, short[] items, byte action )
	{
		//set data
		this.menuState = menuState;
		this.menuFlags = menuFlags;
		this.titleIndex = titleIndex;
		this.menuItems = items;
		this.menuAction = action;

		this.selection = 0;
	} /* END */

	/** draw background */
	private static void paintMenuBackground( final Graphics g )
	{
		Draw.fillRect(g, 0, 0, SCR_W, SCR_H, 0);

		if (loading)
		{
			return;
		}

		if (menuState == 0)
		{
			g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else if ((menuState == 11) || (menuState == 12) || (menuState == 4) || (menuState == 3))
		{
			return;
		}
		else if (menuState == 5)
		{
			return;
		}
		else
		{
			g.drawImage(menuTop, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(menuBottom, 0, SCR_H, Graphics.BOTTOM | Graphics.LEFT);
		}
	} /* END */

	/**
	 * Compute the y coordinate of the first menu item, so that the menu is vertically centered
	 * between the top and bottom menu images.
	 *
	 * @param  nItems  number of items
	 *
	 * @return  y of the first item
	 */
	private static int menuItemY( int nItems )
	{
		int startY = 0;
		final int space = font.lineSpacing;
		final int TEXT_AREA   = font.lineHeight * nItems + space * (nItems - 1);

		// no menu images => center in a fixed area
		if (menuTop == null)
		{
			startY = 30;
			startY += (185 - TEXT_AREA) / 2;
		}
		else
		{
			startY = menuTop.getHeight();
			startY += (SCR_H - startY - menuBottom.getHeight() - TEXT_AREA) / 2;
		}

		return startY;
	} /* END */

	/**
	 * Draw the menu hints into a Graphics context.
	 *
	 * @param  g      javax.microedition.lcdui.Graphics
	 * @param  flags  hint flags
	 */
	public static void paintHints( final Graphics g, final int flags )
	{
		g.setClip(0, 0, SCR_W, SCR_H);

		final int x = 0;
		final int y = SCR_H;
		hintsLeft = true;
		hintsRight = true;

		final int textAnchor = Graphics.LEFT | Graphics.BOTTOM;
		final int rightAnchor = Graphics.RIGHT | Graphics.BOTTOM;

		// left soft key
		if (((flags & 1) == 1) && hintsLeft)
		{
			font.drawString(g, strings[137], x, y, textAnchor);
		}

		if (((flags & 0x10) == 0x10) && hintsLeft)
		{
			font.drawString(g, strings[203], x, y, textAnchor);
		}

		// right soft key
		if (((flags & 0x20) == 0x20) && hintsRight)
		{
			font.drawString(g, strings[204], SCR_W, y, rightAnchor);
		}

		// back
		if (((flags & 2) == 2) && hintsRight)
		{
			font.drawString(g, strings[205], SCR_W, y, rightAnchor);
		}

		if (((flags & 4) == 4) && hintsRight)
		{
			font.drawString(g, strings[138], SCR_W, y, rightAnchor);
		}
	} /* END */

	//paint menu
	private final void paintMenu( final Graphics g )
	{
		paintMenuBackground(g);
		g.setClip(0, 0, SCR_W, SCR_H);

		switch (menuState)
		{
			case 0:
				paintMainMenu(g);

				break;

			case 1:
				paintLanguageMenu(g);

				break;

			case 3:
			case 4:
			case 5:
				paintScrollingText(g);

				break;

			case 10:
				paintStageInfo(g);

			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			{
				paintMenuItems(g);
			}

			break;

			default:
				System.out.println("todo menu paint.menuState : " + menuState);

				break;
		}

		//draw hints
		paintHints(g, menuFlags);
	} /* END */

	private void paintMenuItems( Graphics g )
	{
		font.drawWrapped(g, strings[titleIndex], 1, font.lineHeight, SCR_W - 2, SCR_H, Graphics.TOP | Graphics.HCENTER);

		final int numItems = menuItems.length;
		final int itemHeight = font.lineSpacing + font.lineHeight;
		int y = menuItemY(numItems) + font.lineHeight / 2;

		for (int i = 0; i < numItems; ++i)
		{
			final int textWidth = font.drawString(g, strings[menuItems[i]], (SCR_W >> 1), y, Graphics.HCENTER | Graphics.VCENTER);

			if (i == selection)
			{
				if (isSelectionLocked())
				{
					Draw.drawLockedArrow(g, (SCR_W >> 1) - textWidth / 2 - 2, y, false, gameTime);
					Draw.drawLockedArrow(g, (SCR_W >> 1) + textWidth / 2 + 1, y, true, gameTime);
				}
				else
				{
					Draw.drawArrow(g, (SCR_W >> 1) - textWidth / 2 - 2, y, false, gameTime);
					Draw.drawArrow(g, (SCR_W >> 1) + textWidth / 2 + 1, y, true, gameTime);
				}
			}

			y += itemHeight;
		}
	} /* END */

	private static boolean isSelectionLocked()
	{
		final byte numberAchievements = saveData[1];

		switch (menuState)
		{
			case 9:

				if ((numberAchievements / 3) < selection)
				{
					return true;
				}

				return false;

			case 10:

				if (numberAchievements < ((RaceScreen.getStage() * 3) + selection))
				{
					return true;
				}

				return false;
		}

		return false;
	} /* END */

	//MENU INPUT

	/**
	 * Dispatch a menu key press to the handler of the current menu.
	 *
	 * @param  key  key char
	 */
	private void handleMenuKeyPress( final char key )
	{
		if (loading)
		{
			handleLoadingKey(key);

			return;
		}

		switch (menuState)
		{
			case 0:
				handleMainKey(key);

				break;

			case 1:
				handleLanguageKey(key);

				break;

			case 3:
			case 4:
			case 5:
				handleScrollKey(key);

				break;

			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				handleSubMenuKey(key);

				break;

			default:
				handleSubMenuKey(key);
				System.out.println("todo menu keypress. menuState : " + menuState);
		}
	} /* END */

	private void handleSubMenuKey( final char key )
	{
		switch (key)
		{
			case '\0':
			case '\u0002':
			case '5': //select

				switch (menuState)
				{
					case 7:
						confirmMenuChoice();

						break;

					case 8:
						pickCarOption();

						break;

					case 9:
						pickTrackOption();

						break;

					case 10:
						pickModeOption();

						break;

					case 11:
						handlePauseItem();

						break;

					case 12:
						handleConfirmItem();

						break;

					default:
						System.out.println("TODO in processSubMenu. menuState:" + menuState);

						break;
				} /* switch */

				break;

			case '\u0001': //back
				if (menuAction >= 0)
				{
					gotoMenu(menuAction);
				}

				break;

			case '\u0005':
			case '2': //previous

				if (--selection < 0)
				{
					selection = 0;
				}

				break;

			case '\u0006':
			case '8': //next
				selection++;

				if (selection >= menuItems.length)
				{
					selection = menuItems.length - 1;
				}

				break;
		} /* switch */

		//hide the select hint on locked items
		if ((menuState == 9) || (menuState == 10))
		{
			menuFlags = (byte)(isSelectionLocked() ? (menuFlags & ~1)
															   : (menuFlags | 1));
		}
	} /* END */

	/*
	 *---------------------Language menu---------------------
	 */
	private void paintLanguageMenu( final Graphics g )
	{
		final int TEXT_Y      = font.lineHeight;

		font.drawString(g, strings[85], SCR_W >> 1, TEXT_Y, Graphics.TOP | Graphics.HCENTER);

		final int numItems = Mid.languageNames.length;

		int y = menuItemY(numItems) + font.lineHeight / 2;

		for (int i = 0; i < numItems; ++i)
		{
			final int textWidth = font.drawString(g, Mid.languageNames[i], (SCR_W >> 1), y, Graphics.HCENTER | Graphics.VCENTER);

			if (langIndex == i)
			{
				Draw.drawArrow(g, (SCR_W >> 1) - textWidth / 2 - 8, y, false, gameTime);
				Draw.drawArrow(g, (SCR_W >> 1) + textWidth / 2 + 8, y, true, gameTime);
			}

			y += font.lineHeight + font.lineSpacing;
		}
	}

	private void handleLanguageKey( final char key )
	{
		switch (key)
		{
			case '\0':
			case '\u0002':
			case '5': //confirm select
				setLanguage(langIndex, true);

				if (menuAction == -1)
				{
					startSplash();

					return;
				}

				break;

			case '\u0001': //back

				if (menuAction == -1)
				{
					return;
				}

				langIndex = saveData[0];

				break;

			case '\u0005':
			case '2':
				langIndex--;

				if (langIndex < 0)
				{
					langIndex = 0;

					return;
				}

				return;

			case '\u0006':
			case '8':
				langIndex++;

				if (langIndex >= Mid.languages.length)
				{
					langIndex = Mid.languages.length - 1;

					return;
				}

				return;

			default:
				return;
		}

		gotoMenu(menuAction);
		selection = 1;
	} /* END */

	/**
	 * Draw the main menu selector bar.
	 *
	 * @param  g  javax.microedition.lcdui.Graphics
	 */
	private void paintMainMenu( final Graphics g )
	{
		g.setColor(0xFF000000);

		final int barHeight = font.lineHeight * 2;
		final int barY = SCR_H - font.lineHeight * 2 - barHeight;

		// paint menu background
		g.fillRect(0, barY, SCR_W, barHeight);

		final int textY = barY + font.lineHeight;

		font.drawString(g, strings[menuItems[selection]], SCR_W >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);

		if (selection > 0)
		{
			Draw.drawArrow(g, 6, textY, true, gameTime);
		}

		if (selection < (menuItems.length - 1))
		{
			Draw.drawArrow(g, SCR_W - 6, textY, false, gameTime);
		}
	}

	private void handleMainKey( char key )
	{
		switch (key)
		{
			case '\0':
			case '\u0002':
			case '5':

				switch (menuItems[selection])
				{
					case 0:
						if (hasPlayerProgress())
						{
							gotoMenu((byte)7);
						}
						else
						{
							gotoMenu((byte)8);
						}

						break;

					case 2:
						gotoMenu((byte)3);

						break;

					case 3:
						gotoMenu((byte)4);

						break;

					case 4:
						gotoMenu((byte)5);

						break;

					case 6: //exit
						setMenu(
							(byte)12,
							(byte)5,
							73,
							confirmItems,
							(byte)0
						);

						break;

					case 85: //language
						setMenu((byte)1, (byte)5, -1, null, (byte)0);

						break;

					default:
						System.out.println(strings[menuItems[selection]] + " not implement yet!");

						break;
				}

				break;

			case '\u0003':
			case '4':

				if (--selection < 0)
				{
					selection = 0;

					return;
				}

				break;

			case '\u0004':
			case '6':

				if (++selection >= menuItems.length)
				{
					selection = menuItems.length - 1;

					return;
				}

				break;
		}
	} /* END */

	/**
	 * Handle the choice after selecting a race when progress exists: item 1 asks to reset it.
	 */
	private void confirmMenuChoice()
	{
		if (selection == 1)
		{
			setMenu((byte)12, (byte)5, 72, confirmItems, (byte)7);
		}
		else
		{
			gotoMenu((byte)8);

			return;
		}
	} /* END */

	private void pickCarOption()    //set mark
	{
		RaceScreen.setMark(selection);

		gotoMenu((byte)9);
	}

	private void pickTrackOption()
	{
		if (!isSelectionLocked())    //set stage
		{
			RaceScreen.setStage(selection);

			gotoMenu((byte)10);
		}
	}

	private void pickModeOption()
	{
		if (!isSelectionLocked())    //set mode
		{
			RaceScreen.setMode(selection);

			textIndex = ((RaceScreen.getMode() == 2) ? 192
				: ((Draw.random(0, 1) == 0) ? 196
				: 194));

			loadRace();
		}
	}

	/**
	 * Draw the menu stage information (record and time limit).
	 *
	 * @param  g  javax.microedition.lcdui.Graphics
	 */
	private static void paintStageInfo( final Graphics g )
	{
		//record
		final int TEXT_SCORE_X = 1;
		final int TEXT_SCORE_Y = menuTop.getHeight() + 2;

		font.drawString(
			g,
			strings[25] + readSlot(
				RaceScreen.getStage(),
				selection
			),
			TEXT_SCORE_X,
			TEXT_SCORE_Y,
			Graphics.TOP | Graphics.LEFT
		);

		//time limit
		final int TEXT_TIME_X = SCR_W;
		final int TEXT_TIME_Y = SCR_H - menuBottom.getHeight() - 1;

		font.drawString(
			g,
			strings[19] + RaceScreen.timeLimits[RaceScreen.getStage()][selection],
			TEXT_TIME_X,
			TEXT_TIME_Y,
			Graphics.BOTTOM | Graphics.RIGHT
		);
	}

	/** Handle the pause menu. */
	private void handlePauseItem()
	{
		switch (pauseItems[selection])
		{
			case 2:
			{
				final int TEXT_AREA = SCR_H - 2 * (font.lineHeight + font.lineSpacing);
				textChars = strings[48].toUpperCase().toCharArray();
				wrappedLines = font.wrap(textChars, SCR_W - 4);
				scrollOffset = 0;
				visibleCount = TEXT_AREA / (font.lineHeight + font.lineSpacing);
				visibleCount = (visibleCount > wrappedLines.length) ? wrappedLines.length : visibleCount;
				setMenu((byte)3, (byte)4, 3, null, (byte)11);
			}

			break;

			case 168: //resume
				state = 3;

				break;

			case 246:
				setMenu((byte)12, (byte)5, 247, confirmItems, (byte)11);

				break;

			case 261:
				setMenu((byte)12, (byte)5, 262, confirmItems, (byte)11);

				break;

			default:
				break;
		}

		RaceScreen.lastTime = gameTime;
	} /* END */

	private void handleConfirmItem()
	{
		if (confirmItems[selection] == 203)
		{
			// "YES"
			switch (menuAction)
			{
				case 0: //confirm to exit
					running = false;

					return;

				case 7:
					//confirm to reset progress
					clearSaveData();

					gotoMenu((byte)0);

					selection = 0;

					break;

				case 11:

					if (titleIndex == 262)
					{
						race.restart();
						state = 3;

						return;
					}

					race.setState((byte)0);
					race.enterPhase(6, gameTime);
					state = 3;

					return;

				default:
					break;
			} /* switch */

			return;
		}

		if (confirmItems[selection] == 204)
		{
			//"NO"
			gotoMenu(menuAction);
		}
	} /* END */

	/**
	 * Draw the scrolling text menu.
	 *
	 * @param  g  javax.microedition.lcdui.Graphics
	 */
	private void paintScrollingText( final Graphics g )
	{
		final int TEXT_Y      = (SCR_H - (visibleCount * (font.lineHeight + font.lineSpacing))) / 2;

		font.drawLines(g, textChars, wrappedLines, 2, TEXT_Y, SCR_W - 4, Graphics.TOP | Graphics.HCENTER, scrollOffset, visibleCount);

		// arrows to show scrolling is possible
		if (scrollOffset != 0)
		{
			Draw.drawScrollArrow(g, 156, 234, true, 0L);
		}

		if ((scrollOffset + visibleCount) < wrappedLines.length)
		{
			Draw.drawScrollArrow(g, 164, 234, false, 0L);
		}
	} /* END */

	private void handleScrollKey( final char key )
	{
		switch (key)
		{
			case '\0':
			case '\u0002':
			case '5':

				//the link text opens the link
				if (menuState == 5)
				{
					try
					{
						openUrlAndExit();

						return;
					}
					catch( final Exception ex )
					{
						ex.printStackTrace();

						return;
					}
				}

				break;

			case '\u0001':

				//back
				gotoMenu(menuAction);

				return;

			case '\u0005':
			case '2':

				if (--scrollOffset < 0)
				{
					scrollOffset = 0;

					return;
				}

				break;

			case '\u0006':
			case '8':

				if (++scrollOffset > (wrappedLines.length - visibleCount))
				{
					scrollOffset = wrappedLines.length - visibleCount;
				}

				break;

			default:
				break;
		}
	}

	private void loadRace()
	{
		reloadAssets();
	} /* END */

	private final void reloadAssets()
	{
		loading = true;

		unloadMenu();
		loadGameAssets();

		clearKeys();
	}

	/**
	 * Starts the race when a select key is pressed on the race loading screen.
	 *
	 * @param  key  key char
	 */
	private static void handleLoadingKey( char key )
	{
		if ((key == '\u0002') || (key == '\0') || (key == '5'))
		{
			state = 3;
			race.start();

			loading = false;
		}
	}

	/**
	 * Clear all pending keys.
	 */
	private static void clearKeys()
	{
		keys.discardPending();
	} /* END */

	private void loadGameAssets()
	{
		Draw.gc();
		progressMax = 12;
		progress = 0;
		tickFrame();

		// race graphic
		loadRaceAssets();
		// pickup graphics
		loadPickupAssets();

		Draw.gc();
	}

	/**
	 * Load the game's main resources if they aren't already loaded: player and opponent atlases,
	 * tiles, background and the race itself.
	 */
	private final void loadRaceAssets()
	{
		if (!gameLoaded)
		{
			playerAtlas    = new Atlas(ResourceLoader.getInstance().loadBytes("play" + RaceScreen.getMark() + ".ajo"), 0, true);
			tickFrame();

			// random mark for the opponent, different from the player's
			int opponentMark    = Draw.random(0, 3);

			if (opponentMark >= RaceScreen.getMark())
			{
				opponentMark = opponentMark + 1;
			}

			opponentAtlas = new Atlas(ResourceLoader.getInstance().loadBytes("play" + opponentMark + ".ajo"), 0, true);
			tickFrame();

			ResourceLoader.getInstance();
			tile0 = ResourceLoader.loadImage("t0.png");
			tickFrame();

			ResourceLoader.getInstance();
			tile1 = ResourceLoader.loadImage("t1.png");
			tickFrame();

			ResourceLoader.getInstance();
			background = ResourceLoader.loadImage("bg.png");

			speedAtlas    = new Atlas(ResourceLoader.getInstance().loadBytes("speed.ajo"), 0, true);
			tickFrame();

			numberAtlas    = new Atlas(ResourceLoader.getInstance().loadBytes("number.ajo"), 0, true);

			race = new RaceScreen();
			tickFrame();

			gameLoaded = true;
			Draw.gc();
		}
	}

	/**
	 * Load the game's pickup resources, if they aren't already loaded.
	 */
	private final void loadPickupAssets()
	{
		if (!pickupsLoaded)
		{
			/* Pickups */
			pickupAtlases = new Atlas[3];

			pickupAtlases[0]    = new Atlas(ResourceLoader.getInstance().loadBytes("can.ajo"), 0, true);
			tickFrame();

			pickupAtlases[1]    = new Atlas(ResourceLoader.getInstance().loadBytes("oil.ajo"), 0, true);
			tickFrame();

			pickupAtlases[2]    = new Atlas(ResourceLoader.getInstance().loadBytes("fire.ajo"), 0, true);
			tickFrame();

			ResourceLoader.getInstance();

			treeImage = ResourceLoader.loadImage("tree" + (RaceScreen.getStage() % 2) + ".png");
			tickFrame();

			pickupsLoaded = true;
		}
	}

	/**
	 * Unload all game resources.
	 *
	 * @param  deinit  unused
	 */
	private static void unloadAll( final boolean deinit )
	{
		unloadPickups();
		unloadRaceAssets();

		Draw.gc();
	}

	private static final void unloadPickups()
	{
		if (pickupsLoaded)
		{
			RaceScreen.releaseBuffer();

			for (int i = 0; i < 3; ++i)
			{
				pickupAtlases[i] = null;
			}

			pickupAtlases = null;

			treeImage = null;

			Draw.gc();

			pickupsLoaded = false;
		}
	}

	/**
	 * Unload the main race resources.
	 */
	private static final void unloadRaceAssets()
	{
		if (gameLoaded)
		{
			playerAtlas = null;    //rendering atlases
			opponentAtlas = null;

			tile0 = null;    //graphics
			tile1 = null;
			background = null;

			race = null;
			Draw.gc();

			gameLoaded = false;
		}
	}

	// -------- Save data section ---------------

	//save user choice
	public static void saveProgress()
	{
		saveData[0] = (byte)langIndex;
		Mid.saveRecord("CarCrash", saveData);
	} /* END */

	/**
	 * Load the language and progress from the record store.
	 * If the store can't be read, reset the progress.
	 */
	private static boolean loadProgress()
	{
		final DataInputStream is = Mid.openRecord("CarCrash");

		if (is != null)
		{
			try
			{
				is.read(saveData, 0, saveData.length);
				langIndex = saveData[0];

				return true;
			}
			catch( final IOException ex )
			{
				resetProgress();

				return false;
			}
		}

		resetProgress();

		return false;
	} /* END */

	/**
	 * Get the score stored at (level, pos).
	 *
	 * @param  level  int
	 * @param  pos    int
	 *
	 * @return  score[level][pos]
	 */
	public static int readSlot( int level, int pos )
	{
		pos = level * 3 * 3 + pos * 3 + 2;

		return ((saveData[pos] & 0xFF) << 16) + ((saveData[pos + 1] & 0xFF) << 8) + (saveData[pos + 2] & 0xFF);
	}

	/**
	 * Store a score at (level, pos).
	 *
	 * @param  level  int
	 * @param  pos    int
	 * @param  val    int
	 */
	public static void writeSlot( int level, int pos, int val )
	{
		/*
		 * Each level has 3 slots of 3 bytes, stored big-endian after the 2 header bytes.
		 */
		pos = level * 3 * 3 + pos * 3 + 2;
		saveData[pos++] = (byte)((val & 0xff0000) >> 16);
		saveData[pos++] = (byte)((val & 0xff00) >> 8);
		saveData[pos] = (byte)(val & 0xff);
	}

	private static void resetProgress()
	{
		langIndex = -1;
		saveData[0] = (byte)langIndex;

		//reset all
		for (int i = 1; i < saveData.length; ++i)
		{
			saveData[i] = 0;
		}

		//resave
		saveProgress();
	}

	private static void clearSaveData()
	{
		for (int i = 1; i < saveData.length; ++i)
		{
			saveData[i] = 0;
		}

		//resave
		saveProgress();
	} /* END */

	private static boolean hasPlayerProgress()
	{
		if (saveData[1] > 0)
		{
			return true;
		}

		return false;
	} /* END */

	/*
	 * ------------------------------Game pause and resume---------------------------------
	 */

	/** Pause the game.  */
	public final void pauseGame()
	{
		state = 4;
		RaceScreen.clearKeys();

		gotoMenu((byte)11);
	} /* END */

	/**
	 * Pause a running race when the canvas is shown again.
	 */
	public final void showNotify()
	{
		if (!loading)
		{
			keys.discardPending();

			if ((state == 3) && (race != null))
			{
				pauseGame();
			}
		}
	}

	/** We lose focus: pause the game. */
	public final void hideNotify()
	{
		if (!loading)
		{
			keys.discardPending();

			if ((state == 3) && (race != null))
			{
				pauseGame();
			}
		}
	}

	//START GAME LOOP

	public final void pointerPressed( final int x, final int y )
	{
	}

	public final void pointerReleased( final int x, final int y )
	{
		;
	}

	public final void pointerDragged( final int x, final int y )
	{
		;
	}

	public final void paint( Graphics g )
	{
		//prevent draw when not running
		if (!running)
		{
			Draw.fillRect(g, 0, 0, SCR_W, SCR_H, 0xFF000000);

			//keep screen black
			return;
		}

		//draw loading screen if call
		if (loading)
		{
			paintLoading(g);

			//check load finish or not
			if (progress >= progressMax)
			{
				loading = false;
			}

			return;
		}

		switch (state)
		{
			case 0:
				paintIntro(g);

				break;

			case 1:
				paintSplash(g);

				break;

			case 2:
				paintMenu(g);

				break;

			case 3: //game running or completed
				race.draw(g);

				break;

			case 4:
				//pause menu
				paintMenu(g);

				break;
		}
	}

	//main loop

	/** updates game state per frame */
	private void updateGame()
	{
		gameTime += 40;

		processInput();

		switch (state)
		{
			case 0:
				updateIntro();

				return;

			case 1: //continue after the splash delay
				if ((gameTime - splashStart) > 3000)
				{
					enterMenu();

					return;
				}

				break;

			case 2:

				return;

			case 3: //game running -> update

				final boolean raceResult = race.update(gameTime);

				if (!raceResult)
				{
					// completed
					final byte RESULT       = race.getState();

					loading = true;
					progressMax = 7;
					progress = 0;
					tickFrame();

					int selectionIndex = 0;

					if (RESULT == 9)
					{
						if (race.hasMessage())
						{
							selectionIndex = saveData[1] / 3;
						}
						else
						{
							selectionIndex = RaceScreen.getStage();
						}
					}
					else if (RESULT == 10)
					{
						if (race.hasMessage())
						{
							selectionIndex = saveData[1] % 3;
						}
						else
						{
							selectionIndex = RaceScreen.getMode();
						}
					}

					unloadAll(false);
					tickFrame();

					loadMenu(true);
					tickFrame();
					state = 2;

					loading = false;

					//go to the menu given by the race result
					gotoMenu(RESULT);
					selection = selectionIndex;
				}

				break;

			case 4:

				//game not updated while paused
				return;
		}
	}

	/** Main loop timing (update/draw/sync). */
	public final void runGameLoop()
	{
		// clear pending keys
		keys.discardPending();

		// init timers and other loop variables
		lastFrameTime = System.currentTimeMillis();

		accumulator = 0;

		// let the main loop execute
		running = true;

		while (running)
		{
			// by default, a frame isn't drawn
			needsRepaint = false;

			// get elapsed time and accumulate it in the time buffer
			accumulator += computeFrameDelta();

			// simulate the "accumulated" ticks
			while ((accumulator >= 40) && running)
			{
				// make sure we paint when ticks occur
				needsRepaint = true;

				// update simulation once
				updateGame();

				// decrement the tick accumulator after one update
				accumulator -= 40;
			}

			if (needsRepaint)
			{
				repaint();
				serviceRepaints();
			}

			// release CPU slice
			try
			{
				Thread.sleep(5);
			}
			catch( final InterruptedException ex )
			{
				ex.printStackTrace();
			}
		}

		stopGame();
	}

	private void stopGame()
	{
		keys.discardPending(); //clears keys

		unloadAll(true);
		unloadMenu();
	} /* END */

	/**
	 * Returns the time elapsed since the last call, capped at 160 ms.
	 *
	 * @return  elapsed time in ms
	 */
	private static long computeFrameDelta()
	{
		final long currentTime = System.currentTimeMillis();
		final long elapsedTime = currentTime - lastFrameTime;
		lastFrameTime = currentTime;

		totalTime += elapsedTime;

		if (elapsedTime > 5000)
		{
			Mid.canvas.showNotify();
		}

		return elapsedTime < 160 ? elapsedTime : 160;
	} /* END */

	//END GAME LOOP

	/**
	 * Open the link and close the application.
	 *
	 * @throws  Exception
	 */
	private static void openUrlAndExit() throws Exception
	{
		Mid.instance.platformRequest(Mid.linkUrl);
		running = false;
		Mid.instance.destroyApp(true);
		Mid.instance.notifyDestroyed();
	} /* END */
}
