import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Shared test harness: starts the real MIDlet headless in MicroEmulator inside the test JVM
 * (system class loader, so the game's static state is visible) and drives it through GameCanvas
 * with key and pointer events. Surefire forks one JVM per test class, so each class starts the
 * game from the beginning.
 */
public abstract class GameHarness {
    /** Phone key codes as MicroEmulator delivers them. */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Added to every wait: the first start of the music opens the emulator's MIDI player on the
     * game thread, which holds the loop for seconds on a machine without an audio device.
     */
    static final long MEDIA_STALL_MILLIS = 30000L;

    /** Title entries by cursor position when promo is off. */
    static final int CAREER = 0, QUICK_RACE = 1, HELP = 2, CREDITS = 3, OPTIONS = 4, EXIT = 5;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet at 240x348 and waits until its first scene runs. */
    static void startGame() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "348", "Main"});
        waitFor("the first scene", new Condition() {
            public boolean holds() {
                return Main.getCurrentScene() != null && Main.frameCount > 2;
            }
        }, 10000);
    }

    /** The end of a wait of millis, with room for a media stall. */
    static long deadline(long millis) {
        return System.currentTimeMillis() + millis + MEDIA_STALL_MILLIS;
    }

    /** Waits until the condition holds, failing the test after timeoutMillis (and a media stall). */
    static void waitFor(String what, Condition condition, long timeoutMillis) {
        long end = deadline(timeoutMillis);
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Waits for n more frames of the game loop. */
    static void frames(int n) {
        final int target = Main.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return Main.frameCount >= target;
            }
        }, 2000L + n * 200L);
    }

    /** Presses a key, holds it for two frames and releases it. */
    static void key(int keyCode) {
        GameCanvas.canvas.keyPressed(keyCode);
        frames(2);
        GameCanvas.canvas.keyReleased(keyCode);
        frames(2);
    }

    /** Presses the key again every few frames until the condition holds (screens ignore keys while they animate). */
    static void pressUntil(int keyCode, String what, Condition condition) {
        long end = deadline(15000L);
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out pressing " + keyCode + " for " + what);
            }
            key(keyCode);
            frames(3);
        }
    }

    /** Waits for the menu state. */
    static void waitState(final int state) {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() {
                return DerbyScreen.currentState == state;
            }
        }, 20000);
    }

    /** Presses the key until the menu is in the state. */
    static void pressToState(int keyCode, final int state) {
        pressUntil(keyCode, "menu state " + state, new Condition() {
            public boolean holds() {
                return DerbyScreen.currentState == state;
            }
        });
    }

    /** Reads a private static field of DerbyScreen. */
    static Object field(String name) {
        try {
            Field f = DerbyScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError("no field " + name + ": " + e);
        }
    }

    static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) field(name)).booleanValue();
    }

    /**
     * True when the menu scene runs the state and no wipe is painting it as its target (the star
     * wipe paints its target by swapping DerbyScreen.currentState for the paint).
     */
    static boolean settled(int state) {
        return Main.getCurrentScene() == ScreenBase.CURRENT_SCREEN && DerbyScreen.currentState == state
                && !flag("inTransition");
    }

    /** Waits up to n frames (so a stalled loop does not count) for the menu to settle in the state. */
    static boolean waitSettled(int state, int n) {
        int last = Main.frameCount + n;
        long end = deadline(n * 200L);
        while (Main.frameCount < last && System.currentTimeMillis() < end) {
            if (settled(state)) {
                frames(1);
                if (settled(state)) {
                    return true;
                }
            }
            sleep(10);
        }
        return false;
    }

    /** Waits until the menu has settled in the state. */
    static void at(int state) {
        if (!waitSettled(state, 400)) {
            throw new AssertionError("menu did not reach state " + state + " (state " + DerbyScreen.currentState + ")");
        }
    }

    /**
     * Presses the key (or taps x, y when keyCode is 0) and waits for the state; presses again only
     * when the press was lost, so a press never lands twice.
     */
    static void go(int keyCode, int x, int y, int state) {
        for (int i = 0; i < 4; i++) {
            if (keyCode != 0) {
                key(keyCode);
            } else {
                tap(x, y);
            }
            if (waitSettled(state, 60)) {
                return;
            }
        }
        throw new AssertionError("key " + keyCode + " did not lead to state " + state + " (state "
                + DerbyScreen.currentState + ")");
    }

    static void go(int keyCode, int state) {
        go(keyCode, 0, 0, state);
    }

    /** Waits until the race's pause menu has slid fully open and takes keys. */
    static void waitMenuOpen() {
        waitFor("the pause menu", new Condition() {
            public boolean holds() {
                return StageScreen.isMenuActive() && StageScreen.menuSlide == StageScreen.menuHeight;
            }
        }, 3000);
    }

    /** Boots the game and leaves the first-start screen for the title. */
    static void toTitle() {
        startGame();
        at(10);
        go(SOFT_LEFT, 1);
    }

    /**
     * Presses the key until the condition holds, for moves that take effect in the update that
     * sees the key (key() returns only after that update).
     */
    static void step(int keyCode, String what, Condition condition) {
        for (int i = 0; !condition.holds(); i++) {
            if (i == 30) {
                throw new AssertionError("key " + keyCode + " did not reach " + what);
            }
            key(keyCode);
        }
    }

    /** Moves the title cursor to the entry and opens it. */
    static void openTitleEntry(final int entry, int state) {
        step(entry > DerbyScreen.titleCursor ? RIGHT : LEFT, "title cursor " + entry, new Condition() {
            public boolean holds() {
                return DerbyScreen.titleCursor == entry;
            }
        });
        go(SOFT_LEFT, state);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) {
        GameCanvas.canvas.keyPressed(keyCode);
        frames(n);
        GameCanvas.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Touches the screen at (x, y) and lifts the finger. */
    static void tap(int x, int y) {
        GameCanvas.canvas.pointerPressed(x, y);
        frames(2);
        GameCanvas.canvas.pointerReleased(x, y);
        frames(2);
    }

    static Object currentDisplayable() {
        return Display.getDisplay(Main.instance).getCurrent();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
