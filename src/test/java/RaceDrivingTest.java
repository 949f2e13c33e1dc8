import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race job 3: in a championship race against five opponents the player steers, brakes and fires
 * (keys and touch; a touch is let go also where it slid off its zone), changes lane on keys 1 and
 * 3 (released keys are let go) and boosts, the shared 5-second cooldown holds the next move back,
 * the opponents race and fight, score and statistics grow, and the race ends at the finish line,
 * or earlier if the player's car is wrecked.
 */
public class RaceDrivingTest extends RaceFlow {
    @Test
    public void playerDrivesFightsAndReachesTheEnd() {
        startQuickRace(2);
        toRacing();
        assertEquals(0, Race.mode);
        assertEquals(6, Race.racers.length);
        final Racer me = player();

        // Steering by keys and by the touch halves, braking, firing by touching the centre. A
        // collision can push the car back, so each move is tried up to three times, each on a road
        // with no item lying and no spin running (a rival's oil is often dropped at the start).
        int x = me.position[0];
        for (int i = 0; i < 3 && me.position[0] <= x; i++) {
            clearItems(me);
            x = me.position[0];
            hold(RIGHT, 8);
        }
        assertTrue(me.position[0] > x);
        for (int i = 0; i < 3 && me.position[0] >= x; i++) {
            clearItems(me);
            x = me.position[0];
            hold(LEFT, 8);
        }
        assertTrue(me.position[0] < x);
        for (int i = 0; i < 3 && me.position[0] <= x; i++) {
            clearItems(me);
            x = me.position[0];
            GameCanvas.canvas.pointerPressed(220, 170);
            frames(8);
            GameCanvas.canvas.pointerReleased(220, 170);
        }
        assertTrue(me.position[0] > x);
        // A touch that slides off the right half and lifts on the left one lets go of right.
        GameCanvas.canvas.pointerPressed(220, 170);
        frames(2);
        GameCanvas.canvas.pointerDragged(20, 170);
        GameCanvas.canvas.pointerReleased(20, 170);
        frames(2);
        assertFalse(ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT));
        waitFor("some speed", new Condition() {
            public boolean holds() {
                return me.speed > 80;
            }
        }, 3000);
        int speed = 0;
        for (int i = 0; i < 3 && me.speed >= speed - 30; i++) {
            speed = me.speed;
            hold(DOWN, 3);
        }
        assertTrue("braked from " + speed + " to " + me.speed, me.speed < speed - 30);
        int ammo = me.ammo;
        tap(120, 174);
        assertEquals(1, Race.statistics[5]);
        assertEquals(ammo - 1, me.ammo);

        // Key 1: one lane to the left; the cooldown then runs and refuses key 3 and the boost.
        clearRoad(me);
        x = me.position[0];
        key(KEY_1);
        assertFalse(GameCanvas.isKeyHeld(KEY_1, false));
        waitFor("the lane change", new Condition() {
            public boolean holds() {
                return Racer.laneDirection == 0 && !StageScreen.sliding;
            }
        }, 3000);
        frames(2); // the position takes the step's end in the next frame's advance
        assertEquals(1, Race.statistics[7]);
        assertTrue("moved left " + x + " -> " + me.position[0], me.position[0] <= x - 20);
        assertTrue(StageScreen.holdTimer > 0 && StageScreen.holdTimer <= 5000);
        key(KEY_3);
        key(UP);
        assertEquals(0, Racer.laneDirection);
        assertEquals(1, Race.statistics[7]);
        assertEquals(0, Race.statistics[6]);

        // Once the cooldown is over, key 3 and then the boost (touching the top) work again.
        waitFor("the cooldown", new Condition() {
            public boolean holds() {
                return StageScreen.holdTimer == 0;
            }
        }, 6000);
        clearRoad(me);
        x = me.position[0];
        key(KEY_3);
        waitFor("the lane change", new Condition() {
            public boolean holds() {
                return Racer.laneDirection == 0 && !StageScreen.sliding;
            }
        }, 3000);
        frames(2); // the position takes the step's end in the next frame's advance
        assertEquals(2, Race.statistics[7]);
        assertTrue("moved right " + x + " -> " + me.position[0], me.position[0] >= x + 20);
        waitFor("the cooldown", new Condition() {
            public boolean holds() {
                return StageScreen.holdTimer == 0;
            }
        }, 6000);
        tap(120, 40);
        assertEquals(1, Race.statistics[6]);
        assertTrue(StageScreen.sliding && StageScreen.holdTimer == 5000);
        waitFor("the boost to end", new Condition() {
            public boolean holds() {
                return !StageScreen.sliding;
            }
        }, 3000);
        frames(3);
        assertTrue(StageScreen.holdTimer < 5000);

        // The opponents left the grid and fight (whether one of them reaches the player is chance);
        // score and statistics grew with the race.
        int racing = 0;
        int damaged = 0;
        for (int i = 1; i < Race.racers.length; i++) {
            racing += Race.racers[i].position[1] < -300 ? 1 : 0;
            damaged += Race.racers[i].damage > 0 ? 1 : 0;
        }
        assertTrue(racing >= 3 && damaged > 0);
        assertTrue(Race.score > 0 && Race.statistics[0] >= 10 && Race.statistics[1] > 50);

        driveUntilRaceEnds(90000);
        waitStage(4);
        if (me.wrecked) {
            assertEquals(2, Race.getRaceState());
            assertEquals(0, StageScreen.finishPlace);
        } else {
            assertEquals(1, Race.getRaceState());
            assertTrue(me.position[1] <= -Race.trackLength);
            assertEquals(Race.getPlace(), StageScreen.finishPlace);
            assertTrue(Race.getPlace() >= 1 && Race.getPlace() <= 6);
        }
        int score = Race.score;
        frames(10);
        assertEquals(score, Race.score);
    }

    /**
     * Clears the road for a lane change: the rivals go 250 px and more behind the player, out of
     * reach for the next second, and clearItems runs, so that no ram or oil moves the car while it
     * steps (a step held back or spun ends short of the lane). Two frames then let a sideways move
     * already under way end, so the car's lane is the one the test reads before the step.
     */
    private static void clearRoad(Racer me) {
        for (int i = 1; i < Race.racers.length; i++) {
            Race.racers[i].place(Race.racers[i].position[0], me.position[1] + 250 + 40 * i);
        }
        clearItems(me);
        frames(2);
    }

    /** Removes the items lying on the road and ends a spin that is running. */
    private static void clearItems(Racer me) {
        for (int s = 0; s < Race.shotLife.length; s++) {
            Race.shotLife[s] = 0;
        }
        me.spinTime = 0;
    }
}
