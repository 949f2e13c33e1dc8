/*
 * AjoGen: one-off generator of the .ajo resources in src/main/resources.
 * It renders DejaVu Sans Condensed Bold (Debian package fonts-dejavu-extra, Bitstream Vera
 * licence) with Java AWT into the bitmap fonts DDerby_bigfont240.ajo and DDerby_mediumfont240.ajo
 * (white anti-aliased glyphs on transparent, chars 32..126 and 160..255), and it writes the blank
 * one-colour placeholder sheets menu.ajo, arrow.ajo, DDerby_menuicons240.ajo,
 * DDerby_carselect240.ajo and presenter.ajo.
 * All files use the PNG-chunk form of veldator.j2me.util.TileSet (format byte < 0): one RGBA
 * PNG per tile, cut into a shared header (signature + IHDR), one IDAT chunk per tile and IEND.
 * A font puts its glyph table in TileSet's skipped "scan" block, where BitmapFont reads it.
 * Run from the repository root: java -Djava.awt.headless=true tools/AjoGen.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class AjoGen {
    static final String OUT = "src/main/resources/";
    static final String TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf";

    public static void main(String[] args) throws Exception {
        font("DDerby_bigfont240.ajo", 16f);
        font("DDerby_mediumfont240.ajo", 11f);
        // Sheets: per frame {w, h, dx, dy}, per animation {frame, duration (10 ms units), ...}.
        // menu.ajo (shop): anim 0 item bar, 1 cursor (frame 1 width = icon pitch), 2 left hint,
        // 3 bottom panel (frame 10, drawn at its top-left), 4..10 category icons, 11 right hint,
        // 12 up hint, 13 down hint; icons and hints are centred on the point drawn at.
        int[][] menuFrames = {{220, 16, -110, -16}, {36, 36, -18, -18}, {8, 12, -66, -6},
                {32, 32, -16, -16}, {32, 32, -16, -16}, {32, 32, -16, -16}, {32, 32, -16, -16},
                {32, 32, -16, -16}, {32, 32, -16, -16}, {32, 32, -16, -16}, {240, 168, 0, 0},
                {8, 12, 58, -6}, {12, 8, -6, -28}, {12, 8, -6, 20}};
        int[] menuAnimFrame = {0, 1, 2, 10, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13};
        int[][] menuAnims = new int[14][];
        for (int i = 0; i < 14; i++) menuAnims[i] = new int[]{menuAnimFrame[i], 10};
        sheet("menu.ajo", 0xA0304878, menuFrames, menuAnims);
        // arrow.ajo: 0 left and 1 right of the title icon row (drawn at the screen centre), 2 up, 3 down.
        sheet("arrow.ajo", 0xFFE0B020, new int[][]{{16, 16, -112, -8}, {16, 16, 96, -8},
                {16, 12, -8, -6}, {16, 12, -8, -6}}, new int[][]{{0, 10}, {1, 10}, {2, 10}, {3, 10}});
        // DDerby_menuicons240.ajo: 7 title entries, plain at 2n (40x40), highlighted at 2n+1 (48x48).
        int[][] iconFrames = new int[14][];
        int[][] iconAnims = new int[14][];
        for (int i = 0; i < 14; i++) {
            int s = i % 2 == 0 ? 40 : 48;
            iconFrames[i] = new int[]{s, s, -s / 2, -s / 2};
            iconAnims[i] = new int[]{i, 10};
        }
        sheet("DDerby_menuicons240.ajo", 0xFF3C64A0, iconFrames, iconAnims);
        // DDerby_carselect240.ajo: 5 cars, centred 104x60.
        int[][] carFrames = new int[5][];
        int[][] carAnims = new int[5][];
        for (int i = 0; i < 5; i++) {
            carFrames[i] = new int[]{104, 60, -52, -30};
            carAnims[i] = new int[]{i, 10};
        }
        sheet("DDerby_carselect240.ajo", 0xFF8C5A3C, carFrames, carAnims);
        // presenter.ajo: 5 animations of 2 frames, 64x96 standing on the point drawn at; anims 1
        // and 3 are played once (non-looping, 2 x 400 ms) and then drawAnimated returns -1.
        int[][] presFrames = new int[10][];
        int[][] presAnims = new int[5][];
        for (int i = 0; i < 10; i++) presFrames[i] = new int[]{64, 96, -32, -96};
        for (int a = 0; a < 5; a++) {
            int d = (a == 1 || a == 3) ? 40 : 50;
            presAnims[a] = new int[]{2 * a, d, 2 * a + 1, d};
        }
        sheet("presenter.ajo", 0xFF5A8C5A, presFrames, presAnims);
    }

    static void font(String name, float size) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(TTF)).deriveFont(size);
        Graphics2D g0 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g0.setFont(f);
        FontMetrics fm = g0.getFontMetrics();
        int ascent = fm.getAscent(), descent = fm.getDescent(), pad = 8;
        int n = 95 + 96;
        BufferedImage[] tiles = new BufferedImage[n];
        int[][] frames = new int[n][];
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            char c = (char) (i < 95 ? 32 + i : 160 + i - 95);
            chars[i] = c;
            int adv = fm.charWidth(c);
            int w = adv + 2 * pad, h = ascent + descent + 2 * pad;
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), pad, pad + ascent);
            // Tile = the advance cell widened by any ink outside it, cut to the inked rows.
            int x0 = pad, x1 = pad + Math.max(adv, 1), y0 = h, y1 = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if ((im.getRGB(x, y) >>> 24) != 0) {
                        x0 = Math.min(x0, x);
                        x1 = Math.max(x1, x + 1);
                        y0 = Math.min(y0, y);
                        y1 = Math.max(y1, y + 1);
                    }
                }
            }
            if (y1 == 0) { // blank glyph (space, no-break space): one transparent row
                y0 = pad + ascent - 1;
                y1 = y0 + 1;
            }
            tiles[i] = im.getSubimage(x0, y0, x1 - x0, y1 - y0);
            frames[i] = new int[]{x1 - x0, y1 - y0, x0 - pad, y0 - pad - ascent};
        }
        // Glyph table: lineHeight (ascent), lineGap (descent), charSpacing, spaceWidth, count, (char, frame)*.
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        t.writeByte(ascent);
        t.writeByte(descent);
        t.writeByte(0);
        t.writeByte(fm.charWidth(' '));
        t.writeShort(n);
        for (int i = 0; i < n; i++) {
            t.writeChar(chars[i]);
            t.writeShort(i);
        }
        write(name, table.toByteArray(), tiles, frames, new int[0][]);
        System.out.println(name + ": lineHeight " + ascent + ", lineGap " + descent + ", space "
                + fm.charWidth(' ') + ", " + n + " glyphs");
    }

    static void sheet(String name, int argb, int[][] frames, int[][] anims) throws IOException {
        BufferedImage[] tiles = new BufferedImage[frames.length];
        for (int i = 0; i < frames.length; i++) {
            tiles[i] = new BufferedImage(frames[i][0], frames[i][1], BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < frames[i][1]; y++)
                for (int x = 0; x < frames[i][0]; x++) tiles[i].setRGB(x, y, argb);
        }
        write(name, null, tiles, frames, anims);
    }

    // Frame i is tile i with one entry at (dx, dy); anims hold (frame, duration) pairs.
    static void write(String name, byte[] table, BufferedImage[] tiles, int[][] frames, int[][] anims)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(0);        // unused
        o.writeByte(-1);       // format < 0: PNG chunks
        o.writeByte(0);        // flags: no boxes
        o.writeBoolean(table != null);
        if (table != null) o.write(table); // skipped by TileSet: 4 bytes, short n, n * 4 bytes
        o.writeShort(tiles.length);
        byte[][] idat = new byte[tiles.length][];
        int maxChunk = 0;
        for (int i = 0; i < tiles.length; i++) {
            int w = tiles[i].getWidth(), h = tiles[i].getHeight();
            o.writeByte((w >> 8 & 15) << 4 | (h >> 8 & 15));
            o.writeByte(w);
            o.writeByte(h);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int p = tiles[i].getRGB(x, y);
                    z.write(p >> 16);
                    z.write(p >> 8);
                    z.write(p);
                    z.write(p >>> 24);
                }
            }
            z.close();
            idat[i] = chunk("IDAT", raw.toByteArray());
            maxChunk = Math.max(maxChunk, idat[i].length);
        }
        o.writeByte(1);        // one palette set, empty (RGBA PNG needs no PLTE)
        o.writeInt(0);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // IHDR: size patched per tile by TileSet; 8-bit RGBA, no interlace.
        head.write(chunk("IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0}));
        o.writeInt(head.size());
        o.write(head.toByteArray());
        byte[] end = chunk("IEND", new byte[0]);
        o.writeInt(end.length);
        o.write(end);
        o.writeInt(maxChunk);
        for (int i = 0; i < tiles.length; i++) {
            o.writeInt(idat[i].length);
            o.write(idat[i]);
        }
        o.writeShort(frames.length); // frames: cumulative entry counts, then 4-byte entries
        for (int i = 0; i < frames.length; i++) o.writeShort(i + 1);
        for (int i = 0; i < frames.length; i++) {
            int dx = frames[i][2] & 1023, dy = frames[i][3] & 1023;
            o.writeByte((i >> 8 & 1) << 7 | (dx >> 8) << 5 | (dy >> 8) << 3);
            o.writeByte(i);
            o.writeByte(dx);
            o.writeByte(dy);
        }
        o.writeShort(anims.length); // animations: cumulative pair counts, then (frame, duration)
        int pairs = 0;
        for (int i = 0; i < anims.length; i++) {
            pairs += anims[i].length / 2;
            o.writeShort(pairs);
        }
        for (int i = 0; i < anims.length; i++)
            for (int j = 0; j < anims[i].length; j++) o.writeByte(anims[i][j]);
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(bytes.toByteArray());
        out.close();
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(b.toByteArray(), 4, 4 + data.length);
        d.writeInt((int) crc.getValue());
        return b.toByteArray();
    }
}
