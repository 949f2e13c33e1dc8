import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A clip set before a SpriteDrawer drawing applies to that drawing only: the credits clip their
 * scrolling text to the window from y 97 to 247, and the star strips drawn after it, at y 87 and
 * 261, still show across the whole width.
 */
public class ShellClipTest extends ShellBaseTest {
    @Test
    public void stripsDrawnAfterTheClippedCreditsShow() {
        toTitle();
        openTitleEntry(CREDITS, 12);
        int[] pixels = screen();
        assertEquals(240, stripPixels(pixels, 91));
        assertEquals(240, stripPixels(pixels, 265));
    }

    /** Pixels of row y in the strip's colour (its placeholder image is one colour). */
    static int stripPixels(int[] pixels, int y) {
        int count = 0;
        for (int x = 0; x < 240; x++) {
            if (pixels[y * 240 + x] == 0xC0A030) {
                count++;
            }
        }
        return count;
    }
}
