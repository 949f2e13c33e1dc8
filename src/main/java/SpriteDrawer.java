import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws sprites, bitmap-font text and translucent fills. Sprites are regions of images: the
 * table "sprites.bin" gives, per sprite id, the image index and the x, y, width and height of the
 * region, and image n is the resource "img<n>.png". Images are loaded by index in sets, so a
 * scene loads only the images it draws; a sprite whose image is not loaded is skipped.
 */
public final class SpriteDrawer {
    /**
     * The Graphics of the current paint, set by GameCanvas before the scene paints.
     */
    public static Graphics graphics;
    /**
     * Per sprite id: image index (-1 for none), x, y, width, height.
     */
    public static short[][] spriteMap;
    /**
     * Per image index the loaded image in [0], or null while it is not loaded.
     */
    public static Image[][] frames;
    /**
     * Line heights of font 0 (table rows), font 1 (big) and font 2 (medium).
     */
    public static byte[] metrics = new byte[]{14, 22, 16};
    /**
     * Line count of the last drawWrappedText call.
     */
    public static int lineCount;
    /**
     * Dots of the loading screen, advanced by DerbyScreen.drawLoading.
     */
    public static int dotCount;
    private static boolean[] wanted;
    private static boolean keepCache;
    private static boolean loading;
    private static Image shadeRow;
    private static int shadeColour;
    /**
     * Set by setFadeIn(true): the time of the first paint of the fade, 0 until that paint, -1
     * when no fade runs.
     */
    private static long fadeStart = -1L;
    private static final int FADE_MILLIS = 600;

    /**
     * Reads the sprite table; runs in the GameCanvas constructor, before any scene class reads
     * the table in its static initialiser.
     */
    public static void init() {
        try {
            DataInputStream in = ResourceLoader.open("sprites.bin");
            int imageCount = in.readShort();
            int spriteCount = in.readShort();
            spriteMap = new short[spriteCount][5];
            for (int id = 0; id < spriteCount; ++id) {
                for (int field = 0; field < 5; ++field) {
                    SpriteDrawer.spriteMap[id][field] = in.readShort();
                }
            }
            in.close();
            frames = new Image[imageCount][];
            wanted = new boolean[imageCount];
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * True while loadPending is loading images; GameCanvas then paints the loading screen.
     */
    public static boolean isOverlayActive() {
        return loading;
    }

    /**
     * While set, images outside the current set are kept instead of being dropped.
     */
    public static void setKeepCache(boolean keep) {
        keepCache = keep;
    }

    /**
     * Called after each large allocation: drops the images outside the set unless the cache is
     * kept, takes the line heights of the fonts loaded so far and collects garbage.
     */
    public static void refreshCache() {
        if (!keepCache) {
            SpriteDrawer.dropUnwanted();
        }
        if (Main.defaultFont != null) {
            SpriteDrawer.metrics[1] = (byte) (Main.defaultFont.lineHeight + Main.defaultFont.lineGap);
        }
        if (Main.mediumFont != null) {
            SpriteDrawer.metrics[2] = (byte) (Main.mediumFont.lineHeight + Main.mediumFont.lineGap);
        }
        System.gc();
    }

    /**
     * Adds images to the set; loadPending loads them.
     */
    public static void loadSprites(short[] images) {
        for (int index = 0; index < images.length; ++index) {
            SpriteDrawer.wanted[images[index]] = true;
        }
    }

    /**
     * Replaces the set with these images; loadPending loads them.
     */
    public static void preloadSprites(short[] images) {
        for (int index = 0; index < wanted.length; ++index) {
            SpriteDrawer.wanted[index] = false;
        }
        SpriteDrawer.loadSprites(images);
    }

    /**
     * Loads every image of the set that is not loaded yet, repainting the loading screen after
     * each one. A missing image is left out. Images outside the set are dropped unless the cache
     * is kept.
     */
    public static void loadPending() {
        loading = true;
        if (!keepCache) {
            SpriteDrawer.dropUnwanted();
        }
        for (int index = 0; index < frames.length; ++index) {
            if (!wanted[index] || frames[index] != null) continue;
            try {
                DataInputStream in = ResourceLoader.open("img" + index + ".png");
                SpriteDrawer.frames[index] = new Image[]{Image.createImage(in)};
                in.close();
            }
            catch (Exception exception) {
                // a missing image is skipped when drawn
            }
            if (GameCanvas.canvas != null) {
                GameCanvas.canvas.repaint();
                GameCanvas.canvas.serviceRepaints();
            }
        }
        loading = false;
    }

    /**
     * With true, the screen comes up from black over FADE_MILLIS from its next paint, as the race
     * does when it starts; false cancels it.
     */
    public static void setFadeIn(boolean fade) {
        fadeStart = fade ? 0L : -1L;
    }

    /**
     * Darkens the painted frame while a fade-in runs; GameCanvas calls it after the scene paints.
     */
    public static void paintFade(Graphics g) {
        if (fadeStart < 0L) {
            return;
        }
        long now = System.currentTimeMillis();
        if (fadeStart == 0L) {
            fadeStart = now;
        }
        int left = FADE_MILLIS - (int) (now - fadeStart);
        if (left <= 0) {
            fadeStart = -1L;
            return;
        }
        SpriteDrawer.fillTranslucentRect(g, 0, 0, ScreenInfo.width(), ScreenInfo.height(), left * 255 / FADE_MILLIS << 24);
    }

    /**
     * Loads the images added to the set.
     */
    public static void flush() {
        SpriteDrawer.loadPending();
    }

    private static void dropUnwanted() {
        for (int index = 0; index < frames.length; ++index) {
            if (!wanted[index]) {
                SpriteDrawer.frames[index] = null;
            }
        }
    }

    /**
     * Draws a sprite on the stored Graphics with its top-left corner at x, y (anchor 0) and a
     * Sprite.TRANS_* transform; a sprite whose image is not loaded is skipped. A clip set before
     * the call applies to this sprite only.
     */
    public static void drawSprite(int id, int x, int y, int anchor, int transform) {
        short[] sprite = spriteMap[id];
        if (sprite[0] >= 0 && frames[sprite[0]] != null) {
            graphics.drawRegion(frames[sprite[0]][0], sprite[1], sprite[2], sprite[3], sprite[4], transform, x, y, anchor);
        }
        SpriteDrawer.openClip(graphics);
    }

    /**
     * Opens the clip to the whole screen again after a clipped drawing.
     */
    private static void openClip(Graphics g) {
        g.setClip(0, 0, ScreenInfo.width(), ScreenInfo.height());
    }

    private static BitmapFont font(int font) {
        return font == 1 ? Main.defaultFont : Main.mediumFont;
    }

    /**
     * Font 1 is the big font, font 2 the medium one; the anchor is handled as in
     * BitmapFont.drawString, except that with no vertical anchor y is the top of the text, as
     * for TOP. Nothing is drawn before the font is loaded.
     */
    public static void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
        BitmapFont bitmapFont = SpriteDrawer.font(font);
        if (bitmapFont == null) {
            return;
        }
        if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        bitmapFont.drawString(g, text, x, y, anchor);
    }

    /**
     * Text that slides in: x or y already include the offset, which is 0 once the text has
     * settled.
     */
    public static void drawTextOffset(Graphics g, int font, String text, int x, int y, int anchor, int offset) {
        SpriteDrawer.drawText(g, font, text, x, y, anchor);
    }

    /**
     * Word-wraps text to width and draws its first charCount characters (all of them for 0),
     * lineHeight apart (the font's own pitch for 0). Horizontal anchors place the lines within
     * x..x+width; VCENTER centres the block on the screen height from y, BOTTOM ends it at y.
     * A clip set before the call applies to this text only. Returns the line count of the whole
     * text, also kept in lineCount.
     */
    public static int drawWrappedText(Graphics g, String text, int x, int y, int width, int font, int lineHeight, int anchor, int charCount) {
        BitmapFont bitmapFont = SpriteDrawer.font(font);
        if (bitmapFont == null) {
            lineCount = 0;
            return 0;
        }
        short[][] lines = bitmapFont.wrapText(text, width);
        lineCount = lines.length;
        int pitch = lineHeight != 0 ? lineHeight : bitmapFont.lineHeight + bitmapFont.lineGap;
        int limit = charCount != 0 ? charCount : text.length();
        int blockHeight = lineCount == 1 ? bitmapFont.lineHeight : lineCount * pitch;
        int lineY = y;
        if ((anchor & 32) != 0) {
            lineY -= blockHeight;
        } else if ((anchor & 2) != 0) {
            lineY += bitmapFont.lineHeight + (ScreenInfo.height() - blockHeight >> 1);
        } else {
            lineY += bitmapFont.lineHeight;
        }
        int lineX = x;
        if ((anchor & 8) != 0) {
            lineX += width;
        } else if ((anchor & 1) != 0) {
            lineX += width / 2;
        }
        for (int line = 0; line < lineCount; ++line) {
            short[] shown = lines[line];
            if (shown[0] >= limit) break;
            if (shown[2] != 0) {
                // A line cut by the typewriter keeps the position of the whole line.
                bitmapFont.drawLine(g, text, lineX, lineY, anchor, shown[1] < limit ? shown : new short[]{shown[0], (short) (limit - 1), shown[2]});
            }
            lineY += pitch;
        }
        SpriteDrawer.openClip(g);
        return lineCount;
    }

    /**
     * Fills a rectangle with an ARGB colour, alpha in the top byte. The colour is drawn as an
     * image one row high, once per row: MicroEmulator's drawRGB writes the pixels without blending
     * or clipping, while drawImage blends and clips.
     */
    public static void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (shadeRow == null || shadeColour != argb || shadeRow.getWidth() != width) {
            int[] row = new int[width];
            for (int index = 0; index < width; ++index) {
                row[index] = argb;
            }
            shadeRow = Image.createRGBImage(row, width, 1, true);
            shadeColour = argb;
        }
        for (int line = 0; line < height; ++line) {
            g.drawImage(shadeRow, x, y + line, 20);
        }
    }

    public static void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());
    }
}
