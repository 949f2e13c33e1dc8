import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race job 1: the level intro. The camera starts high above the grid and pans down to the player,
 * the presenter slides in and plays its idle, once-only and looping animations, the mode's goal
 * sentence with the target score types out, FIRE brings the tip and then the countdown.
 */
public class RaceIntroTest extends RaceFlow {
    @Test
    public void introPansTypesTheGoalThenATipAndGoesOn() {
        toTrackSelect(false);
        // With this seed the first intro of the level draws a tip after the goal.
        GameCanvas.random.setSeed(4);
        chooseLevel(2);
        assertEquals(0, Race.mode);
        final Racer me = player();
        assertTrue("camera starts above the player", Race.camera[1] < me.position[1] - 90 - 40);
        assertEquals(Main.texts[253] + 10000 + Main.texts[254], StageScreen.messageText);
        assertTrue(StageScreen.textCharIndex < StageScreen.messageText.length());

        waitFor("the camera on the player", new Condition() {
            public boolean holds() {
                return Race.camera[1] == me.position[1] - 90;
            }
        }, 4000);
        waitFor("the goal typed out", new Condition() {
            public boolean holds() {
                return StageScreen.textCharIndex >= StageScreen.messageText.length();
            }
        }, 4000);
        assertEquals(StageScreen.titleBase, StageScreen.titleY);
        waitFor("the presenter's second animation", new Condition() {
            public boolean holds() {
                return StageScreen.animPhase == 2;
            }
        }, 8000);
        assertTrue(StageScreen.animFrame == 2 || StageScreen.animFrame == 4);

        key(FIRE);
        assertEquals(1, StageScreen.messageMode);
        int tip = StageScreen.messageStringIndex;
        assertTrue("tip " + tip, tip >= 201 && tip <= 205);
        assertTrue(StageScreen.textCharIndex < Main.texts[tip].length());
        assertEquals(0, StageScreen.currentState);
        key(FIRE);
        assertEquals(0, StageScreen.currentState);
        key(FIRE);
        waitStage(1);
    }
}
