import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Shell job 2: keys, soft keys and on-screen touch buttons reach the scene (on the title and the
 * new-game screen), and tapped keys reach the cheat recognizer ('*' then '#').
 */
public class ShellInputTest extends ShellBaseTest {
    @Test
    public void keysSoftKeysAndTouchButtonsReachTheScene() {
        startGame();
        at(10);
        go(SOFT_LEFT, 1);
        pressUntil(RIGHT, "cursor 1", cursor(1));
        // the title's touch zones: right and left arrows at the bottom
        tapUntil(200, 260, "cursor 2", cursor(2));
        tapUntil(40, 260, "cursor 1", cursor(1));
        // a quick tap: press and release reach the canvas within one frame
        GameCanvas.canvas.pointerPressed(200, 260);
        GameCanvas.canvas.pointerReleased(200, 260);
        waitFor("cursor 2 after a quick tap", cursor(2), 2000);
        pressUntil(LEFT, "cursor 1", cursor(1));
        pressUntil(LEFT, "cursor 0", cursor(0));

        key('*');
        assertEquals(1, Main.cheatState);
        key('#');
        assertEquals(2, Main.cheatState);

        // the on-screen left soft key selects the first entry, the right one goes back
        go(0, 20, 320, 2);
        go(0, 220, 320, 1);
    }

    static Condition cursor(final int position) {
        return new Condition() {
            public boolean holds() {
                return DerbyScreen.titleCursor == position;
            }
        };
    }
}
