/*
 * Walks the main menu to About and then Help with key presses, checking each screen by its
 * GameScreen screenState and by the textScroll field that moves the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 6: About and Help.
public class AboutHelpTest {

    @Test
    public void aboutShowsTheVersionAndScrollsHelpPagesOn() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals("About", 6, Game.screenState());
        assertTrue(Game.text(45).contains("|verz|1.0.0|"));
        // until only steps up to 40 frames; the assertion after it is what fails if About never
        // scrolls.
        Game.until(40, () -> Game.num("GameScreen", "textScroll") > 0);
        assertNotEquals("the text scrolls", 0, Game.num("GameScreen", "textScroll"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, Game.screenState());

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Help", 22, Game.screenState());
        assertEquals(0, Game.num("GameScreen", "textScroll"));
        Game.press(Game.SOFT_LEFT);
        // On Help the left soft key turns the page, which moves textScroll at once, while About
        // scrolls over frames.
        assertTrue("next page", Game.num("GameScreen", "textScroll") > 0);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, Game.screenState());
    }
}
