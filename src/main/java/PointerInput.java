/**
 * Queue of pointer events between the canvas callbacks on the UI thread and the game thread,
 * which drains it with next(). Type 0 is a press, 1 a release and 2 a drag.
 */
public final class PointerInput {
    public int type = -1;
    public int x = -1;
    public int y = -1;
    public boolean pending = false;

    private short readPos;
    private short writePos;
    private byte[] types;
    private int[] xs;
    private int[] ys;

    public PointerInput() {
        types = new byte[60];
        xs = new int[60];
        ys = new int[60];
        readPos = writePos = 0;
    }

    public final void pressed(int x, int y) {
        enqueue((byte) 0, x, y);
    }

    public final void released(int x, int y) {
        enqueue((byte) 1, x, y);
    }

    public final void dragged(int x, int y) {
        enqueue((byte) 2, x, y);
    }

    /**
     * Takes the oldest event into type, x and y; pending turns false with the last one.
     */
    public final synchronized void next() {
        if (!pending) {
            return;
        }
        type = types[readPos];
        x = xs[readPos];
        y = ys[readPos];
        ++readPos;
        if (readPos == types.length) {
            readPos = 0;
        }
        pending = readPos != writePos;
    }

    /**
     * Drops every queued event.
     */
    public final synchronized void reset() {
        readPos = writePos;
        pending = false;
    }

    private synchronized void enqueue(byte eventType, int eventX, int eventY) {
        types[writePos] = eventType;
        xs[writePos] = eventX;
        ys[writePos] = eventY;
        ++writePos;
        // Ring of 60 slots; when it wraps onto unread events the oldest are lost.
        if (writePos == types.length) {
            writePos = 0;
        }
        pending = true;
    }
}
