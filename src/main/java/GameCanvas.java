/*
 * Runs the game's full-screen canvas. It turns device key codes into bits in keyBits (held keys)
 * and tapBits (tapped device codes), which the game thread reads through isKeyHeld, isKeyTapped
 * and consumeSoftKey. Touch events queued in PointerInput are drained by processPointerEvents on
 * the game thread, hit-tested against the button table in slots and forwarded to ScreenBase as key
 * presses and releases. paint draws the current scene, a loading overlay or, when the screen is
 * wider than tall, a splash text, then masks everything outside the 240 by 348 play area. The
 * constructor is the only place that sets the static canvas field, so it must run before that
 * field is used.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas {
    public static GameCanvas canvas = null;
    static Graphics graphics = null;
    static boolean musicOn = true;
    /**
     * Flags for the two soft keys at indexes 0 and 1. keyPressed clears all of them before each
     * press, and consumeSoftKey reads and clears one.
     */
    static boolean[] softKeysDown = new boolean[5];
    public static Random random = new Random();
    /**
     * Set on each loop turn by the game thread when the canvas is wider than tall; renderFrame
     * then draws the splash instead of the scene.
     */
    public static boolean landscape = false;
    public static boolean splashShown = false;
    private Graphics paintGraphics = null;
    /**
     * Time of the previous paint in milliseconds, or -1 before the first paint, which lets paint
     * skip the gap check on that first call.
     */
    static long lastPaintTime = -1L;
    /**
     * Held keys, one bit per code in two words: word key >> 6, bit key % 64. keyPressed sets the
     * MIDP Canvas game action numbers here (1 up, 2 left, 5 right, 6 down, 8 fire), plus digit
     * codes such as 49 and the small codes 0, 10 and 11.
     */
    static final long[] keyBits;
    /**
     * Tapped device codes in four words, set on press and cleared on release for each non-negative
     * key code.
     */
    static final long[] tapBits;
    /**
     * Button table of 15 entries of 11 ints each: x, y, width, height, action, active flag, four
     * neighbours and style. An action of -1 marks a free entry.
     */
    public static int[] slots;
    /**
     * Copy of the last button hit. Index 4 holds its action, or -1 when no action is waiting.
     */
    public static int[] pressedButton;
    public static PointerInput pointer;
    /**
     * Where the last touch press landed, so that the matching release goes to the same button.
     */
    private static int pressX = -1;
    private static int pressY = -1;

    /**
     * Returns a value from min to max inclusive. For min 3 and max 5, randomInt(3) gives 0 to 2,
     * so the result is 3 to 5.
     */
    static int randomBetween(int min, int max) {
        return min + GameCanvas.randomInt(1 + max - min);
    }

    /**
     * A bound of 0 gives 0. A negative bound takes the remainder of a signed value, so the result
     * can be negative: for a bound of -4 it lies from -3 to 3.
     */
    static int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        if (bound < 0) {
            return random.nextInt() % -bound;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Registers itself as the shared canvas before SpriteDrawer.init runs. The garbage collections
     * before and after free memory around the drawing setup.
     */
    public GameCanvas() {
        GameCanvas.canvas = this;
        this.setFullScreenMode(true);
        System.gc();
        SpriteDrawer.init();
        System.gc();
    }

    /**
     * Only a strictly wider screen counts as landscape; a square one is portrait.
     */
    public static boolean isLandscape(int width, int height) {
        if (width > height) {
            return true;
        }
        return false;
    }

    /**
     * Clears the whole canvas to black and wraps text 265 of Main.texts in a width equal to the
     * shorter side, so it fits in both orientations. Main.run loads texts before this is first
     * painted in landscape.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        SpriteDrawer.drawWrappedText(graphics, Main.texts[265], 0, 0, this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth(), 2, SpriteDrawer.metrics[2], 20, Main.texts[265].length());
    }

    /**
     * A gap of more than 4 seconds since the previous paint runs hideNotify and then showNotify.
     * This suspends and resumes the game and its scene as if the canvas had been hidden. The first
     * paint, with lastPaintTime at -1, is exempt.
     */
    public final void paint(Graphics graphics) {
        long sinceLastPaint = System.currentTimeMillis() - lastPaintTime;
        if (sinceLastPaint > 4000L && lastPaintTime != -1L) {
            this.hideNotify();
            this.showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        this.paintGraphics = graphics;
        this.renderFrame(graphics);
    }

    /**
     * Shares the Graphics with SpriteDrawer, then draws one of three things in priority order: the
     * loading overlay, the landscape splash, or the current scene followed by the fade. The
     * loading and splash returns leave early and skip the masking below. An exception during
     * drawing is printed and the masks still run; anything thrown after that is swallowed.
     */
    private void renderFrame(Graphics graphics) {
        try {
            GameCanvas.graphics = graphics;
            SpriteDrawer.graphics = graphics;
            SpriteDrawer.setGraphics(graphics);
            try {
                if (SpriteDrawer.isOverlayActive()) {
                    DerbyScreen.drawLoading(graphics);
                    return;
                }
                if (landscape) {
                    this.drawSplash(graphics);
                    return;
                }
                if (Main.getCurrentScene() != null) {
                    // Clears the 240 by 348 play area with whatever colour is currently set,
                    // before the scene paints over it.
                    graphics.fillRect(0, 0, 240, 348);
                    Main.getCurrentScene().paint(graphics);
                    SpriteDrawer.paintFade(graphics);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            if (DerbyScreen.showDebugMarker) {
                graphics.setColor(0xFF0000);
                graphics.fillRect(10, 10, 10, 10);
            }
            // Widens the clip to paint black strips below and to the right of the 240 by 348 area,
            // hiding anything a scene drew past its edges. It then narrows the clip back to the
            // play area for later drawing.
            graphics.setClip(0, 0, 260, 368);
            graphics.setColor(0);
            graphics.fillRect(0, 348, 245, 20);
            graphics.fillRect(240, 0, 20, 353);
            graphics.setClip(0, 0, 240, 348);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Key codes are normalised in two steps: digits, star and hash go to 0-11, and negative device
     * codes go to letters through scanCodeTable. The switch then moves direction keys to the codes
     * that isActionPressed tests as held.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        int handled = 0;
        int originalCode = keyCode;
        // Any press first drops soft-key flags that were not yet consumed, so a soft key counts
        // only until the next key goes down.
        for (int index = 0; index < softKeysDown.length; ++index) {
            GameCanvas.softKeysDown[index] = false;
        }
        int buttonCode;
        // Worked case: the 2 key (code 50) maps to 2 here and the switch turns it into 1, the up
        // game action. Its device code 50 is also marked tapped, so isActionPressed(0) sees the
        // press through either bit.
        if ((buttonCode = GameCanvas.GetButtonCode(keyCode)) != -1) {
            keyCode = buttonCode;
        } else {
            char mapped;
            // Codes found neither in GetButtonCode nor in scanCodeTable stop here without touching
            // any bits.
            if ((mapped = GameCanvas.scanCodeTable(keyCode)) != '\u0309') {
                keyCode = mapped;
            }
            if (mapped == '\u0309') {
                return;
            }
        }
        if (keyCode == -1) {
            return;
        }
        // Digits 1, 3, 7 and 9 become their device codes 49, 51, 55 and 57, while 0, star (10) and
        // hash (11) keep their small codes.
        switch (keyCode) {
            case 2: 
            case 105: {
                keyCode = 1;
                break;
            }
            case 4: 
            case 103: {
                keyCode = 2;
                break;
            }
            case 3: {
                keyCode = 51;
                break;
            }
            case 8: 
            case 106: {
                keyCode = 6;
                break;
            }
            case 6: 
            case 104: {
                keyCode = 5;
                break;
            }
            case 5: 
            case 102: {
                keyCode = 8;
                break;
            }
            // The soft keys, reached as 100 and 101 through scanCodeTable, only set their flag and
            // skip the key bits.
            case 100: {
                GameCanvas.softKeysDown[0] = true;
                handled = 1;
                break;
            }
            case 101: {
                GameCanvas.softKeysDown[1] = true;
                handled = 1;
                break;
            }
            case 1: {
                keyCode = 49;
                break;
            }
            case 9: {
                keyCode = 57;
                break;
            }
            case 7: {
                keyCode = 55;
                break;
            }
        }
        if (handled == 0) {
            // Codes of 128 and above, such as 888 from scanCodeTable for -8, fall outside the two
            // words and are dropped.
            if (keyCode >> 6 > GameCanvas.keyBits.length - 1) {
                return;
            }
            // The shift is int, so keyCode%64 of 32 or more wraps around (for example 33 sets bit 1),
            // and bit 31 sign-extends across the upper word.
            GameCanvas.keyBits[keyCode >> 6] |= (long)(1 << keyCode % 64);
            // The press is also a tap of the device code (digits, star and hash), which the
            // cheat recognizer and isActionPressed read; keyReleased clears it.
            if (originalCode >= 0) {
                GameCanvas.tapBits[originalCode >> 6] |= (long)(1 << originalCode % 64);
            }
        }
        // Runs after the tap bit is set, because the cheat recognizer reads tapBits.
        Main.readCheatKey();
        try {
            // Scenes see input only while Main.inputBlocked is clear and a scene is current. They
            // read the bits set above.
            if (!Main.inputBlocked && Main.getCurrentScene() != null) {
                ScreenBase.onKeyPressed();
            }
        }
        catch (Exception exception) {
            // scene input errors are ignored
        }
    }

    /**
     * Undoes keyPressed for the same code. It repeats the two-step normalisation, then clears the
     * tap bit of the device code and the held bit, reaching the direction and fire bits through
     * getGameAction. Unlike keyPressed, it leaves the other soft-key flags alone.
     */
    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        int handled = 0;
        int originalCode = keyCode;
        int buttonCode;
        if ((buttonCode = GameCanvas.GetButtonCode(keyCode)) != -1) {
            keyCode = buttonCode;
        } else {
            char mapped;
            if ((mapped = GameCanvas.scanCodeTable(keyCode)) != '\u0309') {
                keyCode = mapped;
            }
            if (mapped == '\u0309') {
                return;
            }
        }
        if (keyCode == -1) {
            return;
        }
        // Digits 2, 4, 5, 6 and 8 go back to their device codes here, so that getGameAction can
        // map them to the held bit keyPressed set. The codes reached from negative device codes
        // (102 to 106) return to those negative codes for the same reason.
        switch (keyCode) {
            case 2: {
                keyCode = 50;
                break;
            }
            case 4: {
                keyCode = 52;
                break;
            }
            case 8: {
                keyCode = 56;
                break;
            }
            case 6: {
                keyCode = 54;
                break;
            }
            case 5: {
                keyCode = 53;
                break;
            }
            case 3: {
                keyCode = 51;
                break;
            }
            case 102: {
                keyCode = originalCode;
                break;
            }
            case 103: {
                keyCode = originalCode;
                break;
            }
            case 104: {
                keyCode = originalCode;
                break;
            }
            case 105: {
                keyCode = originalCode;
                break;
            }
            case 106: {
                keyCode = originalCode;
                break;
            }
            case 100: {
                GameCanvas.softKeysDown[0] = false;
                handled = 1;
                break;
            }
            case 101: {
                GameCanvas.softKeysDown[1] = false;
                handled = 1;
                break;
            }
            case 1: {
                keyCode = 49;
                break;
            }
            case 9: {
                keyCode = 57;
                break;
            }
            case 7: {
                keyCode = 55;
            }
        }
        if (keyCode >= 0) {
            if (keyCode == -6) {
                GameCanvas.softKeysDown[0] = false;
            } else if (keyCode == -7) {
                GameCanvas.softKeysDown[1] = false;
            } else if (originalCode >= 0) {
                // Clears the tap bit of the device code, which keyPressed set; with the int shift,
                // codes of 32 and above clear a wrapped bit, as when it is set.
                GameCanvas.tapBits[originalCode >> 6] &= -1L - (1 << originalCode % 64);
            }
        }
        if (handled == 0) {
            // Digits 1, 3, 7, 9 and 0, star and hash keep on release the code whose bit keyPressed
            // set, so that bit is cleared here.
            if (keyCode >= 0 && keyCode >> 6 < GameCanvas.keyBits.length) {
                GameCanvas.keyBits[keyCode >> 6] &= -1L - (1 << keyCode % 64);
            }
            try {
                // getGameAction throws for codes without an action, and that exception is
                // swallowed. The direction and fire keys set the bit of their game action.
                int gameAction = this.getGameAction(keyCode);
                GameCanvas.keyBits[gameAction >> 6] &= -1L - (1 << gameAction % 64);
            }
            catch (Exception exception) {
                // key codes without a game action are ignored
            }
        }
        try {
            if (!Main.inputBlocked && Main.getCurrentScene() != null) {
                // Releasing 1 or 3 moves Racer.laneDirection from -1 to -2 or from 1 to 2.
                if (keyCode == 49 && Racer.laneDirection == -1) {
                    Racer.laneDirection = -2;
                }
                if (keyCode == 51 && Racer.laneDirection == 1) {
                    Racer.laneDirection = 2;
                }
                // Called after the bits are cleared, so the scene sees the key as up.
                ScreenBase.onKeyReleased();
            }
        }
        catch (Exception exception) {
            // scene input errors are ignored
        }
    }

    /**
     * Clears all held and tapped bits; soft-key flags and button state are left as they are.
     */
    static void clearKeys() {
        int index = 0;
        while (index < keyBits.length) {
            GameCanvas.keyBits[index] = 0L;
            ++index;
        }
        int tapIndex = 0;
        while (tapIndex < tapBits.length) {
            GameCanvas.tapBits[tapIndex] = 0L;
            ++tapIndex;
        }
    }

    /**
     * Reads a soft-key flag and clears it, so each soft-key press is reported once.
     */
    public static final boolean consumeSoftKey(int softKey) {
        boolean down = softKeysDown[softKey];
        GameCanvas.softKeysDown[softKey] = false;
        return down;
    }

    /**
     * Tests the bit for key in keyBits and clears it when consume is true, so a consumed key reads
     * as up until it is pressed again. Keys 0 to 127 address the two words.
     */
    public static final boolean isKeyHeld(int key, boolean consume) {
        boolean held = (keyBits[key >> 6] & (long)(1 << key % 64)) != 0L;
        if (consume) {
            GameCanvas.keyBits[key >> 6] &= -1L - (1 << key % 64);
        }
        return held;
    }

    /**
     * Works like isKeyHeld on tapBits, whose four words address codes 0 to 255.
     */
    public static final boolean isKeyTapped(int key, boolean consume) {
        boolean tapped = (tapBits[key >> 6] & (long)(1 << key % 64)) != 0L;
        if (consume) {
            GameCanvas.tapBits[key >> 6] &= -1L - (1 << key % 64);
        }
        return tapped;
    }

    /**
     * Stops the music and suspends the game. Besides the platform, paint calls this after a long
     * gap, and Main.run calls it on every loop turn while in landscape.
     */
    protected final void hideNotify() {
        SoundPlayer.getInstance().stop();
        Main.suspendGame();
    }

    /**
     * Stops any sound before resuming. Music restarts through Main.updateMusic on the next frame
     * once suspended is clear.
     */
    protected final void showNotify() {
        SoundPlayer.getInstance().stop();
        Main.resumeGame();
    }

    /**
     * Adds 40 by 56 touch buttons for the soft keys in the bottom corners of the 240 by 348 area:
     * at x 0 for action 0 (select) and at x 200 for action 1 (back).
     */
    public static void buildMenu(boolean leftSoftKey, boolean middle, boolean rightSoftKey) {
        if (leftSoftKey) {
            GameCanvas.addButton(0, 292, 40, 56, 0, 1, -1, -1, -1, -1, 2);
        }
        if (rightSoftKey) {
            GameCanvas.addButton(200, 292, 40, 56, 1, 1, -1, -1, -1, -1, 2);
        }
    }

    /**
     * Builds a fresh layout: the two soft keys plus a 3 by 3 grid of 80 by 116 cells, with left,
     * right, up and down in the edge cells and fire (action 2) in the centre. The corner cells get
     * no grid button. The soft keys are added first, so findButton checks them before the grid.
     */
    public static void buildMainMenu() {
        GameCanvas.clearButtons();
        GameCanvas.buildMenu(true, false, true);
        GameCanvas.addButton(0, 116, 80, 116, 3, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(160, 116, 80, 116, 4, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 0, 80, 116, 5, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 232, 80, 116, 6, 1, -1, -1, -1, -1, 2);
        GameCanvas.addButton(80, 116, 80, 116, 2, 1, -1, -1, -1, -1, 2);
    }

    /**
     * The touch callbacks only queue the event in PointerInput; processPointerEvents handles it
     * later on the game thread.
     */
    public final void pointerPressed(int x, int y) {
        pointer.pressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        pointer.released(x, y);
    }

    public final void pointerDragged(int x, int y) {
        pointer.dragged(x, y);
    }

    /**
     * Copies the hit entry into pressedButton only if its active flag is 1; otherwise
     * pressedButton is left as it was.
     */
    private void GetButtonPressed(int x, int y, boolean bySoftKey, byte softKey) {
        int slot;
        if ((slot = GameCanvas.findButton(x, y, bySoftKey, softKey)) != -1) {
            if (slots[slot + 5] == 1) {
                int index = 0;
                while (index < pressedButton.length) {
                    GameCanvas.pressedButton[index] = slots[slot + index];
                    ++index;
                }
            }
        }
    }

    /**
     * Returns the start index of the first matching entry, or -1. With bySoftKey the entry is
     * matched by action 30 or 31 for soft key 0 or 1; otherwise by a hit test that skips free
     * entries and those two actions. Example with buildMainMenu: a touch at (100, 150) misses the
     * soft keys and edge cells and lands in the centre cell (x 80 to 159, y 116 to 231), so the
     * fire entry is returned.
     */
    private static int findButton(int x, int y, boolean bySoftKey, byte softKey) {
        int found = -1;
        int slot = 0;
        while (slot < slots.length) {
            if (found != -1) break;
            if (bySoftKey && softKey == 0) {
                found = slots[slot + 4] == 30 ? slot : -1;
            } else if (bySoftKey && softKey == 1) {
                found = slots[slot + 4] == 31 ? slot : -1;
            } else if (x >= slots[slot] && x < slots[slot] + slots[slot + 2] && y >= slots[slot + 1] && y < slots[slot + 1] + slots[slot + 3] && slots[slot + 4] != -1 && slots[slot + 4] != 30 && slots[slot + 4] != 31) {
                found = slot;
            }
            slot += 11;
        }
        return found;
    }

    /**
     * Fills the first free entry (action -1) and returns true, or returns false when all 15
     * entries are in use. An entry added with action -1 still looks free.
     */
    public static boolean addButton(int x, int y, int width, int height, int action, int active, int neighborUp, int neighborDown, int neighborLeft, int neighborRight, int style) {
        boolean added = false;
        int slot = 0;
        while (slot < slots.length) {
            if (added) break;
            if (slots[slot + 4] == -1) {
                added = true;
                GameCanvas.slots[slot + 0] = x;
                GameCanvas.slots[slot + 1] = y;
                GameCanvas.slots[slot + 2] = width;
                GameCanvas.slots[slot + 3] = height;
                GameCanvas.slots[slot + 4] = action;
                GameCanvas.slots[slot + 5] = active;
                GameCanvas.slots[slot + 6] = neighborUp;
                GameCanvas.slots[slot + 7] = neighborDown;
                GameCanvas.slots[slot + 8] = neighborLeft;
                GameCanvas.slots[slot + 9] = neighborRight;
                GameCanvas.slots[slot + 10] = style;
            }
            slot += 11;
        }
        return added;
    }

    /**
     * Marks every entry free, since a free entry is one whose action is -1.
     */
    public static void clearButtons() {
        int index = 0;
        while (index < slots.length) {
            GameCanvas.slots[index] = -1;
            ++index;
        }
    }

    /**
     * Maps a button action to a ScreenBase key: 0 select, 1 back, 2 fire, 3 left, 4 right, 5 up, 6
     * down. pointer.type picks the call: 0 presses the key, 1 releases it, and any other value
     * does nothing. Every call first switches ScreenBase to touch input.
     */
    private static void HandleMenuButtons(int button) {
        ScreenBase.setInputMode(ScreenBase.INPUT_TOUCH);
        switch (button) {
            case 0: {
                switch (pointer.type) {
                    case 0: {
                        ScreenBase.pressKey(ScreenBase.KEY_SELECT);
                        return;
                    }
                    case 1: {
                        ScreenBase.releaseKey(ScreenBase.KEY_SELECT);
                        return;
                    }
                }
                return;
            }
            case 1: {
                switch (pointer.type) {
                    case 0: {
                        ScreenBase.pressKey(ScreenBase.KEY_BACK);
                        return;
                    }
                    case 1: {
                        ScreenBase.releaseKey(ScreenBase.KEY_BACK);
                        return;
                    }
                }
                return;
            }
            case 2: {
                switch (pointer.type) {
                    case 0: {
                        ScreenBase.pressKey(ScreenBase.KEY_FIRE);
                        return;
                    }
                    case 1: {
                        ScreenBase.releaseKey(ScreenBase.KEY_FIRE);
                        return;
                    }
                }
                return;
            }
            case 3: {
                switch (pointer.type) {
                    case 0: {
                        ScreenBase.pressKey(ScreenBase.KEY_LEFT);
                        return;
                    }
                    case 1: {
                        ScreenBase.releaseKey(ScreenBase.KEY_LEFT);
                        return;
                    }
                }
                return;
            }
            case 4: {
                switch (pointer.type) {
                    case 0: {
                        ScreenBase.pressKey(ScreenBase.KEY_RIGHT);
                        return;
                    }
                    case 1: {
                        ScreenBase.releaseKey(ScreenBase.KEY_RIGHT);
                        return;
                    }
                }
                return;
            }
            case 5: {
                switch (pointer.type) {
                    case 0: {
                        ScreenBase.pressKey(ScreenBase.KEY_UP);
                        return;
                    }
                    case 1: {
                        ScreenBase.releaseKey(ScreenBase.KEY_UP);
                        return;
                    }
                }
                return;
            }
            case 6: {
                switch (pointer.type) {
                    case 0: {
                        ScreenBase.pressKey(ScreenBase.KEY_DOWN);
                        return;
                    }
                    case 1: {
                        ScreenBase.releaseKey(ScreenBase.KEY_DOWN);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Drains queued pointer events on the game thread, up to and including the first press. Each
     * event looks up the button, dispatches it, and clears the coordinates.
     */
    public final void processPointerEvents() {
        if (pointer == null) {
            return;
        }
        while (pointer.pending) {
            pointer.next();
            switch (pointer.type) {
                case 0: {
                    pressX = pointer.x;
                    pressY = pointer.y;
                    // Passing false with the byte 2 makes findButton use the hit test.
                    this.GetButtonPressed(pointer.x, pointer.y, false, (byte)2);
                    this.handlePressedButton();
                    GameCanvas.ReleaseButtonLock(pressedButton[4]);
                    break;
                }
                case 1: {
                    // The release goes to the button that the press hit, wherever the finger
                    // was lifted.
                    this.GetButtonPressed(pressX, pressY, false, (byte)2);
                    this.handlePressedButton();
                    // Reset only after handlePressedButton, which reads pointer.type to choose a
                    // release over a press.
                    pointer.type = -1;
                    break;
                }
                default: {
                    // Other event types are skipped without clearing the coordinates.
                    continue;
                }
            }
            pointer.x = -1;
            pointer.y = -1;
            // A press ends the frame's events, so a quick tap's release comes a frame later and
            // the scene sees the key.
            if (pointer.type == 0) {
                return;
            }
        }
    }

    private static void ReleaseButtonLock(int button) {
        pressedButton[4] = -1;
    }

    /**
     * Takes the waiting action, sets it back to -1 and then dispatches it; with -1 waiting it does
     * nothing.
     */
    private void handlePressedButton() {
        if (pressedButton[4] != -1) {
            int button = pressedButton[4];
            pressedButton[4] = -1;
            GameCanvas.HandleMenuButtons(button);
        }
    }

    /**
     * Maps the negative device codes -1 to -7 to letters whose char values (100 to 106) the key
     * switches test, and -8 to 888. Any other code returns 777, which the callers treat as
     * unmapped.
     */
    private static char scanCodeTable(int keyCode) {
        switch (keyCode) {
            case -1: {
                return 'i';
            }
            case -2: {
                return 'j';
            }
            case -3: {
                return 'g';
            }
            case -4: {
                return 'h';
            }
            case -5: {
                return 'f';
            }
            case -6: {
                return 'd';
            }
            case -7: {
                return 'e';
            }
            case -8: {
                return '\u0378';
            }
        }
        return '\u0309';
    }

    /**
     * Maps the digit, star and hash device codes (48 to 57, 42, 35) to 0 to 11. Every other code
     * gives -1, which sends the caller on to scanCodeTable.
     */
    private static int GetButtonCode(int keyCode) {
        switch (keyCode) {
            case 48: {
                return 0;
            }
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 3;
            }
            case 52: {
                return 4;
            }
            case 53: {
                return 5;
            }
            case 54: {
                return 6;
            }
            case 55: {
                return 7;
            }
            case 56: {
                return 8;
            }
            case 57: {
                return 9;
            }
            case 42: {
                return 10;
            }
            case 35: {
                return 11;
            }
        }
        return -1;
    }

    static {
        // These sizes fix the code ranges: 2 words of held bits for codes 0 to 127, 4 words of tap
        // bits for codes 0 to 255, and 15 buttons of 11 ints.
        keyBits = new long[]{0L, 0L};
        tapBits = new long[]{0L, 0L, 0L, 0L};
        slots = new int[165];
        pressedButton = new int[11];
        // No button action is waiting at start.
        GameCanvas.pressedButton[4] = -1;
        int index = 0;
        while (index < slots.length) {
            GameCanvas.slots[index] = -1;
            ++index;
        }
        pointer = new PointerInput();
    }
}
