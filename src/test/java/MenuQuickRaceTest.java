import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Quick race (unsaved play) rules: the hub offers only shop and car, any car and level can be
 * raced, nothing is recorded or saved, and the career continues afterwards with its own car.
 */
public class MenuQuickRaceTest extends MenuBaseTest {
    @Test
    public void quickRaceOpensEverythingAndLeavesTheCareerAlone() throws Exception {
        toTitle();
        newCareer();
        go(SOFT_RIGHT, 2);
        byte[] saved = onlyRecord("Dderby");
        go(SOFT_RIGHT, 1);

        openTitleEntry(QUICK_RACE, 17);
        assertFalse(DerbyScreen.hasSave);
        // Rows wrap over shop and car only.
        key(DOWN);
        key(DOWN);
        assertEquals(0, intField("mainMenuCursor"));
        // Car 4, not owned by the career, can be driven.
        key(DOWN);
        go(SOFT_LEFT, 3);
        key(LEFT);
        go(SOFT_LEFT, 17);
        assertEquals(4, intField("carStartIdx"));

        // Level 4 (track 1, level 1), locked in the career, can be raced; nothing is kept.
        hubToTrackSelect();
        assertFalse(flag("showIntro"));
        key(RIGHT);
        waitFor("the track slide", new Condition() {
            public boolean holds() {
                return !flag("sliding");
            }
        }, 3000);
        key(SOFT_LEFT);
        key(DOWN);
        raceSelectedLevel(3000, 4);
        assertEquals(4, DerbyScreen.selectedLevel);
        assertEquals(0, ((int[]) field("bestScores"))[4]);
        assertFalse(DerbyScreen.isUnlocked((byte) 5));
        assertEquals(2, intField("carCount"));
        assertArrayEquals(saved, onlyRecord("Dderby"));

        // Back to the title, a second quick race, then the career continues with car 0.
        key(SOFT_RIGHT);
        assertFalse(flag("levelMode"));
        go(SOFT_RIGHT, 20);
        go(SOFT_RIGHT, 17);
        go(SOFT_RIGHT, 1);
        openTitleEntry(QUICK_RACE, 17);
        go(SOFT_RIGHT, 1);
        openTitleEntry(CAREER, 2);
        go(SOFT_LEFT, 17);
        assertEquals(0, intField("carStartIdx"));
        assertArrayEquals(new byte[]{1, 2, 1, 2, 1}, DerbyScreen.carStateBuf);
    }
}
