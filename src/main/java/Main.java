/*
 * Runs the game as a MIDlet. The constructor creates the canvas and the first scene, and the first
 * startApp shows the canvas and starts a thread running the main loop in run. Each loop turn
 * handles queued touch input, checks orientation, applies pause and resume requests, swaps in the
 * scene returned by the previous update, updates it, keeps music going and repaints, then paces
 * itself to 20 frames a second. Suspension goes through suspendGame and resumeGame, which stop the
 * music and pause or resume the current scene. Around the loop sit resource loading, a cheat-code
 * recognizer fed by key taps, a two-byte settings record, and the mapping of game actions to key
 * bits.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import veldator.j2me.util.TileSet;

public class Main
extends MIDlet
implements Runnable {
    public static BitmapFont defaultFont;
    public static BitmapFont mediumFont;
    public static String[] texts;
    public static int frameCount;
    /**
     * Whole frames elapsed in the last loop turn, at least 1.
     */
    public static int elapsedTicks;
    static long currentTime;
    static long lastFrameTime;
    static int framesPerSecond;
    /**
     * Milliseconds per frame: 1000 / 20 = 50.
     */
    public static int frameDuration;
    static Display display;
    /**
     * When set, a loop turn that took over 1.5 seconds suspends the game.
     */
    public static boolean watchdogEnabled;
    /**
     * While paused, run skips updates and drawing. The loop changes paused only through
     * pauseRequested and resumeRequested, applied at the top of a portrait turn.
     */
    public static boolean paused;
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    public static boolean started;
    static boolean exitRequested;
    /**
     * While set, GameCanvas does not pass keys to the scene, though the key bits are still
     * updated.
     */
    static boolean inputBlocked;
    static int savedSetting;
    static final int[] sectionSizes;
    static final int sectionTotal;
    /**
     * Each row is one cheat: the key codes to tap after star and hash, here the 2 key four times
     * and the 3 key four times.
     */
    static final int[][] cheatCodes;
    /**
     * Cheat recognizer state: 0 idle, 1 star seen, 2 hash seen, 3 inside a code, 4 a code
     * completed.
     */
    static int cheatState;
    /**
     * cheatIndex is the row being matched, or -1 after a reset; cheatStep is the next position in
     * that row.
     */
    static int cheatIndex;
    static int cheatStep;
    public static Main instance;
    static String version;
    /**
     * Guards the scene swap in swapScene.
     */
    static Object lock;
    private static ScreenBase currentScene;
    /**
     * currentScene is the scene that is updated and painted; nextScene is what the last update
     * returned, and it becomes current at the next swapScene.
     */
    private static ScreenBase nextScene;
    static final String[] musicFiles;
    public static int[] musicLengths;
    /**
     * True while the game is suspended; updateMusic then stops sound instead of playing.
     */
    static boolean suspended;
    /**
     * Two bytes: the sound flag, then savedSetting.
     */
    static byte[] saveBuffer;
    private static RecordStore recordStore;
    static String dartSoundSetting;

    public static TileSet loadSprite(String name) {
        return Main.loadSprite(name, 0);
    }

    /**
     * Reads the whole resource into memory in 100-byte chunks and builds a TileSet from it. An
     * IOException is printed and null is returned. SpriteDrawer.refreshCache runs in either case.
     */
    public static TileSet loadSprite(String name, int mode) {
        TileSet sprite = null;
        try {
            DataInputStream dataInputStream = ResourceLoader.open(name);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] chunk = new byte[100];
            int read;
            while ((read = dataInputStream.read(chunk)) != -1) {
                byteArrayOutputStream.write(chunk, 0, read);
            }
            dataInputStream.close();
            sprite = new TileSet(byteArrayOutputStream.toByteArray(), mode, true);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        SpriteDrawer.refreshCache();
        return sprite;
    }

    static void resetCheatCode() {
        cheatState = 0;
        cheatIndex = -1;
    }

    /**
     * Advances the recognizer by one key press; GameCanvas.keyPressed calls it after setting that
     * press's tap bit. Any key that does not fit the expected step sends the state back to 0.
     * Example: star gives 1, hash gives 2, a first 2 matches row 0 and gives 3 with step 1, and
     * three more 2s reach step 4, the row length, giving 4.
     */
    static void readCheatKey() {
        switch (cheatState) {
            // State 4 is left on the next press, which is handled as in state 0.
            case 0: 
            case 4: {
                cheatState = 0;
                if (!GameCanvas.isKeyTapped(42, false)) break;
                cheatState = 1;
                break;
            }
            case 1: {
                cheatState = 0;
                if (!GameCanvas.isKeyTapped(35, false)) break;
                cheatState = 2;
                cheatStep = 0;
                break;
            }
            case 2: {
                cheatState = 0;
                // Rows are tried in order, and the first one whose first key is tapped is taken.
                for (int code = 0; code < cheatCodes.length; ++code) {
                    if (!GameCanvas.isKeyTapped(Main.cheatCodes[code][0], false)) continue;
                    cheatState = 3;
                    cheatIndex = code;
                    cheatStep = 1;
                    // debug trace, the text is never used
                    new StringBuffer().append("*** Cheat: CHEAT_ST_SPECIFIC #").append(String.valueOf(code))
                            .append(", 0").toString();
                    return;
                }
                break;
            }
            case 3: {
                cheatState = 0;
                if (!GameCanvas.isKeyTapped(Main.cheatCodes[cheatIndex][cheatStep], false)) break;
                cheatState = 3;
                new StringBuffer().append("*** Cheat: CHEAT_ST_SPECIFIC #").append(String.valueOf(cheatIndex)).append(", ")
                        .append(String.valueOf(cheatStep)).toString();
                if (++cheatStep < cheatCodes[cheatIndex].length) break;
                cheatState = 4;
                new StringBuffer().append("*** Cheat: CHEAT_ST_DETECTED #").append(String.valueOf(cheatIndex)).toString();
            }
        }
    }

    /**
     * Builds the canvas, which sets GameCanvas.canvas, and stores the first scene as nextScene.
     * currentScene stays null until run calls swapScene. ScreenInfo gets the same 240 by 348 size
     * the canvas draws.
     */
    public Main() {
        System.gc();
        instance = this;
        exitRequested = false;
        paused = false;
        pauseRequested = false;
        frameCount = 0;
        started = false;
        System.gc();
        dartSoundSetting = instance.getAppProperty("Switch-DartSound");
        if (dartSoundSetting != null) {
            dartSoundSetting.equals("false");
        }
        Main.resetCheatCode();
        new GameCanvas();
        ScreenInfo.setSize(240, 348);
        nextScene = ScreenBase.createFirst();
    }

    /**
     * The first call shows the canvas and starts the game thread; later calls, after a pauseApp,
     * resume the game.
     */
    public void startApp() {
        System.gc();
        if (!started) {
            started = true;
            display = Display.getDisplay(this);
            Main.display.setCurrent(GameCanvas.canvas);
            System.gc();
            new Thread(this).start();
            return;
        }
        Main.resumeGame();
    }

    public void pauseApp() {
        Main.suspendGame();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Saves settings and stops sound before destroying the MIDlet; exitRequested then ends the
     * loop in run. Any exception is swallowed.
     */
    final void quit() {
        try {
            Main.saveSettings();
            SoundPlayer.getInstance().stop();
            this.destroyApp(true);
            this.notifyDestroyed();
            exitRequested = true;
            instance = null;
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static ScreenBase getCurrentScene() {
        return currentScene;
    }

    /**
     * Enters the new scene before it becomes current and sets its time to the last frame time.
     * When next and current are the same scene, nothing happens.
     */
    public static void swapScene() {
        synchronized (lock) {
            if (currentScene != nextScene) {
                nextScene.enter();
                currentScene = nextScene;
                ScreenBase.setTime(lastFrameTime);
            }
        }
    }

    /**
     * Main loop on its own thread. The three music files are loaded and ScreenBase is initialised
     * before the first turn. The loop ends when exitRequested is set, either by quit or when an
     * update returns no next scene; an exception outside the scene update also ends it.
     */
    public void run() {
        try {
            version = instance.getAppProperty("MIDlet-Version");
        }
        catch (Exception exception) {
            // the default version string is kept
        }
        elapsedTicks = 1;
        lastFrameTime = System.currentTimeMillis();
        SoundPlayer.getInstance().load(musicFiles[0]);
        SoundPlayer.getInstance().load(musicFiles[1]);
        SoundPlayer.getInstance().load(musicFiles[2]);
        GameCanvas.pointer.reset();
        ScreenBase.initialize();
        try {
            while (!exitRequested) {
                GameCanvas.canvas.processPointerEvents();
                // Orientation is checked on every turn; landscape shows a splash and keeps the
                // game suspended.
                GameCanvas.landscape = GameCanvas.isLandscape(GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                if (GameCanvas.landscape) {
                    if (texts == null) {
                        // With no language chosen (-1), the table for language 0 is loaded and the
                        // language is set back to -1, so the choice stays open.
                        if (DerbyScreen.getLanguage() == -1) {
                            DerbyScreen.setLanguage((byte)0);
                            texts = DerbyScreen.loadStringTable(DerbyScreen.getLanguage());
                            DerbyScreen.setLanguage((byte)-1);
                        } else {
                            texts = DerbyScreen.loadStringTable(DerbyScreen.getLanguage());
                        }
                        if (Main.mediumFont == null) {
                            try {
                                DataInputStream dataInputStream = ResourceLoader.open("DDerby_mediumfont240.ajo");
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                byte[] chunk = new byte[100];
                                int read;
                                while ((read = dataInputStream.read(chunk)) != -1) {
                                    byteArrayOutputStream.write(chunk, 0, read);
                                }
                                dataInputStream.close();
                                mediumFont = new BitmapFont(byteArrayOutputStream.toByteArray(), 0);
                                SpriteDrawer.refreshCache();
                            }
                            catch (IOException iOException) {
                                iOException.printStackTrace();
                            }
                        }
                    }
                    GameCanvas.splashShown = true;
                    // Suspends the game on every landscape turn and paints at once, which draws
                    // the splash.
                    GameCanvas.canvas.hideNotify();
                    GameCanvas.canvas.repaint();
                    GameCanvas.canvas.serviceRepaints();
                }
                // Resumes once, when portrait returns.
                if (!GameCanvas.landscape && GameCanvas.splashShown) {
                    GameCanvas.splashShown = false;
                    GameCanvas.canvas.showNotify();
                }
                // Pause requests and scene swaps are applied only in portrait.
                if (!GameCanvas.landscape) {
                    if (pauseRequested) {
                        paused = true;
                        pauseRequested = false;
                    }
                    if (resumeRequested) {
                        paused = false;
                        resumeRequested = false;
                    }
                    Main.swapScene();
                }
                if (paused) {
                    SoundPlayer.getInstance().stop();
                } else {
                    if (currentScene != null) {
                        ScreenBase.setTime(lastFrameTime);
                        try {
                            // If the update throws, nextScene keeps its old value.
                            nextScene = currentScene.update();
                        }
                        catch (ArithmeticException arithmeticException) {
                            // a failing scene update skips this frame
                        }
                        catch (Exception exception) {
                            // a failing scene update skips this frame
                        }
                        // a quit in the update ends the loop before the destroyed MIDlet paints
                        if (exitRequested) break;
                    }
                    Main.updateMusic();
                    ++frameCount;
                    GameCanvas.canvas.repaint();
                    GameCanvas.canvas.serviceRepaints();
                }
                currentTime = System.currentTimeMillis();
                if (currentTime - lastFrameTime > 1500L && watchdogEnabled) {
                    elapsedTicks = 1;
                    Main.suspendGame();
                }
                // elapsedTicks counts whole 50 ms frames since lastFrameTime. With 120 ms elapsed
                // it is 2, and lastFrameTime moves on by 100 ms, keeping the 20 ms remainder. With
                // 30 ms elapsed it is 0, so the loop yields until 50 ms have passed and counts 1.
                elapsedTicks = (int)((currentTime - lastFrameTime) / frameDuration);
                if (elapsedTicks <= 0) {
                    elapsedTicks = 1;
                    while (System.currentTimeMillis() - lastFrameTime < frameDuration) {
                        Thread.yield();
                    }
                }
                lastFrameTime += elapsedTicks * frameDuration;
                // A null next scene ends the loop.
                if (nextScene != null) continue;
                exitRequested = true;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        GameCanvas.pointer.reset();
        instance = null;
    }

    /**
     * On each frame while not suspended, passes the current track and its length from musicLengths
     * to the player; -1 means no track. While suspended it stops the sound instead.
     */
    static void updateMusic() {
        if (!suspended) {
            SoundPlayer.getInstance();
            int track;
            if ((track = SoundPlayer.currentTrack) != -1) {
                SoundPlayer.getInstance().play(track, musicLengths[track]);
            }
        } else {
            SoundPlayer.getInstance().stop();
        }
    }

    /**
     * Does nothing while paused, since run already stops sound on every paused turn. Otherwise it
     * marks the game suspended, stops sound and pauses the scene.
     */
    static void suspendGame() {
        if (paused) {
            return;
        }
        suspended = true;
        SoundPlayer.getInstance().stop();
        if (currentScene != null) {
            currentScene.pause();
        }
    }

    /**
     * Clears suspended, so updateMusic plays again, and resumes the scene.
     */
    static void resumeGame() {
        suspended = false;
        if (currentScene != null) {
            currentScene.resume();
        }
    }

    /**
     * Opens the store with create set so that it exists, then closes and deletes it. A
     * RecordStoreException also returns true, counted as nothing left to delete; other exceptions
     * return false.
     */
    static boolean deleteRecordStore(String name) {
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore != null) {
                // a store that is still open cannot be deleted
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                recordStore = null;
            }
            return true;
        }
        catch (RecordStoreException recordStoreException) {
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Replaces the named store with a single record holding the first length bytes of saveBuffer.
     * It writes only if the deletion returned true.
     */
    static void saveRecord(String name, int length) {
        if (Main.deleteRecordStore(name)) {
            recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(name, true);
                // If the space is too small the store is closed empty; the old data is already
                // gone.
                if (length > recordStore.getSizeAvailable()) {
                    recordStore.closeRecordStore();
                    return;
                }
                recordStore.addRecord(saveBuffer, 0, length);
                recordStore.closeRecordStore();
            }
            catch (Exception exception) {
                // Closed first, as a store that is still open cannot be deleted.
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception closeException) {
                    // the store did not open
                }
                Main.deleteRecordStore(name);
            }
        }
    }

    /**
     * Record SYS holds the sound flag and savedSetting as one byte each; a savedSetting of -1 is
     * stored as the byte -1.
     */
    static void saveSettings() {
        Main.saveBuffer[0] = (byte)(DerbyScreen.soundOn ? 1 : 0);
        Main.saveBuffer[1] = (byte)savedSetting;
        Main.saveRecord("SYS", 2);
    }

    /**
     * Maps actions to key state. Actions 0 to 3 (up, down, left, right) test the digit tap (50,
     * 56, 52, 54) or the held game-action bit (1, 6, 2, 5). Action 4 is soft key 0 or a tap of 5,
     * action 5 is soft key 1, action 6 is the held fire bit or a tap of 5, and actions 7 to 10 are
     * taps of 7, 9, 1 and 3. Any other value gives false.
     */
    static boolean isActionPressed(int action, boolean consume) {
        boolean pressed;
        switch (action) {
            case 0: {
                // The || stops at the first source found, so with consume only that source is
                // cleared: a tapped 2 is cleared while the held up bit stays set.
                return GameCanvas.isKeyTapped(50, consume) || GameCanvas.isKeyHeld(1, consume);
            }
            case 1: {
                return GameCanvas.isKeyTapped(56, consume) || GameCanvas.isKeyHeld(6, consume);
            }
            case 2: {
                return GameCanvas.isKeyTapped(52, consume) || GameCanvas.isKeyHeld(2, consume);
            }
            case 3: {
                return GameCanvas.isKeyTapped(54, consume) || GameCanvas.isKeyHeld(5, consume);
            }
            case 4: {
                // The soft-key flag is cleared when read, whatever consume says.
                return GameCanvas.consumeSoftKey(0) || GameCanvas.isKeyTapped(53, consume);
            }
            case 5: {
                pressed = GameCanvas.consumeSoftKey(1);
                break;
            }
            case 6: {
                return GameCanvas.isKeyHeld(8, consume) || GameCanvas.isKeyTapped(53, consume);
            }
            case 7: {
                pressed = GameCanvas.isKeyTapped(55, consume);
                break;
            }
            case 8: {
                pressed = GameCanvas.isKeyTapped(57, consume);
                break;
            }
            case 9: {
                pressed = GameCanvas.isKeyTapped(49, consume);
                break;
            }
            case 10: {
                pressed = GameCanvas.isKeyTapped(51, consume);
                break;
            }
            default: {
                pressed = false;
            }
        }
        return pressed;
    }

    static {
        // leftover values that are never read
        (new String[1])[0] = "/lng";
        texts = null;
        frameCount = 0;
        currentTime = 0L;
        lastFrameTime = 0L;
        framesPerSecond = 20;
        frameDuration = 1000 / framesPerSecond;
        watchdogEnabled = false;
        exitRequested = false;
        inputBlocked = false;
        savedSetting = -1;
        sectionSizes = new int[]{115, 236, 178};
        // 115 + 236 + 178 = 529.
        sectionTotal = Main.sectionSizes[0] + Main.sectionSizes[1] + Main.sectionSizes[2];
        int[] sectionOffsets = new int[]{0, 115, 351};
        cheatCodes = new int[][]{{50, 50, 50, 50}, {51, 51, 51, 51}};
        version = "x.x.x";
        lock = new Object();
        currentScene = null;
        nextScene = null;
        musicFiles = new String[]{"ingame.mid", "ppal.mid", "explosion_1.mid"};
        // Lengths passed to SoundPlayer.play by track index, parallel to musicFiles.
        musicLengths = new int[]{19000, 100000, 2000};
        saveBuffer = new byte[2];
        recordStore = null;
    }
}
