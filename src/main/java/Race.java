import javax.microedition.lcdui.Graphics;

import veldator.j2me.util.TileSet;

/**
 * The race that StageScreen drives: a straight five-lane road run upwards (y falls towards the
 * finish), the player's car and up to five computer cars that race, ram and shoot, crates and
 * barrels, shots and mines, explosions, score and statistics. Everything is static, like the scene.
 * Modes: 0 is the untimed three-stage series, whose stages end at the finish line, 1 the solo run
 * against a 60 s clock, 2 the timed Battle with opponents; the clock ends a timed race (a Battle
 * also ends, as a win, once every rival is wrecked with the target score reached). Positions are
 * whole pixels, speeds pixels per second, times milliseconds.
 * The menu hands over the equipped shop item in shopCategory and shopItem (init keeps them).
 */
public final class Race {
    public static int mode;
    /** Player's points; they carry over the stages of a mode-0 series (only reset clears them). */
    public static int score;
    /**
     * 0 seconds raced, 1 distance in tens of pixels, 2 rams, 3 hits taken, 4 cars wrecked, 5 items
     * used, 6 boosts, 7 side steps, 8 item hits, 9 crates and barrels smashed, 10 overtakes.
     */
    public static int[] statistics = new int[11];
    /** The presenter of the level intro: animation 0 idles, 1 and 3 play once, 2 and 4 loop. */
    public static TileSet presenterAnimation;
    public static int shopCategory;
    public static int shopItem;
    /** Upgrade points needed to raise a car stat from its current value (0 to 7) by one. */
    public static final byte[] upgradeCosts = new byte[]{1, 1, 2, 2, 3, 3, 4, 4};

    static final int ROAD_HALF = 100;
    static final int LANE = 40;
    static final int[] GRASS = new int[]{0x3A7D2C, 0xB09A60, 0x5E6A4E, 0x2E5E3A, 0xD8DCE8, 0x6A4A30};
    static final int[] ROAD = new int[]{0x505050, 0x806C50, 0x454545, 0x3E4450, 0x8C8C9C, 0x504038};
    static final int[] CAR_COLORS = new int[]{0xD02020, 0x2050D0, 0xE0C020, 0x20A040, 0xE07020, 0xA030C0, 0xE0E0E0, 0x20B0B0};

    static int track;
    static int level;
    static int trackLength;
    static Racer[] racers = new Racer[0];
    static Racer followed;
    static int startGear;
    /** released: the cars may drive (startRace); running: the race clock and rules run (begin). */
    static boolean released;
    static boolean running;
    static boolean paused;
    static boolean timed;
    static long timeLeft;
    static int outcome;
    static int place = 1;
    static int finishers;
    static int steering;
    static boolean braking;
    static int[] camera = new int[2];
    static int cameraTargetX;
    static int cameraTargetY;
    static int clock;
    static int lastY;
    static int spawnTimer;
    static int frame;
    static int flashTime;
    static boolean crashSound;
    static int soundTimer;

    /** Crates (type 1) and barrels (type 2); type 0 is a free slot. */
    static int[] objX = new int[20];
    static int[] objY = new int[20];
    static int[] objType = new int[20];
    /**
     * Shots: kind 0 a rocket and 4 a flame fly forward, 1 a mine, 2 an oil patch and 3 spikes lie
     * where they were dropped, size is how far to each side of it they catch a car; life 0 is a
     * free slot.
     */
    static int[] shotX = new int[12];
    static int[] shotY = new int[12];
    static int[] shotSpeed = new int[12];
    static int[] shotKind = new int[12];
    static int[] shotLife = new int[12];
    static int[] shotDamage = new int[12];
    static int[] shotSize = new int[12];
    static Racer[] shotOwner = new Racer[12];
    /** Shot kind per shop category (oil, rockets, mines, spikes, flamers, shockwave, mega bomb); 5 goes off around the car. */
    static final int[] ITEM_KINDS = new int[]{2, 0, 1, 3, 4, 5, 5};
    /** Explosions and sparks: position, age in ms and size; size 0 is a free slot. */
    static int[] fxX = new int[12];
    static int[] fxY = new int[12];
    static int[] fxAge = new int[12];
    static int[] fxSize = new int[12];

    /**
     * Called by the menu each time it becomes active: drops the last field. The shop item stays.
     */
    public static void init() {
        racers = new Racer[0];
        followed = null;
        released = false;
        running = false;
        paused = false;
    }

    /**
     * Picks the track (three levels each) and the mode: the first level of a track is the solo run
     * (mode 1), the second the timed race (mode 2), the third the three-stage series (mode 0).
     */
    public static void setLevel(int newLevel) {
        track = newLevel / 3 % GRASS.length;
        mode = newLevel % 3 == 2 ? 0 : newLevel % 3 + 1;
        if (presenterAnimation == null) {
            presenterAnimation = Main.loadSprite("presenter.ajo");
        }
    }

    public static void reset() {
        score = 0;
        for (int i = 0; i < statistics.length; i++) {
            statistics[i] = 0;
        }
        outcome = 0;
        place = 1;
        released = false;
        running = false;
        paused = false;
        Racer.laneDirection = 0;
    }

    /**
     * Builds the field. The player's car gets its colour and length from the car slot and its five
     * stats from data[0..4] (top speed, acceleration, handling, armour, power) and carries the shop
     * item; the opponents' stats and items get better on later levels. The cars stand on a grid of
     * two rows of three, the player in the middle of the back row. settings is the same array
     * again; its sound and vibration bytes are left to the menu.
     */
    public static void load(int newLevel, int carSlot, byte[] data, byte[] settings, int opponents) {
        level = newLevel < 0 ? 0 : newLevel;
        // A timed race's finish lies beyond what a car covers in its 60 s.
        trackLength = mode == 0 ? 5000 + 600 * track : 20000;
        racers = new Racer[1 + opponents];
        for (int i = 0; i < racers.length; i++) {
            Racer r = new Racer();
            racers[i] = r;
            int category = i == 0 ? shopCategory : GameCanvas.randomInt(Math.min(7, track + 1));
            int item = i == 0 ? shopItem : Math.min(DerbyScreen.shopItems[category].length - 1, GameCanvas.randomInt(1 + level / 6));
            for (int s = 0; s < 5; s++) {
                r.stats[s] = Math.max(1, Math.min(8, i == 0 ? data[s] : 1 + level / 3 + GameCanvas.randomInt(2)));
            }
            r.color = CAR_COLORS[(carSlot + i) % CAR_COLORS.length];
            r.length = 28 + (i == 0 ? carSlot % 3 * 2 : GameCanvas.randomInt(3) * 2);
            r.itemCategory = category;
            r.itemRow = DerbyScreen.shopCategoryStart[category] + item;
            r.ammo = i == 0 ? 2 + itemStat(r, 2) : 1 + itemStat(r, 2) / 2;
            r.aiPace = 86 + GameCanvas.randomInt(12);
            int slot = i == 0 ? 4 : (i == 5 ? 5 : i - 1);
            r.place(-LANE + slot % 3 * LANE, slot / 3 * 50);
            r.aiLane = laneOf(r.position[0]);
        }
        followed = racers[0];
        finishers = 0;
        outcome = 0;
        place = 1;
        released = false;
        running = false;
        steering = 0;
        braking = false;
        Racer.laneDirection = 0;
        flashTime = 0;
        StageScreen.flashing = false;
        for (int i = 0; i < shotLife.length; i++) {
            shotLife[i] = 0;
            fxSize[i] = 0;
        }
        int spacing = (trackLength - 800) / objType.length;
        for (int k = 0; k < objType.length; k++) {
            objX[k] = GameCanvas.randomInt(5) * LANE - 2 * LANE;
            objY[k] = -600 - k * spacing;
            objType[k] = GameCanvas.randomInt(4) == 0 ? 2 : 1;
        }
    }

    /**
     * The gear the cars are in when startRace releases them, in quarters of top speed: 0 is a
     * standing start on the grid, 4 (the solo run) a flying start.
     */
    public static void start(int gear) {
        startGear = gear;
    }

    public static void follow(Racer r) {
        followed = r;
        aimCamera();
    }

    public static Racer getRacer(int index) {
        return racers[index];
    }

    public static int getPlayerIndex() {
        return 0;
    }

    /**
     * The camera point is the race position shown at the centre of Camera's bounds. get and set
     * work on the point the camera heads for (follow sets it to the followed car); snapCamera moves
     * the camera there at once and updateCamera eases it there. The array is copied, not kept.
     */
    public static void getCameraPosition(int[] out) {
        out[0] = cameraTargetX;
        out[1] = cameraTargetY;
    }

    public static void setCameraPosition(int[] position) {
        cameraTargetX = position[0];
        cameraTargetY = position[1];
    }

    public static void snapCamera() {
        camera[0] = cameraTargetX;
        camera[1] = cameraTargetY;
    }

    public static void updateCamera() {
        aimCamera();
        camera[0] += ease(cameraTargetX - camera[0], 4);
        camera[1] += ease(cameraTargetY - camera[1], 5);
    }

    private static void aimCamera() {
        if (followed != null) {
            cameraTargetX = followed.position[0] / 3;
            cameraTargetY = followed.position[1] - 90;
        }
    }

    private static int ease(int gap, int divisor) {
        int step = gap / divisor;
        return step != 0 ? step : (gap > 0 ? 1 : (gap < 0 ? -1 : 0));
    }

    public static void startRace() {
        released = true;
        for (int i = 0; i < racers.length; i++) {
            racers[i].speed = topSpeed(racers[i]) * startGear / 4;
        }
    }

    public static void setTimer(boolean isTimed, long limit) {
        timed = isTimed;
        timeLeft = limit;
    }

    public static void begin() {
        running = true;
        clock = 0;
        spawnTimer = 0;
        lastY = racers[0].position[1];
    }

    public static void tick(long ms) {
        if (!running || paused) {
            return;
        }
        clock += (int) ms;
        for (; clock >= 1000; clock -= 1000) {
            statistics[0]++;
        }
        if (timed) {
            timeLeft -= ms;
            if (timeLeft <= 0) {
                timeLeft = 0;
                running = false;
            }
        }
    }

    /**
     * Moves every car by its speeds. The road edges stop a car sideways and scrape its speed.
     */
    public static void advance(int d) {
        if (paused) {
            return;
        }
        d = Math.min(d, 100);
        for (int i = 0; i < racers.length; i++) {
            Racer r = racers[i];
            r.fineY -= r.speed * d;
            r.fineX += r.lateral * d;
            int edge = (ROAD_HALF - r.width / 2) * 1000;
            if (r.fineX < -edge || r.fineX > edge) {
                r.fineX = r.fineX < 0 ? -edge : edge;
                r.lateral = 0;
                r.speed -= r.speed * d / 1500;
            }
            r.position[0] = r.fineX / 1000;
            r.position[1] = r.fineY / 1000;
        }
    }

    /**
     * Mode 1 only: every 1.5 s a row of crates and barrels is put 450 px ahead of the player, in
     * slots left free or far behind.
     */
    public static void updateTimer(int d) {
        if (paused || !running) {
            return;
        }
        spawnTimer -= d;
        int y = racers[0].position[1] - 450;
        if (spawnTimer > 0 || y < 100 - trackLength) {
            return;
        }
        spawnTimer = 1500;
        int gap = GameCanvas.randomInt(5);
        for (int lane = 0; lane < 5; lane++) {
            if (lane == gap || GameCanvas.randomInt(2) != 0) {
                continue;
            }
            for (int k = 0; k < objType.length; k++) {
                if (objType[k] == 0 || objY[k] > racers[0].position[1] + 300) {
                    objX[k] = lane * LANE - 2 * LANE;
                    objY[k] = y;
                    objType[k] = GameCanvas.randomInt(3) == 0 ? 2 : 1;
                    break;
                }
            }
        }
    }

    /**
     * Driving: the player's input or the computer's choices set each car's target speed and
     * sideways speed; boosts, side steps and timers run down. Outside the race the cars coast.
     */
    public static void updateRacers(int d) {
        if (paused) {
            return;
        }
        for (int i = 0; i < racers.length; i++) {
            Racer r = racers[i];
            r.hitTimer = Math.max(0, r.hitTimer - d);
            r.spinTime = Math.max(0, r.spinTime - d);
            int target = 0;
            if (r.wrecked || !released || !running) {
                r.lateral = 0;
            } else if (i == 0) {
                target = braking ? 0 : topSpeed(r);
                steerPlayer(r, d);
            } else {
                target = drive(r, d);
            }
            if (r.spinTime > 0) {
                target /= 2;
                r.lateral = (r.spinTime / 150 & 1) == 0 ? 70 : -70;
            }
            if (r.speed < target) {
                r.speed = Math.min(target, r.speed + (40 + 12 * r.stats[1]) * d * (r.boostTime > 0 ? 2 : 1) / 1000);
            } else {
                r.speed = Math.max(target, r.speed - (braking && i == 0 ? 320 : 140) * d / 1000);
            }
            if (r.boostTime > 0) {
                r.boostTime -= d;
                if (r.boostTime <= 0) {
                    r.boostTime = 0;
                    // The boost is over: the scene's hold timer may run down again.
                    if (i == 0 && !r.stepping) {
                        StageScreen.sliding = false;
                    }
                }
            }
        }
    }

    private static void steerPlayer(Racer r, int d) {
        int dir = Racer.laneDirection;
        // The canvas marks a request -2 or 2 when its key is let go; if that came before the race
        // saw the request, no step runs yet and the request still stands.
        if (!r.stepping && (dir == -2 || dir == 2)) {
            dir /= 2;
        }
        if (dir == -1 || dir == 1) {
            int to = (r.stepping ? r.stepTarget : laneOf(r.position[0]) * LANE - 2 * LANE) + dir * LANE;
            if (to < -2 * LANE || to > 2 * LANE) {
                // No lane on that side: the request is dropped.
                Racer.laneDirection = r.stepping ? dir * 2 : 0;
                if (!r.stepping && r.boostTime == 0) {
                    StageScreen.sliding = false;
                }
            } else {
                r.stepping = true;
                r.stepTarget = to;
                r.stepTime = 0;
                Racer.laneDirection = dir * 2;
                statistics[7]++;
            }
        } else if (dir != 0 && !r.stepping) {
            Racer.laneDirection = 0;
        }
        int handling = 50 + 12 * r.stats[2];
        if (r.stepping) {
            int gap = r.stepTarget - r.position[0];
            r.stepTime += d;
            // A step ends in the new lane, or after 800 ms when a car or the kerb holds it back.
            if (Math.abs(gap) <= 3 * handling * d / 1000 + 1 || r.stepTime > 800) {
                r.fineX = r.stepTime > 800 ? r.fineX : r.stepTarget * 1000;
                r.lateral = 0;
                r.stepping = false;
                Racer.laneDirection = 0;
                if (r.boostTime == 0) {
                    StageScreen.sliding = false;
                }
            } else {
                r.lateral = gap > 0 ? 3 * handling : -3 * handling;
            }
        } else {
            r.lateral = steering == 1 ? -handling : (steering == 2 ? handling : 0);
        }
    }

    /**
     * A computer car keeps to its lane at its own pace, catching up when far behind the player and
     * easing off when far ahead. It changes lane to get past something in its way, now and then at
     * random, or to ram a car running beside it. Returns its target speed.
     */
    private static int drive(Racer r, int d) {
        Racer player = racers[0];
        r.aiTimer -= d;
        boolean blocked = isBlocked(r.aiLane * LANE - 2 * LANE, r.position[1], r);
        if (r.aiTimer <= 0 || blocked) {
            r.aiTimer = 800 + GameCanvas.randomInt(2000);
            int side = GameCanvas.randomInt(2) * 2 - 1;
            if (blocked || GameCanvas.randomInt(3) == 0) {
                if (isBlocked((r.aiLane + side) * LANE - 2 * LANE, r.position[1], r) || r.aiLane + side < 0 || r.aiLane + side > 4) {
                    side = -side;
                }
                r.aiLane = Math.max(0, Math.min(4, r.aiLane + side));
            }
            for (int i = 0; i < racers.length; i++) {
                Racer o = racers[i];
                if (o != r && !o.wrecked && Math.abs(o.position[1] - r.position[1]) < 40 && Math.abs(o.position[0] - r.position[0]) < 70
                        && GameCanvas.randomInt(100) < 10 + 2 * level + (o == player ? 15 : 0)) {
                    r.aiLane = laneOf(o.position[0]);
                }
            }
        }
        int gap = r.aiLane * LANE - 2 * LANE - r.position[0];
        int handling = 50 + 12 * r.stats[2];
        r.lateral = gap > 2 ? handling : (gap < -2 ? -handling : 0);
        int pace = r.finishOrder > 0 ? 60 : r.aiPace;
        if (r.position[1] > player.position[1] + 300) {
            pace += 12;
        } else if (r.position[1] < player.position[1] - 600) {
            pace -= 10;
        }
        return topSpeed(r) * pace / 100;
    }

    private static boolean isBlocked(int x, int y, Racer self) {
        for (int k = 0; k < objType.length; k++) {
            if (objType[k] != 0 && Math.abs(objX[k] - x) < 25 && y - objY[k] > 20 && y - objY[k] < 150) {
                return true;
            }
        }
        for (int i = 0; i < racers.length; i++) {
            Racer o = racers[i];
            if (o != self && (o.wrecked || o.speed < self.speed - 30) && Math.abs(o.position[0] - x) < 25 && y - o.position[1] > 20 && y - o.position[1] < 120) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finish line, places, distance points, overtakes and the end of the race: the player crossing
     * the line of a series stage (state 1, a place bonus), winning a Battle (state 1) or being
     * wrecked (state 2).
     */
    public static void updateTrack() {
        Racer player = racers[0];
        for (int i = 0; i < racers.length; i++) {
            Racer r = racers[i];
            if (mode == 0 && !r.wrecked && r.finishOrder == 0 && r.position[1] <= -trackLength) {
                r.finishOrder = ++finishers;
            }
        }
        if (!running) {
            return;
        }
        int tens = (lastY - player.position[1]) / 10;
        if (tens > 0) {
            score += tens;
            statistics[1] += tens;
            lastY -= tens * 10;
        }
        place = player.finishOrder;
        if (place == 0) {
            place = 1;
            for (int i = 1; i < racers.length; i++) {
                Racer o = racers[i];
                if (o.finishOrder > 0 || (!o.wrecked && o.position[1] < player.position[1])) {
                    place++;
                }
                if (o.position[1] < player.position[1] - o.length) {
                    o.ahead = true;
                } else if (o.ahead && !o.wrecked && o.position[1] > player.position[1] + o.length) {
                    o.ahead = false;
                    if (!o.overtaken) {
                        o.overtaken = true;
                        statistics[10]++;
                        score += 100;
                    }
                }
            }
        }
        if (player.wrecked) {
            outcome = 2;
            running = false;
        } else if (player.finishOrder > 0) {
            score += (7 - place) * 250;
            outcome = 1;
            running = false;
        } else if (mode == 2 && score >= StageScreen.scoreGoal && allRivalsWrecked()) {
            outcome = 1;
            running = false;
        }
    }

    private static boolean allRivalsWrecked() {
        for (int i = 1; i < racers.length; i++) {
            if (!racers[i].wrecked) {
                return false;
            }
        }
        return true;
    }

    public static void updateSprites() {
        ++frame;
    }

    /**
     * Car against car (side or rear contact, at most once per 400 ms per car) and car against
     * crate or barrel.
     */
    public static void updatePhysics(int d) {
        for (int i = 0; i < racers.length; i++) {
            Racer r = racers[i];
            for (int j = i + 1; j < racers.length; j++) {
                collide(r, racers[j]);
            }
            for (int k = 0; k < objType.length; k++) {
                if (objType[k] != 0 && !r.wrecked && Math.abs(objX[k] - r.position[0]) < r.width / 2 + 8 && Math.abs(objY[k] - r.position[1]) < r.length / 2 + 8) {
                    int type = objType[k];
                    objType[k] = 0;
                    if (i == 0) {
                        statistics[9]++;
                        score += type == 2 ? 300 : 150;
                    }
                    if (type == 2) {
                        blast(objX[k], objY[k], 15, r);
                    } else {
                        addEffect(objX[k], objY[k], 10);
                        r.speed = r.speed * 4 / 5;
                        hurt(r, 3, null);
                    }
                }
            }
        }
    }

    private static void collide(Racer a, Racer b) {
        int dx = b.position[0] - a.position[0];
        int dy = b.position[1] - a.position[1];
        int overlapX = (a.width + b.width) / 2 - Math.abs(dx);
        int overlapY = (a.length + b.length) / 2 - Math.abs(dy);
        if (overlapX <= 0 || overlapY <= 0) {
            return;
        }
        Racer hitter;
        Racer victim;
        int impact;
        if (overlapX < overlapY) {
            int side = dx >= 0 ? 1 : -1;
            a.fineX -= side * (overlapX / 2 + 1) * 1000;
            b.fineX += side * (overlapX / 2 + 1) * 1000;
            // The car moving sideways into the other one is the one that hits.
            hitter = a.lateral * side >= -b.lateral * side ? a : b;
            victim = hitter == a ? b : a;
            impact = Math.abs(a.lateral - b.lateral) / 25 + 2;
        } else {
            // Larger y is further back: the car behind runs into the one in front.
            hitter = dy > 0 ? b : a;
            victim = hitter == a ? b : a;
            hitter.fineY += (overlapY + 1) * 1000;
            impact = Math.abs(hitter.speed - victim.speed) / 20 + 2;
            int speed = hitter.speed;
            hitter.speed = victim.wrecked ? speed / 3 : victim.speed * 3 / 4;
            if (!victim.wrecked) {
                victim.speed = Math.max(victim.speed, speed * 3 / 4);
            }
        }
        if (hitter.hitTimer > 0 || victim.hitTimer > 0) {
            return;
        }
        hitter.hitTimer = 400;
        victim.hitTimer = 400;
        addEffect((a.position[0] + b.position[0]) / 2, (a.position[1] + b.position[1]) / 2, 8);
        if (hitter == racers[0] && !victim.wrecked) {
            statistics[2]++;
        }
        hurt(victim, impact * (6 + hitter.stats[4]) / 8, hitter);
        hurt(hitter, impact / 3, victim);
    }

    /**
     * Damage, reduced by armour. The player scores 10 points a damage point dealt and 1000 for a
     * wreck; a wreck explodes and stays on the road.
     */
    static void hurt(Racer victim, int amount, Racer by) {
        if (victim.wrecked || amount <= 0) {
            return;
        }
        amount = Math.max(1, amount * 6 / (3 + victim.stats[3]));
        victim.damage += amount;
        if (victim == racers[0]) {
            statistics[3]++;
        } else if (by == racers[0]) {
            score += amount * 10;
        }
        if (victim.damage >= 100) {
            victim.damage = 100;
            victim.wrecked = true;
            victim.lateral = 0;
            victim.stepping = false;
            victim.boostTime = 0;
            explode(victim.position[0], victim.position[1], 28);
            if (by == racers[0] && victim != by) {
                statistics[4]++;
                score += 1000;
                flashTime = 400;
            }
        }
    }

    private static void blast(int x, int y, int amount, Racer by) {
        explode(x, y, 26);
        for (int i = 0; i < racers.length; i++) {
            if (Math.abs(racers[i].position[0] - x) < 50 && Math.abs(racers[i].position[1] - y) < 50) {
                hurt(racers[i], amount, by);
            }
        }
    }

    /**
     * An explosion: its effect, the explosion sound, and the white flash when it is a big one
     * close to the player.
     */
    private static void explode(int x, int y, int size) {
        addEffect(x, y, size);
        crashSound = true;
        if (Math.abs(racers[0].position[0] - x) < 80 && Math.abs(racers[0].position[1] - y) < 80) {
            flashTime = 300;
        }
    }

    private static void addEffect(int x, int y, int size) {
        for (int i = 0; i < fxSize.length; i++) {
            if (fxSize[i] == 0) {
                fxX[i] = x;
                fxY[i] = y;
                fxAge[i] = 0;
                fxSize[i] = size;
                return;
            }
        }
    }

    /**
     * Rockets and flames fly forward and hit the first car they touch; oil, mines and spikes wait
     * for a car other than the one that dropped them. Oil spins a car round instead of damaging
     * it, spikes also halve its speed.
     */
    public static void updateCollisions(int d) {
        if (paused) {
            return;
        }
        for (int s = 0; s < shotLife.length; s++) {
            if (shotLife[s] <= 0) {
                continue;
            }
            shotLife[s] -= d;
            shotY[s] += shotSpeed[s] * d / 1000;
            for (int i = 0; i < racers.length && shotLife[s] > 0; i++) {
                Racer r = racers[i];
                if (r != shotOwner[s] && !r.wrecked && Math.abs(r.position[0] - shotX[s]) < r.width / 2 + shotSize[s] && Math.abs(r.position[1] - shotY[s]) < r.length / 2 + 3) {
                    shotLife[s] = 0;
                    if (shotKind[s] == 2) {
                        r.spinTime = shotDamage[s];
                    } else {
                        if (shotKind[s] == 3) {
                            r.speed /= 2;
                        }
                        addEffect(shotX[s], shotY[s], shotKind[s] == 1 ? 20 : 10);
                        crashSound |= shotKind[s] == 1;
                        if (shotOwner[s] == racers[0]) {
                            statistics[8]++;
                        }
                        hurt(r, shotDamage[s], shotOwner[s]);
                    }
                }
            }
        }
    }

    /**
     * Uses r's item as its kind (ITEM_KINDS) says: oil, mines and spikes are dropped behind,
     * rockets and flames fly forward, a shockwave or mega bomb goes off around the car and hurts
     * every rival within its reach. Item stats (DerbyScreen.shopItemStats) are power, range and
     * ammo, as the shop labels them; the car's power stat adds to the damage, and an oil patch's
     * power is how long it spins a car.
     */
    static void fireItem(Racer r) {
        if (!running || paused || r.wrecked || r.ammo <= 0 || r.reload > 0) {
            return;
        }
        int kind = ITEM_KINDS[r.itemCategory];
        // A blast takes no shot slot; anything else needs a free one.
        int s = 0;
        while (kind != 5 && s < shotLife.length && shotLife[s] > 0) {
            s++;
        }
        if (s == shotLife.length) {
            return;
        }
        r.ammo--;
        r.reload = 1500;
        if (r == racers[0]) {
            statistics[5]++;
        }
        int power = itemStat(r, 0);
        int range = itemStat(r, 1);
        int damage = (4 + 2 * power) * (6 + r.stats[4]) / 8;
        if (kind == 5) {
            int reach = blastReach(r);
            explode(r.position[0], r.position[1], reach);
            for (int i = 0; i < racers.length; i++) {
                Racer o = racers[i];
                if (o != r && !o.wrecked && Math.abs(o.position[0] - r.position[0]) < reach && Math.abs(o.position[1] - r.position[1]) < reach) {
                    if (r == racers[0]) {
                        statistics[8]++;
                    }
                    hurt(o, damage, r);
                }
            }
            return;
        }
        boolean forward = kind == 0 || kind == 4;
        int flight = kind == 0 ? 280 + 20 * power : 150;
        shotKind[s] = kind;
        shotOwner[s] = r;
        shotX[s] = r.position[0];
        shotY[s] = r.position[1] + (forward ? -r.length / 2 - 4 : r.length / 2 + 12);
        shotSpeed[s] = forward ? -(r.speed + flight) : 0;
        // A rocket flies 150 px and a flame 30 px past the car, more with each range point.
        shotLife[s] = kind == 0 ? (150 + 60 * range) * 1000 / flight : (kind == 4 ? (30 + 12 * range) * 1000 / flight : 20000);
        shotSize[s] = forward ? 3 : 4 + 4 * range;
        shotDamage[s] = kind == 2 ? 600 + 300 * power : damage;
    }

    /**
     * How far to each side a shockwave or mega bomb reaches, by its range stat.
     */
    private static int blastReach(Racer r) {
        return 30 + 10 * itemStat(r, 1);
    }

    private static int itemStat(Racer r, int stat) {
        return DerbyScreen.shopItemStats[r.itemRow][stat];
    }

    /**
     * Reloads, and lets the computer cars use their items on a car ahead in their lane (close
     * ahead for a flame), behind them for what they drop, or beside them for a shockwave or bomb.
     */
    public static void updateItems(int d) {
        for (int i = 0; i < racers.length; i++) {
            Racer r = racers[i];
            r.reload = Math.max(0, r.reload - d);
            if (i == 0 || r.wrecked || r.ammo <= 0 || r.reload > 0 || GameCanvas.randomInt(15) != 0) {
                continue;
            }
            int kind = ITEM_KINDS[r.itemCategory];
            int reach = blastReach(r);
            for (int j = 0; j < racers.length; j++) {
                int ahead = r.position[1] - racers[j].position[1];
                int side = Math.abs(racers[j].position[0] - r.position[0]);
                boolean target = kind == 5 ? side < reach && Math.abs(ahead) < reach
                        : kind == 0 || kind == 4 ? side < 20 && ahead > 20 && ahead < (kind == 4 ? 70 : 220)
                        : side < 20 && ahead < -20 && ahead > -120;
                if (j != i && !racers[j].wrecked && target) {
                    fireItem(r);
                    break;
                }
            }
        }
    }

    /**
     * Ages the explosions and runs the white flash, which StageScreen shows through its flashing flag.
     */
    public static void updateEffects(int d) {
        if (paused) {
            return;
        }
        for (int i = 0; i < fxSize.length; i++) {
            fxAge[i] += d;
            if (fxAge[i] > 600) {
                fxSize[i] = 0;
            }
        }
        flashTime = Math.max(0, flashTime - d);
        StageScreen.flashing = flashTime > 0;
    }

    /**
     * Plays the explosion (music track 2) for a crash, at most once per its 2000 ms, and puts the
     * race music back on afterwards.
     */
    public static void updateSounds(int d) {
        if (paused) {
            return;
        }
        if (soundTimer > 0) {
            soundTimer -= d;
            if (soundTimer <= 0 && running && SoundPlayer.currentTrack != 0) {
                SoundPlayer.getInstance().play(0, true);
            }
        } else if (crashSound) {
            SoundPlayer.getInstance().play(2, false);
            soundTimer = Main.musicLengths[2];
        }
        crashSound = false;
    }

    /**
     * UP: a boost of the given seconds (the scene asks for 2) with 1.5 times the top speed and
     * twice the acceleration. StageScreen.sliding is cleared when it ends.
     */
    public static void useBoost(int seconds) {
        if (!running || racers[0].wrecked) {
            StageScreen.sliding = false;
            return;
        }
        racers[0].boostTime = seconds * 1000;
        statistics[6]++;
    }

    public static void setBraking(boolean on) {
        braking = on;
    }

    /**
     * 1 steers left, 2 right, 0 straight.
     */
    public static void setSteering(int direction) {
        steering = direction;
    }

    /**
     * True once the time limit of a timed mode has run out.
     */
    public static boolean isFinished() {
        return timed && timeLeft <= 0;
    }

    /**
     * 0 while racing, 1 when the player has crossed the finish line, 2 when the player's car is
     * wrecked.
     */
    public static int getRaceState() {
        return outcome;
    }

    /**
     * The player's place among all the cars, 1 to 6; it stays fixed once the race is over.
     */
    public static int getPlace() {
        return place;
    }

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    private static int topSpeed(Racer r) {
        int top = (150 + 12 * r.stats[0]) * (200 - r.damage) / 200;
        return r.boostTime > 0 ? top * 3 / 2 : top;
    }

    private static int laneOf(int x) {
        return Math.max(0, Math.min(4, (x + ROAD_HALF) / LANE));
    }

    private static int screenX(int x) {
        int[] b = Camera.getBounds();
        return b[0] + (b[2] >> 1) + x - camera[0];
    }

    private static int screenY(int y) {
        int[] b = Camera.getBounds();
        return b[1] + (b[3] >> 1) + y - camera[1];
    }

    /**
     * The road with its kerbs, lane marks, start and finish lines, the crates and barrels, and
     * the cars while they are not racing (on the grid, after the end, and wrecks).
     */
    public static void paintScene(Graphics g) {
        int[] b = Camera.getBounds();
        g.setClip(b[0], b[1], b[2], b[3]);
        g.setColor(GRASS[track]);
        g.fillRect(b[0], b[1], b[2], b[3]);
        int left = screenX(-ROAD_HALF);
        g.setColor(ROAD[track]);
        g.fillRect(left, b[1], 2 * ROAD_HALF, b[3]);
        int top = camera[1] - (b[3] >> 1);
        for (int y = top - ((top % 40) + 40) % 40; y < top + b[3]; y += 20) {
            g.setColor((y / 20 & 1) == 0 ? 0xC02020 : 0xF0F0F0);
            g.fillRect(left - 6, screenY(y), 6, 20);
            g.fillRect(left + 2 * ROAD_HALF, screenY(y), 6, 20);
            if ((y / 20 & 1) == 0) {
                g.setColor(0xD8D8D8);
                for (int lane = 1; lane < 5; lane++) {
                    g.fillRect(left + lane * LANE - 1, screenY(y), 2, 20);
                }
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(left, screenY(-22), 2 * ROAD_HALF, 3);
        for (int x = 0; x < 2 * ROAD_HALF; x += 10) {
            g.setColor((x / 10 & 1) == 0 ? 0xFFFFFF : 0x000000);
            g.fillRect(left + x, screenY(-trackLength) - 10, 10, 10);
            g.setColor((x / 10 & 1) == 0 ? 0x000000 : 0xFFFFFF);
            g.fillRect(left + x, screenY(-trackLength), 10, 10);
        }
        for (int k = 0; k < objType.length; k++) {
            int x = screenX(objX[k]);
            int y = screenY(objY[k]);
            if (objType[k] == 1) {
                g.setColor(0x9A6A30);
                g.fillRect(x - 8, y - 8, 16, 16);
                g.setColor(0x5A3A10);
                g.drawRect(x - 8, y - 8, 15, 15);
                g.drawLine(x - 8, y - 8, x + 7, y + 7);
            } else if (objType[k] == 2) {
                g.setColor(0xC02818);
                g.fillArc(x - 7, y - 7, 14, 14, 0, 360);
                g.setColor(0xF0D020);
                g.fillRect(x - 7, y - 1, 14, 3);
            }
        }
        for (int i = 0; i < racers.length; i++) {
            if (!running || racers[i].wrecked) {
                drawCar(g, racers[i], b);
            }
        }
    }

    private static void drawCar(Graphics g, Racer r, int[] b) {
        int[] s = MathUtil.project(r.position, camera, b);
        int x = s[0] - r.width / 2;
        int y = s[1] - r.length / 2;
        if (y > b[1] + b[3] || y + r.length < b[1]) {
            return;
        }
        g.setColor(0x101010);
        g.fillRect(x - 2, y + 4, r.width + 4, 7);
        g.fillRect(x - 2, y + r.length - 11, r.width + 4, 7);
        g.setColor(r.wrecked ? 0x3A3028 : r.color);
        g.fillRoundRect(x, y, r.width, r.length, 6, 6);
        if (!r.wrecked) {
            g.setColor(0x203040);
            g.fillRect(x + 3, y + 7, r.width - 6, 6);
        }
        if (r.wrecked || r.damage > 50) {
            g.setColor(r.wrecked ? 0x505050 : 0x909090);
            g.fillArc(x + r.width / 2 - 5 + frame % 3, y - 4 - frame % 4 * 2, 10, 10, 0, 360);
        }
    }

    /**
     * The racing cars, with a damage bar over each opponent and a yellow outline on the player's.
     */
    public static void paintRacers(Graphics g) {
        int[] b = Camera.getBounds();
        for (int i = 0; i < racers.length; i++) {
            Racer r = racers[i];
            if (running && !r.wrecked) {
                drawCar(g, r, b);
                int x = screenX(r.position[0] - r.width / 2);
                int y = screenY(r.position[1] - r.length / 2);
                if (i == 0) {
                    g.setColor(0xFFFF00);
                    g.drawRoundRect(x - 1, y - 1, r.width + 1, r.length + 1, 6, 6);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(x, y - 6, r.width, 4);
                    g.setColor(r.damage > 60 ? 0xFF3020 : 0x30E030);
                    g.fillRect(x, y - 5, r.width * (100 - r.damage) / 100, 2);
                }
            }
        }
    }

    /**
     * Rockets, flames, mines, oil, spikes, sparks and explosions.
     */
    public static void paintEffects(Graphics g) {
        for (int s = 0; s < shotLife.length; s++) {
            if (shotLife[s] > 0) {
                int x = screenX(shotX[s]);
                int y = screenY(shotY[s]);
                if (shotKind[s] == 0) {
                    g.setColor(0xFFE040);
                    g.fillRect(x - 1, y - 4, 3, 8);
                } else if (shotKind[s] == 1) {
                    g.setColor(0x202020);
                    g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
                    g.setColor((frame & 4) == 0 ? 0xFF0000 : 0x600000);
                    g.fillRect(x - 1, y - 1, 3, 3);
                } else if (shotKind[s] == 3) {
                    g.setColor(0xC0C0C8);
                    for (int k = -shotSize[s]; k < shotSize[s]; k += 4) {
                        g.fillTriangle(x + k, y + 3, x + k + 4, y + 3, x + k + 2, y - 3);
                    }
                } else if (shotKind[s] == 4) {
                    g.setColor((frame & 2) == 0 ? 0xFF7020 : 0xFFD040);
                    g.fillArc(x - 5, y - 6, 10, 12, 0, 360);
                } else {
                    g.setColor(0x101018);
                    g.fillArc(x - shotSize[s], y - 8, 2 * shotSize[s], 16, 0, 360);
                }
            }
        }
        for (int i = 0; i < fxSize.length; i++) {
            if (fxSize[i] != 0) {
                int radius = fxSize[i] * (fxAge[i] + 150) / 750;
                g.setColor(fxAge[i] < 200 ? 0xFFF080 : (fxAge[i] < 400 ? 0xFF8020 : 0x707070));
                g.fillArc(screenX(fxX[i]) - radius, screenY(fxY[i]) - radius, radius * 2, radius * 2, 0, 360);
            }
        }
    }

    /**
     * Arrows at the top and bottom edges for opponents out of view, and a progress strip on the
     * right with a mark per car between start and finish.
     */
    public static void paintForeground(Graphics g) {
        int[] b = Camera.getBounds();
        int stripTop = b[1] + 30;
        int stripHeight = b[3] - 80;
        g.setColor(0x000000);
        g.fillRect(b[0] + b[2] - 6, stripTop, 3, stripHeight);
        for (int i = racers.length - 1; i >= 0; i--) {
            Racer r = racers[i];
            int progress = Math.max(0, Math.min(trackLength, -r.position[1]));
            g.setColor(r.wrecked ? 0x404040 : (i == 0 ? 0xFFFF00 : r.color));
            g.fillRect(b[0] + b[2] - 8, stripTop + stripHeight - progress * stripHeight / trackLength - 2, 7, 4);
            int y = screenY(r.position[1]);
            if (i > 0 && !r.wrecked && (y < b[1] || y > b[1] + b[3])) {
                int x = screenX(r.position[0]);
                int edge = y < b[1] ? b[1] + 26 : b[1] + b[3] - 36;
                int dir = y < b[1] ? -1 : 1;
                g.fillTriangle(x - 5, edge, x + 5, edge, x, edge + dir * 7);
            }
        }
    }

    /**
     * Score, time left in the timed modes, place, damage, shots left, and the boost gauge from
     * StageScreen.holdTimer with light sprite 330 (ready) or 329 (cooling down). The gauge flashes
     * for a second after the cool-down ends (StageScreen.timerExpired), then the cue is cleared.
     */
    public static void paintHud(Graphics g) {
        int w = ScreenInfo.width();
        int h = ScreenInfo.height();
        Racer player = racers[0];
        SpriteDrawer.fillTranslucentRect(g, 0, 0, w, 24, 0x80000000);
        SpriteDrawer.drawText(g, 2, String.valueOf(score), 4, 4, Graphics.TOP | Graphics.LEFT);
        if (timed) {
            int seconds = (int) ((timeLeft + 999) / 1000);
            SpriteDrawer.drawText(g, 2, new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString(), w / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (racers.length > 1) {
            SpriteDrawer.drawText(g, 2, new StringBuffer().append(place).append("/").append(racers.length).toString(), w - 4, 4, Graphics.TOP | Graphics.RIGHT);
        }
        int y = h - 30;
        SpriteDrawer.fillTranslucentRect(g, 0, y - 6, 150, 20, 0x80000000);
        g.setColor(0x000000);
        g.fillRect(4, y, 62, 8);
        g.fillRect(70, y, 62, 8);
        g.setColor(player.damage > 70 ? 0xFF2020 : (player.damage > 40 ? 0xFFC020 : 0x20E020));
        g.fillRect(5, y + 1, 60 * (100 - player.damage) / 100, 6);
        int cooldown = Math.max(0, Math.min(5000, StageScreen.holdTimer));
        g.setColor(cooldown == 0 ? 0x30A0FF : 0x305070);
        g.fillRect(71, y + 1, 60 * (5000 - cooldown) / 5000, 6);
        if (StageScreen.timerExpired) {
            if (System.currentTimeMillis() - StageScreen.lastTimeMillis > 1000) {
                StageScreen.timerExpired = false;
            } else if ((frame & 2) == 0) {
                g.setColor(0xFFFFFF);
                g.drawRect(69, y - 1, 63, 9);
            }
        }
        SpriteDrawer.drawText(g, 2, new StringBuffer().append("x").append(player.ammo).toString(), 138, y - 4, Graphics.TOP | Graphics.LEFT);
        SpriteDrawer.drawSprite(cooldown == 0 ? 330 : 329, w - SpriteDrawer.spriteMap[329][3] - 4, 28, 0, 0);
    }
}
