import java.awt.image.RenderedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Helpers of the race tests (not a test itself): the way from the start through the menus to a
 * level, waits on the race scene's states, and a screenshot of the canvas.
 */
public abstract class RaceFlow extends GameHarness {
    /** Key codes of the keypad keys 1 and 3 (lane change left and right in the race). */
    static final int KEY_1 = 49, KEY_3 = 51;

    /**
     * Boots, passes the first-start screen and the title, and opens the track select (menu state 4).
     * Quick play (the title's second entry) goes title, main menu, shop, confirm the equipped item;
     * saved play (the first entry) goes title, new game, car select, main menu, shop and closes the
     * track select's summary.
     */
    static void toTrackSelect(boolean saved) {
        startGame();
        waitState(10);
        pressToState(SOFT_LEFT, 1);
        if (saved) {
            pressToState(FIRE, 2);
            pressToState(FIRE, 3);
        } else {
            key(RIGHT);
        }
        pressToState(FIRE, 17);
        pressToState(FIRE, 20);
        pressToState(FIRE, 4);
        if (saved) {
            frames(2);
            key(FIRE);
        }
    }

    /**
     * On the track select: opens the track's level list, moves down to the level and confirms it,
     * then waits for the race scene's level intro.
     */
    static void chooseLevel(int levelOfTrack) {
        key(FIRE);
        for (int i = 0; i < levelOfTrack; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitStage(0);
    }

    /** From the start to the level intro of level 0..2 of the first track, in quick play. */
    static void startQuickRace(int levelOfTrack) {
        toTrackSelect(false);
        chooseLevel(levelOfTrack);
    }

    /** Waits until the race scene runs and is in the state. */
    static void waitStage(final int state) {
        waitFor("race state " + state, new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() == ScreenBase.gameScene && StageScreen.currentState == state;
            }
        }, 40000);
    }

    /** Presses FIRE through the level intro and waits for the race (the countdown takes about 10 s). */
    static void toRacing() {
        pressUntil(FIRE, "the countdown", new Condition() {
            public boolean holds() {
                return StageScreen.currentState == 1;
            }
        });
        waitStage(2);
    }

    /**
     * Drives into trouble until the race ends: steers at the nearest barrel or crate ahead, barrels
     * first. In the solo run five barrels wreck the car in about 20 seconds.
     */
    static void crashUntilRaceEnds(long timeoutMillis) {
        drive(true, timeoutMillis);
    }

    /**
     * Drives to the end of the race: keeps to a lane free of crates and barrels ahead and boosts
     * whenever the cooldown allows. The race ends at the finish, or earlier if the car is wrecked.
     */
    static void driveUntilRaceEnds(long timeoutMillis) {
        drive(false, timeoutMillis);
    }

    /**
     * Bounded by timeoutMillis of race time counted in 50-ms frames (a frame moves the race 50 to
     * 100 ms however long it took, so a slow loop does not use the bound up), and by four times
     * that in wall-clock time. A damaged car that is rammed on the way may need more than a minute
     * to the finish.
     */
    private static void drive(boolean crash, long timeoutMillis) {
        int last = Main.frameCount + (int) (timeoutMillis / 50);
        long end = deadline(timeoutMillis * 4);
        int held = 0;
        while (StageScreen.currentState == 2 && StageScreen.nextState != 4) {
            if (Main.frameCount > last || System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not end; damage " + player().damage);
            }
            Racer me = player();
            int target = me.position[0];
            if (crash) {
                int best = 9999;
                for (int k = 0; k < Race.objType.length; k++) {
                    int ahead = me.position[1] - Race.objY[k];
                    int rank = ahead + (Race.objType[k] == 2 ? 0 : 250);
                    if (Race.objType[k] != 0 && ahead > 10 && ahead < 500 && rank < best) {
                        best = rank;
                        target = Race.objX[k];
                    }
                }
            } else {
                int lane = Math.max(-2, Math.min(2, Math.round(me.position[0] / 40f)));
                for (int step = 0; step < 5 && blocked(lane * 40, me.position[1]); step++) {
                    lane = lane + (step % 2 == 0 ? step + 1 : -step - 1);
                    lane = Math.max(-2, Math.min(2, lane));
                }
                target = lane * 40;
            }
            int steer = target < me.position[0] - 3 ? LEFT : (target > me.position[0] + 3 ? RIGHT : 0);
            if (steer != held) {
                if (held != 0) {
                    GameCanvas.canvas.keyReleased(held);
                }
                if (steer != 0) {
                    GameCanvas.canvas.keyPressed(steer);
                }
                held = steer;
            }
            if (StageScreen.holdTimer == 0) {
                key(UP);
            }
            frames(1);
        }
        if (held != 0) {
            GameCanvas.canvas.keyReleased(held);
        }
    }

    private static boolean blocked(int x, int y) {
        for (int k = 0; k < Race.objType.length; k++) {
            if (Race.objType[k] != 0 && Math.abs(Race.objX[k] - x) < 30 && y - Race.objY[k] > 0 && y - Race.objY[k] < 250) {
                return true;
            }
        }
        return false;
    }

    static Racer player() {
        return Race.getRacer(Race.getPlayerIndex());
    }

    /** Paints the canvas into an offscreen image and saves it as /tmp/trace-name.png. */
    static void shot(String name) {
        try {
            Image image = Image.createImage(240, 348);
            GameCanvas.canvas.paint(image.getGraphics());
            ImageIO.write((RenderedImage) ((J2SEMutableImage) image).getImage(), "png", new File("/tmp/trace-" + name + ".png"));
        } catch (Exception e) {
            throw new AssertionError("screenshot " + name + ": " + e);
        }
    }
}
