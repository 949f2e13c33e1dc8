/**
 * Screen geometry of the game area. Main sets the fixed 240x348 size once, before any scene class
 * is initialised, and the scenes lay themselves out from the values read here.
 */
public final class ScreenInfo {
    private static int screenWidth;
    private static int screenHeight;

    public static void setSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static int width() {
        return screenWidth;
    }

    public static int height() {
        return screenHeight;
    }

    public static int centerX() {
        return screenWidth >> 1;
    }

    /**
     * The centre y, the unit the menus lay their rows out from (174 on a 348-high screen).
     */
    public static int layoutUnit() {
        return screenHeight >> 1;
    }

    public static int[] centerPos() {
        return new int[]{ScreenInfo.centerX(), ScreenInfo.layoutUnit()};
    }
}
