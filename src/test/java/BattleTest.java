/*
 * Plays battles end to end through the running game: each test reaches a wild or team battle with
 * Game's walking helpers, then drives it by key presses on the command bar and checks the party's
 * stats, the stage's state codes and its messages. The stage and party are read from the live
 * canvas on every call, so each test begins from a fresh new game reached by toField or toCave.
 * Several tests pin GameCanvas.random through Game.fixRandom, and the real source is put back
 * after each test so a pinned roll cannot leak into the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Jobs 15-22: wild and team battles, played from the command bar. */
public class BattleTest {

    /**
     * Read through the running canvas on each call rather than cached, so it follows whatever
     * stage the game holds now.
     */
    private static CardBattleCanvas stage() {
        return Game.stage();
    }

    private static CharacterData lead() {
        // Party slot 0 is re-read on each call because a switch or a faint puts another unit
        // there.
        return stage().party[0];
    }

    @After
    public void realRandom() {
        // Undoes any fixRandom a test left in place, including one left after a failed assertion.
        GameCanvas.random = new Random();
    }

    private static void commandBar() throws Exception {
        // The bar takes keys only in state -70 with no side acting (actionFlags 0) and no message
        // counting down; 600 frames leaves room for both sides' animations.
        Game.waitFor(() -> stage().stateCode == -70 && stage().actionFlags == 0 && stage().messageTimer <= 0, 600);
    }

    /**
     * A wild battle with the lead sent out and a sturdy enemy; extra units of species 3 join the
     * party first.
     */
    private static void wildBattle(int extraUnits) throws Exception {
        Game.toField();
        for (int i = 0; i < extraUnits; i++) {
            // Each call adds a unit of species 3 at level 5, and ready lets the map settle before
            // the next add or the walk into the grass.
            stage().createEnemy(3, 5);
            Game.ready();
        }
        wildBattleAfterField();
    }

    private static void wildBattleAfterField() throws Exception {
        Game.ready();
        Game.toWildBattle();
        Game.press(Game.FIRE);
        commandBar();
        // Current hp (16) and its maximum (17) are both raised so that the enemy lives through the
        // first exchanges of a test.
        stage().enemyUnit.stats[16] = 100;
        stage().enemyUnit.stats[17] = 100;
    }

    private static void command(int tab) throws Exception {
        // The tabs are 0 cards, 1 items, 2 switch and 3 flee; the assertion confirms the cursor
        // landed on the wanted tab before FIRE acts on it.
        Game.press(Game.LEFT, 3);
        Game.press(Game.RIGHT, tab);
        assertEquals(tab, stage().tabIndex);
        Game.press(Game.FIRE);
    }

    private static void playCard(int slot) throws Exception {
        command(0);
        // State -80 is the card list; three UP presses reach its top before counting slots down.
        Game.waitFor(() -> stage().stateCode == -80, 20);
        Game.press(Game.UP, 3);
        Game.press(Game.DOWN, slot);
        Game.press(Game.FIRE);
    }

    @Test
    public void wildBattleSendsTheLeadOutToACommandBarOfFour() throws Exception {
        Game.toField();
        Game.toWildBattle();
        // Wild battles run at difficultyLevel 1, and frameImages holds the enemy at 1 and the lead
        // at 0.
        assertEquals(1, stage().difficultyLevel);
        assertNotNull("the enemy walked in", stage().frameImages[1]);
        Game.press(Game.FIRE);
        commandBar();
        assertEquals(4, stage().menuItems.length);
        assertNotNull("the lead was sent out", stage().frameImages[0]);
        assertEquals(1, stage().turnOrder[0]);
        Game.fleeWild();
    }

    @Test
    public void aCardSpendsAUseAndTheFasterSideActsFirst() throws Exception {
        wildBattle(0);
        CharacterData enemy = stage().enemyUnit;
        // Speed is stats[18]; 100 puts the lead far ahead, and the card's remaining uses are kept
        // in stats[2].
        lead().stats[18] = 100;
        int uses = lead().stats[2];
        int enemyHp = enemy.stats[16];
        int leadHp = lead().stats[16];
        playCard(0);
        assertEquals(uses - 1, lead().stats[2]);
        // actionFlags 16 means the player's unit is acting and 32 means the enemy is.
        assertEquals("the faster lead acts first", 16, stage().actionFlags);
        Game.waitFor(() -> stage().actionFlags == 32, 200);
        assertTrue("a sure hit drained hp", enemy.stats[16] < enemyHp);
        commandBar();
        // Far behind in speed, the enemy's hit chance drops below any roll, so the lead's hp is
        // unchanged.
        assertEquals("the slow enemy missed", leadHp, lead().stats[16]);
        // A card with no uses left is refused.
        lead().stats[2] = 0;
        playCard(0);
        assertEquals(-80, stage().stateCode);
        assertEquals("技能值不足!", stage().popupText);
        Game.waitFor(() -> stage().messageTimer <= 0, 40);
        // SOFT_RIGHT leaves the card list that stayed open after the refusal, returning to the
        // bar.
        Game.press(Game.SOFT_RIGHT);
        commandBar();
        // The slower side waits for the enemy.
        lead().stats[2] = 5;
        // With speed -100 the enemy moves first, so the enemy flag is already set right after the
        // card is played.
        lead().stats[18] = -100;
        playCard(0);
        assertEquals(32, stage().actionFlags);
        commandBar();
        Game.fleeWild();
    }

    @Test
    public void healingCardSetsAStatusThatRestoresHpEachTurn() throws Exception {
        wildBattle(0);
        // stats[1] picks the card in the first slot, here card 5.
        lead().stats[1] = 5;
        lead().stats[18] = 100;
        playCard(0);
        commandBar();
        // The first play leaves status 19 in the lead's first modifier; on the next turn it raises
        // hp from -90 to -85 by the time state -85 shows.
        assertEquals(19, lead().modifiers[0][0]);
        lead().stats[16] = -90;
        playCard(0);
        Game.waitFor(() -> stage().stateCode == -85, 100);
        assertEquals(-85, lead().stats[16]);
        commandBar();
        Game.fleeWild();
    }

    @Test
    public void aStatusCardWhoseChanceFailsEndsTheTurnWithoutTheStatus() throws Exception {
        wildBattle(0);
        lead().stats[1] = 11;
        lead().stats[18] = 100;
        // Every roll returns 0, which fails the status chance of card 11 while the card is still
        // played.
        Game.fixRandom(0);
        playCard(0);
        commandBar();
        assertNotEquals(-24, stage().enemyUnit.modifiers[0][0]);
        Game.fleeWild();
    }

    @Test
    public void winningGivesXpALevelAndANewCard() throws Exception {
        wildBattle(0);
        // Hp -99 leaves the enemy one point from fainting, and xp -1 leaves the lead one point
        // short of a level, since each level costs 100 and -100 is none.
        stage().enemyUnit.stats[16] = -99;
        lead().stats[18] = 100;
        lead().stats[14] = -1;
        int maxHp = lead().stats[17];
        int speed = lead().stats[18];
        playCard(0);
        Game.waitFor(() -> stage().stateCode == -15 && stage().menuCursor == 0, 300);
        assertEquals(8, lead().stats[11]);
        // One level adds 2 to max hp, and level 8 is even, so speed gains 1.
        assertEquals(maxHp + 2, lead().stats[17]);
        assertEquals("even levels add speed", speed + 1, lead().stats[18]);
        // State -15 with a four-entry menu is the new-card offer; FIRE takes the first entry,
        // raising the card count in stats[0] to 3.
        assertEquals(4, stage().menuItems.length);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == -10, 300);
        assertEquals(3, lead().stats[0]);
        assertTrue(lead().stats[14] > -100);
    }

    @Test
    public void losingTheLeadSendsAnotherThenEndsTheGame() throws Exception {
        // One extra unit of species 3 stands ready to replace the lead when it faints.
        wildBattle(1);
        stage().enemyUnit.stats[18] = 100;
        lead().stats[16] = -99;
        playCard(0);
        Game.waitFor(() -> stage().stateCode == -35, 300);
        // In the unit list (-35) DOWN and FIRE open the second unit's row, and DOWN and FIRE pick
        // the second entry of its menu to send it out.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        commandBar();
        assertEquals(3, lead().stats[15]);
        lead().stats[16] = -99;
        playCard(0);
        // With no unit left standing the game returns to the main menu, canvas state 60.
        Game.waitFor(() -> Game.canvas.state == 60, 300);
    }

    @Test
    public void itemsInBattleHealAUnitAndTheBallCatches() throws Exception {
        Game.toField();
        // Two of item 0 go into the bag before the battle so the items tab has a heal to offer.
        stage().addItem(0, 2);
        wildBattleAfterField();
        lead().stats[16] = -90;
        lead().stats[18] = 100;
        command(1);
        Game.waitFor(() -> stage().stateCode == -25, 20);
        // The first row is the ball spent below; DOWN selects the item added on the field.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == -35, 20);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == -16, 20);
        // The item restored 30 hp here, from -90 to -60.
        assertEquals(-60, lead().stats[16]);
        commandBar();
        // The ball: a weak wild unit is caught into the party.
        stage().enemyUnit.stats[16] = -99;
        command(1);
        Game.waitFor(() -> stage().stateCode == -25, 20);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == -10, 200);
        assertEquals(2, stage().partySize);
        // Catching the weak enemy uses one ball, leaving 4 of item 5.
        assertEquals(4, stage().countItem(5));
    }

    @Test
    public void switchingSendsAnotherUnitAndCostsTheTurn() throws Exception {
        wildBattle(1);
        command(2);
        Game.waitFor(() -> stage().stateCode == -35, 20);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // The switch uses up the player's turn, so the enemy acts next.
        Game.waitFor(() -> stage().actionFlags == 32, 200);
        assertEquals(3, lead().stats[15]);
        commandBar();
        Game.fleeWild();
    }

    @Test
    public void fleeingFailsSometimesInWildBattlesAndNeverWorksInTeamBattles() throws Exception {
        wildBattle(0);
        // Game.fleeWild fails a flee when randomInt(10) is above 7; 8 fails and hands the enemy a
        // turn, while 0 afterwards succeeds and returns to the map (-10).
        Game.fixRandom(8);
        command(3);
        Game.waitFor(() -> stage().actionFlags == 32, 100);
        commandBar();
        Game.fixRandom(0);
        command(3);
        Game.waitFor(() -> stage().stateCode == -10, 100);
    }

    @Test
    public void teamBattleRefusesFleeAndBallAndDoublesXp() throws Exception {
        Game.toCave();
        Game.walk(Game.UP, 3);
        Game.walk(Game.RIGHT, 6);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == -40 && stage().messageTimer <= 0, 300);
        Game.press(Game.FIRE);
        commandBar();
        command(3);
        // In a team battle the flee tab only queues the refusal message and the battle goes on.
        assertEquals(stage().strings[8] + stage().strings[56], stage().pendingMessage);
        commandBar();
        command(1);
        Game.waitFor(() -> stage().stateCode == -25, 20);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // The ball is refused with a popup, and two SOFT_RIGHT presses back out of the item list
        // to the bar.
        assertEquals(stage().strings[8] + stage().strings[34] + stage().strings[40] + stage().strings[42], stage().popupText);
        Game.waitFor(() -> stage().messageTimer <= 0, 40);
        Game.press(Game.SOFT_RIGHT, 2);
        commandBar();
        for (CharacterData enemy : stage().allUnits) {
            enemy.stats[16] = -99;
        }
        lead().stats[11] = 30;
        lead().stats[18] = 100;
        Game.fightToEnd();
        // A level is 100 points and -100 means none, so this counts the xp gained, provided the
        // lead started at -100; for example, reaching level 31 with -40 left gives 100 - 40 + 100
        // = 160.
        int gained = (lead().stats[11] - 30) * 100 + lead().stats[14] + 100;
        // stringCursor holds the battle's xp reward, and a team battle pays it twice.
        assertEquals(2 * stage().stringCursor, gained);
    }
}
