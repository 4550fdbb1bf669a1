import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: the exit item ends the game loop and the MIDlet is destroyed. */
public class ExitTest {

    @Test
    public void exitItemDestroysTheMidlet() throws Exception {
        CreditsScreen canvas = Game.toMainMenu();
        Game.press(Game.DOWN, 5);
        Game.press(Game.FIRE);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet; i++) {
            Thread.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet);
        assertEquals(canvas.stateDestroyed, canvas.state);
    }
}
