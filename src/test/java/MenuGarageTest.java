import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Menu job 6: the garage spends upgrade points on the driven car's stats. The points are earned
 * by completing track 0 (three races; see MenuBaseTest.finishRace for how a race is ended).
 */
public class MenuGarageTest extends MenuBaseTest {
    @Test
    public void upgradePointsAreSpentOnTheDrivenCar() throws Exception {
        toTitle();
        newCareer();
        hubToTrackSelect();
        raceSelectedLevel(3000, 18);
        go(SOFT_LEFT, 4);
        raceSelectedLevel(3000, 18);
        go(SOFT_LEFT, 4);
        raceSelectedLevel(10000, 18);
        assertEquals(10, intField("upgradePoints"));
        go(SOFT_LEFT, 4);
        trackSelectToHub();

        cursorTo("mainMenuCursor", 2);
        go(SOFT_LEFT, 5);
        byte[] edit = (byte[]) field("carTempStates");
        // Car 0 starts at {1, 2, 1, 2, 1}; raising n to n + 1 costs Race.upgradeCosts[n].
        key(RIGHT);
        key(RIGHT);
        assertEquals(3, edit[0]);
        assertEquals(10 - 1 - 2, intField("carBarValue"));
        key(LEFT);
        assertEquals(2, edit[0]);
        assertEquals(9, intField("carBarValue"));
        key(DOWN);
        key(FIRE);
        assertEquals(3, edit[1]);
        assertEquals(7, intField("carBarValue"));

        go(SOFT_LEFT, 17);
        assertEquals(7, intField("upgradePoints"));
        assertArrayEquals(new byte[]{2, 3, 1, 2, 1}, DerbyScreen.carStateBuf);
        byte[] record = onlyRecord("Dderby");
        assertEquals(7, record[9]);
        assertArrayEquals(new byte[]{2, 3, 1, 2, 1}, new byte[]{record[96], record[97], record[98], record[99],
                record[100]});
    }
}
