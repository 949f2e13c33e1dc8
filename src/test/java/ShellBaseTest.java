import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Helpers shared by the shell tests (abstract, so Surefire runs no tests from it): what the
 * emulated screen shows, turning the emulated screen, touch taps repeated until they act, and the
 * first-start screen's sound switch.
 */
public abstract class ShellBaseTest extends GameHarness {
    /**
     * Runs the task on the emulator's event thread, between two paints of the canvas, waits for
     * it and passes on its failure.
     */
    static void betweenPaints(final Runnable task) {
        final boolean[] done = new boolean[1];
        final Throwable[] failure = new Throwable[1];
        Display.getDisplay(Main.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        long end = deadline(5000L);
        synchronized (done) {
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (!done[0]) {
            throw new AssertionError("the event thread did not run the task");
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** The pixels (RGB, no alpha) of the last frame the emulator's display shows, 240x348. */
    static int[] screen() {
        final Image display = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        final int[] pixels = new int[240 * 348];
        betweenPaints(new Runnable() {
            public void run() {
                display.getRGB(pixels, 0, 240, 0, 0, 240, 348);
            }
        });
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** The title's sprite 328 is on screen at its place, in the colour of its image. */
    static boolean titleSpriteShown() {
        short[] sprite = SpriteDrawer.spriteMap[328];
        Image image = SpriteDrawer.frames[sprite[0]] == null ? null : SpriteDrawer.frames[sprite[0]][0];
        if (image == null || DerbyScreen.currentState != 1) {
            return false;
        }
        int[] colour = new int[1];
        image.getRGB(colour, 0, 1, sprite[1] + sprite[3] / 2, sprite[2] + sprite[4] / 2, 1, 1);
        // drawn centred at y = 348/8 + 348/16 = 64
        return screen()[(64 + sprite[4] / 2) * 240 + 120] == (colour[0] & 0xFFFFFF);
    }

    /**
     * Resizes the emulated display as MicroEmulator's own window does when it is resized: new
     * display rectangle, then sizeChanged to the current displayable.
     */
    static void turnScreen(int width, int height) {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    /** Taps again every few frames until the condition holds. */
    static void tapUntil(int x, int y, String what, Condition condition) {
        long end = deadline(15000L);
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out tapping " + x + "," + y + " for " + what);
            }
            tap(x, y);
            frames(3);
        }
    }

    /** On the first-start screen: down to the sound row, then left turns sound on. */
    static void soundOnAtFirstStart() {
        pressUntil(DOWN, "the sound row", new Condition() {
            public boolean holds() {
                return intField("startupCursor") == 1;
            }
        });
        pressUntil(LEFT, "sound on", new Condition() {
            public boolean holds() {
                return DerbyScreen.soundOn;
            }
        });
    }

    static Condition track(final int track) {
        return new Condition() {
            public boolean holds() {
                return SoundPlayer.currentTrack == track;
            }
        };
    }
}
