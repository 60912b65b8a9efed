/*
 * Checks sound through the sounds array and currentSound. The menu plays sound 13, and choosing
 * More games plays sound 0. Once both are stopped by hand, the next frame must start sound 13
 * again, with getState 0 meaning playing. Switching Sound off clears soundOn and leaves the
 * current sound stopped (state 1), and FIRE switches it back on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 8: menu music, effects, and the Sound switch.
public class SoundTest {

    static Object sound(int index) throws Exception {
        return ((Object[]) Game.get("GameScreen", "sounds"))[index];
    }

    static Object current() throws Exception {
        return Game.get("GameScreen", "currentSound");
    }

    @Test
    public void menuMusicRestartsWhenStoppedEffectsPlayAndTheSwitchStopsThem() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.frame();
        assertSame("menu music", sound(13), current());

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertSame("the select effect", sound(0), current());
        Game.press(Game.SOFT_RIGHT);
        Game.frame();
        // The Sound class in use keeps playing for 20 ms per byte of its data, so both sounds are
        // stopped here rather than waited for.
        Game.call(sound(13), "stop");
        Game.call(sound(0), "stop");
        Game.frame();
        assertSame("the music starts again", sound(13), current());
        assertEquals(0, Game.call(sound(13), "getState"));

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertFalse(Game.flag("GameScreen", "soundOn"));
        assertEquals("stopped", 1, Game.call(current(), "getState"));
        Game.press(Game.FIRE);
        assertTrue(Game.flag("GameScreen", "soundOn"));
    }
}
