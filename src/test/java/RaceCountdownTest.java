import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race job 2: the countdown. The bar of three lights drops in, the lights come on one by one about
 * three seconds apart while the cars wait on the grid and the music is off, the bar leaves and the
 * race starts with its music.
 */
public class RaceCountdownTest extends RaceFlow {
    @Test
    public void threeLightsThenTheRaceStarts() {
        startQuickRace(1);
        pressUntil(FIRE, "the countdown", new Condition() {
            public boolean holds() {
                return StageScreen.currentState == 1;
            }
        });
        assertEquals(0, StageScreen.filledSlots);
        assertEquals(-1, SoundPlayer.currentTrack);
        waitFor("the bar", new Condition() {
            public boolean holds() {
                return StageScreen.sliderPos >= StageScreen.quarterHeight;
            }
        }, 2000);
        assertEquals(0, StageScreen.filledSlots);

        long[] litAt = new long[3];
        for (int i = 0; i < 3; i++) {
            final int lit = i + 1;
            waitFor("light " + lit, new Condition() {
                public boolean holds() {
                    return StageScreen.filledSlots == lit;
                }
            }, 5000);
            litAt[i] = System.currentTimeMillis();
            byte[] flags = new byte[3];
            for (int j = 0; j < lit; j++) {
                flags[j] = 1;
            }
            assertArrayEquals(flags, StageScreen.filledFlags);
            assertEquals(0, player().speed);
            assertEquals(50, player().position[1]);
        }
        for (int i = 1; i < 3; i++) {
            assertTrue("light gap " + (litAt[i] - litAt[i - 1]), Math.abs(litAt[i] - litAt[i - 1] - 3000) < 500);
        }
        assertEquals(1, StageScreen.currentState);

        waitStage(2);
        assertTrue(StageScreen.sliderPos <= StageScreen.hiddenOffsetY);
        assertEquals(DerbyScreen.soundOn ? 0 : -1, SoundPlayer.currentTrack);
        frames(10);
        assertTrue(player().position[1] < 50);
        assertFalse(Race.isFinished());
    }
}
