/*
 * Checks the options screen: the first soft-left press turns music on, with track 1 playing, and a
 * second turns it off. Switching the language must replace Main.texts with the matching lines of
 * langfr.dat or langen.dat, read through line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Menu job 9: options switch the music on and off and reload the texts in another language.
 */
public class MenuOptionsTest extends MenuBaseTest {
    /** Line n of a language file, as the game shows it. */
    static String line(String file, int n) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(Main.class.getResourceAsStream("/" + file),
                "UTF-8"));
        String s = null;
        for (int i = 0; i <= n; i++) {
            s = in.readLine();
        }
        in.close();
        // The game shows '^' as a line break, so the file line is rewritten to compare equal to
        // Main.texts.
        return s.replace('^', '\n');
    }

    @Test
    public void soundStartsAndStopsMusicAndLanguageReloadsTexts() throws Exception {
        toTitle();
        openTitleEntry(OPTIONS, 6);

        key(SOFT_LEFT);
        assertTrue(DerbyScreen.soundOn);
        assertEquals(1, SoundPlayer.currentTrack);
        key(SOFT_LEFT);
        assertFalse(DerbyScreen.soundOn);
        assertEquals(-1, SoundPlayer.currentTrack);

        int help = 49;
        assertEquals(line("langen.dat", help), Main.texts[help]);
        key(DOWN);
        key(LEFT);
        assertEquals(1, DerbyScreen.getLanguage());
        assertEquals(line("langfr.dat", help), Main.texts[help]);
        // Proves the switch is visible: both files differ at this line.
        assertFalse(line("langfr.dat", help).equals(line("langen.dat", help)));
        // RIGHT goes back to language 0 and its texts.
        key(RIGHT);
        assertEquals(line("langen.dat", help), Main.texts[help]);
        go(SOFT_RIGHT, 1);
    }
}
