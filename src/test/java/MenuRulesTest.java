import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Career rules while nothing is earned yet: no item is bought without the money, no stat is
 * raised without upgrade points, a locked track or level does not start, and a race below the
 * target records no score, unlock or money.
 */
public class MenuRulesTest extends MenuBaseTest {
    @Test
    public void nothingIsGainedWithoutMoneyPointsUnlocksOrAPassingScore() throws Exception {
        toTitle();
        newCareer();

        // Shop: item (3, 0) costs 1000 and the career has 0.
        cursorTo("mainMenuCursor", 0);
        go(SOFT_LEFT, 20);
        step(RIGHT, "category 3", new Condition() {
            public boolean holds() {
                return DerbyScreen.shopCategory == 3;
            }
        });
        key(SOFT_LEFT);
        assertEquals(Main.texts[143], DerbyScreen.shopMessage);
        assertEquals(0, DerbyScreen.purchasedItems[3]);
        assertEquals(0, StageScreen.totalScore);
        assertEquals(0, DerbyScreen.activeCategory);
        go(SOFT_RIGHT, 17);

        // Garage: 0 points raise nothing, and a stat cannot drop below its value.
        cursorTo("mainMenuCursor", 2);
        go(SOFT_LEFT, 5);
        key(RIGHT);
        key(FIRE);
        key(LEFT);
        assertEquals(0, intField("carBarValue"));
        assertEquals(1, ((byte[]) field("carTempStates"))[0]);
        go(SOFT_LEFT, 17);
        assertEquals(0, intField("upgradePoints"));
        assertArrayEquals(new byte[]{1, 2, 1, 2, 1}, DerbyScreen.carStateBuf);

        // Track select: track 1 stays closed, level 1 of track 0 does not start.
        hubToTrackSelect();
        key(SOFT_LEFT);
        key(RIGHT);
        key(SOFT_LEFT);
        assertFalse(flag("levelMode"));
        waitFor("the track slide", new Condition() {
            public boolean holds() {
                return !flag("sliding");
            }
        }, 3000);
        key(LEFT);
        key(SOFT_LEFT);
        assertTrue(flag("levelMode"));
        key(DOWN);
        key(SOFT_LEFT);
        frames(10);
        assertTrue(settled(4));
        assertFalse(flag("pendingEnter"));

        // A race one point below the target of level 0 (3000) earns nothing: no rewards screen.
        key(UP);
        raceSelectedLevel(2999, 4);
        assertEquals(0, ((int[]) field("bestScores"))[0]);
        assertFalse(DerbyScreen.isUnlocked((byte) 1));
        assertEquals(0, StageScreen.totalScore);
        assertEquals(0, onlyRecord("Dderby")[27]);
    }
}
