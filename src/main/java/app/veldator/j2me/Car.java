package app.veldator.j2me;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.util.FixedMath;
import veldator.j2me.util.MiscUtil;
import veldator.j2me.util.TileSet;

/**
 * lays out a car. takes care of movement and collisions. draws the car.
 */
public final class Car {
    /**
     * half the car's width/height.
     */
    int[] halfSize = new int[2];

    /**
     * the car's cruising speed.
     */
    int cruiseSpeed;

    /**
     * how fast the car can accelerate/decelerate.
     */
    private int rateLimit;

    /**
     * how fast the car can turn.
     */
    private int steerRate;

    /**
     * the car's current position.
     */
    int x;
    int y;

    /**
     * the car's current heading.
     */
    int heading;

    /**
     * the car's speed, converted from fixed point.
     */
    int pixelSpeed;

    /**
     * the car's position in fixed point.
     */
    int[] pos = new int[2];

    /**
     * how fast the car is spinning around (degrees/sec/1024).
     */
    private int spin;

    /**
     * how fast the car's spinning speed changes.
     */
    private int spinAccel;

    /**
     * the car's current speed (pixels/sec/1024).
     */
    int speed;

    /**
     * the speed the car is trying to reach.
     */
    int targetSpeed;

    /**
     * how fast the car's actual speed changes.
     */
    private int speedDelta;

    /**
     * the car's current health.
     */
    int health;

    /**
     * the car's maximum health.
     */
    private int maxHealth;

    /**
     * the car's image.
     */
    private TileSet sprite;

    /**
     * the car's current frame.
     */
    private int frame;

    private int animState;

    /**
     * base cruise speed of AI cars.
     */
    private static int minSpeed = FixedMath.toFixed(5);

    /**
     * how fast AI cars can turn.
     */
    private static int aiSteerRate = FixedMath.toFixed(2);

    /**
     * maximum speed in any car.
     */
    public final static int maxSpeed = FixedMath.toFixed(6);

    /**
     * how fast the player's car can turn.
     */
    private static int playerSteerRate = FixedMath.toFixed(4);

    /**
     * the car's X and Y speeds.
     */
    private int dx;
    private int dy;

    /**
     * the car's last speed and spin.
     */
    private int lastSpeed;
    private int lastSpin;

    /**
     * is the car slowed?
     */
    private boolean slowed;

    /**
     * how long should the slowdown last.
     */
    private long slowUntil;

    /**
     * the car's state.
     */
    int state;

    /**
     * is it the player's car or an AI's?
     */
    boolean isPlayer;

    /**
     * what sort of AI mode is the car in?
     */
    private int aiMode;

    /**
     * the car's current AI step.
     */
    int aiStep;

    /**
     * when did the car last steer?
     */
    private long lastSteerTime;

    /**
     * the car's last steering angle.
     */
    private int lastAngle;

    /**
     * the car's corner offsets.
     */
    int[][] corners = new int[4][2];

    /**
     * used to determine how much cars should bounce.
     */
    private static int minBounce = FixedMath.toFixed(5);
    private static int maxBounce = FixedMath.toFixed(10);

    /**
     * used to determine how much spin a bump should add.
     */
    private static int bumpForce = FixedMath.toFixed(20);

    /**
     * last time car was injured.
     */
    private long lastHitTime;

    // scratchpad buffers
    private static int[] scratchA = new int[2];
    private static int[] scratchB = new int[2];
    private boolean[] cornerHitA = new boolean[4];
    private boolean[] cornerHitB = new boolean[4];

    /**
     * sets the cruise speed.
     */
    final void updateCruise() {
        if (aiMode == 0) {
            cruiseSpeed = isPlayer ? maxSpeed : minSpeed + (20 * RaceScreen.getLevel()) - 100;
        } else {
            cruiseSpeed = isPlayer ? maxSpeed : maxSpeed + (50 * RaceScreen.getLevel()) - 350;
        }
    }

    /**
     * sets the car's position.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.lastSpin = this.spin = this.heading = this.spinAccel = 0;
        this.dx = this.dy = 0;
        this.lastSpeed = -1;
        this.pos[0] = FixedMath.toFixed(x);
        this.pos[1] = FixedMath.toFixed(y);
        updateCorners();
    }

    public final void setMaxHealth(int health) {
        this.maxHealth = health;
        this.health = health;
    }

    public final void setHealth(int health) {
        this.health = health;
    }

    /**
     * sets the car's image.
     */
    public final void setSprite(TileSet sprite) {
        this.sprite = sprite;
        this.halfSize[0] = sprite.getFrameWidth(0) / 2;
        this.halfSize[1] = sprite.getFrameHeight(0) / 2;
        updateCorners();
    }

    public final void init(boolean isPlayer) {
        this.isPlayer = isPlayer;
        updateCruise();
        rateLimit = 200 + ((this.isPlayer) ? 0 : 100);
        steerRate = this.isPlayer ? playerSteerRate : aiSteerRate;
        this.frame = this.animState = 0;
        this.pixelSpeed = this.speedDelta = this.lastSpeed = this.speed = 0;
        this.dx = this.dy = 0;
        this.targetSpeed = cruiseSpeed;
        this.state = 0;
        this.aiStep = 0;
    }

    /**
     * updates the car.
     */
    public final void update(long now) {
        if (state == 2 && pixelSpeed == 0) {
            return;
        }
        if (y < -205) {
            return;
        }

        // player input or computer AI.
        if (isPlayer) {
            switch (state) {
                // player may be changing lanes.
                case 1:
                    if (RaceScreen.keyAction == 256) {
                        steer(true);
                    } else if (RaceScreen.keyAction == 1024) {
                        steer(false);
                    } else {
                        // straighten out at current speed.
                        int target = (spin > 0 ? frame * FixedMath.nearRange : -frame * FixedMath.nearRange);
                        spinAccel = target - spin;
                        if (spinAccel > (steerRate >> 3)) {
                            spinAccel = steerRate >> 3;
                        }
                    }
                    if (RaceScreen.keyAction == 4096) {
                        targetSpeed = 0;
                    } else if (RaceScreen.lastKey == 64) {
                        speed = cruiseSpeed + (cruiseSpeed >> 1);
                    } else {
                        targetSpeed = cruiseSpeed;
                    }
                    break;
            }
        } else {
            if (aiMode == 0) {
                // race
                if (Math.abs(spin) < steerRate) {
                    spinAccel = -spin;
                } else {
                    steer(spin > 0);
                }
            } else if (aiMode == 1 || aiMode == 2) {
                // weave // dodge
                switch (aiStep) {
                    case 0:
                        aiDodgeTarget(now);
                        break;

                    case 1: {
                        // steer towards player's car.
                        int tx = (RaceScreen.cars[0].x);
                        int ty = (RaceScreen.cars[0].y - (RaceScreen.cars[0].halfSize[1] << 1));
                        int dx = tx - x;
                        int dy = ty - y;
                        if (dy > 0) {
                            int angle = 90 - FixedMath.toDegrees(FixedMath.atan2(-dy, dx));
                            steerTowards(angle);
                            if (Math.abs(angle) < 30 && dy > 15) {
                                targetSpeed = cruiseSpeed + (cruiseSpeed >> 2);
                            } else {
                                targetSpeed = cruiseSpeed;
                            }
                        } else {
                            steerTowards(90 - FixedMath.toDegrees(FixedMath.atan2(dy, dx)));
                        }
                        if (CarCrashCanvas.gameTime -
                                CarCrashCanvas.gameplay.phaseStart > 5000) {
                            setAiStep(0);
                        }
                        break;
                    }
                    case 2:
                        // in the way of player car.
                        aiDodgeTarget(now);
                        if ((RaceScreen.cars[0].y - y) > MiscUtil.randomRange(0, 40) ||
                                CarCrashCanvas.gameTime - CarCrashCanvas.gameplay.phaseStart > 5000) {
                            setAiStep(0);
                        }
                        break;

                    case 3:
                        // out of the way of oncoming player car.
                        aiDodgeTarget(now);
                        if ((RaceScreen.cars[0].y - y) > 102 && !RaceScreen.isVisible(this)) {
                            targetSpeed = cruiseSpeed >> 1;
                        } else {
                            setAiStep(0);
                        }
                        break;
                }
            }
        }

        // car is in a certain state.
        switch (state) {
            case 1:
                // car is moving normally
                speedDelta = clampRate(speed, targetSpeed);

                // spin may have to be limited.
                if (spin > FixedMath.farRange) {
                    spin = FixedMath.farRange;
                    spinAccel = 0;
                } else if (spin < -FixedMath.farRange) {
                    spin = -FixedMath.farRange;
                    spinAccel = 0;
                }

                // car must be placed into crash mode.
                if (health <= 0) {
                    setState(2);
                }
                break;

            case 2:
                // car has crashed
                speedDelta = clampRate(speed, 0);
                if (spin > FixedMath.farRange) {
                    spin = FixedMath.farRange;
                    spinAccel = 0;
                } else if (spin < -FixedMath.farRange) {
                    spin = -FixedMath.farRange;
                    spinAccel = 0;
                }
                break;
        }

        // computes movement deltas.
        spin += spinAccel;
        speed += speedDelta;
        if (speed != lastSpeed || spin != lastSpin) {
            heading = FixedMath.fromFixed(spin);
            dx = ((speed * FixedMath.sin(heading)) >> 10);
            dy = ((speed * FixedMath.cos(heading)) >> 10);
            pixelSpeed = FixedMath.fromFixed(speed);
            if (spin != lastSpin) {
                updateCorners();
            }
            lastSpeed = speed;
            lastSpin = spin;
        }

        // updates position and fixed point position.
        pos[0] += dx;
        pos[1] -= dy;
        x = FixedMath.fromFixed(pos[0]);
        y = FixedMath.fromFixed(pos[1]);
    }

    /**
     * marks the car as slowed.
     */
    public final void markSlowed(long until) {
        this.slowed = true;
        this.slowUntil = until;
    }

    /**
     * draws the car.
     */
    public final void draw(Graphics g, int offy) {
        if (!RaceScreen.isVisible(this)) {
            return;
        }

        // update the car's visuals.
        if (CarCrashCanvas.gameTime > slowUntil) {
            slowed = false;
        }
        int angle = FixedMath.fromFixed(spin);
        animState = (angle < -4) ? 2 : 0;
        frame = Math.abs((Math.abs(angle) + 7) / 15);

        // does the car flicker?
        int x = RaceScreen.toScreenX(this.x);
        int y = this.y - offy;
        boolean draw = true;
        if (state == 2 && !isPlayer) {
            draw = pixelSpeed != 0 && (CarCrashCanvas.gameTime / 200L) % 2L == 0L;
        }
        if (draw && slowed) {
            draw = (CarCrashCanvas.gameTime / 200L) % 2L == 0L;
        }

        if (draw) {
            // draw the car.

            sprite.drawAnimated(g, frame, 0L, x, y, animState, true);

            // draw health bar.
            g.setColor(0);
            g.drawRect(x - 15,
                    (y + halfSize[1]) + 2,
                    30,
                    4);
            g.setColor(0xfffd00);
            int healthWidth = ((30 * health - 1) / maxHealth);
            g.fillRect(x - 15 + 1,
                    (y + halfSize[1]) + 2 + 1,
                    healthWidth,
                    3);
            g.setColor(0xf72b00);
            g.fillRect(x - 15 + 1 + healthWidth,
                    (y + halfSize[1]) + 2 + 1,
                    30 - 1 - healthWidth,
                    3);
            if (targetSpeed > cruiseSpeed) {
                g.setColor(0xffffff);
            }
        }
    }

    /**
     * set the car's state.
     */
    final void setState(int state) {
        this.state = state;
    }

    /**
     * returns a clamped delta for the car to reach the target delta.
     */
    private int clampRate(int current, int target) {
        int delta = target - current;
        if (Math.abs(delta) < rateLimit) {
            return delta;
        }
        return (delta > 0) ? rateLimit : -rateLimit;
    }

    /**
     * rotates the car.
     */
    private void steer(boolean right) {
        spinAccel = right ? -steerRate : steerRate;
    }

    /**
     * sets the car's AI mode.
     */
    public final void setAiMode(int aiMode) {
        this.aiMode = aiMode;
    }

    /**
     * sets the car's AI step.
     */
    final void setAiStep(int step) {
        this.aiStep = step;
        switch (step) {
            case 0:
                targetSpeed = cruiseSpeed;
                break;
            case 2:
                targetSpeed = cruiseSpeed + (cruiseSpeed >> 1);
                break;
        }
    }

    /**
     * steers around the gameplay target while it is ahead of the car.
     */
    private void aiDodgeTarget(long now) {
        RaceScreen race = CarCrashCanvas.gameplay;
        int oncomingY = race.targetY + race.halfHeight;
        if (oncomingY < y) {
            // follow direction mandated by previous call for a while.
            if (now - lastSteerTime < 1000L) {
                steerTowards(lastAngle);
                return;
            }

            // dodge while staying within player's lane.
            int leftXEdge = (race.targetX - race.halfWidth) - (halfSize[0] << 1);
            int rightXEdge = (race.targetX + race.halfWidth) + (halfSize[0] << 1);
            int offset = (((RaceScreen.laneWidth / 2) - (halfSize[0] << 1)));

            // already clear of the target?
            if ((x + halfSize[0]) >= rightXEdge || (x - halfSize[0]) <= leftXEdge) {
                steerTowards(0);
                return;
            }

            // steer around the target.
            int dy = ((oncomingY - y));
            if (leftXEdge < -offset) {
                int angle = (90 - FixedMath.toDegrees(FixedMath.atan2(-dy, rightXEdge - x)));
                steerTowards(angle);
                lastAngle = angle;
            } else if (rightXEdge > offset) {
                int angle = (90 - FixedMath.toDegrees(FixedMath.atan2(-dy, leftXEdge - x)));
                steerTowards(angle);
                lastAngle = angle;
            } else {
                int left = (90 - FixedMath.toDegrees(FixedMath.atan2(-dy, leftXEdge - x)));
                int right = (90 - FixedMath.toDegrees(FixedMath.atan2(-dy, rightXEdge - x)));
                if (Math.abs(heading - left) > Math.abs(heading - right)) {
                    steerTowards(right);
                    lastAngle = right;
                } else {
                    steerTowards(left);
                    lastAngle = left;
                }
            }
            lastSteerTime = now;
        } else {
            steerTowards(0);
        }
    }

    private void steerTowards(int deg) {
        if (deg > 60) {
            deg = 60;
        }
        if (deg < -60) {
            deg = -60;
        }
        int degrees = FixedMath.toFixed(deg - heading);
        if (Math.abs(degrees) > steerRate) {
            spinAccel = degrees > 0 ? steerRate : -steerRate;
            return;
        } else {
            spinAccel = degrees;
        }
    }

    /**
     * recalculate the car's corners.
     */
    private void updateCorners() {
        int hw = FixedMath.toFixed(halfSize[0]);
        int hh = FixedMath.toFixed(halfSize[1]);
        FixedMath.rotate(-hw, -hh, heading, corners[0]);
        FixedMath.rotate(-hw, hh, heading, corners[1]);
        FixedMath.rotate(hw, -hh, heading, corners[2]);
        FixedMath.rotate(hw, hh, heading, corners[3]);
    }

    /**
     * check for collisions with other cars.
     */
    final void checkCollisions(long now) {
        if (y < -205) {
            return;
        }

        if (health <= 0 && !isPlayer) {
            return;
        }
        for (int i = 0; i < RaceScreen.cars.length; ++i) {
            Car other = RaceScreen.cars[i];
            if (other == this ||
                    !RaceScreen.isVisible(other) ||
                    (other.health <= 0 && !other.isPlayer)) {
                continue;
            }
            boolean collides = false;

            // bounding box intersection test.
            scratchB[0] = FixedMath.toFixed(halfSize[0]);
            scratchB[1] = FixedMath.toFixed(halfSize[1]);
            if (Math.abs(x - other.x) <= (halfSize[0] + halfSize[1] +
                    other.halfSize[0] + other.halfSize[1]) ||
                    Math.abs(y - other.y) <= (halfSize[0] + halfSize[1] +
                            other.halfSize[0] + other.halfSize[1])) {
                // partially intersects; continue
                for (int j = 0; j < 4; ++j) {
                    FixedMath.add(other.corners[j], other.pos, scratchA);
                    cornerHitA[j] = FixedMath.isWithin(scratchA, pos, scratchB, heading);
                    if (cornerHitA[j]) {
                        collides = true;
                    }
                }
                scratchB[0] = FixedMath.toFixed(other.halfSize[0]);
                scratchB[1] = FixedMath.toFixed(other.halfSize[1]);
                for (int j = 0; j < 4; ++j) {
                    FixedMath.add(corners[j], pos, scratchA);
                    cornerHitB[j] = FixedMath.isWithin(scratchA, other.pos, scratchB, other.heading);
                    if (cornerHitB[j]) {
                        collides = true;
                    }
                }
            }

            // actual collision code.
            if (collides) {
                // computes collision data.
                boolean fromUp = y < other.y;
                boolean fromLeft = x < other.x;
                int xOffs = pos[0] - other.pos[0];
                int xSpeedDelta = dx - other.dx;
                int ySpeedDelta = dy - other.dy;
                boolean yImpact = Math.abs(ySpeedDelta) > 2000;
                boolean xImpact = Math.abs(xSpeedDelta) > 1500;

                // bump logic.
                int penalty;
                if (yImpact && xImpact) {
                    // head-on collision: bump to the side.
                    nudgeSpeed(-ySpeedDelta / 3);
                    other.nudgeSpeed(ySpeedDelta / 3);

                    int force = (FixedMath.toFixed(halfSize[0]) +
                            FixedMath.toFixed(other.halfSize[0]) -
                            Math.abs(xOffs));
                    if (force < 0) {
                        force = 0;
                    }
                    if (fromLeft) {
                        pos[0] -= force;
                        nudgeSpin(-bumpForce);
                        other.pos[0] += force;
                        other.nudgeSpin(bumpForce);
                    } else {
                        pos[0] += force;
                        nudgeSpin(bumpForce);
                        other.pos[0] -= force;
                        other.nudgeSpin(-bumpForce);
                    }
                } else if (yImpact) {
                    // impact along y-axis
                    nudgeSpeed(-ySpeedDelta / 2);
                    other.nudgeSpeed(ySpeedDelta);

                    // random bounce
                    int bounce = MiscUtil.randomRange(minBounce, maxBounce);
                    int otherBounce = MiscUtil.randomRange(minBounce, maxBounce);
                    if (fromUp ^ fromLeft) {
                        nudgeSpin(bounce);
                        other.nudgeSpin(otherBounce);
                    } else {
                        nudgeSpin(-bounce);
                        other.nudgeSpin(-otherBounce);
                    }
                } else if (xImpact) {
                    // impact along x-axis

                    // bump
                    int force = (FixedMath.toFixed(halfSize[0]) +
                            FixedMath.toFixed(other.halfSize[0]) -
                            Math.abs(xOffs)) * 3 / 4;
                    if (force < 0) {
                        force = 0;
                    }
                    if (fromLeft) {
                        pos[0] -= force;
                        nudgeSpin(-bumpForce);
                        other.pos[0] += force;
                        other.nudgeSpin(bumpForce);
                    } else {
                        pos[0] += force;
                        nudgeSpin(bumpForce);
                        other.pos[0] -= force;
                        other.nudgeSpin(-bumpForce);
                    }
                } else {
                    // minor collision; push speeds apart.
                    if (ySpeedDelta > 0) {
                        ySpeedDelta = ySpeedDelta < 512 ? 512 : ySpeedDelta;
                    } else {
                        ySpeedDelta = ySpeedDelta > -512 ? -512 : ySpeedDelta;
                    }
                    nudgeSpeed(-ySpeedDelta);
                    other.nudgeSpeed(ySpeedDelta);
                }

                // car injured
                if (other.health > 0 && health > 0) {
                    penalty = (xImpact || yImpact) ? 20 : 10;
                    boolean fastest = (speed > other.speed);
                    if (now - lastHitTime > 100) {
                        RaceScreen.addScore(penalty << 1);
                    }
                    applyDamage(now, fastest ? penalty / 2 : penalty);
                    other.applyDamage(now, fastest ? penalty : penalty / 2);
                }
            }
        }
    }

    /**
     * damages the car.
     */
    final void applyDamage(long now, int amount) {
        if (health == 0) {
            return;
        }
        if (now - lastHitTime > 100) {
            health -= amount;
            if (health < 0) {
                health = 0;
            }
            lastHitTime = now;
        }
        if (!isPlayer) {
            if (health == 0) {
                RaceScreen.addScore(maxHealth << 1);
            }
        }
    }

    /**
     * bumps the car's speed.
     */
    private void nudgeSpeed(int delta) {
        speed += delta;
        if (speed > maxSpeed + (maxSpeed / 2)) {
            speed = maxSpeed + (maxSpeed / 2);
        } else if (speed < -maxSpeed / 2) {
            speed = -maxSpeed / 2;
        }
    }

    /**
     * bumps the car's spin.
     */
    private void nudgeSpin(int delta) {
        spin += delta;
        if (spin > FixedMath.farRange) {
            spin = FixedMath.farRange;
        } else if (spin < -FixedMath.farRange) {
            spin = -FixedMath.farRange;
        }
    }

    /**
     * check collides with the wall.
     */
    final void handleWallCollision() {
        if (y < -205) {
            return;
        }
        boolean left = false;
        boolean right = false;
        int leftClip = -FixedMath.toFixed(RaceScreen.laneWidth / 2);
        int rightClip = -leftClip;
        int frontForce = 0;
        int rearForce = 0;

        // left wall collision
        if ((corners[0][0] + pos[0]) < leftClip) {
            frontForce = leftClip - corners[0][0] - pos[0];
            corners[0][0] = leftClip - pos[0];
            left = true;
        }
        if ((corners[1][0] + pos[0]) < leftClip) {
            rearForce = leftClip - corners[1][0] - pos[0];
            corners[1][0] = leftClip - pos[0];
            left = true;
        }

        // right wall collision
        if ((corners[2][0] + pos[0]) > rightClip) {
            frontForce = rightClip - corners[2][0] - pos[0];
            corners[2][0] = rightClip - pos[0];
            right = true;
        }
        if ((corners[3][0] + pos[0]) > rightClip) {
            rearForce = rightClip - corners[3][0] - pos[0];
            corners[3][0] = rightClip - pos[0];
            right = true;
        }

        // rotate car if a wall was hit.
        if (left) {
            int dx = corners[0][0] - corners[1][0];
            int dy = corners[0][1] - corners[1][1];
            heading = (FixedMath.toDegrees(FixedMath.atan2(-dy, -dx))) - 90;

            // clamp heading
            if (heading < -60) {
                heading = -60;
            }

            spin = FixedMath.toFixed(heading);
            pos[0] += (frontForce + rearForce) / 2;
            updateCorners();
        } else if (right) {
            int dx = corners[2][0] - corners[3][0];
            int dy = corners[2][1] - corners[3][1];
            heading = (FixedMath.toDegrees(FixedMath.atan2(-dy, -dx))) - 90;

            // clamp heading
            if (heading > 60) {
                heading = 60;
            }

            spin = FixedMath.toFixed(heading);
            pos[0] += (frontForce + rearForce) / 2;
            updateCorners();
        }

        // if car hit wall, slow it down
        if (left || right) {
            cruiseSpeed = maxSpeed / 2;
        } else {
            updateCruise();
        }
    }
}
