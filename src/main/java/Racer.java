/**
 * One car of a race, the player's or a computer opponent's. Race moves, steers and damages it;
 * position is its centre in race units (pixels), y falling towards the finish line.
 */
public final class Racer {
    /**
     * Side-step request of the player: the scene sets -1 (key 1) or 1 (key 3). The race starts the
     * step and marks it -2 or 2 while it runs (GameCanvas does the same on release of the key); a
     * new -1 or 1 in the same direction during the step adds one more lane. The race sets 0 when
     * the step ends.
     */
    public static int laneDirection = 0;

    public int[] position = new int[2];
    /** Position in thousandths of a pixel, so that slow speeds still move. */
    int fineX;
    int fineY;
    /** Forward speed and sideways speed in pixels per second. */
    int speed;
    int lateral;
    /** Car stats, each 1 to 8: top speed, acceleration, handling, armour and power. */
    int[] stats = new int[5];
    int color;
    int width = 18;
    int length = 30;
    /** 0 to 100; a car with 100 is wrecked and stays on the track as an obstacle. */
    int damage;
    boolean wrecked;
    /** Milliseconds left before a collision may damage this car again. */
    int hitTimer;
    int boostTime;
    /** Target x and running time of the side step in progress. */
    boolean stepping;
    int stepTarget;
    int stepTime;
    /** Equipped item: shop category, row of DerbyScreen.shopItemStats, shots left and reload. */
    int itemCategory;
    int itemRow;
    int ammo;
    int reload;
    /** Computer driving: lane it heads for, time to the next decision, pace in percent. */
    int aiLane;
    int aiTimer;
    int aiPace;
    /** Milliseconds left spinning after driving over oil. */
    int spinTime;
    /** Finishing order (1 = first), 0 while still racing. */
    int finishOrder;
    /** ahead: seen in front of the player; overtaken: passed by the player once (counted once). */
    boolean ahead;
    boolean overtaken;

    /**
     * Fires or drops the equipped item if there is a shot left and it has reloaded.
     */
    public void useItem() {
        Race.fireItem(this);
    }

    void place(int x, int y) {
        fineX = x * 1000;
        fineY = y * 1000;
        position[0] = x;
        position[1] = y;
    }
}
