/*
 * Decodes a packed binary sprite resource into tiles, frames built from positioned tiles, and
 * timed sequences of frames, and draws them with MIDP Graphics. The constructor parses everything
 * up front. Format 5 is a hierarchy whose frames are lists of frames from child sets loaded as
 * resources. Negative formats turn each tile into an Image assembled from shared byte parts. Other
 * formats keep a palette and run-length bytes that drawPixels decodes on demand into an int cache
 * for drawRGB. At draw time, drawAnimated picks the step for a time and calls drawFrame, which
 * places each tile and calls drawTile or drawPixels.
 */
package veldator.j2me.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parsed once by the constructor; drawing then updates only the pixel cache, the current-step
 * fields, the timing totals and the static slot ring, and the static buffers are shared by every
 * instance.
 */
public final class TileSet {

    /**
     * For palette formats this is the palette row used for colours; for negative formats it is the
     * chunk kept from the alternatives. Child sets of a hierarchy receive the same value.
     */
    private byte selectedIndex = 0;
    private int bitDepth, width;
    private int levelCount;
    private byte rowCount;
    /**
     * Expanded ARGB palette of rowCount rows with width colours each, every colour stored
     * levelCount times in a row.
     */
    private int[] pixels;
    /**
     * One byte per run; tile t's runs span rowOffsets[t] up to rowOffsets[t+1].
     */
    private byte[] runData;
    private int[] rowOffsets;
    private int pixelMask;
    private byte pixelShift;
    private static int[] crcTable;
    private int maxPixelCount;
    private int[] pixelBuffer = null;
    private int[] drawBuffer;
    /**
     * Width then height of each tile, as 12-bit unsigned values kept in shorts and read back with
     * a 65535 mask.
     */
    private short[] frameBounds = null;
    private int frameCount;
    private Image[] images;
    /**
     * cacheIndex holds the pixelBuffer offset of a tile's untransformed decode, cacheAux the
     * offset of one transformed decode and cacheTransform which transform that is; -1 marks an
     * empty entry.
     */
    private int[] cacheIndex;
    private int[] cacheAux;
    private byte[] cacheTransform;
    /**
     * Frame f's 4-byte tile entries occupy frameData from frameStarts[f] up to frameStarts[f+1].
     */
    private short[] frameStarts;
    private int currentIndex;
    private byte[] frameData;
    private short[][] collisionBoxes;
    private short[][] anchorBoxes;
    private TileSet[] subSets;
    private String[] names;
    private byte nameCount;
    /**
     * Hierarchy tables filled by readHierarchy: framesPerAnim counts the child draws of each
     * composite frame and animFirstChild is where they start in childIndices and childOffsets,
     * while animLengths counts each sequence's steps and animStartIndex is where they start in
     * frameOffsets.
     */
    private byte[] animLengths;
    private byte[] childIndices;
    private short[] childOffsets;
    private byte animCount;
    private byte[] framesPerAnim;
    /**
     * Format 5 steps as pairs of duration and frame number, two shorts per step.
     */
    private short[] frameOffsets;
    private byte[] animStartIndex;
    private byte[] animFirstChild;
    /**
     * For formats other than 5, pairs of frame-index byte and duration byte per step;
     * sequenceOffsets[s] is the byte where sequence s starts.
     */
    private byte[] frameIndexTable;
    /**
     * Total duration of each sequence, compared in drawAnimated with the caller's time divided by
     * 10.
     */
    private int[] frameDurations;
    private short sequenceCount;
    private short[] sequenceOffsets;
    private boolean finished;
    private byte flags;
    private int format;
    private int cacheNext;
    private long decodeTime;
    private long copyTime;
    private long drawTime;
    private boolean singleLevel = false;
    /**
     * Static sum of the memoryUsage estimates of every set that readBody has built.
     */
    private static int totalMemory;
    private int memoryUsage;
    private static byte[] scratch = new byte[2];
    private byte[][] compressedFrames;
    private boolean useImages;
    private int slot = -1;
    /**
     * Three static rings shared by all instances: slotImages holds images, slotFrames the tile in
     * each ring position, frameSlots the ring position of each tile or -1, and nextSlots the
     * position to overwrite next.
     */
    private static Image[][] slotImages = new Image[3][];
    private static short[][] slotFrames = new short[3][];
    private static short[][] frameSlots = new short[3][];
    private static short[] nextSlots = new short[3];
    private int scratchA;
    private int scratchB;
    private int scratchC;
    /**
     * Filled and returned by readEntry; each call overwrites the previous entry.
     */
    private static byte[] frameBytes = new byte[4];

    /**
     * Delegates with maxPixels -1 and both flags true whatever useTextures is.
     */
    public TileSet(byte[] data, int index, boolean useTextures) {
        this(data, index, -1, true, true);
    }

    /**
     * Any exception is printed and leaves a partly filled set; singleLevel becomes true whatever
     * the argument.
     */
    private TileSet(byte[] data, int index, int maxPixels, boolean singleLevel,
            boolean useImages) {
        this.useImages = useImages;
        this.singleLevel = true;
        try {
            this.selectedIndex = (byte) index;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data,
                    0, data.length);
            DataInputStream input = new DataInputStream(byteStream);
            // The first byte is read only to move past it.
            input.readByte();
            this.format = input.readByte();
            this.flags = input.readByte();
            if (this.format == 5) {
                readHierarchy(input);
            } else {
                readBody(-1, input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads, in stream order, an optional skipped block, the tile count, the tile sizes and tile
     * data for one storage path, then the frame entries, the sequence table and the optional box
     * tables; the stream must sit right after the three header bytes.
     */
    private void readBody(int maxPixels, DataInputStream stream) throws IOException {
        boolean scan = stream.readBoolean();
        if (scan) {
            // Skips 4 bytes, then four bytes per counted item, so a count of 3 skips 12 more
            // bytes.
            stream.skipBytes(4);
            int scanlineCount = stream.readShort();
            stream.skipBytes(scanlineCount << 2);
        }
        this.frameCount = stream.readShort();
        this.maxPixelCount = maxPixels;
        this.memoryUsage = 0;
        if (this.format < 0) {
            this.frameBounds = new short[frameCount << 2];
            for (int i = 0; i < frameCount; ++i) {
                this.readCoords(stream, i);
            }
            // Only the chunk at position selectedIndex is kept and the rest are skipped, so the
            // stream ends past all rowCount chunks; if selectedIndex is not below rowCount the
            // kept chunk stays zero-filled.
            this.rowCount = (byte) stream.read();
            int chunkSize = stream.readInt();
            byte[] selectedFrameBytes = new byte[chunkSize];
            for (int i = 0; i < this.rowCount; ++i) {
                if (i == this.selectedIndex) {
                    stream.read(selectedFrameBytes);
                    stream.skip((this.rowCount - i - 1) * chunkSize);
                    break;
                }
                stream.skip(chunkSize);
            }
            byte[] headerBytes = new byte[stream.readInt()];
            stream.read(headerBytes);
            byte[] footerBytes = new byte[stream.readInt()];
            stream.read(footerBytes);
            // Local array that hides the static frameBytes field; the final int read must cover
            // every tile's chunk, because each chunk and the footer are written into this one
            // buffer after the header and selected chunk.
            byte[] frameBytes = new byte[headerBytes.length
                    + selectedFrameBytes.length + footerBytes.length
                    + stream.readInt()];
            System.arraycopy(headerBytes, 0, frameBytes, 0,
                    headerBytes.length);
            System.arraycopy(selectedFrameBytes, 0, frameBytes,
                    headerBytes.length, selectedFrameBytes.length);
            // The compressedFrames path keeps a copy of each assembled file so drawTile can create
            // the Image later; the other path creates every Image now.
            if (!this.useImages) {
                this.compressedFrames = new byte[frameCount][];
                for (int i = 0; i < frameCount; ++i) {
                    int w = 65535 & this.frameBounds[i << 1];
                    int h = 65535 & this.frameBounds[(i << 1) + 1];
                    int len = headerBytes.length + selectedFrameBytes.length;
                    int chunkLength = stream.readInt();
                    stream.read(frameBytes, len, chunkLength);
                    System.arraycopy(footerBytes, 0, frameBytes, len
                            + chunkLength, footerBytes.length);
                    // patch the image size into the header and refresh its checksum
                    writeInt(w, frameBytes, 16);
                    TileSet.writeInt(h, frameBytes, 20);
                    // Width goes big-endian into bytes 16 to 19 and height into 20 to 23; the
                    // CRC-32 covers the 17 bytes from 12 through 28 and is written at 29, so a
                    // tile 300 wide stores 0, 0, 1, 44 at 16.
                    long checksum = crc32(frameBytes, 12, 17);
                    writeInt((int) checksum, frameBytes, 29);
                    byte[] frameCopy = new byte[len + chunkLength
                            + footerBytes.length];
                    System.arraycopy(frameBytes, 0, frameCopy, 0,
                            frameCopy.length);
                    this.compressedFrames[i] = frameCopy;
                }
            } else {
                this.images = new Image[frameCount];
                for (int i = 0; i < frameCount; ++i) {
                    int w = 65535 & this.frameBounds[i << 1];
                    int h = 65535 & this.frameBounds[(i << 1) + 1];
                    int len = headerBytes.length + selectedFrameBytes.length;
                    int chunkLength = stream.readInt();
                    stream.read(frameBytes, len, chunkLength);
                    System.arraycopy(footerBytes, 0, frameBytes, len
                            + chunkLength, footerBytes.length);
                    writeInt(w, frameBytes, 16);
                    TileSet.writeInt(h, frameBytes, 20);
                    long checksum = crc32(frameBytes, 12, 17);
                    writeInt((int) checksum, frameBytes, 29);
                    this.images[i] = Image.createImage(frameBytes, 0,
                            len + chunkLength + footerBytes.length);
                    // Estimates two bytes per pixel plus 32, so a 16 by 8 tile adds 288.
                    this.memoryUsage += (this.images[i].getWidth()
                            * this.images[i].getHeight() << 1) + 32;
                }
            }
        } else {
            this.frameBounds = new short[frameCount << 1];
            this.memoryUsage += this.frameBounds.length << 1;
            int maxPixelsReq = 0;
            for (int i = 0; i < frameCount; ++i) {
                this.readCoords(stream, i);
                // Tracks the largest tile area so pixelBuffer can hold any single tile; tiles of
                // 16 by 8 and 10 by 20 give 200.
                int reqPixels = (65535 & this.frameBounds[i << 1])
                        * (65535 & this.frameBounds[(i << 1) + 1]);
                if (reqPixels > maxPixelsReq) {
                    maxPixelsReq = reqPixels;
                }
            }
            this.rowCount = stream.readByte();
            this.width = 255 & stream.readByte();
            this.bitDepth = 255 & stream.readByte();
            // singleLevel is always true after the constructor, so this is 1; the other branch
            // would give 2 to the power bitDepth, such as 8 for bitDepth 3.
            this.levelCount = this.singleLevel ? 1
                    : (this.bitDepth == 0 ? 1 : 2 << this.bitDepth - 1);
            byte[] rowBuffer = new byte[(this.rowCount * this.width) << 1];
            stream.read(rowBuffer);
            this.memoryUsage += rowBuffer.length;
            this.pixels = new int[this.rowCount * this.width * this.levelCount];
            this.memoryUsage += this.pixels.length << 2;
            for (int row = 0; row < this.rowCount; ++row) {
                int index = row * this.width << 1;

                int i;
                // The first byte holds the alpha and red nibbles and the second green and blue;
                // multiplying a nibble by 17 repeats it, so bytes 0xF8, 0x4C become 0xFF8844CC.
                for (i = 0; i < this.width; ++i) {
                    // expand the 4-bit channels to 8 bits each
                    int argb = (240 & rowBuffer[index]) * 17 << 20
                            | (15 & rowBuffer[index]) * 17 << 16
                            | (240 & rowBuffer[index + 1]) * 17 << 4
                            | (15 & rowBuffer[index + 1]) * 17;
                    for (int level = 0; level < this.levelCount; ++level) {
                        this.pixels[this.levelCount * this.width * row
                                + (this.levelCount * i + level)] = argb;
                    }
                    index += 2;
                }
            }
            // Total run length comes first, then one start offset per tile, then the run bytes;
            // the extra last offset equals the total so the final tile also has an end.
            int runLength = stream.readInt();
            this.rowOffsets = new int[frameCount + 1];
            this.memoryUsage += this.rowOffsets.length << 2;
            for (int i = 0; i < frameCount; ++i) {
                this.rowOffsets[i] = stream.readInt();
            }
            this.rowOffsets[frameCount] = runLength;
            this.runData = new byte[runLength];
            this.memoryUsage += this.runData.length;
            for (int i = 0; i < runLength; ++i) {
                this.runData[i] = stream.readByte();
            }
            // The top bitDepth bits of a run byte hold the run length minus one and the low bits
            // the colour index; with bitDepth 3 the mask is 31 and the shift 5, so byte 0x62 means
            // colour 2 repeated 4 times.
            this.pixelShift = (byte) (8 - this.bitDepth);
            this.pixelMask = 255 >>> this.bitDepth;
            // maxPixelCount arrives as -1, so the buffer is sized to the largest tile area found
            // above.
            this.maxPixelCount = maxPixelsReq > this.maxPixelCount ? maxPixelsReq
                    : this.maxPixelCount;
            this.pixelBuffer = new int[this.maxPixelCount];
            this.memoryUsage += this.maxPixelCount << 2;
            // drawPixels indexes these with frameCount * selectedIndex + tile.
            this.cacheIndex = new int[(frameCount * this.rowCount) << 1];
            this.cacheAux = new int[(frameCount * this.rowCount) << 1];
            this.cacheTransform = new byte[(frameCount * this.rowCount) << 1];
            this.memoryUsage += (this.cacheIndex.length
                    + this.cacheAux.length << 2)
                    + this.cacheTransform.length;
            // Must run after the cache arrays exist; marking every entry -1 makes the first draw
            // of each tile decode it.
            this.clearCache();
            System.gc();
        }
        totalMemory += this.memoryUsage;
        System.out.println("" + this.memoryUsage + " Total:" + totalMemory);
        // Here the count is of frames; each value read is a running entry count shifted left by 2
        // into a byte offset, so counts 3 and 5 give starts 0, 12 and 20.
        short seqCount = stream.readShort();
        this.frameStarts = new short[seqCount + 1];

        this.frameStarts[0] = 0;
        int i;
        for (i = 0; i < seqCount; ++i) {
            this.frameStarts[i + 1] = (short) (stream.readShort() << 2);
        }

        // After the loop i equals the frame count, so this is the total size of all entries.
        this.frameData = new byte[this.frameStarts[i]];
        stream.read(this.frameData);
        this.sequenceCount = stream.readShort();
        this.sequenceOffsets = new short[this.sequenceCount + 1];
        this.sequenceOffsets[0] = 0;
        for (i = 0; i < this.sequenceCount; ++i) {
            // Values are running step counts shifted left by 1, as each step takes two bytes.
            this.sequenceOffsets[i + 1] = (short) (stream.readShort() << 1);
        }

        this.frameIndexTable = new byte[this.sequenceOffsets[i]];
        stream.read(this.frameIndexTable);
        this.frameDurations = new int[this.sequenceOffsets.length - 1];
        for (i = 0; i < this.frameDurations.length; ++i) {
            this.frameDurations[i] = 0;
            // Sums the duration bytes, the second of each pair, so steps (3, 10) and (4, 5) give
            // 15.
            int n = (this.sequenceOffsets[i + 1] - this.sequenceOffsets[i])
                    / 2;
            for (int j = 0; j < n; ++j) {
                this.frameDurations[i] += 255 & this.frameIndexTable[this.sequenceOffsets[i]
                        + (j << 1) + 1];
            }
        }

        // Flag bit 0 adds four shorts per frame to collisionBoxes, and bit 1 does the same for
        // anchorBoxes below.
        if ((this.flags & 1) != 0) {
            this.collisionBoxes = new short[seqCount][4];

            for (i = 0; i < seqCount; ++i) {
                this.collisionBoxes[i][0] = stream.readShort();
                this.collisionBoxes[i][1] = stream.readShort();
                this.collisionBoxes[i][2] = stream.readShort();
                this.collisionBoxes[i][3] = stream.readShort();
            }
        }

        if ((this.flags & 2) != 0) {
            this.anchorBoxes = new short[seqCount][4];

            for (i = 0; i < seqCount; ++i) {
                this.anchorBoxes[i][0] = stream.readShort();
                this.anchorBoxes[i][1] = stream.readShort();
                this.anchorBoxes[i][2] = stream.readShort();
                this.anchorBoxes[i][3] = stream.readShort();
            }
        }

        System.gc();
    }

    /**
     * Unsigned width of tile i.
     */
    private int getSpanWidth(int i) {
        return 65535 & frameBounds[i << 1];
    }

    /**
     * Finds the horizontal extent that covers every tile of the frame; tiles at dx -4 width 8 and
     * dx 2 width 10 span -4 to 12, giving 16.
     */
    public final int getFrameWidth(int frame) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;

        for (int entry = frameStarts[frame]; entry < frameStarts[frame + 1]; entry += 4) {
            byte[] bytes = readEntry(entry);
            short dx = decodeOffsetX(bytes);
            int tileWidth = getSpanWidth(decodeIndex(bytes));
            minX = Math.min(minX, dx);
            maxX = Math.max(maxX, dx + tileWidth);
        }
        return maxX - minX;
    }

    /**
     * Same as getFrameWidth but along the vertical axis, using dy and tile heights.
     */
    public final int getFrameHeight(int frame) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE, tileHeight, dy;
        for (int entry = frameStarts[frame];
        	entry < frameStarts[frame + 1]; entry += 4
        ) {
            byte[] bytes = readEntry(entry);
            dy = decodeOffsetY(bytes);
            tileHeight = getSpanHeight(decodeIndex(bytes));
            minY = Math.min(minY, dy);
            maxY = Math.max(maxY, dy + tileHeight);
        }
        return maxY - minY;
    }

    /**
     * Joins two bytes unsigned into 16 bits; high 1 and low 0x34 give 308.
     */
    private static short unpackShort(byte high, byte low) {
        return (short) ((255 & high) << 8 | 255 & low);
    }

    /**
     * Builds a 10-bit signed value from a low byte and two high bits, where bit 1 of the high part
     * is the sign that XOR with 252 extends; high 3 and low 0xF0 give -16, high 1 and low 0x10
     * give 272. It writes the shared static scratch.
     */
    private static short decodeCoord(byte b, byte b1) {
        scratch[0] = b;
        scratch[1] = b1;
        b = (byte) (scratch[1] & 2);
        // bit 1 of the high part is the sign
        int mask = b == 0 ? 0 : -1;
        return (short) (((byte) (scratch[1] ^ (mask & 252))) << 8 & 65280
                | 255 & ((byte) (255 & scratch[0])));
    }

    /**
     * The first byte holds the top four bits of width and of height, and the next two bytes their
     * low bytes; bytes 0x12, 0x34, 0x56 give width 308 and height 598.
     */
    private void readCoords(DataInputStream stream, int i) throws IOException {
        byte[] bytes = new byte[3];
        stream.read(bytes, 0, 3);
        byte widthHigh = (byte) (bytes[0] >> 4 & 15);
        byte heightHigh = (byte) (bytes[0] & 15);
        short spanWidth = unpackShort(widthHigh, bytes[1]);
        short spanHeight = unpackShort(heightHigh, bytes[2]);
        frameBounds[i << 1] = spanWidth;
        frameBounds[(i << 1) + 1] = spanHeight;
    }

    /**
     * Writes the value big-endian, most significant byte first.
     */
    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16 & 255);
        buffer[offset + 2] = (byte) (value >> 8 & 255);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Table-driven CRC-32 whose 256-entry table is built on the first call and kept in the static
     * field; the register starts at all ones, is inverted at the end and is returned as an
     * unsigned long.
     */
    private static long crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int j = i;
                int k = 8;
                while (--k >= 0)
                    if ((j & 1) != 0)
                        j = -306674912 ^ j >>> 1;
                    else
                        j >>>= 1;
                crcTable[i] = j;
            }
        }
        int crc = -1;
        while (--length >= 0)
            crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
        crc = crc ^ -1;
        return crc & 0xffffffffL;
    }

    /**
     * Parses the names of child resources, the composite frames made of child draws and the
     * sequences of timed steps, then derives running start positions and total durations; any
     * exception is printed and stops the parse where it happened.
     */
    private void readHierarchy(DataInputStream stream) {
        try {

            nameCount = stream.readByte();
            names = new String[nameCount];
            subSets = new TileSet[nameCount];
            for (int i = 0; i < nameCount; i++) {
                byte nameLength;
                // Each name is a byte length followed by that many two-byte chars.
                char[] nameChars = new char[nameLength = stream.readByte()];
                for (int j = 0; j < nameLength; j++)
                    nameChars[j] = stream.readChar();
                names[i] = new String(nameChars);
                // Each name is the resource of a child set, whose frames drawFrame puts together.
                DataInputStream child = new DataInputStream(getClass().getResourceAsStream("/" + names[i]));
                // Reads the whole resource into memory one byte at a time until end of stream;
                // since getResourceAsStream returns null for a missing resource, a missing child
                // sends control to the catch and leaves the rest unread.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int r; (r = child.read()) != -1;)
                    bytes.write(r);
                child.close();
                // Child sets get the same selectedIndex, so the whole hierarchy uses one palette
                // row or chunk.
                subSets[i] = new TileSet(bytes.toByteArray(), selectedIndex, true);
            }
            animCount = stream.readByte();
            framesPerAnim = new byte[animCount];
            stream.read(framesPerAnim);
            int childCount = 0;
            for (int i = 0; i < animCount; i++)
                childCount += framesPerAnim[i];
            childIndices = new byte[childCount];
            childOffsets = new short[childCount];
            // Each child draw is a byte child number followed by a short frame number in that
            // child.
            for (int i = 0; i < childCount; i++) {
                childIndices[i] = stream.readByte();
                childOffsets[i] = stream.readShort();
            }
            sequenceCount = (short) stream.readByte();
            animLengths = new byte[sequenceCount];
            stream.read(animLengths);
            int frameTotal = 0;
            for (int i = 0; i < sequenceCount; i++)
                frameTotal += animLengths[i];
            frameOffsets = new short[frameTotal << 1];
            for (int i = 0; i < frameTotal; i++) {
                // Each step is a short duration followed by a short frame number.
                frameOffsets[i << 1] = stream.readShort();
                frameOffsets[(i << 1) + 1] = stream.readShort();
            }
            animFirstChild = new byte[animCount];
            // Running starts of each composite frame's draws; framesPerAnim 2, 3, 1 gives 0, 2, 5.
            for (int i = 0; i < animCount; i++)
                animFirstChild[i] = i == 0 ? 0 : (byte) (animFirstChild[i - 1] + framesPerAnim[i -
                    1]);
            frameDurations = new int[sequenceCount];
            animStartIndex = new byte[sequenceCount];
            int frame = 0;
            // Adds up each sequence's step durations and records where its steps begin;
            // animLengths 2 and 3 give starts 0 and 2.
            for (int i = 0; i < sequenceCount; i++) {
                for (int j = 0, duration = 0; j < animLengths[i]; j++, frame++) {
                    duration += frameOffsets[frame << 1];
                    frameDurations[i] = duration;
                }

                animStartIndex[i] = i == 0 ? (byte) 0
                        : (byte) (animLengths[i - 1] + animStartIndex[i - 1]);
            }
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Draws the step of a sequence active at a given time and returns that step's index, or -1
     * when nothing is drawn or a non-looping sequence has reached its end.
     */
    public final int drawAnimated(Graphics g, int animation, long time, int x, int y,
            int transform, boolean loop) {
        scratchA = 0;
        scratchB = 0;
        scratchC = 0;
        finished = false;
        // Time is divided by 10 before it is compared with durations.
        time /= 10L;
        int frame;
        // A sequence whose total is zero draws nothing and returns -1.
        if (frameDurations[animation] == 0) {
            frame = -1;
        } else {

            // A looping sequence wraps the time into its length; otherwise time is clamped to the
            // end and finished is set, so the last step is drawn once more.
            if (loop) {
                time %= frameDurations[animation];
            } else if (time >= frameDurations[animation]) {
                finished = true;
                time = frameDurations[animation];
            }
            int elapsed = 0, step = 0;
            if (format == 5)
                step = animStartIndex[animation];
            // Advances while the running sum stays below the time, so a boundary belongs to the
            // earlier step; with durations 10, 5, 20, time 12 picks step 1, while time 10 or 0
            // picks step 0.
            while (elapsed < time) {
                if (format == 5)
                    elapsed += frameOffsets[step << 1];
                else
                    elapsed += 255 & frameIndexTable[sequenceOffsets[animation] + (step << 1) + 1];
                if (elapsed < time)
                    step++;
            }
            // For format 5 the index is absolute within frameOffsets, because step started at
            // animStartIndex; for other formats it counts from the sequence's first step.
            currentIndex = step;
            if (format == 5)
                frame = frameOffsets[(step << 1) + 1];
            else
                frame = sequenceOffsets[animation] + (step << 1);
        }
        if (frame < 0)
            return -1;
        if (format == 5)
            drawFrame(g, frame, x, y, transform);
        else
            drawFrame(g, 255 & frameIndexTable[frame], x, y, transform);
        if (finished)
            frame = -1;
        else
            frame = currentIndex;
        return frame;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        // A composite frame draws each child frame at the same position and transform in stored
        // order, so later draws cover earlier ones.
        if (format == 5) {
            byte firstChild = animFirstChild[frame];
            for (int t = 0; t < framesPerAnim[frame]; t++) {
                short childFrame = childOffsets[firstChild + t];
                byte child = childIndices[firstChild + t];
                subSets[child].drawFrame(g, childFrame, x, y, transform);
            }
            return;
        }
        short tile;
        int tileTransform;
        System.currentTimeMillis();
        // Each 4-byte entry yields a tile index, x and y offsets and a 3-bit tile transform in the
        // low bits of its first byte.
        for (int entry = frameStarts[frame]; entry < frameStarts[frame + 1]; entry += 4) {
            byte[] bytes = readEntry(entry);
            tile = decodeIndex(bytes);
            int dx = decodeOffsetX(bytes), dy = decodeOffsetY(bytes);
            int tileWidth = getSpanWidth(tile);
            // In the MIDP transform codes that drawRegion takes, codes with bit 1 set mirror
            // horizontally, so the offset is reflected across the origin; dx 4 with width 8
            // becomes -12.
            if (transform == 2 || transform == 3 || transform == 6
                    || transform == 7)
                dx = -dx - tileWidth;
            int tileHeight = getSpanHeight(tile);
            getFrameHeight(frame);
            // Codes with bit 0 set mirror vertically, reflecting dy the same way with the tile
            // height.
            if (transform == 1 || transform == 3 || transform == 5
                    || transform == 7)
                dy = -dy - tileHeight;
            tileTransform = 7 & frameData[entry];
            // Codes 4 to 7 swap the axes, so the offsets trade places.
            if (transform == 5 || transform == 6 || transform == 7
                    || transform == 4) {
                int swap = dx;
                dx = dy;
                dy = swap;
            }

            // A tile whose own transform swaps axes is moved to keep its centre; dx 0, dy 0, width
            // 10, height 4 centre at 5, 2 and become dx 3, dy -3.
            if (tileTransform == 5 || tileTransform == 6 || tileTransform == 7 || tileTransform == 4) {
                int centerX = dx + tileWidth / 2;
                int centerY = dy + tileHeight / 2;
                dx = centerX - tileHeight / 2;
                dy = centerY - tileWidth / 2;
            } else if (tileTransform == 3) {
                if (tileWidth % 2 != 0)
                    dx--;
                if (tileHeight % 2 != 0)
                    dy--;
            }

            // XOR combines the frame's transform bits with the tile's own before drawing.
            tileTransform ^= transform;
            dy = y + dy;
            dx = x + dx;
            if (format < 0)
                drawTile(g, tile, dx, dy, tileTransform);
            else
                drawPixels(g, tile, dx, dy, tileTransform);

        }
        System.currentTimeMillis();
    }

    /**
     * Draws one palette-format tile from a cached decode in pixelBuffer, decoding the run bytes
     * first when the cache has no copy in the needed transform.
     */
    private void drawPixels(Graphics g, int tile, int x, int y, int transform) {
        if (rowOffsets[tile] == rowOffsets[tile + 1]) {
            return;
        }
        long decodeStart = System.currentTimeMillis();
        int boundsIndex = tile << 1;
        short tileWidth = frameBounds[boundsIndex];
        short tileHeight = frameBounds[boundsIndex + 1];
        // One cache entry per tile per palette row.
        int cacheSlot = frameCount * selectedIndex + tile;
        int offset;
        byte cachedTransform;
        if (transform == 0) {
            offset = cacheIndex[cacheSlot];
            cachedTransform = 0;
        } else {
            offset = cacheAux[cacheSlot];
            cachedTransform = cacheTransform[cacheSlot];
        }
        // Only one transformed variant is kept per tile, so alternating between two non-zero
        // transforms decodes again each time.
        if (offset == -1 || cachedTransform != transform) {
            // decode the run-length data into the pixel buffer, reusing the tile's old place if any
            int pos;
            // A variant of the same tile needs the same width times height, so the old place can
            // be overwritten.
            if (offset != -1) {
                pos = offset;
            } else {
                pos = cacheNext;
            }
            // When the tile does not fit after cacheNext, every cached decode is discarded and
            // writing starts at 0.
            if (maxPixelCount - (pos + tileWidth * tileHeight) < 0) {
                clearCache();
                pos = 0;
            }
            if (transform == 0) {
                cacheIndex[cacheSlot] = pos;
            } else {
                cacheAux[cacheSlot] = pos;
                cacheTransform[cacheSlot] = (byte) transform;
            }
            int start = pos;
            // Source pixels arrive in row order; for a transform, each one's column and row are
            // mapped to a new place using the output width as stride.
            for (int k = rowOffsets[tile]; k < rowOffsets[tile + 1]; k++) {
                int colorIndex = pixelMask & runData[k];
                int run = ((255 & runData[k]) >>> pixelShift) + 1;
                int color = pixels[selectedIndex * levelCount * width
                        + colorIndex * levelCount];
                for (int r = 0; r < run; r++) {
                    int target;
                    if (transform == 0) {
                        target = pos;
                    } else {
                        // For a 3 by 2 tile under transform 2, source index 3 (column 0, row 1)
                        // lands at 5; under transform 4 source index 4 (column 1, row 1) lands at
                        // 1 * 2 + 1 = 3 in an output 2 wide.
                        int rel = pos - start;
                        int col = rel % tileWidth;
                        int row = rel / tileWidth;
                        int tx = 0;
                        int ty = 0;
                        short stride = tileWidth;
                        switch ((byte) transform) {
                            case 1:
                                tx = col;
                                ty = tileHeight - row - 1;
                                break;
                            case 2:
                                tx = tileWidth - col - 1;
                                ty = row;
                                break;
                            case 3:
                                tx = tileWidth - col - 1;
                                ty = tileHeight - row - 1;
                                break;
                            case 4:
                                tx = row;
                                ty = col;
                                stride = tileHeight;
                                break;
                            case 5:
                                tx = tileHeight - row - 1;
                                ty = col;
                                stride = tileHeight;
                                break;
                            case 6:
                                tx = row;
                                ty = tileWidth - col - 1;
                                stride = tileHeight;
                                break;
                            case 7:
                                tx = tileHeight - row - 1;
                                ty = tileWidth - col - 1;
                                stride = tileHeight;
                                break;
                            default:
                                System.err.println("unknown tranform");
                                break;
                        }
                        target = start + ty * stride + tx;
                    }
                    pixelBuffer[target] = color;
                    pos++;
                }
            }
            // cacheNext only grows, so a tile rewritten in its old place does not move the end
            // mark back.
            if (pos > cacheNext) {
                cacheNext = pos;
            }
            offset = start;
        }
        decodeTime += System.currentTimeMillis() - decodeStart;
        long copyStart = System.currentTimeMillis();
        drawBuffer = pixelBuffer;
        copyTime += System.currentTimeMillis() - copyStart;
        long drawStart = System.currentTimeMillis();
        // Codes 4 to 7 give an output tileHeight wide, so the sizes and drawRGB's scan length are
        // swapped.
        if (transform == 7 || transform == 4 || transform == 5 || transform == 6) {
            short swap = tileWidth;
            tileWidth = tileHeight;
            tileHeight = swap;
        }
        // processAlpha is true, so the palette's alpha channel takes effect.
        g.drawRGB(drawBuffer, offset, tileWidth, x, y, tileWidth, tileHeight, true);
        drawTime += System.currentTimeMillis() - drawStart;
    }

    /**
     * Callers must decode the returned array before the next readEntry call.
     */
    private byte[] readEntry(int offset) {
        System.arraycopy(frameData, offset, frameBytes, 0, 4);
        return frameBytes;
    }

    /**
     * Low byte from entry byte 3 and high bits from bits 3 and 4 of byte 0, with bit 4 as sign.
     */
    private static short decodeOffsetY(byte[] entry) {
        return decodeCoord(entry[3],
                ((byte) ((255 & (byte) (entry[0] >> 3)) & 3)));
    }

    /**
     * Low byte from entry byte 2 and high bits from bits 5 and 6 of byte 0, with bit 6 as sign.
     */
    private static short decodeOffsetX(byte[] entry) {
        return decodeCoord(entry[2],
                ((byte) ((255 & (byte) (entry[0] >> 5)) & 3)));
    }

    /**
     * Bit 7 of byte 0 sits above byte 1, giving tile indices 0 to 511.
     */
    private static short decodeIndex(byte[] entry) {
        return unpackShort((byte) ((entry[0] >>> 7) & 1), entry[1]);
    }

    /**
     * Gets the tile's Image, from images or through the static slot ring, and draws it with the
     * combined transform.
     */
    private void drawTile(Graphics g, int tile, int x, int y, int transform) {
        Image image = null;
        if (useImages) {
            image = images[tile];
        } else {
            try {
                if (slot >= 0) {
                    int index;
                    // On a miss the ring position at nextSlots is taken: its previous image is
                    // dropped and that tile's mapping reset to -1 before the new Image is built
                    // from the stored bytes.
                    if ((index = frameSlots[slot][tile]) < 0) {
                        index = nextSlots[slot];
                        if (null != slotImages[slot][index]) {
                            slotImages[slot][index] = null;
                            frameSlots[slot][slotFrames[slot][index]] = -1;
                        }
                        frameSlots[slot][tile] = (short) index;
                        slotFrames[slot][index] = (short) tile;
                        slotImages[slot][index] = Image.createImage(
                                compressedFrames[tile], 0, compressedFrames[tile].length);
                        // Positions are reused round-robin, so the oldest entry is evicted first.
                        nextSlots[slot] = (short) ((index + 1) % (slotImages[slot]).length);
                    }
                    image = slotImages[slot][index];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Anchor 20 is Graphics.TOP combined with Graphics.LEFT.
        if (transform != 0) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
        } else {
            g.drawImage(image, x, y, 20);
        }
    }

    /**
     * Unsigned height of tile i.
     */
    private int getSpanHeight(int i) {
        return 65535 & frameBounds[(i << 1) + 1];
    }

    /**
     * Marks every cache entry empty and restarts allocation at 0; only palette-format sets have
     * these arrays.
     */
    private void clearCache() {
        for (int i = 0; i < cacheIndex.length; i++) {
            cacheIndex[i] = -1;
            cacheAux[i] = -1;
            cacheTransform[i] = -1;
        }
        cacheNext = 0;
    }
}
