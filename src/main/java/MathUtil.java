/**
 * Integer helpers shared by the race and the stage scene. Race positions are whole pixels and race
 * times whole milliseconds, so one unit is 1: toFixed turns pixels into race units, fromFixed turns
 * race units (and the scene's scaled frame time) back into pixels or milliseconds, and project maps
 * a race position to the screen.
 */
public final class MathUtil {
    /**
     * One race unit: the scene's intro probe moves by it each frame.
     */
    public static final int UNIT = 1;

    /**
     * Shared result of project, reused on every call.
     */
    private static final int[] projected = new int[2];

    public static int toFixed(int value) {
        return value * UNIT;
    }

    public static int fromFixed(int value) {
        return value / UNIT;
    }

    /**
     * Screen position of pos seen by a camera whose position is shown at the centre of the view
     * bounds (x, y, width, height). The returned array is reused by the next call.
     */
    public static int[] project(int[] pos, int[] camera, int[] bounds) {
        projected[0] = bounds[0] + (bounds[2] >> 1) + fromFixed(pos[0] - camera[0]);
        projected[1] = bounds[1] + (bounds[3] >> 1) + fromFixed(pos[1] - camera[1]);
        return projected;
    }
}
