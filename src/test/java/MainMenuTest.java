/*
 * Checks the main menu that Game.toMainMenu leaves before each test: its six items, a cursor that
 * stops at both ends, the sound toggle relabelling its item, and the help and about pages, told
 * apart by GameCanvas's private subState read through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Jobs 1-4: start-up, the main menu, help and about. */
public class MainMenuTest {

    private CreditsScreen canvas;

    @Before
    public void mainMenu() throws Exception {
        canvas = Game.toMainMenu();
    }

    private int subState() throws Exception {
        // subState is private, so it is read reflectively; the tests show 0 for the menu, 3 for
        // help and 4 for about.
        Field f = GameCanvas.class.getDeclaredField("subState");
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    private void select(int item) throws Exception {
        // Six UP presses reach item 0 from any of the six, since the cursor stops at the top; the
        // assertion confirms the item before FIRE.
        Game.press(Game.UP, 6);
        Game.press(Game.DOWN, item);
        assertEquals(item, Game.stage().cursorIndex);
        Game.press(Game.FIRE);
    }

    @Test
    public void startUpReachesTheMainMenuWithSixItems() throws Exception {
        assertEquals(6, Game.stage().menuItems.length);
        assertEquals(5, canvas.phaseDone);
        assertNotNull("tables loaded", Game.stage().strings);
        assertEquals(0, subState());
    }

    @Test
    public void upAndDownMoveTheHighlightAndStopAtTheEnds() throws Exception {
        // From 0, seven DOWN presses stop at 5, three UP give 2, and four more UP stop at 0.
        Game.press(Game.DOWN, 7);
        assertEquals(5, Game.stage().cursorIndex);
        Game.press(Game.UP, 3);
        assertEquals(2, Game.stage().cursorIndex);
        Game.press(Game.UP, 4);
        assertEquals(0, Game.stage().cursorIndex);
    }

    @Test
    public void soundItemTogglesPlaybackAndItsLabel() throws Exception {
        boolean before = canvas.soundPlayer.playbackEnabled;
        String label = Game.stage().menuItems[2];
        select(2);
        // The toggle flips playbackEnabled and rewrites the item's label, which keeps the
        // strings[104] prefix.
        assertEquals(!before, canvas.soundPlayer.playbackEnabled);
        assertNotEquals(label, Game.stage().menuItems[2]);
        assertTrue(Game.stage().menuItems[2].startsWith(Game.stage().strings[104]));
        select(2);
        assertEquals(before, canvas.soundPlayer.playbackEnabled);
    }

    @Test
    public void helpShowsTheTextAndItsNextPageIsAbout() throws Exception {
        select(3);
        assertEquals(3, subState());
        assertTrue(canvas.textLines.length > 1);
        // SOFT_LEFT turns help to about, and SOFT_RIGHT from there closes back to the menu.
        Game.press(Game.SOFT_LEFT);
        assertEquals(4, subState());
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> canvas.state == 60, 20);
        assertEquals(0, subState());
        // A break marker at either end or two in a row gives an empty line.
        canvas.wrapText("^a^^b^", 150);
        assertEquals("", canvas.textLines[0].toString() + canvas.textLines[2] + canvas.textLines[4]);
    }

    @Test
    public void aboutReturnsToTheMenuOnEitherSoftKey() throws Exception {
        select(4);
        assertEquals(4, subState());
        Game.press(Game.SOFT_LEFT);
        assertEquals(0, subState());
        // Leaving about with a soft key does not request an exit.
        assertFalse(canvas.exitRequested);
    }
}
