import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race rules the jobs rest on, run on the game's own Race while the game waits on its title:
 * car stats, places, the end of the race, the timer, the items, lane changes and the boost's
 * scene flags.
 */
public class RaceRulesTest extends RaceFlow {
    @BeforeClass
    public static void toTitle() {
        startGame();
        waitState(10);
        pressToState(SOFT_LEFT, 1);
    }

    /** A race of the first track's level in the mode, with the player's five stats, started. */
    static Racer race(int level, int stat, int opponents) {
        byte[] data = new byte[]{(byte) stat, (byte) stat, (byte) stat, (byte) stat, (byte) stat, (byte) level, 0, 0, 0, 0, 0};
        Race.setLevel(level);
        Race.reset();
        Race.load(level, 0, data, data, opponents);
        Race.start(0);
        Race.startRace();
        Race.setTimer(Race.mode != 0, Race.mode != 0 ? 60000 : 0);
        Race.begin();
        return Race.getRacer(Race.getPlayerIndex());
    }

    /** Runs the race's per-frame updates the way the scene does, 50 ms a frame. */
    static void run(int millis) {
        for (int t = 0; t < millis; t += 50) {
            Race.tick(50);
            Race.advance(50);
            Race.updateRacers(50);
            Race.updateTrack();
            Race.updateEffects(50);
        }
    }

    @Test
    public void carStatsChangeHowTheCarDrives() {
        int[] distance = new int[2];
        int[] sideways = new int[2];
        int[] damage = new int[2];
        int[] stats = {1, 8};
        for (int i = 0; i < 2; i++) {
            Racer me = race(0, stats[i], 0);
            run(3000);
            distance[i] = 50 - me.position[1];
            Race.setSteering(2);
            run(500);
            Race.setSteering(0);
            sideways[i] = me.position[0];
            Race.hurt(me, 20, null);
            damage[i] = me.damage;
        }
        assertTrue(distance[1] > distance[0] + 100);
        assertTrue(sideways[1] > sideways[0] + 20);
        assertTrue(damage[1] < damage[0]);
    }

    @Test
    public void placesAndTheEndOfTheRace() {
        Racer me = race(2, 1, 5);
        run(100);
        for (int i = 1; i < 6; i++) {
            Race.getRacer(i).place(0, i <= 2 ? -100 : 300);
        }
        me.place(0, 0);
        run(50);
        assertEquals(3, Race.getPlace());
        Race.hurt(Race.getRacer(1), 200, me);
        assertTrue(Race.getRacer(1).wrecked);
        assertEquals(1, Race.statistics[4]);
        run(50);
        assertEquals(2, Race.getPlace());
        assertTrue("white flash on a wreck", StageScreen.flashing);
        run(500);
        assertFalse(StageScreen.flashing);

        // An opponent over the line stays ahead; the player's finish ends the race with its place.
        Race.getRacer(4).place(60, -Race.trackLength - 5);
        run(50);
        assertEquals(3, Race.getPlace());
        int score = Race.score;
        me.place(-60, -Race.trackLength - 5);
        run(50);
        assertEquals(1, Race.getRaceState());
        assertEquals(2, Race.getPlace());
        assertTrue(Race.score >= score + 5 * 250);
        score = Race.score;
        Race.getRacer(2).place(0, -Race.trackLength - 50);
        run(500);
        assertEquals(2, Race.getPlace());
        assertEquals(score, Race.score);

        // A wreck ends the race as a failure and stops the scoring.
        me = race(1, 1, 0);
        for (int k = 0; k < 8 && !me.wrecked; k++) {
            Race.objType[k] = 2;
            Race.objX[k] = me.position[0];
            Race.objY[k] = me.position[1];
            Race.updatePhysics(50);
        }
        assertTrue(me.wrecked);
        run(50);
        assertEquals(2, Race.getRaceState());
        score = Race.score;
        me.speed = 200;
        run(1000);
        assertEquals(score, Race.score);
    }

    @Test
    public void timedModesEndByTheClockOrAWonBattle() {
        // No finish line ends a timed race.
        Racer me = race(0, 1, 0);
        me.place(0, -Race.trackLength - 5);
        run(100);
        assertEquals(0, Race.getRaceState());
        me = race(1, 1, 5);
        me.place(0, -Race.trackLength - 5);
        run(100);
        assertEquals(0, Race.getRaceState());

        // A Battle is won at once when every rival is wrecked with the target reached.
        StageScreen.scoreGoal = 1000000;
        for (int i = 1; i < 6; i++) {
            Race.hurt(Race.getRacer(i), 200, null);
        }
        run(50);
        assertEquals(0, Race.getRaceState());
        StageScreen.scoreGoal = Race.score;
        run(50);
        assertEquals(1, Race.getRaceState());
        StageScreen.scoreGoal = 0;

        race(0, 1, 0);
        Race.tick(59999);
        assertFalse(Race.isFinished());
        Race.pause();
        Race.tick(5000);
        assertFalse(Race.isFinished());
        Race.resume();
        Race.tick(1);
        assertTrue(Race.isFinished());
        assertEquals(60, Race.statistics[0]);
        race(2, 1, 0);
        Race.tick(120000);
        assertFalse(Race.isFinished());
    }

    @Test
    public void laneChangesAndBoostsClearTheSceneFlags() {
        Racer me = race(0, 1, 0);
        run(1000);
        int lane = me.position[0];
        StageScreen.sliding = true;
        Racer.laneDirection = 1;
        run(50);
        assertEquals(2, Racer.laneDirection);
        run(1000);
        assertEquals(0, Racer.laneDirection);
        assertEquals(lane + 40, me.position[0]);
        assertFalse(StageScreen.sliding);
        assertEquals(1, Race.statistics[7]);

        // A request already marked released by the canvas (-2) before the race saw it still steps.
        StageScreen.sliding = true;
        Racer.laneDirection = -2;
        run(1000);
        assertEquals(lane, me.position[0]);
        assertEquals(0, Racer.laneDirection);
        assertFalse(StageScreen.sliding);

        // No lane beyond the kerb: the request is dropped and the flags cleared.
        me.place(80, me.position[1]);
        StageScreen.sliding = true;
        Racer.laneDirection = 1;
        run(100);
        assertEquals(80, me.position[0]);
        assertEquals(0, Racer.laneDirection);
        assertFalse(StageScreen.sliding);

        // The boost ends after its two seconds and frees the cooldown; a step still running keeps
        // the flag until the step ends.
        StageScreen.sliding = true;
        Race.useBoost(2);
        assertEquals(1, Race.statistics[6]);
        run(1000);
        assertTrue(StageScreen.sliding);
        run(1100);
        assertFalse(StageScreen.sliding);
        StageScreen.sliding = true;
        Race.useBoost(2);
        run(1950);
        Racer.laneDirection = -1;
        run(100);
        assertTrue(StageScreen.sliding);
        run(1000);
        assertFalse(StageScreen.sliding);
        assertEquals(40, me.position[0]);
    }

    /** A rival of the current race, put at the given distance ahead (negative: behind) and to the side of the player. */
    static Racer rival(int index, Racer me, int side, int ahead) {
        Racer r = Race.getRacer(index);
        r.place(me.position[0] + side, me.position[1] - ahead);
        return r;
    }

    @Test
    public void eachKindOfItemDoesWhatItsNameSays() {
        int[] damage = new int[7];
        for (int c = 0; c < 7; c++) {
            Racer me = race(2, 4, 5);
            me.itemCategory = c;
            me.itemRow = DerbyScreen.shopCategoryStart[c];
            me.ammo = 3;
            me.speed = 0;
            for (int i = 1; i < 6; i++) {
                rival(i, me, 0, 2000 + 100 * i);
            }
            // Oil, mines and spikes lie behind the car for the rival coming up; rockets and flames
            // hit the rival ahead; shockwave and bomb hit the rival beside but not the far one.
            Racer near = rival(1, me, 0, c == 0 || c == 2 || c == 3 ? -40 : 50);
            if (c >= 5) {
                rival(1, me, 30, 0);
            }
            Racer far = rival(2, me, 0, c == 4 ? 160 : 1000);
            int nearSpeed = near.speed = 100;
            Race.fireItem(me);
            assertEquals(2, me.ammo);
            assertEquals(1, Race.statistics[5]);
            for (int t = 0; t < 1500; t += 50) {
                near.place(near.position[0], c == 0 || c == 2 || c == 3 ? near.position[1] - 2 : near.position[1]);
                Race.updateCollisions(50);
            }
            damage[c] = near.damage;
            assertEquals("kind " + c + " hurts its user", 0, me.damage);
            assertEquals("kind " + c + " reaches the far rival", 0, far.damage);
            if (c == 0) {
                assertTrue("oil spins", near.spinTime > 0);
            }
            if (c == 3) {
                assertTrue("spikes slow", near.speed <= nearSpeed / 2);
            }
        }
        assertEquals("oil does no damage", 0, damage[0]);
        for (int c = 1; c < 7; c++) {
            assertTrue("kind " + c + " hits", damage[c] > 0);
        }
    }
}
