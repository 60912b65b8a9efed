/*
 * Opens More games from the main menu and checks shopIndex after each RIGHT and LEFT press. Index
 * 3 is never reached in either direction, so that page is skipped both ways. The banner must turn
 * red at least once in nine frames. FIRE sets pendingUrl, SOFT_RIGHT clears it, and FIRE then
 * SOFT_LEFT ends the game. The address must then reach the emulator's Message listener, which is
 * polled for up to five seconds (100 waits of 50 ms).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

// Job 5: More games.
public class MoreGamesTest {

    /**
     * Presses a key and checks the page it lands on; RIGHT wraps from 4 to 0, and LEFT from 0 back
     * to 4.
     */
    static void browse(int key, int expected) throws Exception {
        Game.press(key);
        assertEquals(expected, Game.num("GameScreen", "shopIndex"));
    }

    @Test
    public void pagesBrowseBothWaysSkipAnOfferOfNoAndSelectHandsTheUrlToThePhone() throws Exception {
        List<String> messages = new ArrayList<>();
        // The listener is added before the game starts, so the message sent when the game ends is
        // caught.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(30, Game.screenState());
        browse(Game.RIGHT, 1);
        browse(Game.RIGHT, 2);
        browse(Game.RIGHT, 4);
        browse(Game.RIGHT, 0);
        browse(Game.LEFT, 4);
        browse(Game.LEFT, 2);

        boolean banner = false;
        for (int i = 0; i < 9; i++) {
            Game.frame();
            banner |= Game.pixel(64, 82) == 0xff0000;
        }
        assertTrue("the banner blinks", banner);

        Game.press(Game.FIRE);
        assertEquals("http://localhost/games/river-raft", Game.get("GameScreen", "pendingUrl"));
        Game.press(Game.SOFT_RIGHT);
        assertNull(Game.get("GameScreen", "pendingUrl"));
        Game.press(Game.FIRE);
        Game.down(Game.SOFT_LEFT);
        Game.up(Game.SOFT_LEFT);
        Game.frame();
        assertTrue(Game.ended());
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.toString(), messages.toString().contains("http://localhost/games/river-raft"));
    }
}
