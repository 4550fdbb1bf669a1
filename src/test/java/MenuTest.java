/*
 * Works the in-game menus by key presses: the system menu and its screens, using and giving items,
 * ordering and releasing party units, the reserve keeper, the item and unit shops, the sound
 * toggle, and pausing while another screen is shown. Each test starts from Game.newGame or
 * Game.toField, then checks state codes, item slots and unit stats; the codes seen here are 99 for
 * the system menu, -25 for items, -35 for the party list, -55 for detail, -65 for the reserve
 * keeper and -45 for the reserve list. Extra frames are waited wherever a screen has just opened,
 * because a new screen paints blank for three frames and loses keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 23-28, 31 and 32: the system menu, items, party, reserve, shops, sound and pause. */
public class MenuTest {

    private static CardBattleCanvas stage() {
        return Game.stage();
    }

    private static CharacterData unit(int slot) {
        return stage().party[slot];
    }

    private static void systemMenu(int item) throws Exception {
        // The map has to be idle before SOFT_RIGHT will open the system menu; item 1 is items, 3
        // is the party, 4 is sound and 5 quits to the main menu.
        Game.ready();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(99, stage().stateCode);
        Game.press(Game.DOWN, item);
        Game.press(Game.FIRE);
        // Four frames carry the new screen past its three blank frames.
        Game.frames(4);
    }

    /** Waits out a message, and the three blank frames a new screen starts with. */
    private static void quiet() throws Exception {
        Game.waitFor(() -> stage().messageTimer <= 0, 40);
        Game.frames(4);
    }

    /** In a unit list: the row's menu, then its entry. */
    private static void unitMenu(int entry) throws Exception {
        // In the party list the row menu offers 0 detail, 1 order, 2 item and 3 release; in the
        // reserve list it offers 0 detail, 1 add to party and 2 release.
        quiet();
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, entry);
        Game.press(Game.FIRE);
    }

    @Test
    public void systemMenuOpensOnEitherSoftKeyAndReachesEachScreen() throws Exception {
        Game.newGame();
        Game.press(Game.SOFT_LEFT);
        assertEquals(99, stage().stateCode);
        assertEquals(6, stage().menuItems.length);
        // FIRE on the first entry closes the menu back to the map.
        Game.press(Game.FIRE);
        assertEquals(-10, stage().stateCode);
        systemMenu(1);
        assertEquals(-25, stage().stateCode);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-10, stage().stateCode);
        systemMenu(3);
        assertEquals(-35, stage().stateCode);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-10, stage().stateCode);
        systemMenu(5);
        Game.waitFor(() -> Game.canvas.state == 60, 20);
    }

    @Test
    public void itemsHealGiveEquipmentAndRefuseWhatCannotBeUsed() throws Exception {
        Game.newGame();
        stage().addItem(0, 3);
        stage().addItem(3, 1);
        stage().addItem(7, 1);
        systemMenu(1);
        // Three tabs that wrap, each row with its description.
        assertEquals(stage().rowLabels[5], stage().detailText);
        Game.press(Game.RIGHT);
        assertEquals(1, stage().tabIndex);
        // From tab 1 two more RIGHT presses land on tab 0, so the three tabs wrap.
        Game.press(Game.RIGHT, 2);
        assertEquals(0, stage().tabIndex);
        // A heal item on a unit at full hp is refused, on a hurt one it heals.
        Game.press(Game.DOWN);
        assertEquals(stage().rowLabels[0], stage().detailText);
        // FIRE opens the row's menu and FIRE again picks use, which opens the unit list for
        // choosing a target.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(-35, stage().stateCode);
        Game.press(Game.FIRE);
        // The refusal popup ends with the two characters of strings[24].
        assertEquals(stage().strings[24], stage().popupText.substring(stage().popupText.length() - 2));
        quiet();
        unit(0).stats[16] -= 20;
        int hp = unit(0).stats[16];
        Game.press(Game.FIRE);
        assertEquals(hp + 20, unit(0).stats[16]);
        Game.waitFor(() -> stage().stateCode == -25, 40);
        // One of the three heals was spent, leaving 2.
        assertEquals(2, stage().countItem(0));
        // A fainted unit is refused too.
        unit(0).stats[16] = -100;
        // Item row, use, then the unit: three presses, yet the fainted unit's hp stays -100.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(-100, unit(0).stats[16]);
        Game.waitFor(() -> stage().stateCode == -35, 40);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> stage().stateCode == -25, 20);
        // Item 3 is for battles only.
        Game.press(Game.DOWN, 2);
        // itemSlots is indexed by tab, then row; entry 0 is the item id, here 3.
        assertEquals(3, stage().itemSlots[0][stage().cursorIndex][0]);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(stage().strings[123] + stage().strings[1], stage().popupText);
        quiet();
        Game.press(Game.SOFT_RIGHT);
        // The axe is given to the unit.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // The held item is stats[13]; giving the only axe empties tab 1.
        assertEquals(7, unit(0).stats[13]);
        assertEquals(0, stage().itemCounts[1]);
    }

    @Test
    public void partyDetailOrderItemsAndRelease() throws Exception {
        Game.newGame();
        // createEnemy adds a second party unit of species 3, and item 9 goes into tab 1.
        stage().createEnemy(3, 4);
        Game.ready();
        stage().addItem(9, 1);
        systemMenu(3);
        Game.waitFor(() -> stage().busyState == 3, 20);
        // busyState 3 marks the list as ready; until then menuItems may not hold the five entries.
        assertEquals(5, stage().menuItems.length);
        // Detail: the stats page, then the cards page with its text scrolling by.
        unitMenu(0);
        assertEquals(-55, stage().stateCode);
        Game.waitFor(() -> stage().busyState == 3, 20);
        Game.press(Game.RIGHT);
        assertEquals(1, stage().tabIndex);
        Game.frames(2);
        int x = stage().messageX;
        Game.frames(3);
        // On the cards page messageX falls from frame to frame, so the text scrolls left.
        assertTrue(stage().messageX < x);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-35, stage().stateCode);
        // Change the order of the two.
        unitMenu(1);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // The swap animates, and actionFlags returns to 0 once it ends.
        Game.waitFor(() -> stage().actionFlags == 0, 20);
        assertEquals(3, unit(0).stats[15]);
        assertEquals(0, unit(1).stats[15]);
        // Give an item to the new first unit, then take it back.
        unitMenu(2);
        // In the item entry FIRE picks give, which opens the item list (-25).
        Game.press(Game.FIRE);
        assertEquals(-25, stage().stateCode);
        quiet();
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(9, unit(0).stats[13]);
        assertEquals(0, stage().itemCounts[1]);
        Game.waitFor(() -> stage().stateCode == -35 && stage().busyState == 3, 40);
        unitMenu(2);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Taking the item back clears stats[13] to -1 and returns item 9 to the first row of tab
        // 1.
        assertEquals(-1, unit(0).stats[13]);
        assertEquals(1, stage().itemCounts[1]);
        assertEquals(9, stage().itemSlots[1][0][0]);
        // Release: the second goes, and the last one left cannot be released.
        quiet();
        // Two SOFT_RIGHT presses return to the party list, and DOWN selects the second unit to
        // release.
        Game.press(Game.SOFT_RIGHT, 2);
        Game.press(Game.DOWN);
        unitMenu(3);
        assertEquals(1, stage().partySize);
        assertEquals(3, unit(0).stats[15]);
        unitMenu(3);
        assertEquals(1, stage().partySize);
        // Releasing the last unit is refused with this popup, and the party stays at 1.
        assertEquals(stage().strings[96] + stage().strings[54] + stage().strings[42], stage().popupText);
    }

    @Test
    public void reserveDetailAddToPartyAndRelease() throws Exception {
        Game.toField();
        stage().createEnemy(3, 4);
        Game.ready();
        stage().createEnemy(4, 4);
        // The first unit holds item 9 while its tab in the bag is empty, so the item's return can
        // be seen.
        unit(0).stats[13] = 9;
        assertEquals(0, stage().itemCounts[1]);
        Game.walk(Game.DOWN, 1);
        Game.walk(Game.RIGHT, 8);
        Game.walk(Game.DOWN, 1);
        // With zero tiles this only turns the player to face right, toward the keeper.
        Game.walk(Game.RIGHT, 0);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == -65, 50);
        // The party list of this menu moves units to the reserve.
        Game.press(Game.FIRE);
        unitMenu(1);
        unitMenu(1);
        assertEquals(1, stage().partySize);
        assertEquals(2, stage().reserveSize);
        // The first one's held item went back to the bag, and it holds none.
        assertEquals(-1, stage().reserve[0].stats[13]);
        assertEquals(1, stage().itemCounts[1]);
        assertEquals(9, stage().itemSlots[1][0][0]);
        // itemSlots' entry 1 is the count, 1 here.
        assertEquals(1, stage().itemSlots[1][0][1]);
        quiet();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-65, stage().stateCode);
        // The reserve: detail, back to its list, one added to the party, one released.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(-45, stage().stateCode);
        unitMenu(0);
        assertEquals(-55, stage().stateCode);
        quiet();
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-45, stage().stateCode);
        unitMenu(1);
        assertEquals(2, stage().partySize);
        assertEquals(1, stage().reserveSize);
        unitMenu(2);
        // Unlike the party, the reserve may be released down to no units.
        assertEquals(0, stage().reserveSize);
    }

    @Test
    public void itemShopSellsByQuantityWithinGoldAndTheCap() throws Exception {
        Game.newGame();
        Game.walk(Game.DOWN, 2);
        Game.walk(Game.LEFT, 1);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().menuCursor == 0, 20);
        Game.press(Game.FIRE);
        // State 18 is the shop list, reached after FIRE answers the keeper's dialog.
        Game.waitFor(() -> stage().stateCode == 18, 100);
        quiet();
        // No gold: refused.
        Game.press(Game.FIRE);
        // With 0 gold the purchase is refused with this message.
        assertEquals(stage().strings[21] + stage().strings[98] + stage().strings[22] + stage().strings[91],
            stage().pendingMessage);
        quiet();
        // 200 gold buys at most three at 65: up to 3, down to 2.
        stage().gold = 200;
        Game.press(Game.FIRE);
        Game.press(Game.UP, 3);
        // At 65 each, 200 gold allows three; UP raises the quantity to 3 and DOWN brings it back
        // to 2, costing 130 and leaving 70.
        assertEquals(3, stage().savedCursor);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(70, stage().gold);
        assertEquals(2, stage().countItem(0));
        // Never more than 99 held.
        stage().adjustItem(0, 96);
        stage().gold = 200;
        quiet();
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        assertEquals(1, stage().savedCursor);
        Game.press(Game.FIRE);
        assertEquals(99, stage().countItem(0));
        quiet();
        Game.press(Game.FIRE);
        // At 99 held the shop refuses, and gold stays at 200 - 65 = 135.
        assertEquals(stage().strings[8] + stage().strings[20] + stage().strings[30], stage().pendingMessage);
        assertEquals(135, stage().gold);
    }

    @Test
    public void unitShopListsPricesAndBuysNothingUnpaid() throws Exception {
        Game.toField();
        Game.walk(Game.DOWN, 2);
        Game.walk(Game.RIGHT, 2);
        Game.press(Game.FIRE);
        Game.waitFor(() -> stage().stateCode == -33, 50);
        quiet();
        // The unit on offer is priced at 40.
        assertEquals(40, stage().moneyReward);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // "Send a paid text message?": yes is answered unpaid, and nothing is bought.
        assertEquals(1, stage().actionFlags);
        Game.press(Game.UP);
        assertEquals(0, stage().menuCursor);
        Game.press(Game.FIRE);
        // The dialog closes with nothing bought: party, reserve and gold are unchanged.
        assertEquals(0, stage().actionFlags);
        assertEquals(1, stage().partySize);
        assertEquals(0, stage().reserveSize);
        assertEquals(0, stage().gold);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-10, stage().stateCode);
    }

    @Test
    public void soundToggleStopsAndStartsTheMapMusic() throws Exception {
        Game.newGame();
        // players[0] is the map music, playing right after a new game.
        Player music = Game.canvas.soundPlayer.players[0];
        assertEquals(Player.STARTED, music.getState());
        systemMenu(4);
        assertNotEquals(Player.STARTED, music.getState());
        assertFalse(Game.canvas.soundPlayer.playbackEnabled);
        assertEquals(stage().strings[104] + stage().strings[111], stage().menuItems[4]);
        // UP 4 returns to the first entry, whose FIRE resumes the map; the music stays stopped
        // while sound is off.
        Game.press(Game.UP, 4);
        Game.press(Game.FIRE);
        Game.frames(3);
        assertNotEquals(Player.STARTED, music.getState());
        systemMenu(4);
        Game.press(Game.UP, 4);
        Game.press(Game.FIRE);
        Game.frames(3);
        // Turning sound back on and resuming restarts the same player.
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void hidingTheGameParksItAndShowingResumes() throws Exception {
        Game.newGame();
        Display display = Display.getDisplay(Game.midlet);
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        // Polls wall-clock time, about two seconds at most, instead of counting frames, until the
        // game parks in state -100.
        for (int i = 0; i < 100 && Game.canvas.state != -100; i++) {
            Thread.sleep(20);
        }
        assertEquals(-100, Game.canvas.state);
        display.setCurrent(Game.canvas);
        Game.waitFor(() -> Game.canvas.state == 30, 50);
        Game.walk(Game.LEFT, 1);
        // After resuming in state 30 a step left lands on tile column 3, so keys reach the map
        // again.
        assertEquals(3, Game.map().playerX / 16);
    }
}
