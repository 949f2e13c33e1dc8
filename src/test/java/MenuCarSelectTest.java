import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu job 5: car select browses 5 cars, a car not owned cannot be chosen, and the chosen car's
 * stats become the driven ones. (The won car forced until confirmed is in MenuAfterRaceTest.)
 */
public class MenuCarSelectTest extends MenuBaseTest {
    @Test
    public void browsesFiveCarsAndOnlyOwnedOnesCanBeChosen() {
        toTitle();
        openTitleEntry(CAREER, 2);
        go(SOFT_LEFT, 3);
        assertEquals(2, intField("carCount"));

        // Five cars, wrapping both ways.
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
            seen.append(intField("carCurIdx"));
        }
        assertEquals("12340", seen.toString());
        key(LEFT);
        assertEquals(4, intField("carCurIdx"));

        // Car 2 is locked: confirming it does nothing.
        step(LEFT, "car 2", new Condition() {
            public boolean holds() {
                return intField("carCurIdx") == 2;
            }
        });
        key(SOFT_LEFT);
        frames(20);
        assertTrue(settled(3));
        assertEquals(0, intField("carStartIdx"));

        key(LEFT);
        go(SOFT_LEFT, 17);
        assertEquals(1, intField("carStartIdx"));
        assertArrayEquals(new byte[]{2, 2, 1, 1, 1}, DerbyScreen.carStateBuf);
    }
}
