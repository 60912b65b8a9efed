/*
 * Opens Exit from the main menu, backs out with the right soft key, reopens it and answers with
 * the left soft key, then polls until the emulator has left the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 7: Exit asks, and Yes ends the MIDlet.
public class ExitTest {

    @Test
    public void exitAsksNoGoesBackYesEndsTheMidlet() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(3, Game.screenState());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, Game.screenState());
        Game.press(Game.FIRE);
        Game.down(Game.SOFT_LEFT);
        Game.up(Game.SOFT_LEFT);
        Game.frame();
        assertTrue(Game.ended());
    }
}
