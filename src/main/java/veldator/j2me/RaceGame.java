/*
 * Runs one race round as a numbered state machine over shared static race data: track, difficulty,
 * score, camera and the car array. Each tick, updateState advances the state from the frame time
 * and the latched keys. In states 2 and 3 every car is then updated, moved and settled in three
 * full passes, an obstacle is spawned or applied, and the camera follows the player or snaps to
 * the focus point. paint draws the road from a pre-tiled buffer, then the obstacle, cars, roadside
 * tree and the overlay for the current state, all placed through the same cameraLeft/cameraTop.
 * setTrack and setDifficulty must run before start, because start builds the cars and the target
 * score from them.
 */
package veldator.j2me;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.util.BitmapFont;
import z.veldator.j2me.util.Geometry;
import z.veldator.j2me.util.Gfx;

/**
 * Racing gameplay driver: manages the race state machine, road/background
 * rendering, camera, score/time, HUD and overlay screens.
 */
public final class RaceGame
{
    // === game state machine ===
    private static int trackIndex;
    /**
     * Takes 0, 1 or 2 and indexes the second dimension of TARGET_SCORES. It picks the car count (2
     * at 0, otherwise 6), whether the timer counts up (2) or down from 60 s, and which end rules
     * checkEnd applies.
     */
    private static int difficulty;
    /**
     * Counted only in finishRound on difficulty 2; the round is replayed while it stays below 3.
     * setDifficulty resets it, but start does not, so score also carries across these replays.
     */
    private static int retries;

    private static int levelIndex;
    /**
     * Time of the previous tick; updateState subtracts it from the new time to get the frame delta
     * added to elapsedMs.
     */
    public static long lastTick;

    /** Per track/difficulty target score. */
    public static final int[][] TARGET_SCORES =
    {
		{1000, 2000, 5000},
        {1000, 2000, 5000},
        {1000, 2000, 5000},
        {1000, 2000, 5000},
        {1000, 2000, 5000},
        {1000, 2000, 5000},
    };

    // === cars ===
    public byte nextState;
    /**
     * Index 0 is always the player car and the rest are rivals. On difficulty 0 the single rival
     * cars[1] is reused for every follower stored in the slot ring.
     */
    public static Car[] cars;
    /**
     * Race state: 0 scrolls the focus toward the start, 1 waits for the start sequence, 2 races, 3
     * shows the result banner, 4 the summary, 5 the extra message, and 6 ends (tick returns
     * false).
     */
    private int state;
    /**
     * Outcome set by checkEnd: 0 when the score beat the target, 1 when it did not, 2 when player
     * health reached 0, 4 on difficulty 2 when the player finished in the top three. It picks the
     * banner string, and 0 also triggers the record and unlock logic in setState.
     */
    private int messageIndex;
    /**
     * Race time in milliseconds, reset on entering state 2; on difficulties 0 and 1 the round ends
     * once it passes 60000.
     */
    private int elapsedMs;
    private static int score;
    /**
     * Player rank computed by computeRank: cars.length minus every rival with a larger posY. It is
     * drawn as "rank/total".
     */
    private int playerRank;
    static int targetScore;
    /**
     * Time the current state was entered; it drives the state 1 animation and the 1000 ms key
     * delay in state 3.
     */
    private long stateStartTime;
    /**
     * Set when a record or an unlock changes GameCanvas save data; finishRound saves once and
     * clears it.
     */
    boolean scoreChanged = false;
    /**
     * Extra text for state 5; when empty, hasMessage is false and state 4 goes straight to
     * finishRound.
     */
    String message = "";
    /**
     * Return value of the start-sequence draw in state 1; waitStart begins racing when it is -1,
     * and setState(0) resets it to 0.
     */
    int resultCode = 0;

    // ring buffer of follower car slots
    int slotHead;
    /**
     * Slot indices into slotX/slotHealth, modulo 10. slotHead is the slot cars[1] currently stands
     * for, slotTail the oldest kept slot and slotLast the newest; slotLast -1 means the ring is
     * empty.
     */
    int slotTail;
    int slotLast;

    /**
     * Saved posX and health of cars[1] for each slot, truncated to bytes. Only slots with
     * slotHealth above 0 can be restored by advanceSlot.
     */
    byte[] slotX = new byte[10];
    byte[] slotHealth = new byte[10];
    /**
     * Time of the last rival AI assignment; assignTargets does nothing until 2000 ms have passed
     * since it.
     */
    long aiAssignTime;

    /** Vertical offset of each obstacle type. */
    static final int[] OBSTACLE_OFFSETS = {200, 220, 200};

    /**
     * World position of the active obstacle's centre. halfObstacleW and halfObstacleH are half the width and
     * height of its first animation frame.
     */
    int obstacleX;
    int obstacleY;
    int halfObstacleW;
    int halfObstacleH;
    /**
     * Obstacle type 0, 1 or 2, or -1 for none. Type 1 is a slow zone handled by applySlowZone;
     * types 0 and 2 collide in collideObstacle.
     */
    int obstacleType;
    /**
     * False hides the obstacle and stops collisions until spawnObstacle spawns the next one.
     */
    boolean hasTarget;

    /**
     * Vertical velocity of the car that struck a type 0 obstacle. While phase is odd, collideObstacle
     * subtracts it from obstacleY each tick, so the obstacle keeps moving with that car's speed.
     */
    int driftY;
    // animation state
    int phase;
    /**
     * Frame variant passed to the obstacle draw; it becomes 2 when the car that hit a type 0
     * obstacle was to its right.
     */
    int frameVariant;
    /**
     * Return value of the last type 0 or 1 obstacle draw; collideObstacle removes a struck obstacle once
     * it reads -1.
     */
    int lastStatus;
    long startTime;
    /**
     * Scratch fixed-point points for Geometry.collides, reused on every test so collision checks
     * allocate nothing.
     */
    static int[] tmpPointA = new int[2];
    static int[] tmpPointB = new int[2];
    /**
     * Horizontal world offset of the roadside tree, either +roadW/2 or -roadW/2.
     */
    int treeX;
    /**
     * World y of the roadside tree image drawn by paintTree.
     */
    int treeY;
    /**
     * Camera origin in world coordinates: screen x = world x - cameraLeft + 64 and screen y =
     * world y - cameraTop. moveCamera keeps cameraTop at -74 or above.
     */
    private static int cameraLeft;
    private static int cameraTop;

    /**
     * Point the camera aims for; updateState moves it in state 0, and focusOn sets it from the
     * player while racing.
     */
    private static int focusX;
    private static int focusY;

    /**
     * Offscreen image holding the background tile repeated over the view plus slack. It is static
     * so releaseImages can drop it.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    private int bufferW;
    private int bufferH;
    /**
     * Tile size read from the background image and stored as bytes, so tiles wider or taller than
     * 127 pixels would not keep their size.
     */
    private byte tileW;
    private byte tileH;

    /**
     * Size of one road stripe tile; the road is roadW wide and centred on world x 0.
     */
    private int roadW;
    private int roadH;

    /**
     * Drivable width, 20 less than the road tile; it bounds spawn and obstacle x positions and the
     * start line.
     */
    public static int drivableW;

    /**
     * Latest key event, or -1 for none. 512 comes from '5', 0 or 2 and advances the start and
     * result screens; 16384 comes from 1 and calls resumeGame during racing.
     */
    public static int keyCode = -1;
    /**
     * Bitmask of keys currently held; pressKey sets bits and releaseKey clears them.
     */
    public static int keyState = 0;
    /**
     * Key code of the most recent press; tick sets it back to -1 after each frame, so a press is
     * visible for one tick.
     */
    public static int lastKey = 0;

    /**
     * Builds the background buffer at construction. This consumes GameCanvas.backgroundImage,
     * which buildBuffer then sets to null.
     */
    public RaceGame()
    {
        initGraphics();
    }

    /**
     * Initializes and starts a new race; resets state and clock.
     */
    public final void start()
    {
        // The order matters: createCars reads difficulty and trackIndex, and setState(0) then
        // loops over the new cars array to set every car's state to 0.
        clearKey();
        message = "";
        resetObstacle();
        createCars();
        resetTree();
        // Starting lastTick at the current time keeps the first frame delta small instead of
        // measuring from an older round.
        lastTick = GameCanvas.now;
        setState(0, lastTick);
    }

    public static int getTrack()
    {
        return trackIndex;
    }

    public static void setTrack(int track)
    {
        // Does not recompute targetScore; setDifficulty reads trackIndex, so the track has to be
        // set first.
        trackIndex = track;
    }

    public static int getDifficulty()
    {
        return difficulty;
    }

    public static void setDifficulty(int level)
    {
        difficulty = level;
        // A track outside 0..5 or a level outside 0..2 makes this TARGET_SCORES lookup throw
        // ArrayIndexOutOfBoundsException.
        targetScore = TARGET_SCORES[trackIndex][level];
        // Changing difficulty starts a fresh run: score and retries go back to 0.
        score = 0;
        retries = 0;
    }

    public static int getLevel()
    {
        return levelIndex;
    }

    public static void setLevel(int level)
    {
        levelIndex = level;
    }

    /**
     * Per-frame tick: updates state machine, all car steps and camera.
     * @return false once the round has finished
     */
    public final boolean tick(long time)
    {
        // Once the round has ended nothing more is updated, and the caller learns this from the
        // false result.
        if (state == 6)
            return false;
        updateState(time);
        // Cars are advanced in three separate passes over the whole array, so no car moves until
        // all have updated and none settles until all have moved.
        if (state == 2 || state == 3)
        {
            int i;
            for (i = 0; i < cars.length; i++)
                cars[i].update(time);

            for (i = 0; i < cars.length; i++)
                cars[i].move(time);

            for (i = 0; i < cars.length; i++)
                cars[i].settle();

            updateObstacle(time);
        }
        // The camera follows the player only while racing; in every other state it snaps to
        // focusX/focusY, which state 0 scrolls during the intro.
        if (state == 2)
            focusOn(cars[0]);
        else
            moveCamera(focusX, focusY, false);
        lastKey = -1;
        return true;
    }

    public final void paint(Graphics g)
    {
        // Paint order sets the layering: road, obstacle, player, rivals, tree, then the overlay on
        // top.
        paintRoad(g);
        paintObstacle(g);
        cars[0].paint(g, cameraTop);
        for (int i = 1; i < cars.length; i++)
            cars[i].paint(g, cameraTop);
        paintTree(g);
        paintOverlay(g);
    }

    private void paintOverlay(Graphics g)
    {
        switch (state)
        {
        case 1:
            // The time since entering state 1 drives this animation. Its return value is kept so
            // waitStart can start the race when it returns -1.
            resultCode = GameCanvas.numberData.draw(g, 0, GameCanvas.now - stateStartTime, 64, 16, 0, false);
            break;

        case 2:
            paintHud(g);
            // Draws a small downward triangle from rows of 5, 3 and 1 black pixels in the lower
            // right corner.
            g.setColor(0);
            g.fillRect(121, 144, 5, 1);
            g.fillRect(122, 145, 3, 1);
            g.fillRect(123, 146, 1, 1);
            break;

        default:
            break;

        case 3:
            // A black band four lines tall, centred on screen row 74 (149 / 2, rounded down).
            int h = GameCanvas.font.lineHeight * 4;
            int y = 74 - h / 2;
            g.setColor(0);
            g.fillRect(0, y, 128, h);
            String msg = "";
            // Banner text follows messageIndex; a value outside 0..4 leaves the text empty.
            if (messageIndex == 0)
                msg = GameCanvas.strings[235];
            else if (messageIndex == 1)
                msg = GameCanvas.strings[236];
            else if (messageIndex == 2)
                msg = GameCanvas.strings[189];
            else if (messageIndex == 3)
                msg = GameCanvas.strings[186];
            else if (messageIndex == 4)
                msg = GameCanvas.strings[237];
            GameCanvas.font.drawBox(g, msg, 0, 0, 128, 149, 3);
            GameCanvas.drawArrows(g, 1);
            break;

        case 5:
            // Wraps the message to the 128-pixel screen width; the band is the wrapped line count
            // plus two lines of padding.
            char[] arr = message.toCharArray();
            short[][] pos = GameCanvas.font.wrap(arr, 128);
            h = GameCanvas.font.lineHeight * (pos.length + 2);
            y = 74 - h / 2;
            g.setColor(0);
            g.fillRect(0, y, 128, h);
            GameCanvas.font.drawWrapped(g, arr, 0, 0, 128, 149, 3, pos);
            GameCanvas.drawArrows(g, 1);
            break;

        case 6:
            break;

        case 4:
            String text;
            // Difficulty 2 and health-out results (messageIndex 2) show a different summary
            // heading than the others.
            if (difficulty != 2 && messageIndex != 2)
            {
                text = GameCanvas.strings[186];
            }
            else
            {
                text = GameCanvas.strings[187];
            }
            char[] ch = text.toCharArray();
            short[][] cols = GameCanvas.font.wrap(ch, 128);
            // Counts content lines: the wrapped heading plus a gap, a label and the score; rank
            // adds a gap, a label and a value. For example, a 2-line heading on difficulty 1 gives
            // n = 8 and a band 10 lines tall.
            int n = 3 + cols.length;
            if (difficulty != 0)
            {
                n += 3;
            }

            h = GameCanvas.font.lineHeight * (n + 2);
            y = 74 - h / 2;
            g.setColor(0);
            g.fillRect(0, y, 128, h);
            // Steps past the top padding line before drawing the heading, then moves past the
            // heading and one blank line.
            y += GameCanvas.font.lineHeight;
            GameCanvas.font.drawWrapped(g, ch, 0, y, 128, GameCanvas.font.lineHeight * cols.length, 17, cols);
            y += GameCanvas.font.lineHeight * (cols.length + 1);
            GameCanvas.font.drawString(g, GameCanvas.strings[188], 64, y, 17);
            y += GameCanvas.font.lineHeight;
            GameCanvas.font.drawString(g, "" + score, 64, y, 17);
            if (difficulty != 0)
            {
                y += GameCanvas.font.lineHeight * 2;
                GameCanvas.font.drawString(g, GameCanvas.strings[190], 64, y, 17);
                y += GameCanvas.font.lineHeight;
                GameCanvas.font.drawString(g, "" + playerRank + "/" + cars.length, 64, y, 17);
            }

            GameCanvas.drawArrows(g, 1);
        }
    }

    private void paintHud(Graphics g)
    {
        // The warning flashes while the obstacle is above the top of the view (i < 0). It toggles
        // every 300 ms of race time: elapsedMs 650 gives 650 / 300 = 2, which is even, so it is
        // drawn.
        int left = toScreenX(obstacleX);
        int i = obstacleY - cameraTop;
        if (i < 0)
            if (elapsedMs / 300 % 2 == 0)
                GameCanvas.font.drawString(g, "! ! !", left, 40, 17);

        GameCanvas.speedData.draw(g, 0, 0L, 88, 15, 0, false);
        // Displayed speed is speed >> 6, jittered by -2..2 once it reaches 2, and drawn as three
        // digits. For example, speed 640 gives 10 and shows as 008 to 012.
        if ((i = cars[0].speed >> 6) >= 2)
            i += Gfx.random(-2, 2);

        GameCanvas.font.drawChar(g, (char)('0' + i / 100), 92, 19);
        GameCanvas.font.drawChar(g, (char)('0' + i / 10 % 10), 99, 19);
        GameCanvas.font.drawChar(g, (char)('0' + i % 10), 106, 19);

        boolean drawTime = true;
        int sec;
        // Difficulty 2 counts up; the others count down from 60 s, clamped at 0, and blink every
        // 500 ms under 10 s. For example, elapsedMs 52300 gives (60000 - 52300) / 1000 = 7, so the
        // digits blink.
        if (difficulty == 2)
        {
            sec = elapsedMs / 1000;
        }
        else
        {
            sec = (60000 - elapsedMs) / 1000;
            if (sec < 0)
                sec = 0;
            if (sec < 10)
                drawTime = GameCanvas.now / 500L % 2L == 0L;
        }
        // Digits are placed right to left at fixed x positions, so minutes above 99 would not show
        // correctly.
        int minutes = sec / 60;
        int secs = sec % 60;
        if (drawTime)
        {
            i = 15 + GameCanvas.font.lineHeight + GameCanvas.font.lineHeight / 2;
            GameCanvas.font.drawChar(g, (char)('0' + secs % 10), 33, i);
            GameCanvas.font.drawChar(g, (char)('0' + secs / 10), 26, i);
            GameCanvas.font.drawChar(g, ':', 21, i);
            GameCanvas.font.drawChar(g, (char)('0' + minutes % 10), 13, i);
            GameCanvas.font.drawChar(g, (char)('0' + minutes / 10), 6, i);
        }
        i = 15 - GameCanvas.font.lineHeight / 2;
        GameCanvas.font.drawNumber(g, score, 40, i, 24);

        BitmapFont font = GameCanvas.font;
        if (difficulty != 0)
        {
            // "position/cars" centred below the score
            int slashW = font.charWidth('/');
            // Single-digit characters are enough because at most 6 cars are ever created.
            char cur = (char)('0' + playerRank);
            char cnt = (char)('0' + cars.length);
            // Starts drawing left of centre by the width of the rank digit plus half the slash, so
            // the slash sits near x 64.
            int x = 64 - font.charWidth(cur) - slashW / 2;
            int y = 37 + (font.lineHeight >> 1);
            x += font.drawChar(g, cur, x, y);
            x += font.drawChar(g, '/', x, y);
            font.drawChar(g, cnt, x, y);
        }
    }

    public static void addScore(int value)
    {
        // Static so cars and other code can award points; nothing caps the total.
        score += value;
    }

    /**
     * Records the state and its start time, then runs entry actions. State 0 resets the focus and
     * car states; state 2 activates the cars and resets the slot ring, timer and AI delay; state 3
     * with messageIndex 0 applies record and unlock progress. Each call ends with clearKey, so the
     * press that changed state is not read again by the new one.
     */
    public final void setState(int newState, long time)
    {
        state = newState;
        stateStartTime = time;
        if (newState != 0)
        {
            if (newState != 2)
            {
                if (newState == 3 && messageIndex == 0)
                {
                    byte res = 10;
                    boolean newRecord = false;
                    // A new record needs a strictly higher score than the stored cell for this
                    // track and difficulty.
                    if (score > GameCanvas.getCell(trackIndex, difficulty))
                    {
                        newRecord = true;
                        GameCanvas.setCell(trackIndex, difficulty, score);
                        scoreChanged = true;
                    }
                    // Progress number for this track and difficulty, counted from 1. Track 2 on
                    // difficulty 1 gives 2 * 3 + 1 + 1 = 8; with 6 trackNameIds, maxLevel is 5 *
                    // 3 + 3 = 18.
                    int level = (trackIndex * 3 + difficulty) + 1;
                    int maxLevel = (GameCanvas.trackNameIds.length - 1) * 3 + 3;
                    // Progress only moves forward; replaying a level already reached skips the
                    // unlock message.
                    if (GameCanvas.saveData[1] < level)
                    {
                        if (level == maxLevel)
                        {
                            message = GameCanvas.strings[248];
                            nextState = 4;
                        }
                        else
                        {
                            message = GameCanvas.strings[20];
                            message += "\n";
                            // Names the next difficulty, wrapping from 2 back to 0 through
                            // (difficulty + 1) % 3.
                            message += GameCanvas.strings[127 + (difficulty + 1) % 3];
                            // A level that is a multiple of 3 means difficulty 2 was completed. It
                            // also announces the next track through trackNameIds[level / 3],
                            // which equals trackIndex + 1, and picks nextState 9 instead of 10.
                            if (level % 3 == 0)
                            {
                                message += "\n\n";
                                message += GameCanvas.strings[28];
                                message += "\n";
                                message += GameCanvas.strings[GameCanvas.trackNameIds[level / 3]];
                                res = 9;
                            }
                            nextState = res;
                        }
                        GameCanvas.saveData[1] = (byte)level;
                        scoreChanged = true;
                    }
                    else
                    {
                        // Even without new progress, finishing the final level still routes to
                        // nextState 4; a new record alone only sets the record message.
                        if (level == maxLevel)
                        {
                            nextState = 4;
                        }
                        if (newRecord)
                        {
                            message = GameCanvas.strings[26] + "\n" + score;
                        }
                    }
                }
            }
            else
            {
                // Entering the race activates every car.
                for (int i = 0; i< cars.length; i++)
                    cars[i].state = 1;

                // After these two assignments, slotTail is 0 and both slotHead and slotLast are
                // -1, the empty ring that followLeader fills on first use.
                slotHead = (slotTail = 0);
                slotHead = (slotLast = -1);
                elapsedMs = 0;
                aiAssignTime = time;
            }
        }
        else
        {
            // Intro start point; state 0 moves focusY by 2 per tick until it reaches 111 above the
            // player's posY.
            focusY = 16085;
            for (int i = 0; i< cars.length; i++)
                cars[i].state = 0;
            resultCode = 0;
        }
        clearKey();
    }

    private static void createCars()
    {
        // Difficulty 0 races one player against a single reused follower; the other difficulties
        // field five rivals.
        int carCount = difficulty == 0 ? 2 : 6;
        cars = new Car[carCount];
        cars[0] = new Car();
        cars[0].setSprite(GameCanvas.levelData);
        cars[0].messageIndex = difficulty;
        cars[0].setPlayer(true);
        // The player's power is fixed, while rival power grows by 10 per track.
        cars[0].setPower(1200);
        for (int i=1;i< carCount; i++)
        {
            cars[i] = new Car();
            cars[i].setSprite(GameCanvas.randomLevelData);
            cars[i].messageIndex = difficulty;
            cars[i].setPlayer(false);
            cars[i].setPower(150 + trackIndex * 10);
        }
        int placeX;
        int placeY;
        if (difficulty == 0)
        {
            // Difficulty 0 places the follower 149 behind the player, both on the centre line, and
            // skips the grid below.
            cars[0].setPosition(0, 16383);
            cars[1].setPosition(0, 16532);
            return;
        }

        // Grid placement: x alternates between -drivableW/4 and +drivableW/4, and each car starts four
        // player-car heights closer to 0, the direction the race runs. The player therefore starts
        // at the back.
        placeX = (- drivableW) >> 2;
        placeY = 16383;
        for (int i = 0; i < carCount; i++)
        {
            cars[i].setPosition(placeX, placeY);
            placeX = (-placeX);

            placeY -= cars[0].size[1] << 2;
        }
    }

    private void updateState(long time)
    {
        // Frame delta in milliseconds; only state 2 uses it, to advance elapsedMs.
        int delta = (int)(time - lastTick);
        lastTick = time;
        switch (state)
        {
        case 0:
            focusX = 0;
            focusY += 2;
            // Pressing 512 skips the intro scroll by jumping the focus straight to its end point.
            if (keyCode == 512)
            {
                focusY = cars[0].posY - 111;
            }
            if (focusY >= cars[0].posY - 111)
            {
                setState(1, time);
            }
            break;

        case 6:
            break;

        case 1:
            waitStart(time);
            break;

        case 2:
            elapsedMs += delta;

            // Difficulty 0 manages the reused follower; the other difficulties rank the field and
            // direct rival AI.
            if (difficulty == 0)
            {
                followLeader();
            }
            else
            {
                updateRanking(time);
            }
            // Keys are cleared before resumeGame so the 16384 press is not handled again on the
            // next tick.
            if (keyCode == 16384)
            {
                clearKey();
                Mid.instance.resumeGame();
            }
            updateTree();
            // The checks run in order and each may call setState(3). When several match in one
            // tick, the last one's messageIndex stands, so health at 0 overrides the others.
            checkEnd(time);
            break;

        case 3:
            // The banner ignores key 512 for its first 1000 ms.
            if (time - stateStartTime > 1000L && keyCode == 512)
            {
                setState(4, time);
            }
            break;

        case 4:
            if (keyCode == 512)
            {
                if (hasMessage())
                    setState(5, time);
                else
                finishRound(time);
            }
            break;

        case 5:
            if (keyCode == 512)
            {
                finishRound(time);
            }
            break;
        }
    }

    /**
     * Saves progress at most once per round. On difficulties 0 and 1, or when messageIndex is 1 or
     * 2, the round ends with nextState 10, replacing any value setState chose. Otherwise, on
     * difficulty 2, the race is replayed until retries reaches 3.
     */
    private void finishRound(long time)
    {
        if (scoreChanged)
        {
            scoreChanged = false;
            GameCanvas.saveProgress();
        }
        if (difficulty != 2 || messageIndex == 1 || messageIndex == 2)
        {
            nextState = 10;
        }
        else
        {
            retries++;
            if (retries < 3)
            {
                // Replays keep the accumulated score, unlike restart, which calls setDifficulty
                // first.
                start();
                return;
            }
        }
        setState(6, time);
    }

    public final void restart()
    {
        // setDifficulty clears score and retries and reloads targetScore before start rebuilds the
        // race.
        setDifficulty(difficulty);
        start();
    }

    private void checkEnd(long time)
    {
        int outcome;
        // On timed difficulties, reaching 60 s ends the race; here a score equal to the target
        // counts as reaching it, while the finish-line checks below need more than the target.
        if (difficulty != 2 && elapsedMs > 60000)
        {
            if (score >= targetScore)
            {
                outcome = 0;
            }
            else
            {
                outcome = 1;
            }
            messageIndex = outcome;
            setState(3, time);
        }
        // The player crossed the line at posY 0. On difficulty 2: finishing third or better with
        // retries below 2 gives 4; on the last retry the score decides between 0 and 1; otherwise
        // the result is 1. For example, rank 2 with retries 0 gives 4, and rank 5 with retries 1
        // gives 1.
        if (cars[0].posY < 0)
        {
            if (difficulty == 2)
            {
                if (playerRank <= 3 || retries == 2)
                {
                    if (retries == 2)
                    {
                        if (score > targetScore)
                        {
                            outcome = 0;
                        }
                        else
                        {
                            outcome = 1;
                        }
                    }
                    else
                    {
                        outcome = 4;
                    }
                }
                else
                {
                    outcome = 1;
                }
            }
            else if (score > targetScore)
            {
                outcome = 0;
            }
            else
            {
                outcome = 1;
            }
            messageIndex = outcome;
            setState(3, time);
        }
        if (cars[0].health <= 0)
        {
            messageIndex = 2;
            setState(3, time);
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

    private void waitStart(long time)
    {
        // Racing starts only when the start-sequence draw in paintOverlay has returned -1.
        if (resultCode == -1)
        {
            setState(2, time);
        }
    }

    /**
     * Keeps the single rival near the player on difficulty 0. The first follower is created once
     * the player's posY drops below 16234. A follower more than 149 behind is replaced from the
     * next slot ahead. One more than 223 ahead is swapped for an earlier slot, or pulled back to
     * exactly 298 ahead when no earlier slot exists.
     */
    private void followLeader()
    {
        if (slotLast == -1 && cars[0].posY < 16234)
            insertSlot();

        int gap = cars[1].posY - cars[0].posY;
        if (gap > 149)
        {
            advanceSlot(true);
            return;
        }
        gap = cars[0].posY - cars[1].posY;
        if (gap > 223 && !advanceSlot(false) && cars[0].posY - cars[1].posY > 298)
        {
            cars[1].posY = cars[0].posY - 298;
            // fixedPos mirrors posY in fixed point, so it has to be updated alongside it.
            cars[1].fixedPos[1] = Geometry.toFixed(cars[1].posY);
        }
    }

    /**
     * Stores the current follower in its slot, then steps slotHead forward or back. The restored
     * car is placed just above the view when moving forward, or just below it when moving back.
     * Slots with health 0 or less are skipped by recursing. Moving forward from the newest slot
     * creates a new follower; moving back from the oldest returns false.
     */
    private boolean advanceSlot(boolean forward)
    {
        int y;
        if (forward)
        {
            if (slotHead == slotLast)
            {
                insertSlot();
                return true;
            }
            if (slotHealth[slotHead] > 0)
                saveSlot();
            slotHead = (slotHead + 1) % 10;
            y = cameraTop - cars[1].size[1];
        }
        else
        {
            if (slotHead == slotTail)
            {
                return false;
            }
            if (slotHealth[slotHead] > 0)
                saveSlot();
            // Java's % keeps the sign, so -1 % 10 is -1 and needs the +10 to wrap to slot 9.
            slotHead = (slotHead - 1) % 10;
            if (slotHead < 0)
            {
                slotHead += 10;
            }
            y = cameraTop + 149 + cars[1].size[1];
        }
        int idx = slotHead;
        if (slotHealth[idx] > 0)
        {
            cars[1].state = 1;
            byte x = slotX[idx];
            cars[1].setPosition(x, y);
            cars[1].health = slotHealth[idx];
            return true;
        }
        return advanceSlot(forward);
    }

    /**
     * Appends a slot. When slotLast catches up with slotTail, the tail advances, so the oldest of
     * the 10 slots is overwritten. The new follower gets a random x within ±(drivableW/2 - car width);
     * for example, drivableW 100 and width 20 give -30..30. It is placed just above the view.
     */
    private void insertSlot()
    {
        if (slotLast == -1)
        {
            slotLast = 0;
        }
        else
        {
            if (slotHealth[slotHead] > 0)
                saveSlot();
            slotLast = (slotLast + 1) % 10;
            if (slotLast == slotTail)
            {
                slotTail = (slotTail + 1) % 10;
            }
        }
        slotHead = slotLast;
        int maxOffset = drivableW / 2 - cars[1].size[0];
        int x = Gfx.random(-maxOffset, maxOffset);
        int y = cameraTop - cars[1].size[1];
        cars[1].setPosition(x, y);
        cars[1].setPower(40 + trackIndex * 5);
        cars[1].state = 1;
        // The new follower starts at its target speed instead of accelerating from rest.
        cars[1].speed = cars[1].targetSpeed;
        saveSlot();
    }

    private void saveSlot()
    {
        // Bytes hold only -128..127, so posX and health are kept just in that range.
        slotX[slotHead] = (byte)cars[1].posX;
        slotHealth[slotHead] = (byte)cars[1].health;
    }

    private void updateRanking(long time)
    {
        computeRank();
        assignTargets(time);
    }

    /**
     * Rank by posY, where smaller is further along. With 6 cars and 2 rivals behind the player,
     * playerRank = 6 - 2 = 4.
     */
    private void computeRank()
    {
        playerRank = cars.length;
        for (int i = 1; i< cars.length; i++)
        {
            Car car = cars[i];
            if (car.posY > cars[0].posY)
                playerRank--;
        }
    }

    /**
     * At most once per 2000 ms, and only when no rival is busy, gives one rival an aiAction.
     * Rivals in state 2 are ignored, and busy rivals with health 0 or less are reset to action 0.
     * The nearest rival ahead, the nearest behind and the nearest overall are found by distance
     * along y; the minima start at 1048575 and are lowered by each rival.
     */
    private void assignTargets(long time)
    {
        if (time - aiAssignTime < 2000L)
            return;
        boolean driving = false;
        int npcAheadIdx = -1;
        int npcBehindIdx = -1;
        int npcOppIdx = -1;
        int minAhead = 1048575;
        int minBehind = 1048575;
        int minOpp = 1048575;
        for (int i = 1; i< cars.length; i++)
        {
            Car car = cars[i];
            if (car.state == 2)
                continue;

            if (car.aiAction != 0)
            {
                if (car.health <= 0)
                    car.setAiAction(0);
                else
                    driving = true;
            }
            int dy = car.posY - cars[0].posY;
            int d = Math.abs(dy);
            if (dy >= 0)
            {
                if (minAhead > d)
                {
                    minAhead = d;
                    npcAheadIdx = i;
                }
            }
            else if (minBehind > d)
            {
                minBehind = d;
                npcBehindIdx = i;
            }
            if (minOpp > d)
            {
                minOpp = d;
                npcOppIdx = i;
            }
        }

        if (!driving)
        {
            if (npcBehindIdx == -1)
            {
                // With nobody behind, the nearest rival ahead gets action 2; on difficulty 2 only
                // when Gfx.random(0, 20) returns more than 15.
                if (npcAheadIdx > 0 && (difficulty != 2 || Gfx.random(0, 20) > 15))
                {
                    cars[npcAheadIdx].setAiAction(2);
                }
            }
            else if (npcAheadIdx == -1)
            {
                if (npcBehindIdx > 0)
                {
                    cars[npcBehindIdx].setAiAction(3);
                }
            }
            else if (npcOppIdx > 0 && minOpp < 37)
            {
                cars[npcOppIdx].setAiAction(1);
            }
            else
            {
                int score1 = 0;
                int score2 = 0;
                if (npcBehindIdx > 0)
                {
                    score1 = Gfx.random(0, minBehind);
                }
                if (npcAheadIdx > 0)
                {
                    score2 = Gfx.random(0, minAhead);
                }
                if (score1 > score2)
                {
                    cars[npcBehindIdx].setAiAction(3);
                }
                else
                {
                    cars[npcAheadIdx].setAiAction(2);
                }
            }
            // The delay restarts whenever no rival was busy, even if no action was handed out.
            aiAssignTime = time;
        }
    }

    private void resetObstacle()
    {
        obstacleType = -1;
        obstacleX = 0;
        obstacleY = 0;
        hasTarget = false;
    }

    /**
     * Spawns an obstacle of the given type OBSTACLE_OFFSETS[type] above the camera top. On tracks 0 to
     * 2 it gets a random x; later tracks put it at the player's x, clamped to ±(drivableW/2 -
     * halfObstacleW). phase starts even, which collideObstacle treats as not yet struck.
     */
    private void spawnObstacle(int type, long time)
    {
        obstacleType = type;
        halfObstacleW = GameCanvas.obstacleData[type].frameWidth(0) / 2;
        halfObstacleH = GameCanvas.obstacleData[type].frameHeight(0) / 2;
        obstacleY = cameraTop - OBSTACLE_OFFSETS[obstacleType];
        int maxX = drivableW / 2 - halfObstacleW;
        if (trackIndex < 3)
        {
            obstacleX = Gfx.random(-maxX, maxX);
        }
        else
        {
            obstacleX = cars[0].posX;
            if (obstacleX < -maxX)
            {
                obstacleX = -maxX;
            }
            else if (obstacleX > maxX)
            {
                obstacleX = maxX;
            }
        }
        startTime = time;
        if (type == 0)
        {
            phase = Gfx.random(0, 1) * 2;
        }
        else
        {
            phase = 0;
        }
        frameVariant = 0;
        hasTarget = true;
    }

    /**
     * Spawns a new obstacle once the previous one has left the view and
     * applies the active obstacle's effect to the cars.
     */
    private void updateObstacle(long time)
    {
        if (state != 2)
        {
            return;
        }

        // An obstacle still counts as active while it lies vertically within reach of the view. A
        // new one spawns only after that, and only while cameraTop is above 149 + OBSTACLE_OFFSETS[1],
        // so none appear close to the finish.
        boolean obstacleInReach = obstacleType >= 0 && obstacleY + OBSTACLE_OFFSETS[obstacleType] >= cameraTop && obstacleY - halfObstacleH - 20 < cameraTop + 149;
        if (!obstacleInReach && cameraTop > 149 + OBSTACLE_OFFSETS[1])
        {
            // The choice maps 0 to type 1, 1 to type 0 and 2 to type 2. Difficulty 0 always gets
            // type 1 slow zones. Difficulty 1 gets type 0 on tracks 0 to 2 and type 0 or 2 later.
            // Difficulty 2 draws from 0..1 or 0..2.
            int choice = 0;
            if (difficulty != 0)
            {
                int rnd;
                if (difficulty == 1)
                {
                    if (trackIndex < 3)
                    {
                        choice = 1;
                    }
                    else
                    {
                        choice = Gfx.random(1, 2);
                    }
                }
                else
                {
                    int rnd2;
                    if (trackIndex < 3)
                    {
                        rnd = 0;
                        rnd2 = 1;
                    }
                    else
                    {
                        rnd = 0;
                        rnd2 = 2;
                    }
                    choice = Gfx.random(rnd, rnd2);
                }
            }

            spawnObstacle(choice == 0 ? 1 : choice == 1 ? 0 : 2, time);
        }
        if (obstacleType >= 0)
        {
            switch (obstacleType)
            {
                case 0:
                case 2:
                    collideObstacle(time);
                    return;

                case 1: {
                    applySlowZone();
                    return;
                }
            }
        }
    }

    /**
     * Every car overlapping the zone is limited to half of Car.topSpeed, minus up to a further
     * quarter as trackIndex grows. For example, topSpeed 1000, track 2 and 6 trackNameIds give
     * 500 - 250 * 2 / 5 = 400. Cars outside the zone get their limit reset, and targetSpeed is set
     * to the limit each tick.
     */
    private void applySlowZone()
    {
        for (int i = 0; i < cars.length; i++)
        {
            boolean hit = overlapsCar(cars[i], obstacleX, obstacleY, halfObstacleW, halfObstacleH);
            if (hit)
            {
                int maxSpeed = (Car.topSpeed >> 1);
                int minSpeed = (maxSpeed >> 1);
                int speed = maxSpeed - minSpeed * trackIndex / (GameCanvas.trackNameIds.length - 1);
                cars[i].speedLimit = speed;
            }
            else
            {
                cars[i].resetSpeedLimit();
            }
            cars[i].targetSpeed = cars[i].speedLimit;
        }
    }

    /**
     * Whether any corner of the car lies inside the rectangle centred at (x, y)
     * with the given half extents.
     */
    private static boolean overlapsCar(Car car, int x, int y, int rangeX, int rangeY)
    {
        // Corners are fixed-point offsets from the car position. Bounds are strict, so a corner
        // exactly on the edge does not count.
        for (int i = 0; i < 4; i++)
        {
            int cx = car.posX + Geometry.fromFixed(car.corners[i][0]);
            int cy = car.posY + Geometry.fromFixed(car.corners[i][1]);
            if (cx > x - rangeX && cx < x + rangeX && cy > y - rangeY && cy < y + rangeY)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An even phase means the obstacle is intact: each car is tested against its centre and four
     * corners, and the first car that collides takes the effect. An odd phase means it was struck:
     * it drifts by driftY and disappears once its draw returns -1.
     */
    private void collideObstacle(long time)
    {
        boolean intersect = false;
        if (!hasTarget)
        {
            return;
        }
        if (phase % 2 != 0)
        {
            obstacleY -= driftY;
            if (lastStatus == -1)
                hasTarget = false;

            return;
        }
        for (int i = 0; i < cars.length; i++)
        {
            Car car = cars[i];
            tmpPointB[0] = Geometry.toFixed(car.size[0]);
            tmpPointB[1] = Geometry.toFixed(car.size[1]);
            tmpPointA[0] = Geometry.toFixed(obstacleX);
            tmpPointA[1] = Geometry.toFixed(obstacleY);
            intersect = Geometry.collides(tmpPointA, car.fixedPos, tmpPointB, car.angle);
            if (!intersect)
            {
                tmpPointA[0] = Geometry.toFixed(obstacleX - halfObstacleW);
                tmpPointA[1] = Geometry.toFixed(obstacleY - halfObstacleH);
                intersect = Geometry.collides(tmpPointA, car.fixedPos, tmpPointB, car.angle);
            }
            if (!intersect)
            {
                tmpPointA[0] = Geometry.toFixed(obstacleX + halfObstacleW);
                tmpPointA[1] = Geometry.toFixed(obstacleY - halfObstacleH);
                intersect = Geometry.collides(tmpPointA, car.fixedPos, tmpPointB, car.angle);
            }
            if (!intersect)
            {
                tmpPointA[0] = Geometry.toFixed(obstacleX - halfObstacleW);
                tmpPointA[1] = Geometry.toFixed(obstacleY + halfObstacleH);
                intersect = Geometry.collides(tmpPointA, car.fixedPos, tmpPointB, car.angle);
            }
            if (!intersect)
            {
                tmpPointA[0] = Geometry.toFixed(obstacleX + halfObstacleW);
                tmpPointA[1] = Geometry.toFixed(obstacleY + halfObstacleH);
                intersect = Geometry.collides(tmpPointA, car.fixedPos, tmpPointB, car.angle);
            }
            if (!intersect)
                continue;

            // Type 2 damages the player by 10 + 8 * track and rivals by a quarter of that, freezes
            // the car for 1000 ms, and stays active, so it can hit again on later ticks.
            if (obstacleType != 0)
            {
                int damage = 10 + 8 * trackIndex;
                if (car.isPlayer)
                {
                    car.hit(time, damage);
                }
                else
                {
                    car.hit(time, damage >> 2);
                }
                car.freezeUntil(time + 1000L);
                return;
            }

            if (car.posX > obstacleX)
                frameVariant = 2;

            // Type 0 is struck only once; phase becomes odd. For example, track 3 gives 34 damage
            // and 68 points for the player, and 17 damage for a rival.
            phase++;
            startTime = time;
            driftY = car.velocityY;
            lastStatus = 0;
            int damage = 10 + 8 * trackIndex;
            if (!car.isPlayer)
            {
                car.hit(time, damage >> 1);
            }
            else
            {
                car.hit(time, damage);
                addScore(damage << 1);
            }
            break;
        }
    }

    /**
     * Draws the obstacle relative to the camera. Only types 0 and 1 record the draw result in
     * lastStatus for collideObstacle.
     */
    private void paintObstacle(Graphics g)
    {
        if (obstacleType < 0 || !hasTarget)
        {
            return;
        }
        int left = toScreenX(obstacleX);
        int dy = obstacleY - cameraTop;
        if (obstacleType == 2)
        {
            GameCanvas.obstacleData[obstacleType].draw(g, phase, GameCanvas.now - startTime, left, dy, frameVariant, true);
            return;
        }
        lastStatus = GameCanvas.obstacleData[obstacleType].draw(g, phase, GameCanvas.now - startTime, left, dy, frameVariant, false);
    }

    private void resetTree()
    {
        treeY = 16681;
    }

    /**
     * Places the tree 128 to 256 pixels above the camera top, ahead of the view.
     */
    private void respawnTree()
    {
        int gap = Gfx.random(128, 256);
        treeY = cameraTop - gap;
    }

    /**
     * Once the tree has dropped more than its own height below the view, it is moved ahead again.
     * While it sits just above the top edge, between half and a full image height away, its side
     * is picked: the player's side, or a random side when the player is within drivableW/4 of the
     * centre.
     */
    private void updateTree()
    {
        int lh = GameCanvas.treeImage.getHeight();
        if (treeY > cameraTop + 149 + lh)
        {
            respawnTree();
        }
        int diff = cameraTop - treeY;
        if (diff > lh / 2 && diff < lh)
        {
            boolean right = cars[0].posX > 0;
            if (Math.abs(cars[0].posX) < drivableW >> 2)
                right = Gfx.random(0, 1) == 0;

            treeX = (right ? roadW : -roadW) / 2;
        }
    }

    private void paintTree(Graphics g)
    {
        int x = toScreenX(treeX);
        int y = treeY - cameraTop;
        // Anchor 3 is HCENTER | VCENTER, so the tree is centred on (x, y).
        g.drawImage(GameCanvas.treeImage, x, y, 3);
    }

    /**
     * Screen column 64 is the centre of the 128-pixel view.
     */
    public static int toScreenX(int x)
    {
        return x - cameraLeft + 64;
    }

    private void focusOn(Car car)
    {
        // Halving x means the camera follows only half of the player's sideways offset. The offset
        // of 111 keeps the player 111 pixels below the top of the 149-row view.
        focusX = car.posX >> 1;
        focusY = car.posY - 111;
        if (focusY < -74)
        {
            focusY = -74;
        }
        moveCamera(focusX, focusY, true);
    }

    private static void moveCamera(int x, int y, boolean smooth)
    {
        if (smooth)
        {
            int dx = x - cameraLeft;
            int dy = y - cameraTop;
            int ax = Math.abs(dx);
            int ay = Math.abs(dy);
            // Horizontally, the camera jumps to within 32 pixels of the target, then closes in 6
            // pixels per call, and snaps when 6 or fewer away.
            if (ax > 32)
                cameraLeft = dx > 0 ? x - 32 : x + 32;
            else if (ax > 6)
                cameraLeft = dx > 0 ? cameraLeft + 6 : cameraLeft - 6;
            else
                cameraLeft = x;

            // Vertically, it moves 7 pixels per call but never lags more than 37. For example,
            // cameraTop 100 and y 40 give 93, then 93 - 40 = 53 > 37, so cameraTop becomes 77.
            if (ay > 7)
            {
                if (dy > 0)
                {
                    cameraTop += 7;
                    if (y - cameraTop > 37)
                    {
                        cameraTop = y - 37;
                    }
                }
                else
                {
                    cameraTop -= 7;
                    if (cameraTop - y > 37)
                    {
                        cameraTop = y + 37;
                    }
                }
            }
            else
            {
                cameraTop = y;
            }
        }
        else
        {
            cameraLeft = x;
            cameraTop = y;
        }
        if (cameraTop < -74)
            cameraTop = -74;
    }

    public static boolean isVisible(Car car)
    {
        return inView(car.posX, car.posY, car.size[0], car.size[1]);
    }

    /**
     * Horizontally, this checks ±64 around cameraLeft; vertically, the 149-row view. Both are
     * padded by the car size, so partly visible cars count.
     */
    private static boolean inView(int x, int y, int w, int h)
    {
        if (x <= cameraLeft + 64 + w && x >= cameraLeft - 64 - w && y >= cameraTop - h && y <= cameraTop + 149 + h)
            return true;

        return false;
    }

    /**
     * Reads the tile and road image sizes and builds the background buffer.
     */
    private void initGraphics()
    {
        tileW = (byte)GameCanvas.backgroundImage.getWidth();
        tileH = (byte)GameCanvas.backgroundImage.getHeight();
        roadW = GameCanvas.tile0Image.getWidth();
        roadH = GameCanvas.tile0Image.getHeight();
        drivableW = roadW - 20 - 0;
        buildBuffer(128, 149, tileW, tileH);
    }

    /**
     * Builds the offscreen image with the background tile repeated to cover
     * the viewport plus a tile, so it can be scrolled seamlessly.
     */
    private final void buildBuffer(int vw, int vh, byte tw, byte th)
    {
        // Tile counts cover the view plus slack: one extra tile when the size divides evenly, two
        // otherwise. For example, width 128 with 32-pixel tiles gives 5 tiles (160 pixels); with
        // 30-pixel tiles, 6 tiles (180 pixels).
        int bw = vw / tw + (vw % tw == 0 ? 1 : 2);
        int bh = vh / th + (vh % th == 0 ? 1 : 2);
        bufferW = bw * tw;
        bufferH = bh * th;
        Image bufImg = Image.createImage(bufferW, bufferH);
        buffer = bufImg;
        Graphics g = bufImg.getGraphics();
        bufferGraphics = g;
        int x;
        for (x = 0; x < bufferW; x += tw)
        {
            for (int y=0;y<bufferH;y += th)
            {
                g.drawImage(GameCanvas.backgroundImage, x, y, 0);
            }
        }
        // The source tile is dropped once drawn, since the buffer now holds it.
        GameCanvas.backgroundImage = null;
    }

    /**
     * Releases the background buffer image.
     */
    public static final void releaseImages()
    {
        buffer = null;
        bufferGraphics = null;
    }

    /**
     * Paints the scrolling tiled road background for the current camera view.
     */
    private void paintRoad(Graphics g)
    {
        // The road strip is centred on world x 0. The buffer fills whatever part of the 128
        // columns lies left or right of it, and each width is limited to the screen.
        int roadLeft = toScreenX(-roadW / 2);
        int roadRight = roadLeft + roadW;
        if (roadLeft > 0)
        {
            paintRoadSegment(g, 0, roadLeft > 128 ? 128 : roadLeft);
        }
        if (roadRight < 128)
        {
            if (roadRight < 0)
                roadRight = 0;
            paintRoadSegment(g, roadRight, 128 - roadRight);
        }
        // paintRoadSegment leaves a narrow clip, so the full view clip is restored before the road
        // is drawn.
        g.setClip(0, 0, 128, 149);
        // Stripe colour follows the parity of cameraTop / roadH, so stripes stay fixed to the
        // world. Division truncates toward zero, so negatives are corrected: cameraTop -5 with
        // roadH 20 gives off 15 and flips to the odd stripe.
        boolean stripe = cameraTop / roadH % 2 == 0;
        int off = cameraTop % roadH;
        if (off < 0)
        {
            off += roadH;
            stripe = !stripe;
        }
        for (int y = -off; y < 149; y += roadH)
        {
            g.drawImage(stripe ? GameCanvas.tile0Image : GameCanvas.tile1Image, roadLeft, y, 0);
            stripe = !stripe;
        }

        // checkered start line
        if (cameraTop < 6)
        {
            // Two rows of 6-pixel white squares spanning drivableW, 12 apart with the second row
            // shifted by 6, drawn over world rows -6 to 6.
            g.setColor(0xFFFFFF);
            int x = toScreenX(-drivableW / 2);
            int y = -cameraTop - 6;
            for (int j = 0; j < 12; j += 6)
            {
                for (int i = 0; i < drivableW && i + x <= 128; i += 12)
                {
                    if (i + x + 6 < 0)
                        continue;
                    g.fillRect(i + x, j + y, 6, 6);
                }
                x += 6;
            }
        }
    }

    /**
     * Copies the part of the wrapping background buffer under screen columns
     * x..x+w, splitting the copy where the buffer wraps.
     */
    private void paintRoadSegment(Graphics g, int x, int w)
    {
        // Source coordinates wrap modulo the buffer size. The view is copied in one, two or four
        // pieces depending on whether the x and y ranges cross the buffer edge.
        int sx1 = (cameraLeft + x) % bufferW;
        int sy1 = cameraTop % bufferH;
        int sx2 = (cameraLeft + x + w) % bufferW;
        int sy2 = (cameraTop + 149) % bufferH;
        if (sx1 < 0)
            sx1 += bufferW;

        if (sx2 < 0)
            sx2 += bufferW;

        if (sy1 < 0)
            sy1 += bufferH;

        if (sy2 < 0)
            sy2 += bufferH;
        if (sx2 > sx1)
        {
            if (sy2 > sy1)
            {
                drawClipped(g, sx1, sy1, w, 149, x, 0);
            }
            else
            {
                drawClipped(g, sx1, sy1, w, 149 - sy2, x, 0);
                drawClipped(g, sx1, 0, w, sy2, x, 149 - sy2);
            }
        }
        else if (sy2 > sy1)
        {
            drawClipped(g, sx1, sy1, w - sx2, 149, x, 0);
            drawClipped(g, 0, sy1, sx2, 149, x + w - sx2, 0);
        }
        else
        {
            drawClipped(g, sx1, sy1, w - sx2, 149 - sy2, x, 0);
            drawClipped(g, sx1, 0, w - sx2, sy2, x, 149 - sy2);
            drawClipped(g, 0, sy1, sx2, 149 - sy2, x + w - sx2, 0);
            drawClipped(g, 0, 0, sx2, sy2, x + w - sx2, 149 - sy2);
        }
    }

    private static void drawClipped(Graphics g, int sx, int sy, int w, int h, int px, int py)
    {
        // Anchor 20 is TOP | LEFT. The buffer is offset so that source (sx, sy) lands at (px, py),
        // and the clip limits the copy to w by h. The clip stays set after the call.
        g.setClip(px, py, w, h);
        g.drawImage(buffer, px - sx, py - sy, 20);
    }

    /**
     * Clears the latched key state and event.
     */
    public static void clearKey()
    {
        // lastKey is left alone; tick resets it separately.
        keyCode = -1;
        keyState = 0;
    }

    /**
     * Handles a key-down: latches the key state bit and records the event.
     */
    public static void pressKey(char code)
    {
        // Each key sets one bit and makes it the current event. '5', 0 and 2 all give 512, and
        // codes 3 to 6 repeat '4', '6', '2' and '8'. An unlisted code leaves keyCode unchanged,
        // yet still copies it to lastKey.
        switch (code)
        {
        case '1':
            keyCode = 32;
            keyState |= 32;
            break;

        case '3':
            keyCode = 128;
            keyState |= 128;
            break;

        case '7':
            keyCode = 2048;
            keyState |= 2048;
            break;

        case '9':
            keyCode = 8192;
            keyState |= 8192;
            break;

        case '4':
            keyCode = 256;
            keyState |= 256;
            break;

        case '6':
            keyCode = 1024;
            keyState |= 1024;
            break;

        case '2':
            keyCode = 64;
            keyState |= 64;
            break;

        case '8':
            keyCode = 4096;
            keyState |= 4096;
            break;

        case 35: // '#'
            keyCode = 32768;
            keyState |= 32768;
            break;

        case 42: // '*'
            keyCode = 65536;
            keyState |= 65536;
            break;

        case '0':
            keyCode = 16;
            keyState |= 16;
            break;

        case 2: // '\002'
            keyCode = 512;
            keyState |= 512;
            break;

        case 0:
        case '5':
            keyCode = 512;
            keyState |= 512;
            break;

        case 1: // '\001'
            keyCode = 16384;
            keyState |= 16384;
            break;

        case 3: // '\003'
            keyCode = 256;
            keyState |= 256;
            break;

        case 4: // '\004'
            keyCode = 1024;
            keyState |= 1024;
            break;

        case 5: // '\005'
            keyCode = 64;
            keyState |= 64;
            break;

        case 6: // '\006'
            keyCode = 4096;
            keyState |= 4096;
            break;
        }
        lastKey = keyCode;
    }

    /**
     * Handles a key-up: clears the key state bit and updates the latched event.
     */
    public static void releaseKey(char code)
    {
        switch (code)
        {
        case '1':
            // Each mask is the complement of the bit set in pressKey; for example, -33 is ~32.
            keyState &= -33;
            break;

        case '3':
            keyState &= -129;
            break;

        case '7':
            keyState &= -2049;
            break;

        case '9':
            keyState &= -8193;
            break;

        case '4':
            keyState &= -257;
            break;

        case '6':
            keyState &= -1025;
            break;

        case '2':
            keyState &= -65;
            break;

        case '8':
            keyState &= -4097;
            break;

        case '0':
            keyState &= -17;
            break;

        case 35: // '#'
            keyState &= -32769;
            break;

        case 42: // '*'
            keyState &= -65537;
            break;

        case 2: // '\002'
            keyState &= -513;
            break;

        case 0:
        case '5':
            keyState &= -513;
            break;

        case 1: // '\001'
            keyState &= -16385;
            break;

        case 3: // '\003'
            keyState &= -257;
            break;

        case 4: // '\004'
            keyState &= -1025;
            break;

        case 5: // '\005'
            keyState &= -65;
            break;

        case 6: // '\006'
            keyState &= -4097;
            break;
        }
        // After a release, keyCode falls back to a still-held key in the order 256, 1024, 64,
        // 4096, 512, 16. If only other bits remain held, keyCode keeps its previous value; with
        // nothing held it becomes -1.
        if (keyState != 0)
        {
            if ((keyState & 0x100) != 0)
                keyCode = 256;
            else if ((keyState & 0x400) != 0)
                keyCode = 1024;
            else if ((keyState & 0x40) != 0)
                keyCode = 64;
            else if ((keyState & 0x1000) != 0)
                keyCode = 4096;
            else if ((keyState & 0x200) != 0)
                keyCode = 512;
            else if ((keyState & 0x10) != 0)
                keyCode = 16;
        }
        else if (keyState == 0)
        {
            keyCode = -1;
        }
    }
}
