import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu job 10: help shows 23 pages with an n/23 counter; credits show string 48 with the
 * MIDlet's version spliced in, scrolling. The MIDlet is started with a JAD that carries
 * MIDlet-Version, as a deployed MIDlet does.
 */
public class MenuHelpCreditsTest extends MenuBaseTest {
    @Test
    public void helpPagesAndCreditsWithVersion() throws Exception {
        startWithJad("helpcredits", "MIDlet-Version: 2.3.4\n", "memory");
        at(10);
        go(SOFT_LEFT, 1);

        openTitleEntry(HELP, 7);
        assertEquals(23, DerbyScreen.helpPageCount);
        assertEquals(0, DerbyScreen.galleryPage);
        for (int i = 0; i < 24; i++) {
            key(RIGHT);
        }
        assertEquals(22, DerbyScreen.galleryPage);
        key(LEFT);
        assertEquals(21, DerbyScreen.galleryPage);
        for (int i = 0; i < 23; i++) {
            assertTrue(Main.texts[DerbyScreen.helpTextIds[i]].length() > 0);
        }
        go(SOFT_RIGHT, 1);

        openTitleEntry(CREDITS, 12);
        assertEquals("2.3.4", Main.version);
        assertTrue(Main.texts[48], Main.texts[48].indexOf("2.3.4") > 0);
        final int scroll = intField("aboutScroll");
        waitFor("the credits to scroll", new Condition() {
            public boolean holds() {
                return intField("aboutScroll") > scroll + 10;
            }
        }, 3000);
        go(SOFT_RIGHT, 1);
    }
}
