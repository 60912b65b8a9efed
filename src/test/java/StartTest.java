/*
 * Follows the start-up screens by waiting on stateTick. At tick 10 loading is at 100 and the logo
 * shows at (64, 80). At 40 the publisher image and UI text 29 show, and after 70 the intro puts
 * more than 100 white pixels on screen. UP skips the intro to tick 150 or later, and SOFT_RIGHT at
 * the sound prompt leads to the main menu (state 7) with sound off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 1: loading, logo, publisher, intro, sound prompt, main menu.
public class StartTest {

    @Test
    public void startShowsLogoPublisherIntroThenPromptsForSound() throws Exception {
        Game.start();
        assertTrue(Game.until(5, () -> Game.screenState() == 0));
        Game.until(10, () -> Game.num("GameScreen", "stateTick") == 10);
        assertEquals(100, Game.num("GameScreen", "loadProgress"));
        assertNotEquals("the logo", 0, Game.pixel(64, 80));
        Game.until(40, () -> Game.num("GameScreen", "stateTick") == 40);
        assertNotEquals("the publisher", 0, Game.pixel(64, 100));
        assertTrue(Game.text(29).length() > 0);
        Game.until(40, () -> Game.num("GameScreen", "stateTick") == 70);
        Game.clear();
        Game.frame();
        assertTrue("the intro", Game.count(0, 20, 128, 100, 0xffffff) > 100);
        Game.press(Game.UP);
        assertTrue("any key skips the intro", Game.num("GameScreen", "stateTick") >= 150);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, Game.screenState());
        assertFalse(Game.flag("GameScreen", "soundOn"));
    }
}
