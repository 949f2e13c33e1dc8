import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu job 2: the title menu opens career, quick race, help, credits and options (promo is
 * skipped when no GMG property turns it on), and exit asks yes/no; yes ends the MIDlet through
 * Main.quit.
 */
public class MenuTitleTest extends MenuBaseTest {
    @Test
    public void titleEntriesOpenTheirScreensAndExitEndsTheMidlet() {
        toTitle();
        openTitleEntry(CAREER, 2);
        assertTrue(DerbyScreen.hasSave);
        go(SOFT_RIGHT, 1);
        openTitleEntry(QUICK_RACE, 17);
        assertFalse(DerbyScreen.hasSave);
        go(SOFT_RIGHT, 1);
        openTitleEntry(HELP, 7);
        go(SOFT_RIGHT, 1);
        openTitleEntry(CREDITS, 12);
        go(SOFT_RIGHT, 1);
        openTitleEntry(OPTIONS, 6);
        go(SOFT_RIGHT, 1);

        // Without promo the cursor stops on exit, the sixth entry. No keeps the game running.
        step(RIGHT, "exit", new Condition() {
            public boolean holds() {
                return DerbyScreen.titleCursor == EXIT;
            }
        });
        key(RIGHT);
        assertEquals(EXIT, DerbyScreen.titleCursor);
        openTitleEntry(EXIT, 11);
        cursorTo("confirmCursor", 0);
        go(SOFT_LEFT, 1);
        assertNotNull(Main.instance);

        // Yes quits through Main.quit, which clears Main.instance after notifyDestroyed.
        quitThroughExitPrompt();
    }
}
