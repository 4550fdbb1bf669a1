import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: every script command, by family, as the world's scripts use them. */
public class ScriptTest {

    private static MapScene map() {
        return Game.map();
    }

    private static CardBattleCanvas stage() {
        return Game.stage();
    }

    private static void talk() throws Exception {
        Game.ready();
        Game.press(Game.FIRE);
    }

    @Test
    public void storyTalkAndGifts() throws Exception {
        Game.toMainMenu();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // -19: the picture story rises in, with its text.
        Game.waitFor(() -> map().state == 16 && stage().animFrame >= 4 && stage().badgeTimer <= 0, 200);
        assertNotNull(map().dialogImage);
        assertEquals(2, Game.canvas.textLines.length);
        Game.press(Game.FIRE);
        // 20: the professor talks, with his name.
        Game.waitFor(() -> map().state == 1, 50);
        assertEquals("博士", map().message);
        Game.press(Game.FIRE);
        // -120 and -30: a fire fox of level 7, then five balls.
        Game.waitFor(() -> map().scripts[0] == null, 200);
        assertEquals(1, stage().partySize);
        assertEquals(0, stage().party[0].stats[15]);
        assertEquals(7, stage().party[0].stats[11]);
        assertEquals(5, stage().countItem(5));
    }

    @Test
    public void theDoorWaitsForMotherWhoTeachesACard() throws Exception {
        Game.newGame();
        // -60, 20, 0 and 47: stepping before the door is answered and walked back.
        Game.walk(Game.DOWN, 8);
        Game.walk(Game.RIGHT, 1);
        Game.waitFor(() -> map().state == 1, 20);
        Game.ready();
        Game.at(5, 10);
        assertEquals(0, map().scriptPos[3]);
        // -100, 50, 20, -18, -10 and -20: mother teaches card 19 and frees the door.
        Game.walk(Game.UP, 7);
        Game.walk(Game.RIGHT, 2);
        talk();
        Game.ready();
        assertNull(map().scripts[2]);
        assertEquals(2, stage().party[0].stats[0]);
        assertEquals(19, stage().party[0].stats[3]);
        assertEquals(24224, map().scriptPos[3]);
        assertEquals("路上小心!^草丛里有^野生怪兽。".length(), map().indexTable[1][6 + 4]);
        Game.walk(Game.DOWN, 8);
        Game.walk(Game.LEFT, 2);
        Game.at(5, 11);
    }

    @Test
    public void aTeamFightThenItsPrize() throws Exception {
        Game.toCave();
        stage().party[0].stats[11] = 30;
        Game.walk(Game.UP, 3);
        Game.walk(Game.RIGHT, 6);
        // -50: a team of two, with no fleeing.
        talk();
        Game.waitFor(() -> stage().stateCode == -40, 200);
        assertEquals(-1, stage().difficultyLevel);
        assertEquals(2, stage().allUnitCount);
        Game.fightToEnd();
        assertEquals(-10, stage().stateCode);
        // -10 gives the trainer new words; -80 then pays 300 gold through -30.
        Game.ready();
        assertNull(map().scripts[0]);
        assertEquals(2, map().indexTable[0][6 + 6]);
        assertNull(map().scripts[2]);
        assertEquals(300, stage().gold);
    }

    @Test
    public void aTradeTakesOneUnitAndGivesAnother() throws Exception {
        Game.toCave();
        Game.walk(Game.DOWN, 3);
        Game.walk(Game.RIGHT, 6);
        // 50: without a water turtle the collector only talks.
        talk();
        Game.waitFor(() -> map().state == 1, 20);
        Game.ready();
        assertEquals(0, map().scriptPos[1]);
        stage().createEnemy(3, 3);
        Game.ready();
        // -110 then -120.
        talk();
        Game.waitFor(() -> map().scripts[1] == null, 200);
        assertEquals(2, stage().partySize);
        assertEquals(-1, stage().findIndex(3));
        assertEquals(10, stage().party[1].stats[15]);
    }

    @Test
    public void theProfessorsChoiceHealsAndSellsOrSaysGoodbye() throws Exception {
        Game.newGame();
        Game.walk(Game.DOWN, 2);
        Game.walk(Game.LEFT, 1);
        stage().party[0].stats[16] = -90;
        // -40: two choices; the first heals (40) and opens the item shop.
        talk();
        Game.waitFor(() -> stage().menuCursor == 0, 20);
        assertEquals(2, stage().menuItems.length);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == 18, 100);
        assertEquals(stage().party[0].stats[17], stage().party[0].stats[16]);
        Game.press(Game.SOFT_RIGHT);
        // The second skips the shop (-39) to a goodbye, then starts over (47).
        talk();
        Game.waitFor(() -> stage().menuCursor == 0, 20);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> map().state == 1, 20);
        Game.ready();
        assertEquals(-10, stage().stateCode);
        assertEquals(0, map().scriptPos[1]);
    }

    @Test
    public void fieldPeopleOpenTheUnitShopCollectionAndPartyMenu() throws Exception {
        Game.toField();
        // -21: the unit shop, after its line.
        Game.walk(Game.DOWN, 2);
        Game.walk(Game.RIGHT, 2);
        talk();
        Game.waitFor(() -> stage().stateCode == -33, 50);
        assertEquals(7, stage().shopPrices.length);
        Game.press(Game.SOFT_RIGHT);
        // -16: the collection screen counts the species held.
        Game.walk(Game.UP, 1);
        Game.walk(Game.RIGHT, 3);
        Game.walk(Game.DOWN, 1);
        Game.walk(Game.RIGHT, 0);
        talk();
        Game.waitFor(() -> stage().stateCode == 50, 50);
        Game.frames(2);
        assertTrue(stage().menuItems[0].endsWith("1种"));
        Game.press(Game.SOFT_LEFT);
        // -13: the party menu.
        Game.walk(Game.UP, 1);
        Game.walk(Game.RIGHT, 3);
        Game.walk(Game.DOWN, 1);
        Game.walk(Game.RIGHT, 0);
        talk();
        Game.waitFor(() -> stage().stateCode == -65, 50);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> stage().stateCode == -10, 20);
    }
}
