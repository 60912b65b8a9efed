/*
 * Starts play with Game.play(0, 1) and walks right into the first sign. shownMessage must become
 * 0, the white box must show at the top, and the level's first message must be the one in
 * levelMessages. Walking on until shownMessage returns to -1 must bring the green HUD back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 16: a sign's message shows at the top while the player stands at it.
public class MessageTest {

    @Test
    public void standingAtASignShowsItsMessageUntilThePlayerLeaves() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        assertEquals(-1, Game.num("GameScreen", "shownMessage"));
        Game.hold(Game.RIGHT, 20);
        assertEquals(0, Game.num("GameScreen", "shownMessage"));
        assertEquals("the message box", 0xffffff, Game.pixel(126, 2));
        assertTrue(((String[]) Game.get("GameScreen", "levelMessages"))[0].startsWith("Left, right"));
        Game.hold(Game.RIGHT, 30);
        assertTrue(Game.until(30, () -> Game.num("GameScreen", "shownMessage") == -1));
        Game.frame();
        assertEquals("the HUD again", 0x206020, Game.pixel(90, 8));
    }
}
