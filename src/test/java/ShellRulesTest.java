import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Rules the shell jobs rest on: the pointer queue keeps the order of the UI thread's events,
 * wrapped text counts and draws its lines (typewriter cut, no cut-off above the screen bottom),
 * a key's tap ends with its release, and a missing resource is an IOException that Main.loadSprite
 * turns into null.
 */
public class ShellRulesTest extends ShellBaseTest {
    private static boolean booted;

    private static void boot() {
        if (!booted) {
            booted = true;
            startGame();
            at(10);
        }
    }

    @Test
    public void pointerQueueKeepsEventOrder() {
        PointerInput queue = new PointerInput();
        assertFalse(queue.pending);
        queue.pressed(1, 2);
        queue.dragged(3, 4);
        queue.next();
        assertEvent(queue, 0, 1, 2);
        assertTrue(queue.pending);
        // an event queued while the game thread drains comes after the queued ones
        queue.released(5, 6);
        queue.next();
        assertEvent(queue, 2, 3, 4);
        queue.next();
        assertEvent(queue, 1, 5, 6);
        assertFalse(queue.pending);
        queue.pressed(7, 8);
        queue.reset();
        assertFalse(queue.pending);
        queue.released(9, 10);
        queue.next();
        assertEvent(queue, 1, 9, 10);
    }

    private static void assertEvent(PointerInput queue, int type, int x, int y) {
        assertEquals(type, queue.type);
        assertEquals(x, queue.x);
        assertEquals(y, queue.y);
    }

    @Test
    public void wrappedTextCountsAndDrawsItsLines() {
        boot();
        // drawn on the emulator's event thread, so no paint of the game uses the fonts meanwhile
        betweenPaints(new Runnable() {
            public void run() {
                String text = "ONE TWO SIX TEN";
                assertEquals(1, wrapped(text, 0, 240, 0)[0]);
                int[] narrow = wrapped(text, 0, 60, 0);
                assertTrue("lines " + narrow[0], narrow[0] > 1);
                assertEquals(narrow[0], SpriteDrawer.lineCount);
                assertEquals(narrow[0], narrow[1]);
                // typewriter: only the first 3 characters shown, the count is still the whole text's
                int[] typed = wrapped(text, 0, 60, 3);
                assertEquals(narrow[0], typed[0]);
                assertEquals(1, typed[1]);
                // lines low on the 348-high screen are drawn (no cut-off at the old 260)
                assertEquals(1, wrapped("ONE", 300, 240, 0)[1]);
            }
        });
    }

    /** Draws text with the medium font; returns {line count, bands of ink drawn, lowest ink row}. */
    private static int[] wrapped(String text, int y, int width, int charCount) {
        Image image = Image.createImage(240, 348);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 348);
        int lines = SpriteDrawer.drawWrappedText(g, text, 0, y, width, 2, 0, 20, charCount);
        int[] row = new int[240];
        int bands = 0;
        boolean inBand = false;
        for (int line = 0; line < 348; line++) {
            image.getRGB(row, 0, 240, 0, line, 240, 1);
            boolean ink = false;
            for (int x = 0; x < 240; x++) {
                ink |= (row[x] & 0xFFFFFF) != 0;
            }
            if (ink && !inBand) {
                ++bands;
                assertTrue("ink at " + line, line >= y);
            }
            inBand = ink;
        }
        return new int[]{lines, bands};
    }

    @Test
    public void releasedKeysAreNoLongerTapped() {
        boot();
        // paused, the menu does not clear the keys every frame
        Main.pauseRequested = true;
        waitFor("the loop paused", new Condition() {
            public boolean holds() {
                return Main.paused;
            }
        }, 5000);
        try {
            GameCanvas canvas = GameCanvas.canvas;
            canvas.keyPressed('#');
            canvas.keyReleased('#');
            canvas.keyPressed('*');
            canvas.keyReleased('*');
            assertEquals(1, Main.cheatState);
            // '5' after '*' is no code: the released '#' must not count
            canvas.keyPressed('5');
            canvas.keyReleased('5');
            assertEquals(0, Main.cheatState);
            assertFalse(GameCanvas.isKeyTapped('#', false) || GameCanvas.isKeyTapped('*', false));
        } finally {
            Main.resumeRequested = true;
        }
    }

    @Test
    public void missingResourceIsAnIOExceptionAndNoSprite() throws Exception {
        boot();
        try {
            ResourceLoader.open("missing.ajo");
            fail("no IOException");
        } catch (IOException expected) {
            // what the callers catch
        }
        assertNotNull(ResourceLoader.open("arrow.ajo"));
        assertNull(Main.loadSprite("missing.ajo"));
        assertNotNull(Main.loadSprite("arrow.ajo"));
    }
}
