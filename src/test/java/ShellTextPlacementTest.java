import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * SpriteDrawer.drawText with no vertical anchor places the text by its top, as the menus lay out
 * their rows: on the exit prompt the answer "No" is drawn at its row's y (348 / 2, where the
 * selection band starts), not one line above it.
 */
public class ShellTextPlacementTest extends ShellBaseTest {
    @Test
    public void promptAnswerIsDrawnInItsRow() {
        toTitle();
        openTitleEntry(EXIT, 11);
        int[] pixels = screen();
        // between the prompt's title (from y 130) and the first row, no text
        assertEquals(0, textPixels(pixels, 155, 174));
        assertTrue(textPixels(pixels, 174, 194) > 20);
    }

    /** White text pixels of the centre column (x 100 to 139) in rows top to bottom - 1. */
    static int textPixels(int[] pixels, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 100; x < 140; x++) {
                if (pixels[y * 240 + x] == 0xFFFFFF) {
                    count++;
                }
            }
        }
        return count;
    }
}
