/**
 * The view rectangle the race is drawn into: x, y, width and height on the screen. The race keeps
 * its own camera position; this class only says where on the screen that position is shown.
 */
public final class Camera {
    private static final int[] bounds = new int[4];

    /**
     * Called when a stage starts or restarts: the view becomes the whole screen.
     */
    public static void reset() {
        bounds[0] = 0;
        bounds[1] = 0;
        update();
    }

    /**
     * Follows the screen size, which can change when the canvas is resized.
     */
    public static void update() {
        bounds[2] = ScreenInfo.width() - bounds[0];
        bounds[3] = ScreenInfo.height() - bounds[1];
    }

    public static int[] getBounds() {
        return bounds;
    }
}
