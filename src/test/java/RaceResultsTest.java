import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Race job 4: after a failed race (saved play, the solo run, the car wrecked on barrels) the result
 * pages come one per FIRE: title, summary with the failure line and no bonus, the statistics page
 * with the race's counts; the pause menu stays shut there. The last FIRE hands the result to the
 * menu, which saves the game and shows the track select again.
 */
public class RaceResultsTest extends RaceFlow {
    @Test
    public void failedRaceShowsResultPagesAndReturnsToTheSavedMenu() throws Exception {
        toTrackSelect(true);
        chooseLevel(0);
        assertTrue(DerbyScreen.hasSave);
        toRacing();
        assertEquals(1, Race.mode);
        int money = StageScreen.totalScore;
        // The menu saved before the race; dropping the store shows whether it saves again after.
        RecordStore.deleteRecordStore("Dderby");
        crashUntilRaceEnds(90000);
        waitStage(4);

        assertEquals(0, StageScreen.finishPlace);
        assertEquals(0, StageScreen.bonusPoints);
        assertEquals(money, StageScreen.totalScore);
        assertEquals(0, StageScreen.resultPhase);
        assertTrue(Race.statistics[9] > 0 && Race.statistics[3] > 0);
        for (int i = 2; i < 11; i++) {
            assertEquals(Race.statistics[i] > 0 ? String.valueOf(Race.statistics[i]) : "-", StageScreen.rowValues[i]);
        }
        key(SOFT_RIGHT);
        assertFalse(StageScreen.isMenuActive());

        key(FIRE);
        assertEquals(1, StageScreen.resultPhase);
        waitFor("the summary title", new Condition() {
            public boolean holds() {
                return StageScreen.titleOffset == 0;
            }
        }, 3000);
        key(FIRE);
        assertEquals(2, StageScreen.resultPhase);
        waitFor("the statistics rows", new Condition() {
            public boolean holds() {
                return StageScreen.rowOffsets[10] == 0;
            }
        }, 5000);

        key(FIRE);
        waitFor("the menus", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == ScreenBase.CURRENT_SCREEN;
            }
        }, 3000);
        waitState(4);
        assertFalse(DerbyScreen.paused);
        RecordStore store = RecordStore.openRecordStore("Dderby", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(0, save[10]);
        assertEquals('P', (char) (save[12] << 8 | save[13]));
    }
}
