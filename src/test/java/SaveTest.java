/*
 * Visits More games, then starts New game on Hard, which must store the progress. moreGamesSeen,
 * difficulty and lives are then cleared by hand, and loadRecord must restore them: More games
 * visited, difficulty 2, one life, maxProgress 1 and lastProgress 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 10: the record store "r" keeps the progress.
public class SaveTest {

    @Test
    public void progressIsSavedAndLoadedBack() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals("loading level 1 on Hard", 9, Game.screenState());

        // what a new start has before it reads the store
        Game.set("GameScreen", "moreGamesSeen", false);
        Game.set("GameScreen", "difficulty", 0);
        Game.set("Actor", "lives", 0);
        Game.call("GameScreen", "loadRecord");
        assertTrue("More games was visited", Game.flag("GameScreen", "moreGamesSeen"));
        assertEquals("Hard", 2, Game.num("GameScreen", "difficulty"));
        assertEquals("one life", 1, Game.num("Actor", "lives"));
        assertEquals(1, Game.num("GameScreen", "maxProgress"));
        assertEquals(0, Game.num("GameScreen", "lastProgress"));
    }
}
