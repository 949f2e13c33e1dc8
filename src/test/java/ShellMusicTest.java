import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Shell job 5: menu music follows the sound setting. Sound starts off; turned on at the first
 * start it plays the one-shot sound, which ends, then the menu track loops on the title; the
 * options' toggle stops it and starts it again, and with sound off no screen restarts it.
 */
public class ShellMusicTest extends ShellBaseTest {
    @Test
    public void menuMusicLoopsAndStopsWithTheSoundSetting() {
        startGame();
        at(10);
        assertFalse(DerbyScreen.soundOn);
        assertEquals(-1, SoundPlayer.currentTrack);
        soundOnAtFirstStart();
        assertEquals(2, SoundPlayer.currentTrack);
        // played once: over after its 2000 ms
        waitFor("the one-shot sound to end", track(-1), 5000);

        go(SOFT_LEFT, 1);
        waitFor("menu music", track(1), 5000);
        frames(60);
        assertEquals(1, SoundPlayer.currentTrack);

        // the options entry (4 without promo)
        pressUntil(RIGHT, "the options entry", new Condition() {
            public boolean holds() {
                return DerbyScreen.titleCursor == 4;
            }
        });
        go(SOFT_LEFT, 6);
        pressUntil(LEFT, "sound off", new Condition() {
            public boolean holds() {
                return !DerbyScreen.soundOn;
            }
        });
        assertEquals(-1, SoundPlayer.currentTrack);
        frames(20);
        assertEquals(-1, SoundPlayer.currentTrack);
        pressUntil(RIGHT, "sound on", new Condition() {
            public boolean holds() {
                return DerbyScreen.soundOn;
            }
        });
        assertEquals(1, SoundPlayer.currentTrack);
        frames(20);
        assertEquals(1, SoundPlayer.currentTrack);

        pressUntil(LEFT, "sound off again", new Condition() {
            public boolean holds() {
                return !DerbyScreen.soundOn;
            }
        });
        go(SOFT_RIGHT, 1);
        frames(20);
        assertEquals(-1, SoundPlayer.currentTrack);
    }
}
