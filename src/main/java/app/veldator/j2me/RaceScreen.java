package app.veldator.j2me;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import veldator.j2me.util.BitmapFont;
import veldator.j2me.util.FixedMath;
import veldator.j2me.util.MiscUtil;

// ========================================================================
// RaceScreen -- Gameplay screen
// ========================================================================
public final class RaceScreen
{
    private static int level;
    private static int mode;
    private static int failures;
    private static int carChoice;

    public static long lastFrameTime;

    public static final int[][] targetTable = {
        { 1000, 2000, 5000 },
        { 1000, 2000, 5000 },
        { 1000, 2000, 5000 },
        { 1000, 2000, 5000 },
        { 1000, 2000, 5000 },
        { 1000, 2000, 5000 }
    };

    private byte resultCode;

    public static Car[] cars;

    // screen state
    private int state;
    // why the race ended (0..4), selects the result text
    private int endReason;
    // elapsed ms in the current race
    private int elapsed;

    // points collected in the current race
    private static int score;
    // player's place among the cars, shown outside mode 0
    private int place;
    // score needed to win, taken from targetTable
    static int targetScore;

    private long stateStart; // clock value when current state began

    private boolean recordPending = false;
    // extra text shown after the result dialog
    private String message = "";
    // countdown animation result, -1 when it has finished
    private int countdownResult = 0;

    // ring buffer of saved opponents in mode 0
    private int curSlot;
    private int firstSlot;
    private int lastSlot;
    private byte[] slotPositions = new byte[10];
    private byte[] slotHealth = new byte[10];

    // time of the last AI decision
    long phaseStart;

    private static int[] laneOffsets = { 200, 220, 200 };

    int targetX;
    int targetY;
    int halfWidth;//hazard width/2
    int halfHeight;//hazard height/2
    private int hazardIndex;
    private boolean hazardActive;
    private int stepY;
    private int frame;
    private int hitState;
    private int animResult;
    private long hazardStart;
    // temp buffers for isWithin()
    private static int[] probePoint = new int[2];
    private static int[] carBox = new int[2];

    private int treeX;
    // Y position of the roadside tree
    private int treeY;

    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;

    // pre-tiled background
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private int tileWidth;
    private int tileHeight;
    private byte bgTileWidth;
    private byte bgTileHeight;
    private int tileImageWidth;
    private int tileImageHeight;
    public static int laneWidth;

    public static int keyAction = -1;
    private static int keyMask = 0;
    public static int lastKey = 0;

    public RaceScreen()
    {
        this.bgTileWidth = (byte)CarCrashCanvas.backgroundImage.getWidth();
        this.bgTileHeight = (byte)CarCrashCanvas.backgroundImage.getHeight();
        this.tileImageWidth = CarCrashCanvas.tileImage0.getWidth();
        this.tileImageHeight = CarCrashCanvas.tileImage0.getHeight();
        RaceScreen.laneWidth = this.tileImageWidth - 20;
        buildBackground(176, 205, this.bgTileWidth, this.bgTileHeight);
    }

    public final void startRace()
    {
        RaceScreen.clearKeys();
        this.hazardIndex = -1;
        this.targetX = 0;
        this.targetY = 0;
        this.hazardActive = false;
        int carCount = RaceScreen.mode == 0 ? 2 : 6;
        RaceScreen.cars = new Car[carCount];
        RaceScreen.cars[0] = new Car();
        RaceScreen.cars[0].setSprite(CarCrashCanvas.playerCarSprite);
        RaceScreen.cars[0].setAiMode(RaceScreen.mode);
        RaceScreen.cars[0].init(true);
        RaceScreen.cars[0].setMaxHealth(1200);
        for (int ci = 1; ci < carCount; ++ci)
        {
            RaceScreen.cars[ci] = new Car();
            RaceScreen.cars[ci].setSprite(CarCrashCanvas.rivalCarSprite);
            RaceScreen.cars[ci].setAiMode(RaceScreen.mode);
            RaceScreen.cars[ci].init(false);
            RaceScreen.cars[ci].setMaxHealth(150 + RaceScreen.level * 10);
        }
        final int startY = 16383;
        int carX = -RaceScreen.laneWidth >> 2;
        if (RaceScreen.mode == 0)
        {
            RaceScreen.cars[0].setPosition(0, startY);
            RaceScreen.cars[1].setPosition(0, startY + 205);
        }
        else
        {
            int carY = startY;
            int ci2 = 0;
            while (ci2 < carCount)
            {
                RaceScreen.cars[ci2].setPosition(carX, carY);
                carX = -carX;
                carY -= RaceScreen.cars[0].halfSize[1] << 2;
                ++ci2;
            }
        }
        this.treeY = startY + 205 + 205;
        RaceScreen.lastFrameTime = CarCrashCanvas.gameTime;
        this.setState(0, RaceScreen.lastFrameTime);
    }

    public static int getLevel()
    {
        return RaceScreen.level;
    }

    public static void setLevel(int level)
    {
        RaceScreen.level = level;
    }

    public static int getMode()
    {
        return RaceScreen.mode;
    }

    public static void selectMode(int mode)
    {
        RaceScreen.mode = mode;
        RaceScreen.targetScore = targetTable[RaceScreen.level][RaceScreen.mode];
        RaceScreen.score = 0;
        RaceScreen.failures = 0;
    }

    public static int getCarChoice()
    {
        return RaceScreen.carChoice;
    }

    public static void setCarChoice(int carChoice)
    {
        RaceScreen.carChoice = carChoice;
    }

    public final byte getResultCode()
    {
        return resultCode;
    }

    public final void setResultCode(byte resultCode)
    {
        this.resultCode = resultCode;
    }

    public final boolean update(long now)
    {
        if (this.state == 6) return false;
        final int dt = (int)(now - RaceScreen.lastFrameTime);
        RaceScreen.lastFrameTime = now;
        switch (this.state)
        {
        case 0: // start: camera scrolls down to the player
            RaceScreen.cameraTargetX = 0;
            RaceScreen.cameraTargetY += 2;
            if (RaceScreen.keyAction == 512) RaceScreen.cameraTargetY = cars[0].y - 153;
            if (RaceScreen.cameraTargetY >= cars[0].y - 153) this.setState(1, now);
            break;
        case 1: // countdown
        {
            if (this.countdownResult == -1) this.setState(2, now);
            break;
        }
        case 2: // racing
        {
            this.elapsed += dt;
            if (RaceScreen.mode == 0) // one opponent, recycled through the slots
            {
                if (this.lastSlot == -1 && cars[0].y < 16178) this.addSlot();

                if (cars[1].y - cars[0].y > 205) this.shiftSlot(true);
                else if (cars[0].y - cars[1].y > 307)
                {
                    if (!this.shiftSlot(false) && cars[0].y - cars[1].y > 410)
                    {
                        cars[1].y = cars[0].y - 410;
                        cars[1].pos[1] = FixedMath.toFixed(cars[1].y);
                    }
                }
            }
            else // several opponents driven by the AI
            {
                this.place = RaceScreen.cars.length;
                for (int ci2 = 1; ci2 < RaceScreen.cars.length; ++ci2)
                    if (RaceScreen.cars[ci2].y > RaceScreen.cars[0].y) --this.place;
                if (now - this.phaseStart >= 2000L)
                {
                    int followingcar = -1;// nearest car at or behind the player
                    int backingcar = -1;// nearest car ahead of the player
                    int nearestcar = -1;// nearest car
                    int minPlayerDist = 1048575;// distance of followingcar to the player
                    int minBackDist = 1048575;// distance of backingcar to the player
                    int minNearestDist = 1048575;// distance of nearestcar to the player
                    boolean anyDeciding = false;
                    for (int ci3 = 1; ci3 < RaceScreen.cars.length; ++ci3)
                    {
                        final Car c = RaceScreen.cars[ci3];
                        if (c.state != 2) // car alive
                        {
                            if (c.aiStep != 0)// current car is on deciding
                            {
                                if (c.health <= 0) c.setAiStep(0);// wrecked car drops its AI step
                                else anyDeciding = true;
                            }
                            final int relY = Math.abs(c.y - RaceScreen.cars[0].y);
                            if (c.y - RaceScreen.cars[0].y >= 0)
                            {
                                if (minPlayerDist > relY)
                                {
                                    minPlayerDist = relY;
                                    followingcar = ci3;
                                }
                            }
                            else
                            {
                                if (minBackDist > relY)
                                {
                                    minBackDist = relY;
                                    backingcar = ci3;
                                }
                            }
                            if (minNearestDist > relY)// compute nearest
                            {
                                minNearestDist = relY;
                                nearestcar = ci3;
                            }
                        }
                    }
                    if (!anyDeciding)
                    {
                        if (backingcar == -1)// no car ahead
                        {
                            if (followingcar > 0)
                            {
                                if (RaceScreen.mode != 2 || MiscUtil.randomRange(0, 20) > 15)
                                    RaceScreen.cars[followingcar].setAiStep(2);
                            }
                        }
                        else if (followingcar == -1)
                        {
                            if (backingcar > 0) RaceScreen.cars[backingcar].setAiStep(3);
                        }
                        else if (nearestcar > 0 && minNearestDist < 51)// a car is close to the player
                        {
                            RaceScreen.cars[nearestcar].setAiStep(1);
                        }
                        else
                        {
                            final int prevRand = (backingcar > 0) ? MiscUtil.randomRange(0, minBackDist) : 0;
                            final int nextRand = (followingcar > 0) ? MiscUtil.randomRange(0, minPlayerDist) : 0;
                            if (prevRand > nextRand) RaceScreen.cars[backingcar].setAiStep(3);
                            else RaceScreen.cars[followingcar].setAiStep(2);
                        }
                        this.phaseStart = now;// next decision in 2 s
                    }
                }
            }
            if (RaceScreen.keyAction == 16384)// soft key
            {
                RaceScreen.clearKeys();
                Mid.canvas.showMenu();
            }
            if (this.treeY > RaceScreen.cameraY + 205 + CarCrashCanvas.treeImage.getHeight())
            {
                this.treeY = RaceScreen.cameraY - MiscUtil.randomRange(176, 352);
            }
            if ((RaceScreen.cameraY - this.treeY > CarCrashCanvas.treeImage.getHeight() >> 1)
                    && RaceScreen.cameraY - this.treeY < CarCrashCanvas.treeImage.getHeight())
            {
                boolean treeOnRight = RaceScreen.cars[0].x > 0;
                if (Math.abs(RaceScreen.cars[0].x) < RaceScreen.laneWidth >> 2)
                    treeOnRight = (MiscUtil.randomRange(0, 1) == 0);
                this.treeX = (treeOnRight ? (this.tileImageWidth / 2) : (-this.tileImageWidth / 2));
            }
            if (RaceScreen.mode != 2 && this.elapsed > 60000)// one-minute limit
            {
                if (RaceScreen.score >= RaceScreen.targetScore) this.endReason = 0;
                else this.endReason = 1;
                this.setState(3, now);
            }
            if (RaceScreen.cars[0].y < 0)// player crossed the finish
            {
                if (RaceScreen.mode == 2)
                {
                    if (this.place > 3 && RaceScreen.failures != 2)
                    {
                        this.endReason = 1;
                    }
                    else if (RaceScreen.failures == 2)
                    {
                        if (RaceScreen.score > RaceScreen.targetScore) this.endReason = 0;
                        else this.endReason = 1;
                    }
                    else this.endReason = 4;
                }
                else if (RaceScreen.score > RaceScreen.targetScore) this.endReason = 0;
                else this.endReason = 1;
                this.setState(3, now);
            }
            if (RaceScreen.cars[0].health <= 0)// player car wrecked
            {
                this.endReason = 2;
                this.setState(3, now);
            }
            break;
        }
        case 3: // result shown
            if (now - this.stateStart > 1000L && RaceScreen.keyAction == 512) this.setState(4, now);
            break;
        case 4: // summary dialog
            if (RaceScreen.keyAction == 512)
            {
                if (this.hasMessage())
                {
                    this.setState(5, now);
                }
                else
                {
                    this.retryOrFail(now);
                }
            }
            break;
        case 5: // extra message
            if (RaceScreen.keyAction == 512) this.retryOrFail(now);
            break;
        }
        if (this.state == 2 || this.state == 3)
        {
            for (int m = 0; m < cars.length; m++)
                RaceScreen.cars[m].update(now);
            for (int m = 0; m < cars.length; m++)
                RaceScreen.cars[m].checkCollisions(now);
            for (int m = 0; m < cars.length; m++)
                RaceScreen.cars[m].handleWallCollision();
            if (this.state == 2)
            {
                boolean hazardVisible = this.hazardIndex >= 0
                        && this.targetY + RaceScreen.laneOffsets[this.hazardIndex] > RaceScreen.cameraY
                        && this.targetY - this.halfHeight - 20 < RaceScreen.cameraY + 205;
                if (!hazardVisible && RaceScreen.cameraY > 205 + RaceScreen.laneOffsets[1])
                {
                    int type = 0;
                    if (RaceScreen.mode == 0) type = 0;
                    else if (RaceScreen.mode == 1)
                    {
                        type = (RaceScreen.level < 3) ? 1 : MiscUtil.randomRange(1, 2);
                    }
                    else
                    {
                        type = ((RaceScreen.level < 3) ? MiscUtil.randomRange(0, 1) : MiscUtil.randomRange(0, 2));
                    }
                    int mappedType;
                    if (type == 0) mappedType = 1;
                    else if (type == 1) mappedType = 0;
                    else mappedType = 2;
                    type = mappedType;
                    this.hazardIndex = type;
                    this.halfWidth = CarCrashCanvas.hazardSprites[type].getFrameWidth(0) / 2;
                    this.halfHeight = CarCrashCanvas.hazardSprites[type].getFrameHeight(0) / 2;
                    this.targetY = RaceScreen.cameraY - RaceScreen.laneOffsets[this.hazardIndex];
                    final int maxX = RaceScreen.laneWidth / 2 - this.halfWidth;
                    if (RaceScreen.level < 3) this.targetX = MiscUtil.randomRange(-maxX, maxX);
                    else
                    {
                        this.targetX = RaceScreen.cars[0].x;
                        if (this.targetX < -maxX) this.targetX = -maxX;
                        else if (this.targetX > maxX) this.targetX = maxX;
                    }
                    this.hazardStart = now;
                    if (type == 0) this.frame = MiscUtil.randomRange(0, 1) << 1;
                    else this.frame = 0;
                    this.hitState = 0;
                    this.hazardActive = true;
                }
                if (this.hazardIndex >= 0)
                {
                    switch (this.hazardIndex)
                    {
                    case 0:// hazards that strike cars
                    case 2:
                    {
                        if (this.hazardActive)
                            if (this.frame % 2 == 0)
                            {
                                for (int k = 0; k < RaceScreen.cars.length; ++k)
                                {
                                    final Car c = RaceScreen.cars[k];
                                    RaceScreen.carBox[0] = FixedMath.toFixed(c.halfSize[0]);
                                    RaceScreen.carBox[1] = FixedMath.toFixed(c.halfSize[1]);
                                    boolean hit = false;
                                    RaceScreen.probePoint[0] = FixedMath.toFixed(this.targetX);
                                    RaceScreen.probePoint[1] = FixedMath.toFixed(this.targetY);
                                    hit = FixedMath.isWithin(RaceScreen.probePoint, c.pos, RaceScreen.carBox, c.heading);
                                    if (!hit)
                                    {
                                        RaceScreen.probePoint[0] = FixedMath.toFixed(this.targetX - this.halfWidth);
                                        RaceScreen.probePoint[1] = FixedMath.toFixed(this.targetY - this.halfHeight);
                                        hit = FixedMath.isWithin(RaceScreen.probePoint, c.pos, RaceScreen.carBox, c.heading);
                                    }
                                    if (!hit)
                                    {
                                        RaceScreen.probePoint[0] = FixedMath.toFixed(this.targetX + this.halfWidth);
                                        RaceScreen.probePoint[1] = FixedMath.toFixed(this.targetY - this.halfHeight);
                                        hit = FixedMath.isWithin(RaceScreen.probePoint, c.pos, RaceScreen.carBox, c.heading);
                                    }
                                    if (!hit)
                                    {
                                        RaceScreen.probePoint[0] = FixedMath.toFixed(this.targetX - this.halfWidth);
                                        RaceScreen.probePoint[1] = FixedMath.toFixed(this.targetY + this.halfHeight);
                                        hit = FixedMath.isWithin(RaceScreen.probePoint, c.pos, RaceScreen.carBox, c.heading);
                                    }
                                    if (!hit)
                                    {
                                        RaceScreen.probePoint[0] = FixedMath.toFixed(this.targetX + this.halfWidth);
                                        RaceScreen.probePoint[1] = FixedMath.toFixed(this.targetY + this.halfHeight);
                                        hit = FixedMath.isWithin(RaceScreen.probePoint, c.pos, RaceScreen.carBox, c.heading);
                                    }
                                    if (hit)
                                    {
                                        if (this.hazardIndex == 0)
                                        {
                                            if (c.x > this.targetX) this.hitState = 2;
                                            ++this.frame;
                                            this.hazardStart = now;
                                            this.stepY = c.pixelSpeed;
                                            this.animResult = 0;
                                            final int damage = 10 + 8 * RaceScreen.level;
                                            if (c.isPlayer)
                                            {
                                                c.applyDamage(now, damage);
                                                RaceScreen.addScore(damage << 1);
                                            }
                                            else c.applyDamage(now, damage >> 1);
                                            break;
                                        }
                                        final int damage = 10 + 8 * RaceScreen.level;
                                        if (c.isPlayer) c.applyDamage(now, damage);
                                        else c.applyDamage(now, damage >> 2);
                                        c.markSlowed(now + 1000L);
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                this.targetY -= this.stepY;
                                if (this.animResult == -1) this.hazardActive = false;
                            }
                        break;
                    }
                    case 1:// patch that slows cars down
                    {
                        for (int k = 0; k < RaceScreen.cars.length; ++k)
                        {
                            final Car c = RaceScreen.cars[k];
                            final int hx = this.targetX;
                            final int hy = this.targetY;
                            final int hw = this.halfWidth;
                            final int hh = this.halfHeight;
                            boolean onOil = false;
                            for (int v = 0; v < 4; ++v)
                            {
                                final int vx = c.x + FixedMath.fromFixed(c.corners[v][0]);
                                final int vy = c.y + FixedMath.fromFixed(c.corners[v][1]);
                                if (vx > hx - hw && vx < hx + hw && vy > hy - hh && vy < hy + hh)
                                {
                                    onOil = true;
                                    break;
                                }
                            }
                            if (onOil)
                            {
                                final int baseSpeed = Car.maxSpeed >> 1;
                                final int cutStep = baseSpeed >> 1;
                                final int levelStep = CarCrashCanvas.sceneIds.length - 1;
                                final int oilSpeed = baseSpeed - cutStep * RaceScreen.level / levelStep;
                                RaceScreen.cars[k].cruiseSpeed = oilSpeed;
                            }
                            else
                            {
                                RaceScreen.cars[k].updateCruise();
                            }
                            RaceScreen.cars[k].targetSpeed = RaceScreen.cars[k].cruiseSpeed;
                        }
                        break;
                    }
                    }
                }
            }
        }
        if (this.state == 2)
        {
            RaceScreen.cameraTargetX = RaceScreen.cars[0].x >> 1;
            RaceScreen.cameraTargetY = RaceScreen.cars[0].y - 153;
            if (RaceScreen.cameraTargetY < -102) RaceScreen.cameraTargetY = -102;
            moveCamera(RaceScreen.cameraTargetX, RaceScreen.cameraTargetY, true);
        }
        else
        {
            moveCamera(RaceScreen.cameraTargetX, RaceScreen.cameraTargetY, false);
        }
        RaceScreen.lastKey = -1;
        return true;
    }

    public final void paint(Graphics g)
    {
        final int bgLeft = toScreenX(-this.tileImageWidth / 2);
        final int bgRight = bgLeft + this.tileImageWidth;
        if (bgLeft > 0) drawTiles(g, 0, (bgLeft > 176) ? 176 : bgLeft);
        if (bgRight < 176)
        {
            int x = (bgRight < 0) ? 0 : bgRight;
            drawTiles(g, x, 176 - x);
        }
        g.setClip(0, 0, 176, 205);
        int parity = (RaceScreen.cameraY / this.tileImageHeight % 2 == 0) ? 1 : 0;
        int y = RaceScreen.cameraY % this.tileImageHeight;
        if (y < 0)
        {
            y += this.tileImageHeight;
            parity = (parity == 0) ? 1 : 0;
        }
        for (int tileY = -y; tileY < 205; tileY += this.tileImageHeight)
        {
            g.drawImage((parity != 0) ? CarCrashCanvas.tileImage0 : CarCrashCanvas.tileImage1, bgLeft, tileY, 0);
            parity = ((parity == 0) ? 1 : 0);
        }
        if (RaceScreen.cameraY < 6)
        {
            g.setColor(16777215);
            int dx = toScreenX(-RaceScreen.laneWidth / 2);
            int dy = -RaceScreen.cameraY - 6;
            for (int yOff = 0; yOff < 12; yOff += 6)
            {
                for (int xOff = 0; xOff < RaceScreen.laneWidth && xOff + dx <= 176; xOff += 12)
                {
                    if (xOff + dx + 6 >= 0) g.fillRect(xOff + dx, yOff + dy, 6, 6);
                }
                dx += 6;
            }
        }
        if (this.hazardIndex >= 0 && this.hazardActive)
        {
            final int haz_x = toScreenX(this.targetX);
            final int haz_y = this.targetY - RaceScreen.cameraY;
            if (this.hazardIndex == 2)
                CarCrashCanvas.hazardSprites[this.hazardIndex].drawAnimated(g, this.frame, CarCrashCanvas.gameTime - this.hazardStart, haz_x, haz_y, this.hitState, true);
            else this.animResult = CarCrashCanvas.hazardSprites[this.hazardIndex].drawAnimated(g, this.frame, CarCrashCanvas.gameTime - this.hazardStart, haz_x, haz_y, this.hitState, false);
        }
        RaceScreen.cars[0].draw(g, RaceScreen.cameraY);
        for (int i = 1; i < RaceScreen.cars.length; ++i) RaceScreen.cars[i].draw(g, RaceScreen.cameraY);
        g.drawImage(CarCrashCanvas.treeImage, toScreenX(this.treeX), this.treeY - RaceScreen.cameraY, 3);
        switch (this.state)
        {
        case 1: // countdown
            this.countdownResult = CarCrashCanvas.numberSprite.drawAnimated(g, 0, CarCrashCanvas.gameTime - this.stateStart, 88, 22, 0, false);
            break;
        case 2: // racing
        {
            final int cx = toScreenX(this.targetX);
            final int cy = this.targetY - RaceScreen.cameraY;
            if (cy < 0 && this.elapsed / 300 % 2 == 0) CarCrashCanvas.font.drawString(g, "! ! !", cx, 40, 17);
            CarCrashCanvas.speedSprite.drawAnimated(g, 0, 0L, 136, 15, 0, false);
            int speed = RaceScreen.cars[0].speed >> 6;
            if (speed >= 2) speed += MiscUtil.randomRange(-2, 2);
            CarCrashCanvas.font.drawChar(g, (char)(48 + speed / 100), 140, 19);
            CarCrashCanvas.font.drawChar(g, (char)(48 + speed / 10 % 10), 147, 19);
            CarCrashCanvas.font.drawChar(g, (char)(48 + speed % 10), 154, 19);
            int drawTime = 1;
            int seconds;
            if (RaceScreen.mode == 2)
            {
                seconds = this.elapsed / 1000;
            }
            else
            {
                seconds = (60000 - this.elapsed) / 1000;
                if (seconds < 0) seconds = 0;
                if (seconds < 10) drawTime = ((CarCrashCanvas.gameTime / 500L % 2L == 0L) ? 1 : 0);
            }
            final int minutes = seconds / 60;
            seconds %= 60;
            if (drawTime != 0)
            {
                final int timeY = 15 + CarCrashCanvas.font.ascent + (CarCrashCanvas.font.ascent / 2);
                CarCrashCanvas.font.drawChar(g, (char)(48 + seconds % 10), 33, timeY);
                CarCrashCanvas.font.drawChar(g, (char)(48 + seconds / 10), 26, timeY);
                CarCrashCanvas.font.drawChar(g, ':', 21, timeY);
                CarCrashCanvas.font.drawChar(g, (char)(48 + minutes % 10), 13, timeY);
                CarCrashCanvas.font.drawChar(g, (char)(48 + minutes / 10), 6, timeY);
            }
            final int scoreRightX = 40;
            final int scoreY = 15 - CarCrashCanvas.font.ascent / 2;
            this.drawNumber(g, CarCrashCanvas.font, RaceScreen.score, scoreY, scoreRightX);
            final BitmapFont fo = CarCrashCanvas.font;
            if (RaceScreen.mode != 0)
            {
                final int sepW = fo.charWidth('/');
                final char c1 = (char)(48 + this.place);
                final int x2 = 88 - fo.charWidth(c1) - (sepW / 2);
                final int y2 = 51 + (fo.ascent >> 1);
                int endx = x2 + fo.drawChar(g, c1, x2, y2);
                endx += fo.drawChar(g, '/', endx, y2);
                fo.drawChar(g, (char)(48 + RaceScreen.cars.length), endx, y2);
            }
            g.setColor(0);
            g.fillRect(169, 200, 5, 1);
            g.fillRect(170, 201, 3, 1);
            g.fillRect(171, 202, 1, 1);
            break;
        }
        case 3: // result shown
        {
            final int hDlg = CarCrashCanvas.font.ascent << 2;
            final int yDlg = 102 - (hDlg / 2);
            g.setColor(0);
            g.fillRect(0, yDlg, 176, hDlg);
            String s = "";
            if (this.endReason == 0) s = CarCrashCanvas.texts[235];
            else if (this.endReason == 1) s = CarCrashCanvas.texts[236];
            else if (this.endReason == 2) s = CarCrashCanvas.texts[189];
            else if (this.endReason == 3) s = CarCrashCanvas.texts[186];
            else if (this.endReason == 4) s = CarCrashCanvas.texts[237];
            CarCrashCanvas.font.drawParagraph(g, s, 0, 0, 176, 205, 3);
            CarCrashCanvas.drawSoftKeys(g, 1);
            break;
        }
        case 4: // summary dialog
        {
            String strInfo;
            if (RaceScreen.mode == 2 || this.endReason == 2) strInfo = CarCrashCanvas.texts[187];
            else strInfo = CarCrashCanvas.texts[186];
            final char[] infoChars = strInfo.toCharArray();
            final short[][] infoLines = CarCrashCanvas.font.wrapLines(infoChars, 176);
            int lineCount = infoLines.length + 3;
            if (RaceScreen.mode != 0) lineCount += 3;
            final int hDlg = CarCrashCanvas.font.ascent * (lineCount + 2);
            final int yDlg = 102 - (hDlg / 2);
            final int infoH = CarCrashCanvas.font.ascent * infoLines.length;
            int labelY = yDlg + CarCrashCanvas.font.ascent;
            g.setColor(0);
            g.fillRect(0, yDlg, 176, hDlg);
            CarCrashCanvas.font.drawWrappedLines(g, infoChars, 0, labelY, 176, infoH, 17, infoLines);
            labelY += CarCrashCanvas.font.ascent * (infoLines.length + 1);
            final String bestLabel = CarCrashCanvas.texts[188];
            CarCrashCanvas.font.drawString(g, bestLabel, 88, labelY, 17);
            labelY += CarCrashCanvas.font.ascent;
            final String scoreText = new StringBuffer().append("").append(RaceScreen.score).toString();
            CarCrashCanvas.font.drawString(g, scoreText, 88, labelY, 17);
            if (RaceScreen.mode != 0)
            {
                labelY += CarCrashCanvas.font.ascent << 1;
                final String rankLabel = CarCrashCanvas.texts[190];
                CarCrashCanvas.font.drawString(g, rankLabel, 88, labelY, 17);
                labelY += CarCrashCanvas.font.ascent;
                final String rank = new StringBuffer().append("").append(this.place).append("/").append(RaceScreen.cars.length).toString();
                CarCrashCanvas.font.drawString(g, rank, 88, labelY, 17);
            }
            CarCrashCanvas.drawSoftKeys(g, 1);
            break;
        }
        case 5: // extra message
        {
            final char[] msgChars = this.message.toCharArray();
            final short[][] msgLines = CarCrashCanvas.font.wrapLines(msgChars, 176);
            final int lineCount = msgLines.length + 2;
            final int hDlg = CarCrashCanvas.font.ascent * lineCount;
            final int yDlg = 102 - (hDlg / 2);
            g.setColor(0);
            g.fillRect(0, yDlg, 176, hDlg);
            CarCrashCanvas.font.drawWrappedLines(g, msgChars, 0, 0, 176, 205, 3, msgLines);
            CarCrashCanvas.drawSoftKeys(g, 1);
            break;
        }
        }
    }

    // draws a number right-aligned so that its last digit ends at rightX
    private final void drawNumber(final Graphics g, final BitmapFont f, final int n, final int y, final int rightX)
    {
        int val = n;
        int tempX = rightX - f.charWidth((char)(48 + val % 10));
        final int drawY = y + f.ascent;
        if (val == 0)
        {
            f.drawChar(g, '0', tempX, drawY);
        }
        else
        {
            while (val != 0)
            {
                f.drawChar(g, (char)(48 + val % 10), tempX, drawY);
                val /= 10;
                tempX -= f.charWidth((char)(48 + val % 10));
            }
        }
    }

    public static void addScore(final int points)
    {
        RaceScreen.score += points;
    }

    public final void setState(final int state, final long clock)
    {
        this.state = state;
        this.stateStart = clock;
        switch (state)
        {
        case 0: // start
            RaceScreen.cameraTargetY = 15973;
            for (int i = 0; i < RaceScreen.cars.length; i++)
                RaceScreen.cars[i].setState(0);
            this.countdownResult = 0;
            break;
        case 2: // racing
            for (int i = 0; i < RaceScreen.cars.length; i++)
                RaceScreen.cars[i].setState(1);
            this.firstSlot = 0;
            this.lastSlot = -1;
            this.curSlot = -1;
            this.elapsed = 0;
            this.phaseStart = clock;
            break;
        case 3: // result shown
        {
            if (this.endReason == 0) // success
            {
                final boolean newRecord = RaceScreen.score > CarCrashCanvas.getSaveValue(RaceScreen.level, RaceScreen.mode);
                if (newRecord)
                {
                    CarCrashCanvas.setSaveValue(RaceScreen.level, RaceScreen.mode, RaceScreen.score);
                    this.recordPending = true;
                }
                final int sceneProgress = RaceScreen.level * 3 + RaceScreen.mode + 1;
                final int maxProgress = (CarCrashCanvas.sceneIds.length - 1) * 3 + 3;
                if (CarCrashCanvas.saveData[1] < sceneProgress)
                {
                    if (sceneProgress == maxProgress)
                    {
                        this.message = CarCrashCanvas.texts[248];
                        this.resultCode = 4;
                    }
                    else
                    {
                        this.message = CarCrashCanvas.texts[20];
                        this.message = new StringBuffer().append(this.message).append("\n").toString();
                        this.message = new StringBuffer().append(this.message).append(CarCrashCanvas.texts[127 + (RaceScreen.mode + 1) % 3]).toString();
                        if (sceneProgress % 3 == 0)
                        {
                            this.message = new StringBuffer().append(this.message).append("\n\n").toString();
                            this.message = new StringBuffer().append(this.message).append(CarCrashCanvas.texts[28]).toString();
                            this.message = new StringBuffer().append(this.message).append("\n").toString();
                            this.message = new StringBuffer().append(this.message).append(CarCrashCanvas.texts[CarCrashCanvas.sceneIds[sceneProgress / 3]]).toString();
                            this.resultCode = 9;
                        }
                        else this.resultCode = 10;
                    }
                    CarCrashCanvas.saveData[1] = (byte)sceneProgress;
                    this.recordPending = true;
                }
                else
                {
                    if (sceneProgress == maxProgress) this.resultCode = 4;
                    if (newRecord) this.message = new StringBuffer().append(CarCrashCanvas.texts[26]).append("\n").append(RaceScreen.score).toString();
                }
            }
            break;
        }
        }
        RaceScreen.clearKeys();
    }

    private void retryOrFail(final long clock)
    {
        if (this.recordPending)
        {
            this.recordPending = false;
            CarCrashCanvas.saveRecord();
        }
        if (RaceScreen.mode != 2 || this.endReason == 1 || this.endReason == 2)
        {
            this.resultCode = 10;
            this.setState(6, clock);
        }
        else if (++RaceScreen.failures >= 3) this.setState(6, clock);
        else this.startRace();
    }

    public final void restart()
    {
        RaceScreen.selectMode(RaceScreen.mode);
        this.startRace();
    }

    public final boolean hasMessage()
    {
        if (this.message == null || this.message.length() <= 0) return false;
        return true;
    }

    // -- member car management --

    private boolean shiftSlot(final boolean getNext)
    {
        while (true)
        {
            int spawnY = 0;
            if (getNext)
            {
                if (this.curSlot == this.lastSlot) // newest saved car
                {
                    this.addSlot();
                    return true;
                }
                this.saveSlot();
                this.curSlot = (this.curSlot + 1) % 10;
                spawnY = RaceScreen.cameraY - RaceScreen.cars[1].halfSize[1];
            }
            else
            {
                if (this.curSlot == this.firstSlot) // oldest saved car
                    return false;
                this.saveSlot();
                this.curSlot = (this.curSlot - 1) % 10;
                if (this.curSlot < 0) this.curSlot += 10;
                spawnY = RaceScreen.cameraY + 205 + RaceScreen.cars[1].halfSize[1];
            }
            if (this.slotHealth[this.curSlot] <= 0) continue;// car dead
            RaceScreen.cars[1].setState(1);
            RaceScreen.cars[1].setPosition(this.slotPositions[this.curSlot], spawnY);
            RaceScreen.cars[1].setHealth(this.slotHealth[this.curSlot]);
            return true;
        }
    }

    private void addSlot()
    {
        if (this.lastSlot == -1) this.lastSlot = 0;
        else
        {
            this.saveSlot();
            this.lastSlot = (this.lastSlot + 1) % 10;
            if (this.lastSlot == this.firstSlot) this.firstSlot = (this.firstSlot + 1) % 10;
        }
        this.curSlot = this.lastSlot;
        final int maxDx = RaceScreen.laneWidth / 2 - RaceScreen.cars[1].halfSize[0];
        final int dx = MiscUtil.randomRange(-maxDx, maxDx);
        final int dy = RaceScreen.cameraY - RaceScreen.cars[1].halfSize[1];
        RaceScreen.cars[1].setPosition(dx, dy);
        RaceScreen.cars[1].setMaxHealth(40 + RaceScreen.level * 5);
        RaceScreen.cars[1].setState(1);
        RaceScreen.cars[1].speed = RaceScreen.cars[1].targetSpeed;
        this.saveSlot();
    }

    private void saveSlot()
    {
        this.slotPositions[this.curSlot] = (byte)RaceScreen.cars[1].x;
        this.slotHealth[this.curSlot] = (byte)RaceScreen.cars[1].health;
    }

    public static int toScreenX(final int worldX)
    {
        return worldX - RaceScreen.cameraX + 88;
    }

    private static void moveCamera(final int tx, final int ty, final boolean smooth)
    {
        if (smooth)
        {
            final int dx = tx - RaceScreen.cameraX;
            final int dy = ty - RaceScreen.cameraY;
            final int adx = Math.abs(dx);
            final int ady = Math.abs(dy);
            if (adx > 44) RaceScreen.cameraX = ((dx > 0) ? (tx - 44) : (tx + 44));
            else if (adx > 6) RaceScreen.cameraX = ((dx > 0) ? (RaceScreen.cameraX + 6) : (RaceScreen.cameraX - 6));
            else RaceScreen.cameraX = tx;
            if (ady > 7)
            {
                if (dy > 0)
                {
                    RaceScreen.cameraY += 7;
                    if (ty - RaceScreen.cameraY > 51) RaceScreen.cameraY = ty - 51;
                }
                else
                {
                    RaceScreen.cameraY -= 7;
                    if (RaceScreen.cameraY - ty > 51) RaceScreen.cameraY = ty + 51;
                }
            }
            else RaceScreen.cameraY = ty;
        }
        else
        {
            RaceScreen.cameraX = tx;
            RaceScreen.cameraY = ty;
        }
        if (RaceScreen.cameraY < -102) RaceScreen.cameraY = -102;
    }

    public static boolean isVisible(final Car c)
    {
        final int x = c.x;
        final int y = c.y;
        final int xs = c.halfSize[0];
        final int ys = c.halfSize[1];
        return x <= RaceScreen.cameraX + 88 + xs && x >= RaceScreen.cameraX - 88 - xs && y >= RaceScreen.cameraY - ys && y <= RaceScreen.cameraY + 205 + ys;
    }

    private final void buildBackground(final int screenW, final int screenH, final byte bgW, final byte bgH)
    {
        final int rx = screenW / bgW + ((screenW % bgW == 0) ? 1 : 2);
        final int ry = screenH / bgH + ((screenH % bgH == 0) ? 1 : 2);
        this.tileWidth = rx * bgW;
        this.tileHeight = ry * bgH;
        RaceScreen.bufferImage = Image.createImage(this.tileWidth, this.tileHeight);
        RaceScreen.bufferGraphics = RaceScreen.bufferImage.getGraphics();
        for (int y = 0; y < this.tileHeight; y += bgH)
            for (int x = 0; x < this.tileWidth; x += bgW)
                RaceScreen.bufferGraphics.drawImage(CarCrashCanvas.backgroundImage, x, y, 0);
        CarCrashCanvas.backgroundImage = null;
    }

    public static final void releaseImages()
    {
        RaceScreen.bufferImage = null;
        RaceScreen.bufferGraphics = null;
    }

    private void drawTiles(final Graphics g, final int destX, final int width)
    {
        final int srcX = (RaceScreen.cameraX + destX) % this.tileWidth;
        final int srcY = RaceScreen.cameraY % this.tileHeight;
        final int endX = (RaceScreen.cameraX + destX + width) % this.tileWidth;
        final int endY = (RaceScreen.cameraY + 205) % this.tileHeight;
        int x1 = srcX;
        int x2 = endX;
        int y1 = srcY;
        int y2 = endY;
        if (x1 < 0) x1 += this.tileWidth;
        if (x2 < 0) x2 += this.tileWidth;
        if (y1 < 0) y1 += this.tileHeight;
        if (y2 < 0) y2 += this.tileHeight;
        if (x2 > x1)
        {
            if (y2 > y1) drawClipped(g, x1, y1, width, 205, destX, 0);
            else
            {
                drawClipped(g, x1, y1, width, 205 - y2, destX, 0);
                drawClipped(g, x1, 0, width, y2, destX, 205 - y2);
            }
        }
        else if (y2 > y1)
        {
            drawClipped(g, x1, y1, width - x2, 205, destX, 0);
            drawClipped(g, 0, y1, x2, 205, destX + width - x2, 0);
        }
        else
        {
            drawClipped(g, x1, y1, width - x2, 205 - y2, destX, 0);
            drawClipped(g, x1, 0, width - x2, y2, destX, 205 - y2);
            drawClipped(g, 0, y1, x2, 205 - y2, destX + width - x2, 0);
            drawClipped(g, 0, 0, x2, y2, destX + width - x2, 205 - y2);
        }
    }

    private static void drawClipped(final Graphics g, final int bufX, final int bufY, final int w, final int h, final int scrX, final int scrY)
    {
        g.setClip(scrX, scrY, w, h);
        g.drawImage(RaceScreen.bufferImage, scrX - bufX, scrY - bufY, 20);
    }

    public static void clearKeys()
    {
        keyAction = -1;
        keyMask = 0;
    }

    public static void onKeyPressed(final char keychar)
    {
        switch (keychar)
        {
        case 48:
            keyAction = 16;
            keyMask |= 16;
            break;
        case 49:
            keyAction = 32;
            keyMask |= 32;
            break;
        case 50:
        case '\u0005':
            keyAction = 64;
            keyMask |= 64;
            break;
        case 51:
            keyAction = 128;
            keyMask |= 128;
            break;
        case 52:
        case '\u0003':
            keyAction = 256;
            keyMask |= 256;
            break;
        case 53:
        case '\0':
        case '\u0002':
            keyAction = 512;
            keyMask |= 512;
            break;
        case 54:
        case '\u0004':
            keyAction = 1024;
            keyMask |= 1024;
            break;
        case 55:
            keyAction = 2048;
            keyMask |= 2048;
            break;
        case 56:
        case '\u0006':
            keyAction = 4096;
            keyMask |= 4096;
            break;
        case 57:
            keyAction = 8192;
            keyMask |= 8192;
            break;
        case 35:
            keyAction = 32768;
            keyMask |= 32768;
            break;
        case 42:
            keyAction = 65536;
            keyMask |= 65536;
            break;
        case '\u0001':
            keyAction = 16384;
            keyMask |= 16384;
            break;
        default:
            break;
        }
        RaceScreen.lastKey = RaceScreen.keyAction;
    }

    public static void onKeyReleased(final char keychar)
    {
        switch (keychar)
        {
        case 48:
            keyMask &= -17;
            break;
        case 49:
            keyMask &= -33;
            break;
        case 50:
        case '\u0005':
            keyMask &= -65;
            break;
        case 51:
            keyMask &= -129;
            break;
        case 52:
        case '\u0003':
            keyMask &= -257;
            break;
        case 53:
        case '\0':
        case '\u0002':
            keyMask &= -513;
            break;
        case 54:
        case '\u0004':
            keyMask &= -1025;
            break;
        case 55:
            keyMask &= -2049;
            break;
        case 56:
        case '\u0006':
            keyMask &= -4097;
            break;
        case 57:
            keyMask &= -8193;
            break;
        case 35:
            keyMask &= -32769;
            break;
        case 42:
            keyMask &= -65537;
            break;
        case '\u0001':
            keyMask &= -16385;
            break;
        }
        if (keyMask != 0)
        {
            if ((keyMask & 0x100) != 0) keyAction = 256;
            else if ((keyMask & 0x400) != 0) keyAction = 1024;
            else if ((keyMask & 0x40) != 0) keyAction = 64;
            else if ((keyMask & 0x1000) != 0) keyAction = 4096;
            else if ((keyMask & 0x200) != 0) keyAction = 512;
            else if ((keyMask & 0x10) != 0) keyAction = 16;
        }
        else keyAction = -1;
    }
}
