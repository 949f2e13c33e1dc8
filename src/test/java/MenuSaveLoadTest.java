import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Menu job 14: the career is one 141-byte record in the "Dderby" store and the sound setting the
 * 2-byte "SYS" record written on quit. The MIDlet keeps its record stores as files in a home
 * directory under target/; after quitting, a second JVM starts the MIDlet on the same files and
 * must load the career (main below, which prints what it loaded).
 */
public class MenuSaveLoadTest extends MenuBaseTest {
    static final File HOME = new File("target", "menu-saveload-home").getAbsoluteFile();

    static int readInt(byte[] b, int pos) {
        return ((b[pos] & 255) << 24) + ((b[pos + 1] & 255) << 16) + ((b[pos + 2] & 255) << 8) + (b[pos + 3] & 255);
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }

    static void start() {
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "348",
                "Main"});
        waitFor("the first scene", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() != null && Main.frameCount > 2;
            }
        }, 10000);
    }

    static String career() {
        return "name=" + String.valueOf((char[]) field("playerName")) + " best0=" + ((int[]) field("bestScores"))[0]
                + " money=" + StageScreen.totalScore + " unlock=" + field("unlockMask") + " lang="
                + DerbyScreen.getLanguage();
    }

    /** The restarted MIDlet: boots, continues the career and prints it. */
    public static void main(String[] args) {
        Thread watchdog = new Thread() {
            public void run() {
                MenuSaveLoadTest.sleep(60000);
                System.exit(2);
            }
        };
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            start();
            at(10);
            System.out.println("LOADED " + flag("loadedFromSave") + " " + career());
            go(SOFT_LEFT, 1);
            openTitleEntry(CAREER, 2);
            go(SOFT_LEFT, 17);
            System.out.println("CONTINUED " + career());
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    @Test
    public void careerRecordIsLoadedAfterARestart() throws Exception {
        deleteAll(HOME);
        HOME.mkdirs();
        System.setProperty("user.home", HOME.getPath());
        start();
        at(10);
        go(SOFT_LEFT, 1);
        // Music on, so SYS records it.
        openTitleEntry(OPTIONS, 6);
        key(SOFT_LEFT);
        go(SOFT_RIGHT, 1);
        newCareer();
        cursorTo("mainMenuCursor", 4);
        key(SOFT_LEFT);
        key(UP);
        key(SOFT_LEFT);
        hubToTrackSelect();
        raceSelectedLevel(3456, 18);
        go(SOFT_LEFT, 4);
        trackSelectToHub();
        go(SOFT_RIGHT, 2);
        String saved = career();

        byte[] r = onlyRecord("Dderby");
        assertEquals(141, r.length);
        assertEquals(3, readInt(r, 4));
        assertArrayEquals(new byte[]{0, 0, 0, 2}, new byte[]{r[8], r[9], r[10], r[11]});
        char[] name = (char[]) field("playerName");
        for (int i = 0; i < 6; i++) {
            assertEquals(name[i], (char) (((r[12 + 2 * i] & 255) << 8) + (r[13 + 2 * i] & 255)));
        }
        assertEquals(3456, readInt(r, 24));
        assertEquals(0, readInt(r, 28));
        assertArrayEquals(new byte[]{1, 2, 1, 2, 1, 2, 2, 1, 1, 1}, new byte[]{r[96], r[97], r[98], r[99], r[100],
                r[101], r[102], r[103], r[104], r[105]});
        assertEquals(500, readInt(r, 121));
        assertEquals(0, r[140]);

        // Quit through the title's exit prompt: SYS holds music on and the unset setting byte.
        go(SOFT_RIGHT, 1);
        quitThroughExitPrompt();
        assertArrayEquals(new byte[]{1, -1}, onlyRecord("SYS"));

        // Second start in a fresh JVM on the same record store files.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + HOME.getPath(), "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "MenuSaveLoadTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"));
        String loaded = null, continued = null;
        StringBuffer all = new StringBuffer();
        for (String line; (line = out.readLine()) != null;) {
            all.append(line).append('\n');
            if (line.startsWith("LOADED ")) {
                loaded = line;
            } else if (line.startsWith("CONTINUED ")) {
                continued = line;
            }
        }
        assertEquals(all.toString(), 0, child.waitFor());
        assertEquals("LOADED true " + saved, loaded);
        assertEquals("CONTINUED " + saved, continued);
        assertTrue(saved.startsWith("name=") && saved.indexOf("best0=3456 money=500 unlock=3 lang=0") > 0);
    }
}
