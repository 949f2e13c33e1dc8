/*
 * Draws text using glyph images from a TileSet built over the same font bytes, reading the font
 * metrics and a character-to-frame table from the byte stream. The table is sorted by character so
 * findGlyphIndex can binary-search it, and a parallel widths table is filled from the sheet's
 * frame widths. drawString lays out a single line, while paragraphs pass through wrapLines, which
 * returns {first index, last index, pixel width} triples. drawWrappedLines or drawLines then
 * render those triples. The wrap result is cached per instance, and the string-to-char-array cache
 * is static, so it is shared by every font.
 */
package veldator.j2me.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
* Bitmap font.
*/
public final class BitmapFont {
    /**
     * Holds the glyph images; frames are selected by the values in glyphs.
     */
    private TileSet spritesheet;
    /**
     * Sorted by parse, and kept parallel to glyphs and widths by index.
     */
    private char[] chars;
    private short[] glyphs;
    private short[] widths;
    public int ascent;
    public int descent;
    private int spacing;
    private int spaceWidth;
    private static char[] cachedChars;
    private static String cachedString;
    private Vector lines = new Vector();
    /**
     * The last result of wrapLines, reused only while cachedText and cachedWidth match.
     */
    private short[][] cachedLines;
    private char[] cachedText;
    private int cachedWidth;

    public BitmapFont(byte[] fontBytes, int length) {
        spritesheet = new TileSet(fontBytes, 0, true);
        parse(fontBytes);
    }

    /**
     * Any exception is printed and not rethrown, so a malformed font leaves the object partly
     * built.
     */
    private void parse(byte[] fontBytes) {
        try {
            ByteArrayInputStream byteRead = new ByteArrayInputStream(fontBytes);
            DataInputStream dataRead = new DataInputStream(byteRead);
            // Skips a 4-byte header before the metrics.
            dataRead.skipBytes(4);
            readFontData(dataRead);
            
            // Build Sorted Tables
            sortGlyphs(0, chars.length - 1);
            // Build widths table
            widths = new short[glyphs.length];
            for (int i = 0; i < glyphs.length; i++) {
                // Widths are copied after sorting, so they line up with the sorted chars.
                widths[i] = (short)spritesheet.getFrameWidth(glyphs[i]);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Reads four signed bytes of metrics and a short count, then count pairs of a big-endian char
     * and a short frame index, following DataInputStream's byte order.
     */
    private void readFontData(DataInputStream font) throws IOException {
        ascent = font.readByte();
        descent = font.readByte();
        spacing = font.readByte();
        spaceWidth = font.readByte();
        int numGlyphs = font.readShort();
        chars = new char[numGlyphs];
        glyphs = new short[numGlyphs];
        for (int i = 0; i < numGlyphs; i++) {
            chars[i] = font.readChar();
            glyphs[i] = font.readShort();
        }
    }

    /**
     * Quicksort over chars[First..Last] that swaps glyphs in step with chars, so each character
     * keeps its frame; findGlyphIndex depends on this order.
     */
    private void sortGlyphs(int First, int Last) {
        int Left = First;
        int Right = Last;
        char Pivot = chars[(First + Last) / 2];
        do {
            while (chars[Left] < Pivot && Left < Last) {
                Left++;
            }
            while (Pivot < chars[Right] && Right > First) {
                Right--;
            }
            if (Left <= Right) {
                char glyphChar = chars[Left];
                short glyphValue = glyphs[Left];
                chars[Left] = chars[Right];
                glyphs[Left] = glyphs[Right];
                chars[Right] = glyphChar;
                glyphs[Right] = glyphValue;
                Left++;
                Right--;
            }
        } while(Left <= Right);
        if (First < Right) {
            sortGlyphs(First, Right);
        }
        if (Left < Last) {
            sortGlyphs(Left, Last);
        }
    }

    public final short[][] drawParagraph(Graphics g, String str, int x, int y, int width, int numLines, int align) {
        char[] text;
        // Reusing the cached array keeps the array identity stable, which is what lets wrapLines
        // hit its cache for an unchanged string.
        if (cachedString != null && cachedString.equals(str)) text = cachedChars;
        else {
            text = str.toCharArray();
            cachedChars = text;
            cachedString = str;
        }
        short[][] result = wrapLines(text, width);
        // The value passed in as numLines reaches drawWrappedLines as its height in pixels.
        return drawWrappedLines(g, text, x, y, width, numLines, align, result);
    }

    public final int drawString(Graphics g, String str, int x, int y, int align) {
        char[] text = str.toCharArray();
        // y is used as the baseline: TOP moves it down by ascent, and BOTTOM moves it up by
        // descent.
        if ((align & g.TOP) != 0) y += ascent;
        else if ((align & g.BOTTOM) != 0) y -= descent;
        else if ((align & g.VCENTER) != 0) y += ascent / 2;
        
        int width = 0;
        if ((align & g.RIGHT) != 0) {
            width = measure(text);
            x -= width;
        }
        else if ((align & g.HCENTER) != 0) {
            width = measure(text);
            x -= width / 2;
        }

        // Width stays 0 for left alignment, and this branch returns the drawn advance including
        // one trailing spacing; aligned text returns measure's width, which has none.
        if (width == 0) {
            int lengthchar = 0;
            for (int i = 0; i < text.length; i++) {
                lengthchar += drawChar(g, text[i], x + lengthchar, y) + spacing;
            }
            return lengthchar;
        }
        for (int i = 0; i < text.length; i++) {
            x += drawChar(g,text[i], x, y) + spacing;
        }
        return width;
    }

    public final void drawLines(Graphics g, char[] text, short[][] wrappedLines, int x, int y, int width, int height, int from, int limit) {
        // Clamp the end of the line range to render
        int end = from + limit;
        // Clamps so that a from+limit past the end draws only the lines that exist.
        if (end > wrappedLines.length) end = wrappedLines.length;
        y += this.ascent;
        for (int i = from; i < end; i++) {
            // Lines of zero width, such as blank lines, are skipped but still advance y.
            if (wrappedLines[i][2] != 0) {
                // 17 is Graphics.HCENTER|TOP, so drawLine centres each line on x + width/2.
                drawLine(g, text, x + width / 2, y, 17, wrappedLines[i]);
            }
            y += (descent + this.ascent);
        }
    }

    public final short[][] drawWrappedLines(Graphics g, char[] text, int x, int y, int width, int height, int align, short[][] wrapped) {
        // Adjust the number of lines needed
        int numLines = height / this.ascent;
        if (numLines > 1 && height % this.ascent != 0) {
            numLines--;
        }
        if (wrapped.length < numLines) {
            numLines = wrapped.length;
        }
        int heightCalculated;
        // A single line needs only ascent, but each line after the first also adds descent as line
        // gap.
        if (numLines == 1) heightCalculated = this.ascent * numLines;
        else {
            heightCalculated = (descent + this.ascent) * numLines;
        }
        // Apply vertical alignment
        if ((align & g.BOTTOM) != 0) {
            y -= heightCalculated;
        } else if ((align & g.VCENTER) != 0) {
            // Centres the block within height and then adds ascent to reach the first baseline.
            y += this.ascent + ((height-heightCalculated) >> 1);
        } else {
            y += this.ascent;
        }
        // Apply horizontal alignment
        if ((align & g.RIGHT) != 0) x += width;
        else if ((align & g.HCENTER) != 0) x += width / 2;
        // Render the wrapped lines.
        for (int i = 0; i < numLines; i++) {
            if (wrapped[i][2] != 0) {
                drawLine(g, text, x, y, align, wrapped[i]);
            }
            y += (descent + this.ascent);
        }
        return wrapped;
    }

    /**
     * Draws text[line[0]] through text[line[1]] inclusive, and uses line[2] as the pixel width for
     * alignment.
     */
    public final void drawLine(Graphics g, char[] text, int x, int y, int align, short[] line) {
        // Apply horizontal alignment
        if ((align & g.RIGHT) != 0) x -= line[2];
        else if ((align & g.HCENTER) != 0) x -= line[2] / 2;
        // Render the line.
        for (int i = line[0]; i < line[1] + 1; i++) {
            x += drawChar(g, text[i], x, y) + spacing;
        }
    }

    public final int drawChar(Graphics g, char c, int x, int y) {
    	// A space advances by spaceWidth without drawing, and a character not in the font draws
    	// nothing and returns 0.
    	if (c == ' ') return spaceWidth;
        int index = findGlyphIndex(c, 0, chars.length-1);
    	if (index == -1) return 0;
        spritesheet.drawFrame(g, glyphs[index], x, y, 0);
        return widths[index];
    }

    /**
     * Splits text into words ending at '\n', ' ', '/' or '.'; a '/' or '.' stays with its word,
     * while a space or newline does not.
     */
    public final short[][] wrapLines(char[] text, int width)
    {
        // Char arrays compare by identity here, so the cache hits only when the same array is
        // passed with the same width.
        if (cachedText != null && cachedText.length == text.length && cachedText.equals(text) && cachedWidth == width) {
            return cachedLines;
        }
        lines.removeAllElements();
        int i = 0;
        short[] line = new short[3];
        line[0] = 0;
        line[1] = 0;
        line[2] = 0;
        boolean forcewrap = false;
        while (i < text.length) {
            int wordwidth = 0;
            while (i < text.length && text[i] != '\n' && text[i] != ' ' && text[i] != '/' && text[i] != '.') {
                // Each character adds its width plus spacing, so the word total carries one
                // trailing spacing.
                wordwidth += charWidth(text[i]) + spacing;
                i++;
            }
            boolean endsAtMark = false;
            int markWidth = 0; // width of a trailing '/' or '.'
            if (i < text.length && (text[i] == '/' || text[i] == '.')) {
                markWidth = charWidth(text[i]);
                endsAtMark = true;
            }
            // The first word on a line is always placed, even if it is wider than width.
            if (line[2] == 0) {
                line[1] = (short)(endsAtMark ? i : i - 1);
                line[2] += wordwidth + markWidth;
            }
            else if (line[2] + spaceWidth + spacing + wordwidth < width) {
                line[1] = (short)(endsAtMark ? i : i - 1);
                line[2] += spaceWidth + spacing + wordwidth + markWidth;
            } else {
                lines.addElement(line);
                line = new short[3];
                // The new line starts 2 after the previous end, skipping the separator; after a
                // mark the end index is the mark itself, so it starts 1 after.
                line[0] = (short)(((short[])lines.elementAt(lines.size() - 1))[1] + (forcewrap ? 1 : 2));
                line[1] = (short)(endsAtMark ? i : i - 1);
                line[2] = (short)(wordwidth + markWidth);
            }
            if (i < text.length && text[i] == '\n') {
                lines.addElement(line);
                line = new short[3];
                // After a newline the next line starts just past it with width 0, and a second
                // newline therefore yields an empty line.
                line[0] = (short)(i + 1);
                line[1] = (short)(i + 1);
                line[2] = 0;
            }
            i++;
            forcewrap = endsAtMark;
        }

        // Clamps the final line's indices into the text, including text that ends with a newline.
        if (line[0] > text.length-1) line[0] = (short)(text.length-1);
        if (line[1] > text.length-1) line[1] = (short)(text.length-1);
        if (line[0] < 0) line[0] = 0;
        if (line[1] < 0) line[1] = 0;
        lines.addElement(line);
        
        short[][] results = new short[lines.size()][];
        for (i = 0; i < lines.size(); i++) {
            short[] wrapped = (short[])lines.elementAt(i);
            results[i] = new short[3];
            results[i][0] = wrapped[0];
            results[i][1] = wrapped[1];
            // Removes the trailing spacing from each width; for widths 5 and 6 with spacing 1, the
            // stored 13 becomes 12.
            results[i][2] = wrapped[2] >= spacing ? (short)(wrapped[2] - spacing) : (short)0;
        }
        cachedText = text;
        cachedWidth = width;
        cachedLines = results;
        return results;
    }

    private int measure(char[] text) {
        if (text.length < 1) return 0;
        // Spacing goes only between characters: for "ab" with widths 5 and 6 and spacing 1, the
        // result is 5 + 1 + 6 = 12.
        int lengthchar = charWidth(text[0]);
        for (int i = 1; i < text.length; i++) {
            lengthchar += charWidth(text[i]) + spacing;
        }
        return lengthchar;
    }

    public final int charWidth(char c) {
        if (c == ' ') return spaceWidth;
        // Get glyph index
        int index = findGlyphIndex(c, 0, chars.length - 1);
        if (index < 0) return 0;
        // Return glyph width
        return widths[index];
    }

    /**
     * Binary search over the sorted chars in [from, to]; returns -1 when ch is absent.
     */
    private int findGlyphIndex(char ch, int from, int to) {
        while(to >= from) {
            int i = (from + to) / 2;
            if(chars[i] == ch) return i;
            if(ch < chars[i]) to = i - 1;
            else from = i + 1;
        }
        return -1;
    }
}
