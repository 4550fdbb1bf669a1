/*
 * Drives the running game through the Game helpers and checks the overworld. It covers continue
 * and new game, turning before walking, blocking walls and people, a clamped camera, paged talk,
 * item pickup, doors between the three maps, grass encounters and a tree cut with a held axe. Each
 * test reaches its own starting point, then reads positions (tile column, row), facings and
 * counters back from the map scene and the battle canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6-13: continue, new game, walking, talking, picking up, doors, encounters, item tiles. */
public class WorldTest {

    private static MapScene map() {
        return Game.map();
    }

    private static CardBattleCanvas stage() {
        return Game.stage();
    }

    @Test
    public void continueShowsTheMapWithThePlayerItsNameAndMusic() throws Exception {
        CreditsScreen canvas = Game.toMainMenu();
        Game.press(Game.FIRE);
        Game.waitFor(() -> canvas.state == 30 && stage().stateCode == -10, 100);
        assertTrue("name badge", stage().badgeTimer > 0);
        assertEquals(0, map().mapIndex);
        Game.at(4, 3);
        assertEquals(2, map().facing);
        Game.frames(3);
        assertEquals("music started", 0, canvas.soundPlayer.currentTrack);
        assertEquals(javax.microedition.media.Player.STARTED, canvas.soundPlayer.players[0].getState());
    }

    @Test
    public void newGameAsksFirstAndYesStartsOver() throws Exception {
        Game.newGame();
        Game.walk(Game.RIGHT, 1);
        // A second accepted new game after a one-step move must put back position (4,3), one
        // species-0 starter and no gold.
        Game.newGame();
        Game.at(4, 3);
        assertEquals(1, stage().partySize);
        assertEquals(0, stage().party[0].stats[15]);
        assertEquals(0, stage().gold);
        // "No" keeps the menu.
        Game.toMainMenu();
        Game.press(Game.UP, 6);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(20, Game.canvas.state);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.canvas.state == 60, 50);
    }

    @Test
    public void walkingTurnsFirstThenMovesAndIsBlocked() throws Exception {
        Game.newGame();
        Game.press(Game.LEFT);
        Game.waitFor(Game::idle, 20);
        // The first press only turns: facing becomes 3 (left) while the position stays (4,3).
        assertEquals("turned only", 3, map().facing);
        Game.at(4, 3);
        // Five steps left from column 4 end at column 1, because column 0 of the room is wall.
        Game.walk(Game.LEFT, 5);
        Game.at(1, 3);
        Game.walk(Game.DOWN, 2);
        // The professor stands at (2,5).
        Game.walk(Game.RIGHT, 0);
        // Pressing right from (1,5) only faces the professor at (2,5), and the step after it is
        // refused.
        Game.at(1, 5);
        Game.walk(Game.RIGHT, 1);
        Game.at(1, 5);
        Game.walk(Game.UP, 4);
        Game.at(1, 1);
    }

    @Test
    public void cameraScrollsOnTheLargeFieldAndStopsAtItsEdge() throws Exception {
        Game.toField();
        assertEquals(1, map().mapIndex);
        Game.at(4, 1);
        assertEquals(0, map().camX);
        Game.walk(Game.DOWN, 1);
        Game.walk(Game.RIGHT, 8);
        assertTrue(map().camX < 0);
        assertEquals(map().camX, map().centerCamera(map().playerX, map().mapCols * 16, 176, 8));
        Game.walk(Game.RIGHT, 12);
        Game.at(22, 2);
        // At column 22 the border tree at 23 stops the walk, and the camera clamps to the map's
        // right edge: 176 - 24 * 16 = -208.
        assertEquals(176 - 24 * 16, map().camX);
    }

    @Test
    public void talkingShowsNameAndPagesThroughTheText() throws Exception {
        Game.toField();
        Game.walk(Game.UP, 1);
        Game.waitFor(() -> map().mapIndex == 0, 100);
        Game.ready();
        // The home door puts the player at (5,11); eight up and two right reach (7,3), beside the
        // mother at (8,3).
        Game.walk(Game.UP, 8);
        Game.walk(Game.RIGHT, 2);
        // Mother at (8,3), her lesson done: her own text, three lines on two pages.
        Game.press(Game.FIRE);
        Game.waitFor(() -> map().state == 1, 20);
        assertEquals("妈妈", map().message);
        assertEquals(3, Game.canvas.textLines.length);
        Game.press(Game.FIRE);
        Game.waitFor(() -> map().menuCursor == 2, 20);
        Game.press(Game.FIRE);
        Game.waitFor(() -> map().state == 0, 20);
        assertNull(Game.canvas.textLines);
    }

    @Test
    public void pickingUpAddsTheItemWhichStaysGone() throws Exception {
        Game.newGame();
        Game.walk(Game.DOWN, 6);
        Game.walk(Game.RIGHT, 3);
        Game.walk(Game.DOWN, 0);
        Game.at(7, 9);
        Game.walk(Game.RIGHT, 0);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().messageTimer > 0, 10);
        assertEquals(2, stage().itemCounts[0]);
        assertEquals(0, stage().itemSlots[0][1][0]);
        assertEquals(3, stage().itemSlots[0][1][1]);
        // The picked-up object's entry becomes -1, and the next step right onto (8,9) succeeds
        // because it no longer blocks.
        assertEquals(-1, map().tileData[0][2]);
        Game.walk(Game.RIGHT, 1);
        Game.at(8, 9);
    }

    @Test
    public void doorsLeadThereAndBack() throws Exception {
        Game.toField();
        // Field arrival is (4,1), below its door at (4,0); going up lands one step inside the home
        // door at (5,12), facing up (1).
        Game.at(4, 1);
        Game.walk(Game.UP, 1);
        Game.waitFor(() -> map().mapIndex == 0, 100);
        Game.ready();
        Game.at(5, 11);
        assertEquals(1, map().facing);
        Game.walk(Game.DOWN, 1);
        Game.waitFor(() -> map().mapIndex == 1, 100);
        Game.ready();
        // Through the east door to the cave, then back through its door that leads back.
        Game.walk(Game.RIGHT, 14);
        Game.walk(Game.DOWN, 9);
        Game.walk(Game.RIGHT, 5);
        Game.waitFor(() -> map().mapIndex == 2, 100);
        Game.ready();
        // The cave arrival is one step in from its door at (0,7), which returns to the field at
        // (22,10) facing left (3).
        Game.at(1, 7);
        Game.walk(Game.LEFT, 1);
        Game.waitFor(() -> map().mapIndex == 1, 100);
        Game.ready();
        Game.at(22, 10);
        assertEquals(3, map().facing);
    }

    @Test
    public void stepsInTheGrassStartAWildBattle() throws Exception {
        Game.toField();
        Game.toWildBattle();
        // A wild fight has difficulty 1 and one enemy drawn from the field grass's species list.
        assertEquals(1, stage().difficultyLevel);
        assertEquals(1, stage().allUnitCount);
        int species = stage().enemyUnit.stats[15];
        assertTrue(species == 3 || species == 4 || species == 7);
        Game.fleeWild();
    }

    @Test
    public void aUnitHoldingTheAxeClearsTheSmallTree() throws Exception {
        Game.toField();
        Game.walk(Game.DOWN, 1);
        Game.walk(Game.RIGHT, 12);
        Game.walk(Game.DOWN, 1);
        Game.walk(Game.RIGHT, 0);
        Game.press(Game.FIRE);
        Game.ready();
        // Without the axe held the tree only blocks.
        Game.walk(Game.DOWN, 12);
        Game.press(Game.DOWN);
        Game.waitFor(Game::idle, 20);
        Game.at(16, 15);
        // With stats[13] set to 7 the lead unit holds the axe, so pressing toward the tree at
        // (16,16) opens prompt state 13 instead of blocking.
        stage().party[0].stats[13] = 7;
        stage().useItem(7, 1);
        Game.press(Game.DOWN);
        Game.waitFor(() -> map().state == 13, 20);
        assertEquals(0, stage().menuCursor);
        Game.press(Game.FIRE);
        Game.waitFor(() -> map().state == 0, 20);
        // Accepting the first choice clears the tree's cell to -1, letting the player step onto
        // (16,16).
        assertEquals(-1, map().spriteTiles[16][16]);
        Game.walk(Game.DOWN, 1);
        Game.at(16, 16);
        assertNotEquals(0, map().spriteLayer.chunk[0]);
    }
}
