/*
 * Enters key codes 55 and 57, the MIDP codes of the 7 and 9 keys, as 7, 9, 7, 9 on the main menu,
 * checks the cheatOn flag, and checks that the same combo turns it off again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 9: 7, 9, 7, 9 on the main menu opens every level in Continue.
public class CheatTest {

    static void combo() throws Exception {
        for (int key : new int[] {55, 57, 55, 57}) {
            Game.press(key);
        }
    }

    @Test
    public void keysSevenNineSevenNineToggleEveryLevelOpen() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        combo();
        assertTrue(Game.flag("GameScreen", "cheatOn"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Continue", 8, Game.screenState());
        Game.press(Game.UP);
        // One UP in Continue lands on index levelCount - 1, so the last level is listed.
        assertEquals("every level", Game.num("GameScreen", "levelCount") - 1, Game.num("GameScreen", "menuSelection"));
        Game.press(Game.SOFT_RIGHT);
        combo();
        assertFalse(Game.flag("GameScreen", "cheatOn"));
    }
}
