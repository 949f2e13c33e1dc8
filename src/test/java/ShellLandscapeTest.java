import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Shell job 4: turning the emulated screen to landscape shows the splash text (Main.texts[265]) on
 * black instead of the game and suspends it, until the screen is portrait again.
 */
public class ShellLandscapeTest extends ShellBaseTest {
    @Test
    public void landscapeShowsSplashUntilPortrait() {
        startGame();
        at(10);
        go(SOFT_LEFT, 1);
        waitFor("the title on screen", titleShown(), 10000);

        turnScreen(348, 240);
        waitFor("the splash", new Condition() {
            public boolean holds() {
                return splashShown();
            }
        }, 5000);
        frames(20);
        assertTrue(splashShown());
        assertTrue(GameCanvas.landscape);
        assertTrue(Main.suspended);

        turnScreen(240, 348);
        waitFor("the title again", titleShown(), 5000);
        assertTrue(!Main.suspended);
        assertEquals(1, DerbyScreen.currentState);
        // resumed with sound off (the first-start screen's default): no music
        assertEquals(-1, SoundPlayer.currentTrack);
    }

    static Condition titleShown() {
        return new Condition() {
            public boolean holds() {
                return titleSpriteShown();
            }
        };
    }

    /**
     * The 348x240 area (the part the 240-wide display image holds) is black but for the splash
     * line at the top.
     */
    static boolean splashShown() {
        int[] pixels = screen();
        boolean text = false;
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                if (pixels[y * 240 + x] != 0) {
                    if (y >= 48) {
                        return false;
                    }
                    text = true;
                }
            }
        }
        return text;
    }
}
