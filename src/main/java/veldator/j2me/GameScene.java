package veldator.j2me;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import veldator.j2me.game.util.BitmapFont;
import veldator.j2me.game.util.MathUtil;
import veldator.j2me.game.util.Util;

public final class GameScene
{

	public static final int[][] scoreThresholds = {
        {1000, 2000, 5000},
        {1000, 2000, 5000},
        {1000, 2000, 5000},
        {1000, 2000, 5000},
        {1000, 2000, 5000},
        {1000, 2000, 5000},
    };

	public static final int GAMEMODE_NORMAL = 0;
    public static final int GAMEMODE_SURVIVE = 1;
    public static final int GAMEMODE_ENDLESS = 2;
	
	private static final int SLOT_COUNT = 10;
	private static final int SPAWN_INTERVAL = 2000;

    private static final int ACTOR_PLAYER = 0;
    private static final int ACTOR_ENEMY = 1;

    private static final int STATE_ENTER = 0;
    private static final int STATE_START = 1;
    private static final int STATE_RUN = 2;
    private static final int STATE_OVER = 3;
    private static final int STATE_RETRY = 4;
    private static final int STATE_MSG = 5;
    private static final int STATE_EXIT = 6;

    public static long lastFrameTime;

    boolean needsSave = false;
    String message = "";
    int selection = 0;
    int cursor;
    int oldestSlot;
    int newestSlot;
    
    byte[] slotX = new byte[SLOT_COUNT];
    byte[] slotHp = new byte[SLOT_COUNT];
    long lastSpawnTime;

    static final int[] offsets = { 200, 220, 200 };//offset in pixels (Y only)

    int targetX;
    int targetY;
    int halfW;
    int halfH;
    int targetType;

    boolean hasTarget;
    int speed;
    int hits;
    int facing;
    int fallCount;
    long lastTime;
    static int[] probe = new int[2];
    static int[] probeCenter = new int[2];
    
    int horizonX;
    int horizonY;

    private static int cameraX;
    private static int cameraY;
    private static int focusX;
    private static int focusY;
    private static Image buffer;
    private static Graphics bufferGraphics;
    private int bufferW;
    private int bufferH;
    private byte tileW;
    private byte tileH;
    private int bgW;
    private int bgH;
    public static int worldW;
    
    private byte phase;
    public static Actor[] actors;
    
    private int state;
    private int endReason;
    private int elapsed;
    private static int level;
    private static int mode;
    private static int score;
    private int aliveCount;
    static int goal;
    private static int retryCount;
    private long stateTime;
    private static int stage;

	public final void restart()
	{
        setMode(mode);
        reset();
	}

	public static int getLevel()
	{
		return level;
	}

	public static void setLevel(int level)
	{
		GameScene.level = level;
	}

	public static int getMode()
	{
		return mode;
	}

	public static void setMode(int mode)
	{
		GameScene.mode = mode;
		GameScene.goal = scoreThresholds[level][mode];
		GameScene.score = 0;
		GameScene.retryCount = 0;
	}
    
	public static int getStage()
	{
		return stage;
	}

	public static void setStage(int stage)
	{
		GameScene.stage = stage;
	}

	public final byte getPhase()
	{
		return phase;
	}

	public final void setPhase(byte phase)
	{
		this.phase = phase;
	}

	public GameScene()
	{
        initSizes();
	}

	public final void reset()
	{
        clearKeys();
        message = "";
        resetTarget();
        createActors();
        resetHorizon();
        lastFrameTime = MainCanvas.time;
        changeState(STATE_ENTER, lastFrameTime);
	}

    private void resetHorizon()
    {
        horizonY = 34047;
    }

		
    private void moveHorizon()
    {
        horizonY = cameraY - Util.randomInt(360, 720);
    }


    private static void createActors()
    {
        int count = mode == GAMEMODE_NORMAL ? 2 : 6;
        actors = new Actor[count];
        actors[ACTOR_PLAYER] = new Actor();
        actors[ACTOR_PLAYER].setSprite(MainCanvas.playerSprite);
        actors[ACTOR_PLAYER].setMode(mode);
        actors[ACTOR_PLAYER].setPlayer(true);
        actors[ACTOR_PLAYER].setSpeed(1200);
        for (int i = ACTOR_ENEMY; i < count; i++)
		{
			actors[i] = new Actor();
			actors[i].setSprite(MainCanvas.enemySprite);
			actors[i].setMode(mode);
			actors[i].setPlayer(false);
			actors[i].setSpeed(150 + level * 10);
		}
        if (mode == GAMEMODE_NORMAL)
        {
            actors[ACTOR_PLAYER].setBounds(0, 32767);
            actors[ACTOR_ENEMY].setBounds(0, 33407);
            return;
        }
        // grid start: alternate sides, each row further up
        int px = -worldW >> 2;
        int py = 32767;
        for (int i = 0; i < count; i++)
        {
            actors[i].setBounds(px, py);
            px = -px;
            py -= actors[ACTOR_PLAYER].size[1] << 2;
        }
    }


    public final boolean update(long time)
    {
        if (state == STATE_EXIT) return false;

        updateState(time);

        if (state == STATE_RUN || state == STATE_OVER)
        {
            for (int i = 0; i < actors.length; i++)
			{
				actors[i].update(time);
			}
            for (int i = 0; i < actors.length; i++)
			{
				actors[i].lateUpdate(time);
			}
            for (int i = 0; i < actors.length; i++)
			{
				actors[i].postUpdate();
			}
            updateTarget(time);
        }
        if (state == STATE_RUN)
        {
            updateCamera(actors[ACTOR_PLAYER]);
        }
        else
        {
            moveCamera(focusX, focusY, false);
        }
        lastKey = -1;
        return true;
    }


	public final void render(Graphics g)
	{
		renderBackground(g);
		renderTarget(g);
		actors[ACTOR_PLAYER].draw(g, cameraY);
		for (int i = ACTOR_ENEMY; i < actors.length; i++)
		{
			actors[i].draw(g, cameraY);
		}
        renderHorizon(g);
        renderPhase(g);
	}


    private void renderPhase(Graphics g)
    {
        switch (state)
        {
        	case STATE_START:
			{
        		selection = MainCanvas.panel.drawFrame(g, 0, MainCanvas.time - stateTime, 180, 45, 0, false);
        		break;
			}
            case STATE_RUN:
            {
                renderHud(g);
                //small triangle in the bottom-right corner
                g.setColor(0);
                g.fillRect(349, 633, 9, 1);
                g.fillRect(350, 634, 7, 1);
                g.fillRect(351, 635, 5, 1);
                g.fillRect(352, 636, 3, 1);
                g.fillRect(353, 637, 1, 1);
                break;
            }
            case STATE_OVER:
            {
                int bandH = MainCanvas.font.lineHeight * 4;
                int bandY = 320 - bandH / 2;
                g.setColor(0);
                g.fillRect(0, bandY, 360, bandH);
                String msg;
                if (endReason == 0)
                {
                    msg = MainCanvas.strings[235];
                }
                else if (endReason == 1)
                {
                    msg = MainCanvas.strings[236];
                }
                else if (endReason == 2)
                {
                    msg = MainCanvas.strings[189];
                }
                else if (endReason == 3)
                {
                    msg = MainCanvas.strings[186];
                }
                else if (endReason == 4)
                {
                    msg = MainCanvas.strings[237];
                }
                else
                {
                    msg = "";
                }
                MainCanvas.font.drawWrappedText(g, msg, 0, 0, 360, 640, 3);
                MainCanvas.paintHints(g, 1);
                break;
            }
            case STATE_RETRY:
            {
                String line;
                if (mode == GAMEMODE_ENDLESS || endReason == 2)
                {
                    line = MainCanvas.strings[187];
                }
                else
                {
                    line = MainCanvas.strings[186];
                }
                char[] text = line.toCharArray();
                short[][] lines = MainCanvas.font.wrap(text, 360);
                int rows = lines.length + 3;
                if (mode != GAMEMODE_NORMAL)
                {
                    rows += 3;
                }
                int bandH = MainCanvas.font.lineHeight * (rows + 2);
                int bandY = 320 - bandH / 2;
                g.setColor(0);
                g.fillRect(0, bandY, 360, bandH);

                int y = bandY + MainCanvas.font.lineHeight;
                MainCanvas.font.drawWrapped(g, text, 0, y, 360, MainCanvas.font.lineHeight * lines.length, Graphics.HCENTER | Graphics.TOP, lines);

                y += MainCanvas.font.lineHeight * (lines.length + 1);
                MainCanvas.font.drawString(g, MainCanvas.strings[188], 180, y, Graphics.HCENTER | Graphics.TOP);

                y += MainCanvas.font.lineHeight;
                MainCanvas.font.drawString(g, "" + score, 180, y, Graphics.HCENTER | Graphics.TOP);

                if (mode != GAMEMODE_NORMAL)
                {
                    y += MainCanvas.font.lineHeight * 2;
                    MainCanvas.font.drawString(g, MainCanvas.strings[190], 180, y, Graphics.HCENTER | Graphics.TOP);

                    y += MainCanvas.font.lineHeight;
                    MainCanvas.font.drawString(g, "" + aliveCount + "/" + actors.length, 180, y, Graphics.HCENTER | Graphics.TOP);
                }
                MainCanvas.paintHints(g, 1);
                break;
            }
            case STATE_MSG:
            {
                char[] text = message.toCharArray();
                short[][] lines = MainCanvas.font.wrap(text, 360);
                int bandH = MainCanvas.font.lineHeight * (lines.length + 2);
                int bandY = 320 - bandH / 2;
                g.setColor(0);
                g.fillRect(0, bandY, 360, bandH);
                MainCanvas.font.drawWrapped(g, text, 0, 0, 360, 640, 3, lines);
                MainCanvas.paintHints(g, 1);
                break;
            }
        }
    }

    private void renderHud(Graphics g)
    {
        //warning while the target is above the screen
        int arrowX = toScreenX(targetX);
        int arrowY = targetY - cameraY;
        if (arrowY < 0 && (elapsed / 300) % 2 == 0)
        {
            MainCanvas.font.drawString(g, "! ! !", arrowX, 40, Graphics.HCENTER | Graphics.TOP);
        }
        //status bar
        MainCanvas.header.drawFrame(g, 0, 0L, 320, 15, 0, false);
        int spd = actors[ACTOR_PLAYER].speed >> 7;
        if (spd >= 2)
        {
            spd += Util.randomInt(-2, 2);
        }
        MainCanvas.font.drawChar(g, (char)('0' + spd / 100), 324, 19);
        MainCanvas.font.drawChar(g, (char)('0' + spd / 10 % 10), 331, 19);
        MainCanvas.font.drawChar(g, (char)('0' + spd % 10), 338, 19);
        int sec;
        boolean showTime = true;
        if (mode == GAMEMODE_ENDLESS)
        {
            sec = elapsed / 1000;
        }
        else
        {
            sec = (60000 - elapsed) / 1000;
            if (sec < 0) sec = 0;
            
            if (sec < 10)
            {
            	showTime = MainCanvas.time / 500 % 2 == 0;
            }
        }
        int min = sec / 60;
        sec = sec % 60;
        if (showTime)
        {
            int timeY = 15 + MainCanvas.font.lineHeight + MainCanvas.font.lineHeight / 2;
            MainCanvas.font.drawChar(g, (char)('0' + sec % 10), 33, timeY);
            MainCanvas.font.drawChar(g, (char)('0' + sec / 10), 26, timeY);
            MainCanvas.font.drawChar(g, ':', 21, timeY);
            MainCanvas.font.drawChar(g, (char)('0' + min % 10), 13, timeY);
            MainCanvas.font.drawChar(g, (char)('0' + min / 10), 6, timeY);
        }
        
        int y = 15 - MainCanvas.font.lineHeight / 2;
        MainCanvas.font.drawNumber(g, score, 40, y, Graphics.RIGHT | Graphics.TOP);

        BitmapFont font = MainCanvas.font;
        
        if (mode != GAMEMODE_NORMAL)
        {
            int pairWidth = font.charWidth('/');
            char digit1 = (char)('0' + aliveCount);
            int x0 = 180 - font.charWidth(digit1) - pairWidth / 2;
            int pairY = 160 + (font.lineHeight >> 1);
            
            x0 += font.drawChar(g, digit1, x0, pairY);
            x0 += font.drawChar(g, '/', x0, pairY);
            font.drawChar(g, (char)('0' + actors.length), x0, pairY);
        }
    }

	public static void addScore(int delta)
	{
		score += delta;
	}

	public final void changeState(int newState, long time)
	{
		state = newState;
		stateTime = time;
		if (newState == STATE_ENTER)
		{
			focusY = 31487;
			for (int i = 0; i < actors.length; i++)
			{
				actors[i].role = 0;
			}
			selection = 0;
		}
		else if (newState == STATE_RUN)
		{
			for (int i = 0; i < actors.length; i++)
			{
				actors[i].role = 1;
			}
			oldestSlot = 0;
			newestSlot = -1;
			cursor = -1;
			elapsed = 0;
			lastSpawnTime = time;
		}
		else if (newState == STATE_OVER && endReason == 0)
		{
			boolean newRecord = score > MainCanvas.getBestScore(level, mode);
			if (newRecord)
			{
				MainCanvas.setBestScore(level, mode, score);
				needsSave = true;
			}
			// progress counts finished level/mode pairs
			int progress = level * 3 + mode + 1;
			int lastProgress = (MainCanvas.levelNameIds.length - 1) * 3 + 3;
			if (MainCanvas.saveData[1] < progress)
			{
				if (progress == lastProgress)
				{
					message = MainCanvas.strings[248];
					setPhase(MainCanvas.MENU_CREDITS);
				}
				else
				{
					message = MainCanvas.strings[20];
					message = message + "\n";
					message = message + MainCanvas.strings[127 + (mode + 1) % 3];
					if (progress % 3 == 0)
					{
						message = message + "\n\n";
						message = message + MainCanvas.strings[28];
						message = message + "\n";
						message = message + MainCanvas.strings[MainCanvas.levelNameIds[progress / 3]];
						setPhase(MainCanvas.MENU_JUMP_SLOT);
					}
					else
					{
						setPhase(MainCanvas.MENU_JUMP_MODE);
					}
				}
				MainCanvas.saveData[1] = (byte) progress;
				needsSave = true;
			}
			else
			{
				if (progress == lastProgress)
				{
					setPhase(MainCanvas.MENU_CREDITS);
				}
				if (newRecord)
				{
					message = MainCanvas.strings[26] + "\n" + score;
				}
			}
		}
		clearKeys();
	}

	private void updateState(long time)
	{
		int delta = (int)(time - lastFrameTime);
		lastFrameTime = time;
		switch (state)
		{
			default:
				break;

			case STATE_ENTER:
			{
				focusX = 0;
				focusY += 2;
				if (keyPressed == KEY_CENTER)
				{
					focusY = actors[ACTOR_PLAYER].y - 480;
				}
				if (focusY >= actors[ACTOR_PLAYER].y - 480)
				{
					changeState(STATE_START, time);
					return;
				}
				break;
			}

			case STATE_START:
			{
				checkStart(time);
				break;
			}
			case STATE_RUN:
			{
				elapsed += delta;
				if (mode == GAMEMODE_NORMAL)
				{
					updateScroll();
				}
				else
				{
					updateSpawn(time);
				}
				if (keyPressed == KEY_MENU)
				{
					clearKeys();
					Mid.instance.pause();
				}
				updateHorizon();
				checkOutcome(time);
				break;
			}

			case STATE_OVER:
			{
				if (time - stateTime <= 1000)
				{
					break;
				}
				if (keyPressed == KEY_CENTER)
				{
					changeState(STATE_RETRY, time);
					return;
				}
				break;
			}
			case STATE_RETRY:
			{
				if (keyPressed == KEY_CENTER)
				{
					if (hasMessage())
					{
						changeState(STATE_MSG, time);
						return;
					}
					finishRound(time);
				}
				break;
			}
			case STATE_MSG:
			{
				if (keyPressed == KEY_CENTER)
				{
					finishRound(time);
				}
				break;
			}
		}
	}

	private void finishRound(long time)
	{
		if (needsSave)
		{
			needsSave = false;
			MainCanvas.saveSettings();
		}

		if (GameScene.mode == GAMEMODE_ENDLESS && endReason != 1 && endReason != 2)
		{
			retryCount++;
			if (retryCount < 3)
			{
				reset();
				return;
			}
		}
		else
		{
			setPhase(MainCanvas.MENU_JUMP_MODE);
		}
		changeState(STATE_EXIT, time);
	}


    private void checkOutcome(long time)
    {
        if (GameScene.mode != GAMEMODE_ENDLESS)
        {
            if (elapsed > 60000)
            {
                endReason = score >= goal ? 0 : 1;
                changeState(STATE_OVER, time);
            }
        }
        if (actors[ACTOR_PLAYER].y < 0)
        {
            if (mode == GAMEMODE_ENDLESS)
            {
                if (aliveCount > 3 && retryCount != 2)
                {
                    endReason = 1;
                }
                else if (retryCount == 2)
                {
                    endReason = score > goal ? 0 : 1;
                }
                else
                {
                    endReason = 4;
                }
            }
            else
            {
                endReason = score > goal ? 0 : 1;
            }
            changeState(STATE_OVER, time);
        }
        if (actors[ACTOR_PLAYER].hp <= 0)
        {
            endReason = 2;
            changeState(STATE_OVER, time);
        }
    }


	public final boolean hasMessage()
	{
		if (message != null && message.length() > 0)
		{
			return true;
		}
		return false;
	}


    private void checkStart(long time)
    {
        if (selection == -1)
        {
            changeState(STATE_RUN, time);
        }
    }


    private void updateScroll()
    {
        if (newestSlot == -1 && actors[ACTOR_PLAYER].y < 32127)
        {
            spawnSlot();
        }
        if (actors[ACTOR_ENEMY].y - actors[ACTOR_PLAYER].y > 640)
        {
            advanceSlot(true);
            return;
        }
        if (actors[ACTOR_PLAYER].y - actors[ACTOR_ENEMY].y > 960)
        {
            if (!advanceSlot(false))
            {
                if (actors[ACTOR_PLAYER].y - actors[ACTOR_ENEMY].y > 1280)
                {
                    actors[ACTOR_ENEMY].y = actors[ACTOR_PLAYER].y - 1280;
                    actors[ACTOR_ENEMY].shape[1] = MathUtil.toFixed(actors[ACTOR_ENEMY].y);
                }
            }
        }
    }


    private boolean advanceSlot(boolean forward)
    {
        int slotY;

        if (forward)
        {
            if (cursor == newestSlot)
            {
                spawnSlot();
                return true;
            }
            if (slotHp[cursor] > 0)
                saveSlot();
            cursor = (cursor + 1) % SLOT_COUNT;
            
            slotY = cameraY - actors[ACTOR_ENEMY].size[1];
        }
        else
        {
            if (cursor == oldestSlot)
            {
                return false;
            }
            if (slotHp[cursor] > 0)
                saveSlot();
            cursor = (cursor - 1) % SLOT_COUNT;
            if (cursor < 0)
            {
            	cursor += SLOT_COUNT;
			}

            slotY = cameraY + 640 + actors[ACTOR_ENEMY].size[1];
        }
        if (slotHp[cursor] > 0)
        {
            actors[ACTOR_ENEMY].role = 1;
            actors[ACTOR_ENEMY].setBounds(slotX[cursor], slotY);
            actors[ACTOR_ENEMY].setHp((int)slotHp[cursor]);
            return true;
        }
        return advanceSlot(forward);
    }


    private void spawnSlot()
    {
        if (newestSlot == -1)
        {
            newestSlot = 0;
        }
        else
        {
            if (slotHp[cursor] > 0)
                saveSlot();
            newestSlot = (newestSlot + 1) % SLOT_COUNT;
            
            if (newestSlot == oldestSlot)
            {
                oldestSlot = (oldestSlot + 1) % SLOT_COUNT;
			}
        }
        cursor = newestSlot;
        
        int range = worldW / 2 - actors[ACTOR_ENEMY].size[0];
        int lane = Util.randomInt(-range, range);
        int py = cameraY - actors[ACTOR_ENEMY].size[1];
        actors[ACTOR_ENEMY].setBounds(lane, py);
        actors[ACTOR_ENEMY].setSpeed(40 + level * 5);
        
        actors[ACTOR_ENEMY].role = ACTOR_ENEMY;
        actors[ACTOR_ENEMY].speed = actors[ACTOR_ENEMY].laneX;
        saveSlot();
    }


    private void saveSlot()
    {
        slotX[cursor] = (byte) actors[ACTOR_ENEMY].x;
        slotHp[cursor] = (byte) actors[ACTOR_ENEMY].hp;
    }


    private void updateSpawn(long time)
    {
        countAlive();
        dispatchActorsInner(time);
    }


    private void countAlive()
    {
        aliveCount = actors.length;
        for (int i = ACTOR_ENEMY; i < actors.length; i++)
		{
			if (actors[i].y > actors[ACTOR_PLAYER].y)
			{
				aliveCount--;
			}
		}
    }


    private void dispatchActorsInner(long time)
    {
        if (time - lastSpawnTime < SPAWN_INTERVAL)
        {
            return;
        }
        boolean busy = false;
        int ahead = -1;
        int behind = -1;
        int nearest = -1;
        
        int aheadDist = (1 << 20) - 1;
        int behindDist = (1 << 20) - 1;
        int nearestDist = (1 << 20) - 1;
        for (int i = ACTOR_ENEMY; i < actors.length; i++)
        {
            Actor actor = actors[i];
            if (actor.role == 2)
            {
                continue;
            }
            
            if (actor.pending != 0)
            {
                if (actor.hp <= 0)
                {
                    actor.setAction(0);
                }
                else
                {
                    busy = true;
                }
            }
            int dist = actor.y - actors[ACTOR_PLAYER].y;
            int abs = Math.abs(dist);
            if (dist >= 0)
            {
                if (aheadDist > dist)
                {
                    aheadDist = abs;
                    ahead = i;
                }
            }
            else if (behindDist > abs)
            {
                behindDist = abs;
                behind = i;
            }
            if (nearestDist > abs)
            {
                nearestDist = abs;
                nearest = i;
            }
        }
        if (!busy)
        {
            int action = 0;
            if (behind == -1)
            {
                if (ahead > 0)
                {
                    if (mode == GAMEMODE_ENDLESS && Util.randomInt(0, 20) <= 15)
                    {
                        ahead = -1;
                    }
                    if (ahead > 0)
                    {
                        actors[ahead].setAction(2);
                    }
                }
            }
            else if (ahead == -1)
            {
                if (behind > 0)
                {
                    actors[behind].setAction(3);
                }
            }
            else
            {
                if (nearest > 0 && nearestDist < 160)
                {
                    action = 1;
                    actors[nearest].setAction(action);
                }
                else
                {
                    int behindRand = 0;
                    int aheadRand = 0;
                    if (behind > 0)
                    {
                        behindRand = Util.randomInt(0, behindDist);
                    }
                    if (ahead > 0)
                    {
                        aheadRand = Util.randomInt(0, aheadDist);
                    }
                    if (behindRand > aheadRand)
                    {
                        action = 3;
                        actors[behind].setAction(action);
                    }
                    else
                    {
                        action = 2;
                        actors[ahead].setAction(action);
                    }
                }
            }
            lastSpawnTime = time;
        }
    }

    private void resetTarget()
    {
        targetType = -1;
        targetX = 0;
        targetY = 0;
        hasTarget = false;
    }

    private void setTarget(int type, long time)
    {
        targetType = type;
        
        halfW = MainCanvas.carSprites[type].frameWidth(0) / 2;
        halfH = MainCanvas.carSprites[type].frameHeight(0) / 2;
        
        targetY = cameraY - offsets[targetType];
        if (level < 3)
        {
        	int range = worldW / 2 - halfW;
            targetX = Util.randomInt(-range, range);
		}
        else
		{
            targetX = actors[ACTOR_PLAYER].x;
            int bound = worldW / 2 - halfW;
            if (targetX < -bound)
            {
            	targetX = -bound;
			}
            else if (targetX > bound)
            {
            	targetX = bound;
			}
		}
        lastTime = time;
        hits = type == 0 ? (Util.randomInt(0, 1) * 2) : 0;
        facing = 0;
        hasTarget = true;
    }

    private void updateTarget(long time)
    {
        if (state != STATE_RUN)
        {
            return;
        }
        boolean alive = targetType >= 0 && targetY + offsets[targetType] >= cameraY && targetY - halfH - 20 < cameraY + 640;
        if (!alive && cameraY > 640 + offsets[1])
        {
        	int pick = mode == GAMEMODE_NORMAL ? 0 : (mode == GAMEMODE_SURVIVE ? (level >= 3 ? Util.randomInt(1, 2) : 1) : (level >= 3 ? Util.randomInt(0, 2) : Util.randomInt(0, 1)));
        	this.setTarget(pick == 0 ? 1 : (pick == 1 ? 0 : 2), time);
        }
        if (targetType < 0)
        {
            return;
        }
        switch (targetType)
        {
            case 0:
            case 2:
            {
                advanceTarget(time);
                break;
            }
            case 1:
            {
                checkBodyHits();
                break;
            }
        }
    }

    private void checkBodyHits()
    {
        for (int i = 0; i < actors.length; i++)
        {
            Actor actor = actors[i];
            if (actorInRange(actor, targetX, targetY, halfW, halfH))
            {
                int half = Actor.laneBase >> 1;
                actor.lane = half - (half >> 1) * level / (MainCanvas.levelNameIds.length - 1);
            }
            else
            {
                actor.reset();
            }
            actor.laneX = actor.lane;
        }
    }

    private static boolean actorInRange(Actor actor, int cx, int cy, int hw, int hh)
    {
        for (int j = 0; j < 4; j++)
        {
            int px = actor.x + MathUtil.fromFixed(actor.corners[j][0]);
            int py = actor.y + MathUtil.fromFixed(actor.corners[j][1]);
            if (px > cx - hw && px < cx + hw && py > cy - hh && py < cy + hh)
            {
                return true;
            }
        }
        return false;
    }

    private void advanceTarget(long time)
    {
        if (!hasTarget)
        {
            return;
        }
        if (hits % 2 != 0)
        {
            targetY -= speed;
            if (fallCount == -1)
            {
                hasTarget = false;
            }
            return;
        }
        for (int i = 0; i < actors.length; i++)
        {
            Actor actor = actors[i];
            probeCenter[0] = MathUtil.toFixed(actor.size[0]);
            probeCenter[1] = MathUtil.toFixed(actor.size[1]);
            probe[0] = MathUtil.toFixed(targetX);
            probe[1] = MathUtil.toFixed(targetY);
            boolean hit = MathUtil.overlaps(probe, actor.shape, probeCenter, actor.shapeH);
            if (!hit)
            {
                probe[0] = MathUtil.toFixed(targetX - halfW);
                probe[1] = MathUtil.toFixed(targetY - halfH);
                hit = MathUtil.overlaps(probe, actor.shape, probeCenter, actor.shapeH);
            }
            if (!hit)
            {
                probe[0] = MathUtil.toFixed(targetX + halfW);
                probe[1] = MathUtil.toFixed(targetY - halfH);
                hit = MathUtil.overlaps(probe, actor.shape, probeCenter, actor.shapeH);
            }
            if (!hit)
            {
                probe[0] = MathUtil.toFixed(targetX - halfW);
                probe[1] = MathUtil.toFixed(targetY + halfH);
                hit = MathUtil.overlaps(probe, actor.shape, probeCenter, actor.shapeH);
            }
            if (!hit)
            {
                probe[0] = MathUtil.toFixed(targetX + halfW);
                probe[1] = MathUtil.toFixed(targetY + halfH);
                hit = MathUtil.overlaps(probe, actor.shape, probeCenter, actor.shapeH);
            }
            if (!hit)
            {
                continue;
            }
            if (targetType != 0)
            {
                int delay = 10 + 8 * level;
                if (actor.heavy)
                {
                    actor.launch(time, delay);
                }
                else
                {
                    actor.launch(time, delay >> 2);
                }
                actor.setRecoverTime(time + 1000);
                return;
            }
            if (actor.x > targetX)
            {
            	facing = 2;
			}
            hits++;
            lastTime = time;
            speed = actor.lift;
            fallCount = 0;

            int delay = 10 + 8 * level;
            if (!actor.heavy)
            {
                actor.launch(time, delay >> 1);
                return;
            }
            actor.launch(time, delay);
            addScore(delay << 1);
            return;
        }
    }

	private void renderTarget(Graphics g)
	{
		if (targetType >= 0 && hasTarget)
		{
			int fx = toScreenX(targetX);
			int fy = targetY - cameraY;
			if (targetType == 2)
			{
				MainCanvas.carSprites[targetType].drawFrame(g, hits, MainCanvas.time - lastTime, fx, fy, facing, true);
			}
			else
			{
				fallCount = MainCanvas.carSprites[targetType].drawFrame(g, hits, MainCanvas.time - lastTime, fx, fy, facing, false);
			}
		}
	}

	private void updateHorizon()
	{
		int imgH = MainCanvas.treeImage.getHeight();
		if (horizonY > cameraY + 640 + imgH)
		{
			moveHorizon();
		}
		int dist = cameraY - horizonY;
		if (dist > imgH / 2 && dist < imgH)
		{
			boolean flip = actors[ACTOR_PLAYER].x > 0;
			if (Math.abs(actors[ACTOR_PLAYER].x) < worldW >> 2)
			{
				flip = Util.randomInt(0, 1) == 0;
			}
			int offsetX;
			if (flip)
			{
				offsetX = bgW;
			}
			else
			{
				offsetX = -bgW;
			}
			horizonX = offsetX / 2;
		}
	}

	private void renderHorizon(Graphics g)
	{
		int fx = toScreenX(horizonX);
		int fy = horizonY - cameraY;
		g.drawImage(MainCanvas.treeImage, fx, fy, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static int toScreenX(int x)
	{
		return x - cameraX + (360 >> 1);
	}

	private void updateCamera(Actor actor)
	{
		focusX = actor.x >> 1;
		focusY = actor.y - 480;
		if (focusY < (640 - 960))
		{
			focusY = (640 - 960);
		}
		moveCamera(focusX, focusY, true);
	}

	private static void moveCamera(int fx, int fy, boolean smooth)
	{
		if (smooth)
		{
			int deltaX = fx - cameraX;
			int deltaY = fy - cameraY;
			int absX = Math.abs(deltaX);
			int absY = Math.abs(deltaY);
			if (absX > 90)
			{
				cameraX = deltaX > 0 ? fx - 90 : fx + 90;
			}
			else if (absX > (360 / 30))
			{
				cameraX = deltaX > 0 ? cameraX + (360 / 30) : cameraX - (360 / 30);
			}
			else
			{
				cameraX = fx;
			}
			if (absY > (640 / 45))
			{
				if (deltaY > 0)
				{
					cameraY += 640 / 45;
					if (fy - cameraY > 160)
					{
						cameraY = fy - 160;
					}
				}
				else
				{
					cameraY -= 640 / 45;
					if (cameraY - fy > 160)
					{
						cameraY = fy + 160;
					}
				}
			}
			else
			{
				cameraY = fy;
			}
		}
		else
		{
			cameraX = fx;
			cameraY = fy;
		}
		if (cameraY < (640 - 960))
		{
			cameraY = (640 - 960);
		}
	}

	public static boolean actorInView(Actor actor)
	{
		return inView(actor.x, actor.y, actor.size[0], actor.size[1]);
	}

	private static boolean inView(int cx, int cy, int hw, int hh)
	{
		if (cx <= (cameraX + (360 >> 1) + hw)
				&& cx >= (cameraX - (360 >> 1) - hw)
				&& cy >= (cameraY - hh)
				&& cy <= (cameraY + 640 + hh))
		{
			return true;
		}
		return false;
	}

	private void initSizes()
	{
		tileW = (byte) MainCanvas.bgTile.getWidth();
		tileH = (byte) MainCanvas.bgTile.getHeight();
		bgW = MainCanvas.groundA.getWidth();
		bgH = MainCanvas.groundA.getHeight();
        worldW = bgW - 20;
		createBuffer(360, 640, tileW, tileH);
	}

	private final void createBuffer(int viewW, int viewH, byte tw, byte th)
	{
		int cols = viewW / tw + ((viewW % tw == 0) ? 1 : 2);
		int rows = viewH / th + ((viewH % th == 0) ? 1 : 2);
		bufferW = cols * tw;
		bufferH = rows * th;
		buffer = Image.createImage(bufferW, bufferH);
		bufferGraphics = buffer.getGraphics();
		for (int tx = 0; tx < bufferW; tx += tw)
		{
			for (int ty = 0; ty < bufferH; ty += th)
			{
				bufferGraphics.drawImage(MainCanvas.bgTile, tx, ty, 0);
			}
		}
		MainCanvas.bgTile = null;
	}

	public static final void releaseBuffer()
	{
		buffer = null;
		bufferGraphics = null;
	}

	private void renderBackground(Graphics g)
	{
		int bx = toScreenX(-bgW / 2);
		int endX = bx + bgW;
		if (bx > 0)
		{
			renderBackgroundSlice(g, 0, bx > 360 ? 360 : bx);
		}
		if (endX < 360)
		{
			int startX = endX;
			if (endX < 0)
			{
				startX = 0;
			}
			renderBackgroundSlice(g, startX, 360 - startX);
		}
		g.setClip(0, 0, 360, 640);
		
		boolean evenGround = cameraY / bgH % 2 == 0;
		int y = cameraY % bgH;
		if (y < 0)
		{
			y += bgH;
			evenGround = !evenGround;
		}
		y = -y;
		while (y < 640)
		{
			g.drawImage(evenGround ? MainCanvas.groundA : MainCanvas.groundB, bx, y, 0);
			evenGround = !evenGround;
			y += bgH;
		}
		
		// checkered start line
		if (cameraY < 6)
		{
			g.setColor(0xFFFFFF);
			int px = toScreenX(-worldW / 2);
			int py = -cameraY - 6;
			int step = 6;
            int total =  6 * 2;
            for (int j = 0; j < total; j += step)
			{
				for (int dx = 0; dx < worldW && dx + px <= 360; dx += step << 1)
				{
					if (dx + px + step < 0) continue;
					g.fillRect(dx + px, j + py, step, step);
				}
				px += step;
			}
		}
	}

	private void renderBackgroundSlice(Graphics g, int sliceX, int sliceW)
	{
		int tx = (cameraX + sliceX) % bufferW;
		int ty = cameraY % bufferH;
		int endX = (cameraX + sliceX + sliceW) % bufferW;
		int endY = (cameraY + 640) % bufferH;
		if (tx < 0)
		{
			tx += bufferW;
		}
		if (endX < 0)
		{
			endX += bufferW;
		}
		if (ty < 0)
		{
			ty += bufferH;
		}
		if (endY < 0)
		{
			endY += bufferH;
		}
		// the buffer wraps around, so a slice may need up to four parts
		if (endX > tx)
		{
			if (endY > ty)
			{
				drawBufferPart(g, tx, ty, sliceW, 640, sliceX, 0);
			}
			else
			{
				drawBufferPart(g, tx, ty, sliceW, 640 - endY, sliceX, 0);
				drawBufferPart(g, tx, 0, sliceW, endY, sliceX, 640 - endY);
			}
		}
		else if (endY > ty)
		{
			drawBufferPart(g, tx, ty, sliceW - endX, 640, sliceX, 0);
			drawBufferPart(g, 0, ty, endX, 640, sliceX + sliceW - endX, 0);
		}
		else
		{
			drawBufferPart(g, tx, ty, sliceW - endX, 640 - endY, sliceX, 0);
			drawBufferPart(g, tx, 0, sliceW - endX, endY, sliceX, 640 - endY);
			drawBufferPart(g, 0, ty, endX, 640 - endY, sliceX + sliceW - endX, 0);
			drawBufferPart(g, 0, 0, endX, endY, sliceX + sliceW - endX, 640 - endY);
		}
	}

	private static void drawBufferPart(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY)
	{
		g.setClip(dstX, dstY, w, h);
		g.drawImage(buffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
	}
	public static int keyPressed = -1;
	public static int keyMask = 0;
	public static int lastKey = 0;
	public static final int KEY_1 = 32;
	public static final int KEY_2 = 64;
	public static final int KEY_3 = 128;
	public static final int KEY_4 = 256;
	public static final int KEY_5 = 512;
	public static final int KEY_6 = 1024;
	public static final int KEY_7 = 2048;
	public static final int KEY_8 = 4096;
	public static final int KEY_9 = 8192;
	public static final int KEY_STAR = 65536;
	public static final int KEY_0 = 16;
	public static final int KEY_POUND = 32768;
	public static final int KEY_MENU = 16384;
	public static final int KEY_CENTER = 512;

	public static void clearKeys()
	{
		keyPressed = -1;
		keyMask = 0;
	}

	public static void pressKey(char ch)
	{
		switch (ch)
		{
			case '#':
				keyMask |= keyPressed = KEY_POUND;
				break;

			case '*':
				keyMask |= keyPressed = KEY_STAR;
				break;

			case '\u0000':
			case '\u0002':
			case '5':
				keyMask |= keyPressed = KEY_5;
				break;

			case '\u0001':
				keyMask |= keyPressed = KEY_MENU;
				break;

			case '0':
				keyMask |= keyPressed = KEY_0;
				break;

			case '\u0003':
			case '4':
				keyMask |= keyPressed = KEY_4;
				break;

			case '\u0004':
			case '6':
				keyMask |= keyPressed = KEY_6;
				break;

			case '\u0005':
			case '2':
				keyMask |= keyPressed = KEY_2;
				break;

			case '\u0006':
			case '8':
				keyMask |= keyPressed = KEY_8;
				break;

			case '1':
				keyMask |= keyPressed = KEY_1;
				break;

			case '3':
				keyMask |= keyPressed = KEY_3;
				break;

			case '7':
				keyMask |= keyPressed = KEY_7;
				break;

			case '9':
				keyMask |= keyPressed = KEY_9;
				break;
		}
		lastKey = keyPressed;
	}

	public static void releaseKey(char ch)
	{
		switch (ch)
		{
			case '#':
				keyMask &= ~KEY_POUND;
				break;

			case '*':
				keyMask &= ~KEY_STAR;
				break;

			case '\u0000':
			case '\u0002':
			case '5':
				keyMask &= ~KEY_5;
				break;

			case '\u0001':
				keyMask &= ~KEY_MENU;
				break;

			case '0':
				keyMask &= ~KEY_0;
				break;

			case '\u0003':
			case '4':
				keyMask &= ~KEY_4;
				break;

			case '\u0004':
			case '6':
				keyMask &= ~KEY_6;
				break;

			case '\u0005':
			case '2':
				keyMask &= ~KEY_2;
				break;

			case '\u0006':
			case '8':
				keyMask &= ~KEY_8;
				break;

			case '1':
				keyMask &= ~KEY_1;
				break;

			case '3':
				keyMask &= ~KEY_3;
				break;

			case '7':
				keyMask &= ~KEY_7;
				break;

			case '9':
				keyMask &= ~KEY_9;
				break;
		}
		keyPressed = -1;
	}

}
