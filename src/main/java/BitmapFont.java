/*
 * Loads a bitmap font from a byte array, draws single strings, and draws word-wrapped text blocks
 * using Graphics-style anchor bits. The header's metrics and its char-to-frame pairs are read into
 * two parallel arrays. These are sorted together by char so that findGlyphIndex can binary-search
 * them, and each glyph's width is cached from the tile set. Drawing and measuring both resolve
 * characters through that search, with space handled separately. wrapText produces the line table
 * that drawLines and drawLine consume.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.util.TileSet;

public final class BitmapFont
{
	/**
	 * Glyph frames are read from this tile set, so it must exist before load runs buildWidths.
	 */
	TileSet sheet;
	public int charSpacing;
	public int lineHeight;
	public int lineGap;
	public int spaceWidth;
	/**
	 * Parallel to chars: glyphFrames[i] is the tile frame drawn for chars[i], and the two arrays
	 * are always swapped together.
	 */
	private short[] glyphFrames;
	public char[] chars;
	public int[] glyphWidths;
	/**
	 * X position just past the last glyph drawn by drawString, including one trailing charSpacing.
	 */
	public int penX;

	public BitmapFont(byte[] data, int imageIndex)
	{
		this.sheet = new TileSet(data, imageIndex, true);
		this.load(data);
	}

	private void load(byte[] data)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The first 4 bytes are skipped before the font header is read.
			in.skipBytes(4);
			this.readHeader(in);
			this.buildWidths();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void readHeader(DataInputStream in) throws IOException
	{
		// The header holds four signed bytes for the metrics, then a short count, then count pairs
		// of a char and a short frame index.
		this.lineHeight = in.readByte();
		this.lineGap = in.readByte();
		this.charSpacing = in.readByte();
		this.spaceWidth = in.readByte();
		short count = in.readShort();
		this.chars = new char[count];
		this.glyphFrames = new short[count];

		for(int index = 0; index < count; ++index)
		{
			this.chars[index] = in.readChar();
			this.glyphFrames[index] = in.readShort();
		}

	}

	private void buildWidths()
	{
		// Sorting must happen before widths are cached so that glyphWidths lines up with the
		// sorted order.
		this.sortGlyphs(0, this.chars.length - 1);
		this.glyphWidths = new int[this.chars.length];

		for(int index = 0; index < glyphWidths.length; ++index)
		{
			this.glyphWidths[index] = this.sheet.getFrameWidth(glyphFrames[index]);
		}

	}

	/**
	 * Quicksort of chars between low and high, both inclusive, moving glyphFrames in step so each
	 * char keeps its frame.
	 */
	private void sortGlyphs(int low, int high)
	{
		int left = low;
		int right = high;
		char pivot = this.chars[(low + high) / 2];

		while(true)
		{
			if(this.chars[left] >= pivot || left >= high)
			{
				while(pivot < this.chars[right] && right > low)
				{
					--right;
				}

				if(left <= right)
				{
					char swapChar = this.chars[left];
					short swapFrame = this.glyphFrames[left];
					this.chars[left] = this.chars[right];
					this.glyphFrames[left] = this.glyphFrames[right];
					this.chars[right] = swapChar;
					this.glyphFrames[right] = swapFrame;
					++left;
					--right;
				}

				// Once the indices cross, the left part [low, right] and the right part [left,
				// high] are sorted recursively.
				if(left > right)
				{
					if(low < right)
					{
						this.sortGlyphs(low, right);
					}

					if(left < high)
					{
						this.sortGlyphs(left, high);
					}

					return;
				}
			}
			else
			{
				++left;
			}
		}
	}

	public final short[][] drawWrapped(Graphics g, String text, int x, int y, int width, int height, int anchor)
	{
		short[][] lines = this.wrapText(text, width);
		this.drawLines(g, text, x, y, width, height, anchor, lines);
		return lines;
	}

	/**
	 * Anchor bits follow Graphics: 16 TOP, 32 BOTTOM, 2 VCENTER, 8 RIGHT, 1 HCENTER. Glyphs are
	 * drawn from y, so TOP moves y down by one lineHeight. penX is left after the last glyph.
	 */
	public final int drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if((anchor & 16) != 0)
		{
			y += this.lineHeight;
		}
		else if((anchor & 32) != 0)
		{
			y -= this.lineGap;
		}
		else if((anchor & 2) != 0)
		{
			y += this.lineHeight / 2;
		}

		int width = 0;
		if((anchor & 8) != 0)
		{
			width = this.measureString(text);
			x -= width;
		}
		else if((anchor & 1) != 0)
		{
			width = this.measureString(text);
			x -= width / 2;
		}

		int index;
		// Width is still 0 when no horizontal anchor was given, so it accumulates the drawn
		// advances. The returned value then includes one trailing charSpacing, unlike the width
		// from measureString.
		if(width == 0)
		{
			for(index = 0; index < text.length(); ++index)
			{
				width += this.drawChar(g, text.charAt(index), x + width, y) + this.charSpacing;
			}
			this.penX = x + width;
		}
		else
		{
			for(index = 0; index < text.length(); ++index)
			{
				x += this.drawChar(g, text.charAt(index), x, y) + this.charSpacing;
			}
			this.penX = x;
		}

		return width;
	}

	private short[][] drawLines(Graphics g, String text, int x, int y, int width, int height, int anchor, short[][] lines)
	{
		int lineCount = height / this.lineHeight;
		// allow up to 100 lines beyond what fits into the box
		lineCount += 100;
		// For example, height 50 and lineHeight 12 give 4 + 100 = 104, and the remainder of 2
		// drops this to 103, before it is clamped to the number of wrapped lines.
		if(lineCount > 1 && height % this.lineHeight != 0)
		{
			--lineCount;
		}

		if(lines.length < lineCount)
		{
			lineCount = lines.length;
		}

		// A single line takes only lineHeight, while several lines each take lineGap plus
		// lineHeight.
		int blockHeight = lineCount == 1?lineCount * this.lineHeight:lineCount * (this.lineGap + this.lineHeight);
		int lineY = y;
		if((anchor & 32) != 0)
		{
			lineY -= blockHeight;
		}
		else if((anchor & 2) != 0)
		{
			// Glyphs are drawn from their baseline, so one lineHeight is added and the leftover
			// space is halved.
			lineY += this.lineHeight + (height - blockHeight >> 1);
		}
		else
		{
			lineY += this.lineHeight;
		}

		int lineX = x;
		// For right and center anchors the reference x moves to the box's right edge or middle,
		// and drawLine then subtracts the line's width or half of it.
		if((anchor & 8) != 0)
		{
			lineX += width;
		}
		else if((anchor & 1) != 0)
		{
			lineX += width / 2;
		}

		for(int line = 0; line < lineCount; ++line)
		{
			// Empty lines and lines outside the screen height are skipped, but they still advance
			// lineY.
			if(lines[line][2] != 0 && lineY + this.lineGap + this.lineHeight > 0 && lineY - this.lineGap - this.lineHeight < ScreenInfo.height())
			{
				this.drawLine(g, text, lineX, lineY, anchor, lines[line]);
			}

			lineY += this.lineGap + this.lineHeight;
		}

		return lines;
	}

	void drawLine(Graphics g, String text, int x, int y, int anchor, short[] line)
	{
		if((anchor & 8) != 0)
		{
			x -= line[2];
		}
		else if((anchor & 1) != 0)
		{
			x -= line[2] / 2;
		}

		// line[1] is inclusive, so the last character of the line is drawn too.
		for(int index = line[0]; index < line[1] + 1; ++index)
		{
			x += this.drawChar(g, text.charAt(index), x, y) + this.charSpacing;
		}

	}

	// draws the glyph if it is near the screen and returns its width
	private int drawChar(Graphics g, char ch, int x, int y)
	{
		if(ch == 32)
		{
			return this.spaceWidth;
		}
		else
		{
			int glyphIndex = this.findGlyphIndex(ch, 0, this.chars.length - 1);
			if(glyphIndex == -1)
			{
				return 0;
			}
			else
			{
				// Glyphs more than 20 px outside the screen are not drawn, but their width is
				// still returned so the pen keeps advancing.
				if(x >= -20 && x <= ScreenInfo.width() + 20 && y >= -20 && y <= ScreenInfo.height() + 20)
				{
					this.sheet.drawFrame(g, glyphFrames[glyphIndex], x, y, 0);
				}

				return this.glyphWidths[glyphIndex];
			}
		}
	}

	// each line is {first char index, last char index, pixel width}
	short[][] wrapText(String text, int maxWidth)
	{
		Vector lines = new Vector();
		int pos = 0;
		short[] line = new short[3];
		line[0] = 0;
		line[1] = 0;
		line[2] = 0;

		while(pos < text.length())
		{
			int wordWidth;
			for(wordWidth = 0; pos < text.length() && text.charAt(pos) != 10 && text.charAt(pos) != 32; ++pos)
			{
				// Each character adds its own charSpacing, which leaves one extra spacing at the
				// end of the line; this is removed when the result is built.
				wordWidth += this.measureChar(text.charAt(pos)) + this.charSpacing;
			}

			if(line[2] == 0)
			{
				line[1] = (short)(pos - 1);
				line[2] = (short)(line[2] + wordWidth);
			}
			else if(line[2] + this.spaceWidth + this.charSpacing + wordWidth < maxWidth)
			{
				line[1] = (short)(pos - 1);
				line[2] += this.spaceWidth + this.charSpacing + wordWidth;
			}
			else
			{
				lines.addElement(line);
				line = new short[3];
				// The new line starts two past the previous line's last char, skipping the single
				// space between them. For example, in "ab cd" with glyphs 5 wide, spacing 1, space
				// 4 and maxWidth 20, the check 12+4+1+12=29 fails, giving lines {0,1,11} and
				// {3,4,11}.
				line[0] = (short)(((short[])lines.elementAt(lines.size() - 1))[1] + 2);
				line[1] = (short)(pos - 1);
				line[2] = (short)wordWidth;
			}

			if(pos < text.length() && text.charAt(pos) == 10)
			{
				lines.addElement(line);
				line = new short[3];
				line[0] = (short)(pos + 1);
				line[1] = (short)(pos + 1);
				line[2] = 0;
			}

			++pos;
		}

		// The final line's indices are clamped into [0, length-1], which covers a trailing newline
		// and empty text.
		if(line[0] > text.length() - 1)
		{
			line[0] = (short)(text.length() - 1);
		}

		if(line[1] > text.length() - 1)
		{
			line[1] = (short)(text.length() - 1);
		}

		if(line[0] < 0)
		{
			line[0] = 0;
		}

		if(line[1] < 0)
		{
			line[1] = 0;
		}

		lines.addElement(line);
		short[][] result = new short[lines.size()][];

		for(pos = 0; pos < lines.size(); ++pos)
		{
			line = (short[])lines.elementAt(pos);
			result[pos] = new short[3];
			result[pos][0] = line[0];
			result[pos][1] = line[1];
			result[pos][2] = (short)(line[2] >= this.charSpacing?line[2] - this.charSpacing:0);
		}

		return result;
	}

	private int measureString(String text)
	{
		if(text.length() < 1)
		{
			return 0;
		}
		else
		{
			// Spacing is added only between characters, so "ab" with 5-px glyphs and spacing 1
			// measures 11.
			int width = 0 + this.measureChar(text.charAt(0));

			for(int index = 1; index < text.length(); ++index)
			{
				width += this.measureChar(text.charAt(index)) + this.charSpacing;
			}

			return width;
		}
	}

	private int measureChar(char ch)
	{
		if(ch == 32)
		{
			return this.spaceWidth;
		}
		else
		{
			int glyphIndex;
			if((glyphIndex = this.findGlyphIndex(ch, 0, this.chars.length - 1)) < 0)
			{
				return 0;
			}
			else
			{
				return this.glyphWidths[glyphIndex];
			}
		}
	}

	/**
	 * Recursive binary search over the sorted chars array that returns -1 when ch is absent;
	 * callers pass 0 and chars.length - 1 as the bounds.
	 */
	public final int findGlyphIndex(char ch, int low, int high)
	{
		if(high < low)
		{
			return -1;
		}
		else
		{
			int middle;
			if(this.chars[middle = (low + high) / 2] == ch)
			{
				return middle;
			}
			else
			{
				return ch < this.chars[middle] ? this.findGlyphIndex(ch, low, middle - 1) : this.findGlyphIndex(ch, middle + 1, high);
			}
		}
	}
}
