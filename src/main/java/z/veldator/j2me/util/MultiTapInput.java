/*
 * Converts keypad events into characters. onKeyPress and onKeyRelease map digit-like key codes to
 * "0123456789*#" or ask Mid.charForKey, then queue a kind byte and a character in two parallel
 * 60-slot ring arrays. nextChar drains that queue one entry at a time and copies each entry into
 * the public kind and ch fields. In letter mode, presses instead append digits or mapped character
 * groups to text, bounded by maxLength. Every public method is synchronized on the instance, so
 * the queueing and reading paths share one lock.
 */
package z.veldator.j2me.util;

import java.util.Vector;

import game.veldator.j2me.Mid;

/**
 * Queue-driven keypad text input.
 *
 * <p>Key presses and releases are turned into characters and kept in a ring buffer until read
 * with {@link #nextChar()}. A separate letter-entry path writes straight into {@link #text}.</p>
 *
 * <p>The key map holds one group of characters per letter {@code a}..{@code z}, separated with
 * {@code ^}; empty groups are allowed.</p>
 */
public final class MultiTapInput
{
    /**
     * Hold the kind and character of the entry most recently returned by nextChar.
     */
    public byte kind;
    public char ch;
    public StringBuffer text;
    public boolean pressEnabled = true;
    public boolean releaseEnabled = true;
    /**
     * True while the ring holds at least one unread entry; this is what tells an empty ring apart
     * from readPos equal to writePos.
     */
    public boolean pending = false;

    /**
     * One char array per letter, indexed by letterIndex, so key 97 selects group 0.
     */
    private char[][] keyChars;
    /**
     * Ring indices into kinds and chars; both wrap to 0 at the array length.
     */
    private short readPos;
    private short writePos;
    private byte[] kinds;
    private char[] chars;

    private boolean letterMode = false;
    private int maxLength = 0;

    /**
     * Each non-empty part at position i becomes group i. Because split turns empty parts into
     * null, they become zero-length arrays here.
     */
    public MultiTapInput(String keyMap)
    {
        char[][] groups = new char[26][];
        String[] rawGroups = split(keyMap, '^');

        for (int index = 0; index < groups.length; ++index)
        {
            String raw = rawGroups[index];
            if (raw != null)
            {
                groups[index] = new char[raw.length()];
                for (int charIndex = 0; charIndex < raw.length(); ++charIndex)
                    groups[index][charIndex] = raw.charAt(charIndex);
            }
            else
            {
                groups[index] = new char[0];
            }
        }

        initBuffers(groups, 60);
        letterMode = false;
        text = null;
    }

    public final synchronized void discardPending()
    {
        // Jumping the read index onto the write index drops every queued entry at once.
        readPos = writePos;
        pending = false;
    }

    private void initBuffers(char[][] groups, int capacity)
    {
        keyChars = groups;
        readPos = writePos = 0;
        kinds = new byte[capacity];
        chars = new char[capacity];
        pending = false;
    }

    public final synchronized char nextChar()
    {
        // '\b' doubles as the "nothing queued" marker, so callers cannot tell it apart from a real
        // entry.
        if (!pending)
            return '\b';

        // Kind 0 marks a press, 1 a release.
        kind = kinds[readPos];
        ch = chars[readPos];
        advance();
        return ch;
    }

    public final synchronized void onKeyPress(int key)
    {
        if (!pressEnabled)
            return;

        if (letterMode)
        {
            handleLetterKey(key);
            return;
        }

        int digit = digitForKey(key);
        if (digit != -1)
        {
            // Example: key 50 gives index 2, which queues a press of '2'.
            enqueue((byte) 0, "0123456789*#".charAt(digit));
            return;
        }

        // Keys outside the digit table fall back to Mid.charForKey. A '\b' result is ignored.
        char decoded = Mid.charForKey(key);
        if (decoded != '\b')
            enqueue((byte) 0, decoded);
    }

    public final synchronized void onKeyRelease(int key)
    {
        // Releases are dropped in letter mode, so they never add to text.
        if (!releaseEnabled || letterMode)
            return;

        int digit = digitForKey(key);
        if (digit != -1)
        {
            enqueue((byte) 1, "0123456789*#".charAt(digit));
            return;
        }

        char decoded = Mid.charForKey(key);
        if (decoded != '\b')
            enqueue((byte) 1, decoded);
    }

    /**
     * Digits and letters go into text rather than the queue. Only keys matched by neither table
     * are queued as presses.
     */
    private synchronized void handleLetterKey(int key)
    {
        int digit = digitForKey(key);
        if (digit != -1)
        {
            appendDigit(digit);
            return;
        }

        if (letterIndex(key) != -1)
        {
            appendGroup(letterIndex(key));
            return;
        }

        char decoded = Mid.charForKey(key);
        if (decoded != '\b')
            enqueue((byte) 0, decoded);
    }

    private void appendGroup(int index)
    {
        // Appends the whole mapped group; at the length cap the last character is dropped first.
        if (index < 0 || index >= keyChars.length)
            return;

        if (text.length() >= maxLength)
            text.deleteCharAt(maxLength - 1);

        text.append(keyChars[index]);
    }

    private void appendDigit(int value)
    {
        // Appends one digit; at the length cap the last character is dropped first.
        if (value < 0 || value > 9)
            return;

        // Example: with maxLength 3 and text "123", appending 7 deletes index 2, which gives "12"
        // and then "127".
        if (text.length() >= maxLength)
            text.deleteCharAt(maxLength - 1);

        // StringBuffer.append(int) writes the decimal form, which is one character for 0 to 9.
        text.append(value);
    }

    /** Maps key codes onto indexes into {@code "0123456789*#"}, or -1 for other keys. */
    private static int digitForKey(int key)
    {
        // Codes 48 to 57 are the ASCII digits '0' to '9'. Each row adds more codes that map to the
        // same index. Index 0xb is '#'.
        switch (key)
        {
            case 48:
            case 41:
            case 109:
                return 0;
            case 49:
            case 33:
            case 114:
                return 1;
            case 50:
            case 34:
            case 116:
                return 2;
            case 51:
            case 121:
            case 163:
                return 3;
            case 52:
            case 36:
            case 102:
                return 4;
            case 53:
            case 103:
            case 8364:
                return 5;
            case 54:
            case 37:
            case 104:
                return 6;
            case 55:
            case 38:
            case 118:
                return 7;
            case 56:
            case 42:
            case 98:
                return 8;
            case 57:
            case 40:
            case 110:
                return 9;
            case 35:
            case 126:
                return 0xb;
            default:
                return -1;
        }
    }

    private static int letterIndex(int key)
    {
        // Example: key 99 gives index 2.
        return key >= 97 && key <= 122 ? key - 97 : -1;
    }

    private void enqueue(byte pressType, char value)
    {
        kinds[writePos] = pressType;
        chars[writePos] = value;
        ++writePos;
        // The write index wraps to 0 so the arrays are reused as a ring.
        if (writePos == chars.length)
            writePos = 0;
        pending = true;
    }

    private void advance()
    {
        ++readPos;
        if (readPos == chars.length)
            readPos = 0;
        // The reader has caught up with the writer only when the two indices meet again.
        pending = readPos != writePos;
    }

    private static String[] split(String s, char delimiter)
    {
        Vector parts = new Vector();
        int start = 0;
        int end = s.indexOf(delimiter);

        while (end >= 0)
        {
            String part = s.substring(start, end);
            // Empty parts, including those between adjacent delimiters, are stored as null. For
            // example, "ab^^c" gives "ab", null and "c".
            if (part.equals(""))
                part = null;

            parts.addElement(part);
            start = end + 1;
            end = s.indexOf(delimiter, start);
        }

        // The text after the last delimiter is always added. A trailing '^' therefore adds a final
        // null.
        String trailing = s.substring(start, s.length());
        if (trailing.equals(""))
            trailing = null;

        parts.addElement(trailing);

        String[] result = new String[parts.size()];
        for (int index = 0; index < result.length; ++index)
            result[index] = (String) parts.elementAt(index);

        return result;
    }
}
