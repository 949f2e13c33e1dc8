import static org.junit.Assert.assertArrayEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/**
 * Quitting from the title's exit entry saves the "SYS" record (Main.saveSettings): the sound flag
 * of the menus (off here, as the first-start screen leaves it) and the unset setting -1, and ends
 * the game loop.
 */
public class ShellQuitTest extends ShellBaseTest {
    @Test
    public void quitSavesSoundFlagInSysRecord() throws Exception {
        toTitle();
        openTitleEntry(EXIT, 11);
        pressUntil(DOWN, "yes", new Condition() {
            public boolean holds() {
                return intField("confirmCursor") == 1;
            }
        });
        // the game ends on this press, so no frames are waited for
        GameCanvas.canvas.keyPressed(SOFT_LEFT);
        waitFor("the SYS record", new Condition() {
            public boolean holds() {
                return sys() != null;
            }
        }, 5000);
        assertArrayEquals(new byte[]{0, (byte) 0xFF}, sys());
        waitFor("the game to end", new Condition() {
            public boolean holds() {
                return Main.instance == null;
            }
        }, 5000);
        waitFor("the game loop to end", new Condition() {
            public boolean holds() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().equals("Main") && frame.getMethodName().equals("run")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }, 5000);
    }

    static byte[] sys() {
        try {
            RecordStore store = RecordStore.openRecordStore("SYS", false);
            byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
