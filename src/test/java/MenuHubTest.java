import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Menu job 4: the career hub opens shop, car select, garage, stats and the name editor, and
 * Back saves the career and returns to the career screen.
 */
public class MenuHubTest extends MenuBaseTest {
    @Test
    public void hubRowsOpenTheirScreensAndBackSaves() throws Exception {
        toTitle();
        newCareer();
        int[] rows = {20, 3, 5, 19};
        for (int row = 0; row < rows.length; row++) {
            cursorTo("mainMenuCursor", row);
            go(SOFT_LEFT, rows[row]);
            go(SOFT_RIGHT, 17);
        }
        cursorTo("mainMenuCursor", 4);
        key(SOFT_LEFT);
        assertTrue(flag("nameEditing"));
        key(SOFT_LEFT);
        assertFalse(flag("nameEditing"));

        assertNull(onlyRecord("Dderby"));
        go(SOFT_RIGHT, 2);
        assertEquals(141, onlyRecord("Dderby").length);
        assertTrue(flag("loadedFromSave"));
    }
}
