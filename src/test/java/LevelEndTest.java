/*
 * Reaches level 1's exit and checks that level 2 loads, then jumps to level 3 through Game.play
 * and, after its exit, follows the ending screens into About.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 18: the exit ends a level, the next loads; after the last, the ending and then About.
public class LevelEndTest {

    static void exit(int x, int y) throws Exception {
        // place lets the camera settle first; ten frames of right then carry the player into the
        // exit.
        Game.place(x, y);
        Game.hold(Game.RIGHT, 10);
        assertTrue(Game.until(60, () -> Game.screenState() == 19));
    }

    @Test
    public void theExitLeadsToTheNextLevelAndAfterTheLastToTheEnding() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        exit(820, 176);
        assertEquals(1, Game.num("GameScreen", "levelIndex"));
        Game.press(Game.SOFT_LEFT);
        assertEquals("the next level loads", 9, Game.screenState());
        assertTrue(Game.until(200, () -> Game.screenState() == 10));
        assertEquals(0, Game.num(Game.player(), "kind"));

        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        // Game.play sets maxProgress to 3 itself, so level 3 is open in Continue.
        Game.play(2, 1);
        exit(940, 208);
        assertEquals("after the last level", 0, Game.num("GameScreen", "levelIndex"));
        Game.press(Game.SOFT_LEFT);
        assertEquals("the ending", 29, Game.screenState());
        // The ending stays on state 29 for two more presses; the third leaves it for About.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_LEFT);
        assertEquals(29, Game.screenState());
        Game.press(Game.SOFT_LEFT);
        assertEquals("About", 6, Game.screenState());
    }
}
