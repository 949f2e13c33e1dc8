import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu job 1: boot loads fonts, save and texts, plays the intro pages and reaches the first-start
 * language and sound screen, which moves on to the title.
 */
public class BootTest extends GameHarness {
    @Test
    public void bootReachesFirstStartScreenThenTitle() {
        startGame();
        waitState(10);
        assertNotNull(Main.defaultFont);
        assertNotNull(Main.mediumFont);
        assertEquals("English", Main.texts[100]);
        pressToState(SOFT_LEFT, 1);
        assertTrue(Main.getCurrentScene() == ScreenBase.CURRENT_SCREEN);
    }
}
