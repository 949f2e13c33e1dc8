import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The championship (mode 0) rule: a top-three place on the first stage goes on to the next stage
 * of the series, one level down, with the score kept and the intro showing only a tip. The car is
 * put just before the finish line while the pause menu holds the race.
 */
public class RaceSeriesTest extends RaceFlow {
    @Test
    public void topThreePlaceQualifiesForTheNextStage() {
        startQuickRace(2);
        toRacing();
        key(SOFT_RIGHT);
        waitMenuOpen();
        Racer me = player();
        me.place(me.position[0], 20 - Race.trackLength);
        key(SOFT_RIGHT);
        waitStage(4);
        assertEquals(1, Race.getRaceState());
        assertEquals(1, StageScreen.finishPlace);
        int score = Race.score;
        assertTrue(score >= 6 * 250);

        for (int page = 0; page < 3; page++) {
            key(FIRE);
        }
        waitFor("the second stage", new Condition() {
            public boolean holds() {
                return StageScreen.stageIndex == 1 && StageScreen.currentState == 0;
            }
        }, 3000);
        assertTrue(StageScreen.firstPass);
        assertEquals(1, Race.level);
        assertEquals(score, Race.score);
        assertEquals(1, StageScreen.messageMode);
        assertEquals(0, Race.getRaceState());
        assertEquals(50, player().position[1]);
        assertTrue(Main.getCurrentScene() == ScreenBase.gameScene);
    }
}
