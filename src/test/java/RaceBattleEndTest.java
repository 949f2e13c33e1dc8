import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Race job: a career Battle (the track's second level) runs until its clock ends it, and then
 * pays the $500 bonus only with the target reached; driving past the finish line does not end it.
 * Wrecking every rival with the target reached wins it at once, with the bonus. A Battle after a
 * wrecked one pays the bonus as well.
 */
public class RaceBattleEndTest extends MenuBaseTest {
    /** Skips the level intro and the countdown, then opens the pause menu, which holds the race. */
    static void racingAndPaused() {
        waitFor("the race scene", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == ScreenBase.gameScene && StageScreen.currentState == StageScreen.STATE_SHOW_LEVEL;
            }
        }, 20000);
        StageScreen.nextState = StageScreen.STATE_INGAME;
        waitFor("the race", new Condition() {
            public boolean holds() {
                return StageScreen.currentState == StageScreen.STATE_INGAME && Race.running;
            }
        }, 5000);
        key(SOFT_RIGHT);
        waitMenuOpen();
    }

    /** Closes the pause menu and waits for the result screens. */
    static void resumeUntilResult() {
        key(SOFT_RIGHT);
        waitFor("the result", new Condition() {
            public boolean holds() {
                return StageScreen.currentState == StageScreen.STATE_RESULT;
            }
        }, 10000);
    }

    /** Presses fire through the result screens back to the menus. */
    static void backToMenus() {
        pressUntil(FIRE, "the menus", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == ScreenBase.CURRENT_SCREEN;
            }
        });
    }

    @Test
    public void battleEndsByTheClockOrByWreckingEveryRival() {
        toTitle();
        newCareer();
        hubToTrackSelect();
        raceSelectedLevel(3000, 18);
        go(SOFT_LEFT, 4);
        assertEquals(500, StageScreen.totalScore);

        startSelectedLevel();
        racingAndPaused();
        assertEquals(2, Race.mode);
        Racer me = Race.getRacer(0);
        me.place(me.position[0], -Race.trackLength - 40);
        Race.score = 0;
        Race.timeLeft = 2000;
        key(SOFT_RIGHT);
        frames(10);
        assertEquals(0, Race.getRaceState());
        assertEquals(StageScreen.STATE_INGAME, StageScreen.currentState);
        waitFor("the result", new Condition() {
            public boolean holds() {
                return StageScreen.currentState == StageScreen.STATE_RESULT;
            }
        }, 10000);
        assertEquals(0, StageScreen.bonusPoints);
        assertEquals(500, StageScreen.totalScore);
        backToMenus();

        startSelectedLevel();
        racingAndPaused();
        for (int i = 1; i < 6; i++) {
            Race.hurt(Race.getRacer(i), 200, Race.getRacer(0));
        }
        resumeUntilResult();
        assertEquals(1, Race.getRaceState());
        assertEquals(500, StageScreen.bonusPoints);
        assertEquals(1000, StageScreen.totalScore);
        assertEquals(1, StageScreen.finishPlace);

        // After a wrecked Battle, the next one ended by the clock with the target reached pays the
        // bonus: it goes by this race's place, not by the failed one before.
        backToMenus();
        at(18);
        go(SOFT_LEFT, 4);
        step(UP, "the Battle", new Condition() {
            public boolean holds() {
                return intField("levelSel") == 1;
            }
        });
        startSelectedLevel();
        racingAndPaused();
        Race.hurt(Race.getRacer(0), 200, Race.getRacer(1));
        resumeUntilResult();
        assertEquals(0, StageScreen.finishPlace);
        backToMenus();
        startSelectedLevel();
        racingAndPaused();
        Race.score = StageScreen.scoreGoal;
        Race.timeLeft = 1000;
        resumeUntilResult();
        assertEquals(500, StageScreen.bonusPoints);
    }
}
