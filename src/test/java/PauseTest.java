/*
 * Plays the first level and tries each pause item by index with pick. Resume keeps the player
 * where it stood, and Restart level asks first and then puts the player back at x 24. Sound flips
 * soundOn, Help and Exit open their screens, and Main menu asks first and then returns to state 7
 * with levelData cleared. Each confirm is first declined with SOFT_RIGHT, which must lead back to
 * pause state 11; Restart and Main menu are then accepted with FIRE and SOFT_LEFT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 19: the pause menu and its confirms.
public class PauseTest {

    /**
     * Opens pause with SOFT_LEFT and presses DOWN until menuSelection equals item, so item must be
     * an index the menu can reach.
     */
    static void pick(int item) throws Exception {
        Game.press(Game.SOFT_LEFT);
        assertEquals("paused", 11, Game.screenState());
        while (Game.num("GameScreen", "menuSelection") != item) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void everyPauseItemWorksAndItsConfirmsGoBothWays() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        Game.hold(Game.RIGHT, 30);
        int x = Game.x(Game.player());
        pick(0);
        assertEquals("Resume", 10, Game.screenState());
        assertEquals(x, Game.x(Game.player()));

        pick(2);
        assertEquals("Restart level?", 12, Game.screenState());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.screenState());
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals(10, Game.screenState());
        // 24 is the bear's start x in Resources.forest, so the player must be back at the start.
        assertEquals("restarted", 24, Game.x(Game.player()));

        boolean sound = Game.flag("GameScreen", "soundOn");
        pick(3);
        assertNotEquals(sound, Game.flag("GameScreen", "soundOn"));
        // Sound toggles without leaving the pause menu, so the selection stays at 3 and one DOWN
        // reaches Help.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Help", 22, Game.screenState());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.screenState());
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Exit?", 3, Game.screenState());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.screenState());

        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Main menu?", 28, Game.screenState());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.screenState());
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals(7, Game.screenState());
        assertTrue(Game.get("GameScreen", "levelData") == null);
    }
}
