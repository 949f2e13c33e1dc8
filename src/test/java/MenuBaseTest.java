import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Helpers shared by the menu tests (abstract, so Surefire runs no tests from it): menu paths,
 * starting with a JAD, ending a race the menus started, and reading record stores.
 */
public abstract class MenuBaseTest extends GameHarness {
    /**
     * Starts the MIDlet like startGame, but with application properties read from a JAD file
     * written under target/ (MicroEmulator's --propertiesjad), and with the given record store
     * kind ("memory" or "file").
     */
    static void startWithJad(String name, String properties, String rms) throws Exception {
        File jad = new File("target", name + ".jad").getAbsoluteFile();
        jad.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        w.write("MIDlet-Name: Derby\nMIDlet-Vendor: Derby\nMIDlet-1: Derby,,Main\n" + properties);
        w.close();
        Headless.main(new String[]{"--rms", rms, "--propertiesjad", jad.getPath(), "--appclassloader", "system",
                "--resizableDevice", "240", "348", "Main"});
        waitFor("the first scene", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() != null && Main.frameCount > 2;
            }
        }, 10000);
    }

    /** From the title: exit, answer yes; the game ends through Main.quit. */
    static void quitThroughExitPrompt() {
        openTitleEntry(EXIT, 11);
        cursorTo("confirmCursor", 1);
        GameCanvas.canvas.keyPressed(SOFT_LEFT);
        waitFor("Main.quit", new Condition() {
            public boolean holds() {
                return Main.instance == null;
            }
        }, 5000);
    }

    /** From the title: career, new career, first car, ending in the career hub (17). */
    static void newCareer() {
        openTitleEntry(CAREER, 2);
        go(SOFT_LEFT, 3);
        go(SOFT_LEFT, 17);
    }

    /** From the career hub through the shop (confirming the equipped item) to track select. */
    static void hubToTrackSelect() {
        cursorTo("mainMenuCursor", 0);
        go(SOFT_LEFT, 20);
        go(SOFT_LEFT, 4);
    }

    /** From track select (after a race) back through the shop to the career hub. */
    static void trackSelectToHub() {
        go(SOFT_RIGHT, 20);
        go(SOFT_RIGHT, 17);
    }

    /**
     * On track select: closes the summary, opens the level list of the selected track and
     * confirms the selected level, which must start the race.
     */
    static void startSelectedLevel() {
        at(4);
        step(SOFT_LEFT, "summary closed", new Condition() {
            public boolean holds() {
                return !flag("showIntro");
            }
        });
        step(SOFT_LEFT, "level list", new Condition() {
            public boolean holds() {
                return flag("levelMode");
            }
        });
        key(SOFT_LEFT);
        waitFor("the race scene", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == ScreenBase.gameScene;
            }
        }, 5000);
    }

    /** Starts the selected level, ends the race with the score and waits for the menus. */
    static void raceSelectedLevel(int score, int menuState) {
        startSelectedLevel();
        finishRace(score);
        at(menuState);
    }

    /** Moves a menu cursor read from a DerbyScreen field with UP/DOWN until it has the value. */
    static void cursorTo(final String fieldName, final int value) {
        step(DOWN, fieldName + " " + value, new Condition() {
            public boolean holds() {
                return intField(fieldName) == value;
            }
        });
    }

    /**
     * Plays out a race that the menus started. A full race is too slow for these tests, so the
     * countdown is skipped (the race scene is put into its in-game state) and the race is ended
     * through its own end state: the race is stopped, the player placed first with the given
     * Race.score, and then the clock of a timed mode runs out or, in the three-stage series, the
     * player has crossed the line. StageScreen's checkRaceEnd (with its money bonus) and result
     * screens then run as usual, and fire is pressed on the result pages (and through the stages
     * of a series) until the menu scene is back.
     */
    static void finishRace(int score) {
        waitFor("the race scene", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == ScreenBase.gameScene;
            }
        }, 20000);
        long end = deadline(30000L);
        while (Main.getCurrentScene() != ScreenBase.CURRENT_SCREEN) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("race did not end");
            }
            if (StageScreen.currentState == StageScreen.STATE_SHOW_LEVEL && StageScreen.nextState == -1) {
                StageScreen.nextState = StageScreen.STATE_INGAME;
            } else if (StageScreen.currentState == StageScreen.STATE_INGAME && Race.running) {
                // Stopped first, so the race no longer moves the score or the place.
                Race.running = false;
            } else if (StageScreen.currentState == StageScreen.STATE_INGAME) {
                Race.score = score;
                Race.place = 1;
                if (Race.mode == 0) {
                    Race.outcome = 1;
                } else {
                    Race.timeLeft = 0L;
                }
            } else if (StageScreen.currentState == StageScreen.STATE_RESULT) {
                Race.score = score;
                key(FIRE);
            }
            frames(1);
        }
    }

    /** Data of the only record of a record store, or null when the store is missing. */
    static byte[] onlyRecord(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; names != null && i < names.length; i++) {
            found |= names[i].equals(store);
        }
        if (!found) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            if (rs.getNumRecords() != 1) {
                throw new AssertionError(store + " holds " + rs.getNumRecords() + " records");
            }
            return rs.enumerateRecords(null, null, false).nextRecord();
        } finally {
            rs.closeRecordStore();
        }
    }
}
