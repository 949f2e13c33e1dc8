import javax.microedition.lcdui.Graphics;

/**
 * Base of the scenes. Main enters, updates, pauses and resumes the current scene and GameCanvas
 * paints it. The statics hold the two scenes (menu and race), the frame clock read by the scenes
 * and the mask of logical keys, fed from the canvas keys and from touch buttons.
 */
public abstract class ScreenBase {
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 8;
    /**
     * Left soft key, select or OK.
     */
    public static final int KEY_SELECT = 16;
    /**
     * Right soft key, back or menu.
     */
    public static final int KEY_BACK = 32;
    public static final int KEY_FIRE = 64;
    /**
     * Key '1'.
     */
    public static final int KEY_STAR = 512;
    /**
     * Key '3'.
     */
    public static final int KEY_POUND = 1024;
    public static final int KEY_ALL = 0x7FF;
    public static final int INPUT_TOUCH = 1;
    /**
     * The menu scene.
     */
    public static ScreenBase CURRENT_SCREEN;
    /**
     * The race scene.
     */
    public static ScreenBase gameScene;
    /**
     * Bit n is set while Main.isActionPressed(n) holds or a touch button of that key is down.
     */
    private static int keyMask;
    private static long lastTime;
    private static int frameTime;

    protected ScreenBase() {
    }

    /**
     * Runs each time the scene becomes current.
     */
    public abstract void enter();

    /**
     * Returns the scene to run next: this one, one of the two slots, or null to end the game.
     */
    public abstract ScreenBase update() throws Exception;

    public abstract void paint(Graphics g) throws Exception;

    public abstract void pause();

    public abstract void resume();

    /**
     * Creates both scenes and returns the menu, the first scene.
     */
    public static ScreenBase createFirst() {
        CURRENT_SCREEN = new DerbyScreen();
        gameScene = new StageScreen();
        return CURRENT_SCREEN;
    }

    public static void initialize() {
        ScreenBase.resetKeys();
    }

    /**
     * Takes the start time of the frame. The delta is 0 for the first frame after resetKeys and
     * for the first update after a scene swap, which passes the same time twice.
     */
    public static void setTime(long time) {
        frameTime = lastTime == 0L ? 0 : (int) (time - lastTime);
        lastTime = time;
    }

    /**
     * Milliseconds since the previous frame.
     */
    public static int getFrameTime() {
        return frameTime;
    }

    /**
     * Frame time units per second.
     */
    public static int getTimeScale() {
        return 1000;
    }

    /**
     * Clears the key mask and restarts the frame clock.
     */
    public static void resetKeys() {
        keyMask = 0;
        lastTime = 0L;
    }

    /**
     * Called by GameCanvas after each key press: sets the bit of every action that
     * Main.isActionPressed now reports. Soft keys are read once there, so they are latched here.
     */
    public static void onKeyPressed() {
        for (int action = 0; action < 11; ++action) {
            if (Main.isActionPressed(action, false)) {
                keyMask |= 1 << action;
            }
        }
    }

    /**
     * Called by GameCanvas after each key release: clears the bit of every action that is no
     * longer pressed.
     */
    public static void onKeyReleased() {
        for (int action = 0; action < 11; ++action) {
            if (!Main.isActionPressed(action, false)) {
                keyMask &= ~(1 << action);
            }
        }
    }

    public static void pressKey(int mask) {
        keyMask |= mask;
    }

    public static void releaseKey(int mask) {
        keyMask &= ~mask;
    }

    /**
     * True if any key of the mask is down.
     */
    public static boolean isKeyPressed(int mask) {
        return (keyMask & mask) != 0;
    }

    public static void consumeKeys(int mask) {
        keyMask &= ~mask;
    }

    /**
     * Touch buttons and keys feed the same key mask, so no scene reads the input mode.
     */
    public static void setInputMode(int mode) {
    }

    /**
     * No scene reads an idle limit; the menus call it on entry.
     */
    public static void setIdleLimit(int limit) {
    }
}
