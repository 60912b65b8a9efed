/*
 * Gives the bear a three-step script in zone 0 and calls runScript after setting zonePhase and
 * phaseTick by hand, so each call sees a chosen moment. At phase 10 the bear stands at (100, 50)
 * and is flipped. At phase 15 it is half way to (200, 90): x 100 + 5/10 * 100 = 150, and y 70.
 * Going back to phase 12 sets scriptStep to 0 and x to 120.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Actor.runScript: waypoints are met on their phase, positions are interpolated between them, the
// step search goes both ways, flags hide and turn, and a sequence with speeds moves by itself.
public class ScriptTest {

    static Object bear;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        bear = Game.player();
        // Each 8-byte step follows Resources.Level.levelBytes: phase, command, a zero byte, x and
        // y as big-endian shorts, then flags. (byte) 200 is the low byte of x 200, and the bytes
        // 1, 44 make x 300.
        byte[] steps = {
            10, 0, 0, 0, 100, 0, 50, 1,
            20, 0, 0, 0, (byte) 200, 0, 90, 0,
            30, 1, 0, 1, 44, 0, 50, 2};
        Game.set("GameScreen", "zoneScripts", new byte[][][] {{steps}});
        Game.set("GameScreen", "currentZone", 0);
        Game.set(bear, "scriptId", 0);
    }

    /**
     * Sets the zone clock and runs one script update on the event thread; every call here uses a
     * tick three times the phase.
     */
    static void at(int phase, int tick) throws Exception {
        Game.set("GameScreen", "zonePhase", phase);
        Game.set("GameScreen", "phaseTick", tick);
        Game.serially(() -> Game.call(bear, "runScript"));
    }

    @Test
    public void waypointsAreMetAndInterpolatedBothWays() throws Exception {
        // Both tests share the bear, and JUnit does not fix the order of tests, so each test sets
        // scriptStep first.
        Game.set(bear, "scriptStep", 0);
        at(5, 15);
        assertFalse("hidden before its first waypoint", (Game.num(bear, "flags") & 8) != 0);
        at(10, 30);
        assertEquals(100, Game.x(bear));
        assertEquals(50, Game.y(bear));
        assertTrue("turned", Game.flag(bear, "flipped"));
        at(15, 45);
        assertEquals("half way", 150, Game.x(bear));
        assertEquals(70, Game.y(bear));
        at(20, 60);
        assertEquals(200, Game.x(bear));
        assertFalse(Game.flag(bear, "flipped"));
        at(12, 36);
        assertEquals("back again", 0, Game.num(bear, "scriptStep"));
        assertEquals(120, Game.x(bear));
    }

    @Test
    public void hiddenStepsAndMovingSequences() throws Exception {
        Game.set(bear, "scriptStep", 1);
        at(30, 90);
        // The phase-30 step puts x at 300 and starts sequence 1, and that sequence's speed carries
        // the bear to 301 in the same call and to 302 at phase 31.
        assertEquals("met, then moved by its speed", 301, Game.x(bear));
        assertEquals(2, Game.num(bear, "scriptStep"));
        assertFalse("the flag hides it", (Game.num(bear, "flags") & 8) != 0);
        assertEquals("walking", 1, Game.num(bear, "sequence"));
        at(31, 93);
        assertEquals(302, Game.x(bear));
    }
}
