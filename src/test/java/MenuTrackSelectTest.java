import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu job 8: track select shows the career summary, browses the tracks, lists the 3 levels of a
 * track, and confirming an open level saves and starts the race (state 16 hands over to the race
 * scene with the level and its target).
 */
public class MenuTrackSelectTest extends MenuBaseTest {
    @Test
    public void confirmingALevelStartsTheRace() throws Exception {
        toTitle();
        newCareer();
        hubToTrackSelect();
        assertTrue(flag("showIntro"));
        key(SOFT_LEFT);
        assertFalse(flag("showIntro"));

        key(RIGHT);
        assertEquals(1, intField("trackSel"));
        waitFor("the track slide", new Condition() {
            public boolean holds() {
                return !flag("sliding");
            }
        }, 3000);
        key(LEFT);
        assertEquals(0, intField("trackSel"));

        key(SOFT_LEFT);
        assertTrue(flag("levelMode"));
        assertEquals(3, intField("levelCount"));
        key(DOWN);
        assertEquals(1, intField("levelSel"));
        key(UP);
        assertEquals(0, intField("levelSel"));

        key(SOFT_LEFT);
        waitFor("the race scene", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == ScreenBase.gameScene;
            }
        }, 5000);
        assertEquals(16, DerbyScreen.currentState);
        assertEquals(0, DerbyScreen.selectedLevel);
        assertEquals(3000, StageScreen.scoreGoal);
        assertEquals(0, StageScreen.levelCodeA);
        assertNotNull(onlyRecord("Dderby"));
    }
}
