/*
 * Checks movement for both characters. The bear turns when walking left and stops at x 5. A held
 * jump must rise more than ten pixels above a tap, and the bear lands at y 160 in state 8. Walking
 * right climbs the ramp to y 152, and stepping off near x 560 drops it to y 184. After going back
 * through the menus, Game.play(2, 1) gives the deer (kind 1), which must walk at least 12 pixels
 * in six frames and jump higher than the bear's held jump.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 12: walking, turning, jumping, falling and landing, slopes and walls, for both characters.
public class PlayerTest {

    /**
     * Presses the key, releases it after `frames` frames and returns the smallest y over 40
     * frames; a smaller y is higher on screen.
     */
    static int highest(int key, int frames) throws Exception {
        Object p = Game.player();
        int top = Game.y(p);
        Game.down(key);
        for (int i = 0; i < 40; i++) {
            if (i == frames) {
                Game.up(key);
            }
            Game.frame();
            top = Math.min(top, Game.y(p));
        }
        return top;
    }

    @Test
    public void bothCharactersWalkTurnJumpAndLandOnSlopesAndWalls() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        Object bear = Game.player();
        Game.hold(Game.LEFT, 20);
        assertTrue("turned", Game.flag(bear, "flipped"));
        assertEquals("stopped by the map's edge", 5, Game.x(bear));
        Game.frames(10);
        int tap = highest(Game.UP, 2);
        int held = highest(Game.UP, 20);
        assertTrue("higher while held: " + held + " " + tap, held < tap - 10);
        assertEquals("landed", 160, Game.y(bear));
        assertEquals(8, Game.num(bear, "state"));

        Game.hold(Game.RIGHT, 110);
        assertFalse(Game.flag(bear, "flipped"));
        assertTrue("up the slope", Game.x(bear) > 184 && Game.y(bear) == 152);
        Game.place(560, 160);
        Game.hold(Game.RIGHT, 15);
        assertTrue("fell off the ledge", Game.y(bear) > 160);
        Game.frames(20);
        assertEquals("landed below", 184, Game.y(bear));

        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.frames(2);
        Game.play(2, 1);
        Object deer = Game.player();
        assertEquals(1, Game.num(deer, "kind"));
        int x = Game.x(deer), ground = Game.y(deer);
        Game.hold(Game.RIGHT, 6);
        assertTrue("the deer walks faster", Game.x(deer) - x >= 12);
        Game.frames(10);
        // ground minus the deer's peak y is its jump height; 160 - held is the bear's, since the
        // bear jumped from y 160.
        assertTrue("the deer jumps higher", ground - highest(Game.UP, 2) > 160 - held);
    }
}
