import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu job 3: a new career (named with the big font's character table), continuing the saved
 * career with its name, and deleting the save after the yes/no prompt.
 */
public class MenuCareerStartTest extends MenuBaseTest {
    static String name() {
        return String.valueOf((char[]) field("playerName"));
    }

    @Test
    public void newContinueAndDeleteCareer() throws Exception {
        toTitle();
        openTitleEntry(CAREER, 2);
        assertFalse(flag("loadedFromSave"));
        assertNull(onlyRecord("Dderby"));
        // New career: car select first, with the default name.
        go(SOFT_LEFT, 3);
        assertEquals("PLAYER", name());
        go(SOFT_LEFT, 17);

        // Name entry: up steps to the next character of the font's table, down to the previous.
        char[] chars = Main.defaultFont.chars;
        int p = Main.defaultFont.findGlyphIndex('P', 0, chars.length - 1);
        int l = Main.defaultFont.findGlyphIndex('L', 0, chars.length - 1);
        cursorTo("mainMenuCursor", 4);
        key(SOFT_LEFT);
        assertTrue(flag("nameEditing"));
        key(UP);
        key(RIGHT);
        key(DOWN);
        key(SOFT_LEFT);
        assertFalse(flag("nameEditing"));
        String named = "" + chars[(p + 1) % chars.length] + chars[(l + chars.length - 1) % chars.length] + "AYER";
        assertEquals(named, name());

        // Back saves; the career then continues with its name, straight to the hub.
        go(SOFT_RIGHT, 2);
        assertTrue(flag("loadedFromSave"));
        assertNotNull(onlyRecord("Dderby"));
        go(SOFT_LEFT, 17);
        assertEquals(named, name());
        go(SOFT_RIGHT, 2);

        // Delete: the prompt opens on "no" (also after Back's auto-confirmed save); "no" keeps the
        // save, "yes" removes it and the next career starts anew.
        cursorTo("menuSel", 1);
        go(SOFT_LEFT, 11);
        assertEquals(0, intField("confirmCursor"));
        go(SOFT_LEFT, 2);
        assertNotNull(onlyRecord("Dderby"));
        cursorTo("menuSel", 1);
        go(SOFT_LEFT, 11);
        cursorTo("confirmCursor", 1);
        go(SOFT_LEFT, 2);
        assertNull(onlyRecord("Dderby"));
        assertFalse(flag("loadedFromSave"));
        assertEquals(0, intField("menuSel"));
        go(SOFT_LEFT, 3);
        assertEquals("PLAYER", name());
    }
}
