import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race job 5: the pause menu. MENU and hiding the app open it and freeze the race; Resume goes
 * on; the sound item toggles the sound; Help flips pages; Restart asks first and then starts the
 * level again; Quit asks first and then returns to the menus.
 */
public class RacePauseTest extends RaceFlow {
    @Test
    public void pauseMenuResumesRestartsTogglesHelpsAndQuits() {
        startQuickRace(2);
        toRacing();
        final Racer me = player();

        key(SOFT_RIGHT);
        waitMenuOpen();
        assertTrue(Race.paused);
        assertEquals(-1, SoundPlayer.currentTrack);
        int y = me.position[1];
        int seconds = Race.statistics[0];
        frames(25);
        assertEquals(y, me.position[1]);
        assertEquals(seconds, Race.statistics[0]);
        key(FIRE);
        assertFalse(StageScreen.isMenuActive());
        assertFalse(Race.paused);
        frames(10);
        assertTrue(me.position[1] < y);

        GameCanvas.canvas.hideNotify();
        GameCanvas.canvas.showNotify();
        waitMenuOpen();
        assertTrue(Race.paused);
        y = me.position[1];
        frames(5);
        assertEquals(y, me.position[1]);

        boolean sound = DerbyScreen.soundOn;
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(!sound, DerbyScreen.soundOn);
        assertEquals(!sound, StageScreen.toggleStates[2]);
        key(FIRE);
        assertEquals(sound, DerbyScreen.soundOn);

        key(DOWN);
        key(FIRE);
        assertEquals(3, StageScreen.menuMode);
        assertEquals(0, DerbyScreen.galleryPage);
        key(RIGHT);
        assertEquals(1, DerbyScreen.galleryPage);
        pressUntil(LEFT, "the first help page", new Condition() {
            public boolean holds() {
                return DerbyScreen.galleryPage == 0;
            }
        });
        key(SOFT_RIGHT);
        assertEquals(0, StageScreen.menuMode);
        assertTrue(StageScreen.isMenuActive());

        // Restart: "no" keeps the race, "yes" starts the level again from its intro.
        key(DOWN);
        key(FIRE);
        assertEquals(1, StageScreen.menuMode);
        key(FIRE);
        assertEquals(0, StageScreen.menuMode);
        assertTrue(Race.getRacer(0) == me);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertFalse(StageScreen.isMenuActive());
        waitStage(0);
        assertTrue(Race.getRacer(0) != me);
        assertEquals(50, player().position[1]);
        assertEquals(0, Race.score);
        assertFalse(Race.paused);

        // Quit from the intro: the prompt, then the menus.
        key(SOFT_RIGHT);
        waitMenuOpen();
        key(UP);
        key(FIRE);
        assertEquals(4, StageScreen.menuMode);
        key(DOWN);
        key(FIRE);
        waitFor("the menus", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == ScreenBase.CURRENT_SCREEN;
            }
        }, 3000);
        waitState(1);
    }
}
