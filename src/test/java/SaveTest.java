import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 30: what is saved from the system menu comes back on continue. */
public class SaveTest {

    private static CardBattleCanvas stage() {
        return Game.stage();
    }

    private static MapScene map() {
        return Game.map();
    }

    @Test
    public void continueRestoresWhatWasSaved() throws Exception {
        Game.toField();
        // Take the first field item, then gather a full party and one unit in reserve.
        Game.walk(Game.DOWN, 2);
        Game.walk(Game.LEFT, 1);
        Game.walk(Game.LEFT, 0);
        Game.press(Game.FIRE);
        for (int i = 0; i < 5; i++) {
            Game.ready();
            stage().createEnemy(3 + i, 4);
        }
        stage().gold = 250;
        Game.walk(Game.DOWN, 1);
        Game.walk(Game.RIGHT, 0);
        Game.ready();
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == -10, 50);

        // Leaving for the menu drops all of it; a step after the save is not kept.
        Game.walk(Game.UP, 1);
        Game.toMainMenu();
        assertNull(stage().party);
        Game.press(Game.UP, 6);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.canvas.state == 30 && stage().stateCode == -10, 100);
        Game.ready();

        assertEquals(1, map().mapIndex);
        Game.at(3, 4);
        assertEquals(4, map().facing);
        assertEquals(250, stage().gold);
        assertEquals(5, stage().partySize);
        assertEquals(0, stage().party[0].stats[15]);
        assertEquals(6, stage().party[4].stats[15]);
        assertEquals(1, stage().reserveSize);
        assertEquals(7, stage().reserve[0].stats[15]);
        assertEquals(5, stage().countItem(5));
        assertEquals(2, stage().countItem(0));
        assertEquals("the item stays taken", -1, map().tileData[0][2]);
        assertEquals("map 0's finished scripts", 0b1101, map().flags[1]);
        assertEquals(2, stage().party[0].stats[0]);
    }
}
