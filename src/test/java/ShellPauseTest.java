import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Shell job 3: hiding the game (another screen shown) and the MIDlet being paused by the device
 * suspend it and stop its music; showing it and starting the MIDlet again resume the scene, which
 * restarts the menu music.
 */
public class ShellPauseTest extends ShellBaseTest {
    @Test
    public void hideAndShowSuspendAndResumeWithMusic() throws Exception {
        startGame();
        at(10);
        soundOnAtFirstStart();
        go(SOFT_LEFT, 1);
        waitFor("menu music", track(1), 5000);

        Display display = Display.getDisplay(Main.instance);
        display.setCurrent(new Form("Incoming call"));
        waitFor("suspended", suspended(true), 5000);
        frames(10);
        assertTrue(Main.suspended);
        assertEquals(-1, SoundPlayer.currentTrack);
        display.setCurrent(GameCanvas.canvas);
        waitFor("resumed", suspended(false), 5000);
        waitFor("menu music again", track(1), 5000);

        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor("paused by the device", suspended(true), 5000);
        frames(10);
        assertEquals(-1, SoundPlayer.currentTrack);
        MIDletBridge.getMIDletAccess().startApp();
        waitFor("started again", suspended(false), 5000);
        waitFor("menu music after start", track(1), 5000);
        assertEquals(1, DerbyScreen.currentState);
    }

    static Condition suspended(final boolean suspended) {
        return new Condition() {
            public boolean holds() {
                return Main.suspended == suspended;
            }
        };
    }
}
