import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu job 12 (and the won car of job 5): after each won race the result is recorded and saved
 * (best score, next level, +10 upgrade points for a completed track, a car won at level 4), the
 * rewards screen lists it, and the menus continue at the unlocked level or the won car. Races
 * are started through the menus and ended through the race's own end state (MenuBaseTest.finishRace).
 */
public class MenuAfterRaceTest extends MenuBaseTest {
    static String[] lines() {
        return (String[]) field("resultLines");
    }

    @Test
    public void resultsAreRecordedRewardedAndTheMenusContinue() throws Exception {
        toTitle();
        newCareer();
        hubToTrackSelect();

        // Level 0 passed: best score, level 1 opens, the selection moves to it.
        raceSelectedLevel(3500, 18);
        assertEquals(3500, ((int[]) field("bestScores"))[0]);
        assertTrue(DerbyScreen.isUnlocked((byte) 1));
        assertFalse(DerbyScreen.isUnlocked((byte) 2));
        assertArrayEquals(new String[]{Main.texts[20] + " : " + Main.texts[131]}, lines());
        byte[] record = onlyRecord("Dderby");
        assertEquals(3500, ((record[26] & 255) << 8) + (record[27] & 255));
        go(SOFT_LEFT, 4);
        assertEquals(1, intField("levelSel"));

        raceSelectedLevel(3000, 18);
        go(SOFT_LEFT, 4);

        // Level 2 completes track 0: +10 upgrade points and track 1 opens.
        raceSelectedLevel(10000, 18);
        assertEquals(10, intField("upgradePoints"));
        assertTrue(DerbyScreen.isUnlocked((byte) 3));
        assertEquals(Main.texts[23], lines()[0]);
        assertEquals(10, onlyRecord("Dderby")[9]);
        go(SOFT_LEFT, 4);
        assertEquals(1, intField("trackSel"));
        assertEquals(0, intField("levelSel"));

        raceSelectedLevel(3000, 18);
        go(SOFT_LEFT, 4);
        // Level 4 wins car 2 (the driven car's stats plus two steps).
        raceSelectedLevel(3000, 18);
        assertEquals(3, intField("carCount"));
        assertEquals(Main.texts[22], lines()[0]);

        // The won car is forced on the car screen until it is confirmed.
        go(SOFT_LEFT, 3);
        assertEquals(2, intField("carCurIdx"));
        key(LEFT);
        key(SOFT_RIGHT);
        frames(20);
        assertTrue(settled(3));
        assertEquals(2, intField("carCurIdx"));
        go(SOFT_LEFT, 17);
        assertEquals(2, intField("carStartIdx"));
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += DerbyScreen.carStateBuf[i];
        }
        assertEquals(7 + 2, sum);
    }
}
