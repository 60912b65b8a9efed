/*
 * Finishes level 1 through New game, then reloads the saved record and checks that Continue offers
 * both reached levels and loads level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 4 and 10: Continue lists every level reached, also as the record store keeps them.
public class ContinueTest {

    @Test
    public void continueListsTheLevelsReachedAndLoadsTheChosenOne() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(Game.until(200, () -> Game.screenState() == 10));
        Game.until(5, () -> Game.num("GameScreen", "currentZone") >= 0);
        Game.press(Game.FIRE);
        // The exit of level 1 is near x 820; ten frames of holding right reach it, and state 19
        // follows.
        Game.place(820, 176);
        Game.hold(Game.RIGHT, 10);
        assertTrue(Game.until(60, () -> Game.screenState() == 19));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, Game.screenState());

        // Lowering maxProgress in memory first means the 2 read back is what loadRecord restores.
        Game.set("GameScreen", "maxProgress", 1);
        Game.call("GameScreen", "loadRecord");
        assertEquals("kept in the store", 2, Game.num("GameScreen", "maxProgress"));
        assertEquals(1, Game.num("GameScreen", "lastProgress"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("Continue", 8, Game.screenState());
        assertEquals("two levels reached, the last played chosen", 1, Game.num("GameScreen", "menuSelection"));
        // FIRE on Continue leads to state 21, the same difficulty step New game passes through,
        // before the chosen level loads.
        Game.press(Game.FIRE);
        assertEquals(21, Game.screenState());
        Game.press(Game.FIRE);
        assertTrue(Game.until(200, () -> Game.screenState() == 10));
        assertEquals(1, Game.num("GameScreen", "levelIndex"));
    }
}
