import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Race job: the item equipped in the shop is what the race uses. Mines, equipped in quick play
 * (where every item is owned), are dropped behind the car on fire and lie still; they never hurt
 * the car that dropped them.
 */
public class RaceItemTest extends RaceFlow {
    @Test
    public void equippedMinesAreDroppedBehindTheCar() {
        startGame();
        waitState(10);
        pressToState(SOFT_LEFT, 1);
        key(RIGHT);
        pressToState(FIRE, 17);
        pressToState(FIRE, 20);
        pressUntil(RIGHT, "the mines", new Condition() {
            public boolean holds() {
                return DerbyScreen.shopCategory == 2;
            }
        });
        key(SOFT_LEFT);
        assertEquals(2, DerbyScreen.activeCategory);
        pressToState(SOFT_LEFT, 4);
        assertEquals(2, Race.shopCategory);
        chooseLevel(0);
        toRacing();

        Racer me = player();
        int ammo = me.ammo;
        key(FIRE);
        assertEquals(ammo - 1, me.ammo);
        int mine = -1;
        for (int s = 0; s < Race.shotLife.length; s++) {
            if (Race.shotLife[s] > 0) {
                mine = s;
            }
        }
        assertEquals(1, Race.shotKind[mine]);
        assertEquals(0, Race.shotSpeed[mine]);
        int y = Race.shotY[mine];
        assertTrue("behind the car", y > me.position[1]);
        frames(10);
        assertEquals(y, Race.shotY[mine]);
        assertTrue(Race.shotLife[mine] > 0);
        assertEquals(0, me.damage);
    }
}
