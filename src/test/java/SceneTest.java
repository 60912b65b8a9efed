import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 15: scenes. The intro opens the bars, holds the camera on a target, the bear roars, and fire
// skips it; the exit cannot be skipped; the swap hands play to the deer; the cave teleports.
public class SceneTest {

    static int zone() throws Exception {
        return Game.num("GameScreen", "currentZone");
    }

    @Test
    public void scenesRunTheirCommandsAndOnlySkippableOnesEndOnFire() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        // Two presses of fire start a new game on the difficulty that is already selected, which
        // opens level 1's intro, zone 0.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.until(200, () -> Game.screenState() == 10 && zone() == 0);
        Game.frames(10);
        assertTrue(Game.flag("GameScreen", "inCutscene"));
        // Black bars at the top and the bottom of the screen.
        assertEquals("the bars", 0, Game.pixel(64, 10));
        assertEquals(0, Game.pixel(64, 150));
        // The camera pans out past x 200, then returns to its target at 0.
        assertTrue(Game.until(60, () -> Game.num("GameScreen", "camX") > 200));
        assertTrue("the camera target", Game.until(30, () -> Game.num("GameScreen", "camX") == 0));
        // Sequence 32 is the roar, which plays sound 6.
        assertTrue(Game.until(10, () -> Game.num(Game.player(), "sequence") == 32));
        assertSame("the bear's roar", ((Object[]) Game.get("GameScreen", "sounds"))[6], Game.get("GameScreen", "currentSound"));
        Game.press(Game.FIRE);
        // -1 means no scene is running.
        assertEquals("skipped", -1, zone());

        Game.place(820, 176);
        Game.hold(Game.RIGHT, 10);
        assertEquals(1, zone());
        Game.press(Game.FIRE);
        // Fire is ignored here, and the exit scene then leads on to state 19.
        assertEquals("the exit cannot be skipped", 1, zone());
        assertTrue(Game.until(40, () -> Game.screenState() == 19));

        Game.press(Game.SOFT_LEFT);
        Game.until(200, () -> Game.screenState() == 10);
        // The swap scene at 520,208 ends with the deer, kind 1, in play.
        Game.place(520, 208);
        Game.hold(Game.RIGHT, 15);
        assertTrue(Game.until(60, () -> zone() == -1));
        assertEquals("the deer plays", 1, Game.num(Game.player(), "kind"));

        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.play(2, 1);
        Game.place(630, 208);
        Game.hold(Game.RIGHT, 10);
        // The camera is checked on every frame of the teleport, and the player must stay within
        // the 128-pixel-wide view until it lands at x 760.
        assertTrue(Game.until(60, () -> {
            int onScreen = Game.x(Game.player()) - Game.num("GameScreen", "camX");
            assertTrue("the camera shows the player: " + onScreen, onScreen >= 0 && onScreen < 128);
            return zone() == -1 && Game.x(Game.player()) == 760;
        }));
        assertEquals(208, Game.y(Game.player()));
    }
}
