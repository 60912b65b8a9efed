/*
 * Drives the main menu with key presses and checks menuSelection, screen states and the hint
 * sprite beside More games. UP from item 0 wraps to the last item: index 5 before any progress,
 * and index 6 once maxProgress adds Continue. The hint blinks until More games has been visited;
 * after that moreGamesSeen is set and the pixel stops changing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 2: the main menu.
public class MenuTest {

    // The hint sprite beside More games: drawn on some frames of each eight.
    static boolean hintBlinks() throws Exception {
        // Samples eight frames; the hint counts as blinking only if the pixel is yellow in one
        // frame and not yellow in another.
        boolean on = false, off = false;
        for (int i = 0; i < 8; i++) {
            Game.frame();
            boolean yellow = Game.pixel(34, 47) == 0xf0d040;
            on |= yellow;
            off |= !yellow;
        }
        return on && off;
    }

    @Test
    public void menuWrapsOffersContinueOnceALevelIsReachedAndBlinksTheHintUntilVisited() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        assertEquals(0, Game.num("GameScreen", "menuSelection"));
        Game.press(Game.UP);
        assertEquals("six items without Continue", 5, Game.num("GameScreen", "menuSelection"));
        Game.press(Game.DOWN);
        assertEquals(0, Game.num("GameScreen", "menuSelection"));
        assertTrue(hintBlinks());

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("More games", 30, Game.screenState());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, Game.screenState());
        assertTrue(Game.flag("GameScreen", "moreGamesSeen"));
        assertFalse(hintBlinks());

        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals("difficulty", 21, Game.screenState());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, Game.screenState());

        // Raising maxProgress directly, with no level played, must be enough for the menu to list
        // Continue.
        Game.set("GameScreen", "maxProgress", 2);
        Game.press(Game.UP);
        assertEquals("seven items with Continue", 6, Game.num("GameScreen", "menuSelection"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Continue", 8, Game.screenState());
    }
}
