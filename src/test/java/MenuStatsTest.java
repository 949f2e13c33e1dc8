import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Menu job 13: player stats show the name, progress, total score, upgrade points and money,
 * here after one won race.
 */
public class MenuStatsTest extends MenuBaseTest {
    @Test
    public void statsShowTheCareer() throws Exception {
        toTitle();
        newCareer();
        hubToTrackSelect();
        raceSelectedLevel(3500, 18);
        go(SOFT_LEFT, 4);
        trackSelectToHub();

        cursorTo("mainMenuCursor", 3);
        go(SOFT_LEFT, 19);
        assertEquals("PLAYER", String.valueOf((char[]) field("playerName")));
        // Level 1 is the highest open one, plus one for having scores: 2 × 100 / 18.
        assertEquals(11, intField("progressPercent"));
        assertEquals(3500, intField("statsTotal"));
        assertEquals(0, intField("upgradePoints"));
        assertEquals(500, StageScreen.totalScore);
        go(SOFT_RIGHT, 17);
    }
}
