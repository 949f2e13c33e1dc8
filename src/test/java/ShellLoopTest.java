import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Shell job 1: the game starts, runs its loop at about 20 frames a second and paints the current
 * scene on the emulated screen.
 */
public class ShellLoopTest extends ShellBaseTest {
    @Test
    public void loopRunsAt20FpsAndPaintsTheScene() {
        startGame();
        at(10);
        go(SOFT_LEFT, 1);
        // the title draws its banner sprite; the screen shows it where the scene put it
        waitFor("the title on screen", new Condition() {
            public boolean holds() {
                return titleSpriteShown();
            }
        }, 10000);

        int first = Main.frameCount;
        long start = System.currentTimeMillis();
        frames(40);
        double fps = (Main.frameCount - first) * 1000.0 / (System.currentTimeMillis() - start);
        assertTrue("frames per second " + fps, fps > 12 && fps < 22);
    }
}
