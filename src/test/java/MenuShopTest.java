import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Menu job 7: the shop buys an item with the career money (StageScreen.totalScore), equips
 * owned items, and confirming the equipped item hands it to the race (Race.shopCategory and
 * shopItem) and goes on to track select. The money is earned by two won races (+500 each).
 */
public class MenuShopTest extends MenuBaseTest {
    static void category(final int c) {
        step(c > DerbyScreen.shopCategory ? RIGHT : LEFT, "shop category " + c, new Condition() {
            public boolean holds() {
                return DerbyScreen.shopCategory == c;
            }
        });
    }

    @Test
    public void buyEquipAndGoOnToTheRace() throws Exception {
        toTitle();
        newCareer();
        hubToTrackSelect();
        raceSelectedLevel(3000, 18);
        go(SOFT_LEFT, 4);
        raceSelectedLevel(3000, 18);
        go(SOFT_LEFT, 4);
        assertEquals(1000, StageScreen.totalScore);
        go(SOFT_RIGHT, 20);

        // Category 3, item 0 costs 1000.
        category(3);
        assertEquals(0, DerbyScreen.shopItem);
        key(SOFT_LEFT);
        assertEquals(0, StageScreen.totalScore);
        assertEquals(1, DerbyScreen.purchasedItems[3]);
        assertEquals(Main.texts[144], DerbyScreen.shopMessage);
        assertEquals(3, DerbyScreen.activeCategory);
        assertEquals(3, DerbyScreen.savedCategory);

        // Equipping owned items costs nothing.
        category(0);
        key(SOFT_LEFT);
        assertEquals(0, DerbyScreen.activeCategory);
        assertEquals(Main.texts[147], DerbyScreen.shopMessage);
        category(3);
        key(SOFT_LEFT);
        assertEquals(3, DerbyScreen.activeCategory);
        assertEquals(0, DerbyScreen.activeItem);
        assertEquals(0, StageScreen.totalScore);

        // Confirming the equipped item goes on toward the race.
        go(SOFT_LEFT, 4);
        assertEquals(3, Race.shopCategory);
        assertEquals(0, Race.shopItem);
    }
}
