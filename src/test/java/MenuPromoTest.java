import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Menu job 11: with GMG-* properties set (slideshow, WAP links, placed in the menu, app stays
 * open) the title offers the promo entry; the slideshow pages lead to the link page, whose OK
 * calls platformRequest with the page's address (MicroEmulator reports it as a message).
 */
public class MenuPromoTest extends MenuBaseTest {
    @Test
    public void slideshowAndLinkPageRequestTheAddress() throws Exception {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        startWithJad("promo", "GMG-Modes: Slideshow\nGMG-Type: WAP\nGMG-Location: Menu\nGMG-AppState: Open\n"
                + "GMG-URL1: promo.example/one\nGMG-URL2: promo.example/two\nGMG-URL3: http://promo.example/three\n",
                "memory");
        at(10);
        go(SOFT_LEFT, 1);

        // Seven entries now: the promo one sits before options.
        for (int i = 0; i < 7; i++) {
            key(RIGHT);
        }
        assertEquals(6, DerbyScreen.titleCursor);
        openTitleEntry(4, 8);
        assertEquals(0, intField("promoPage"));
        for (int i = 0; i < 3; i++) {
            key(RIGHT);
        }
        assertEquals(2, intField("promoPage"));
        key(LEFT);
        assertEquals(1, intField("promoPage"));

        // Link page; Back returns to the first slide, OK requests the page's address.
        go(SOFT_LEFT, 9);
        go(SOFT_RIGHT, 8);
        assertEquals(0, intField("promoPage"));
        key(RIGHT);
        go(SOFT_LEFT, 9);
        go(SOFT_LEFT, 1);
        waitFor("the platform request", new Condition() {
            public boolean holds() {
                return messages.size() > 0;
            }
        }, 3000);
        assertEquals("MIDlet requests that the device handle the following URL: http://promo.example/two",
                messages.elementAt(0));
        // With GMG-AppState Open the game goes on at the title.
        assertNotNull(Main.instance);
    }
}
