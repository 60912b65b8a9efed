/*
 * Calls tryEntry, tryAction, triggerEnd and tryTarget on live objects of the level started by
 * Game.play(1, 1), which holds a boar, berries, a lever and its bridge. The bear's standing group
 * has no entry for -66, but -65 goes to walking and -66 then returns to standing. -36 gives state
 * 80 and leaves energy 2. Ending the boar's patrol flips it, target 0 removes a berry with flag 2
 * set, and target 7 makes the lever move its bridge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The behaviour-table lookup: commands are looked up in their state's group, an entry's next code
// follows when its animation ends, a reversed code turns the object round, -4 removes it, and a
// pending action runs once the entry is set.
public class TableTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(1, 1);
    }

    /**
     * The group is passed as the state number (8 standing, 9 walking); Resources.Table.on files
     * those under groups state - 7.
     */
    static boolean entry(Object actor, int cmd, int group) throws Exception {
        return (Boolean) Game.serially(() -> Game.call(actor, "tryEntry", cmd, group));
    }

    @Test
    public void commandsAreLookedUpInTheGroupOfTheirState() throws Exception {
        Object bear = Game.player();
        assertFalse("standing has no stop", entry(bear, -66, 8));
        assertEquals(8, Game.num(bear, "state"));
        assertTrue(entry(bear, -65, 8));
        assertEquals("walking", 9, Game.num(bear, "state"));
        assertTrue(entry(bear, -66, 9));
        assertEquals("standing", 8, Game.num(bear, "state"));
        assertTrue((Boolean) Game.serially(() -> Game.call(bear, "tryAction", -36, null)));
        assertEquals("a hit costs its entry's energy", 2, Game.num(bear, "energy"));
        assertEquals(80, Game.num(bear, "state"));
    }

    @Test
    public void entriesFollowOnTurnRoundRemoveAndRunTheirActions() throws Exception {
        Game.place(160, 248);
        Object boar = Game.objects(2).get(0);
        assertEquals("patrolling", 11, Game.num(boar, "state"));
        boolean facing = Game.flag(boar, "flipped");
        Game.serially(() -> Game.call(boar, "triggerEnd"));
        assertNotEquals("the patrol's end turns it round", facing, Game.flag(boar, "flipped"));

        Object berry = Game.objects(5).get(0);
        Game.serially(() -> Game.call(berry, "tryTarget", 0));
        // The berry's target entry plays sequence 2 (three frames of 2 ticks, 6 in all) and then
        // takes code -4, so ten frames leave room for the removal.
        assertTrue(Game.until(10, () -> Game.num(berry, "slot") < 0));
        assertTrue("removed for good", (Game.num(berry, "flags") & 2) != 0);

        Object lever = Game.objects(20).get(0);
        Object bridge = Game.objects(34).get(0);
        int x = Game.x(bridge);
        Game.serially(() -> Game.call(lever, "tryTarget", 7));
        assertEquals(52, Game.num(lever, "state"));
        // The lever's sequence 1 shows two frames of 4 ticks; its entry is then linked to the
        // looping entry with state 1, which is what the test waits for.
        assertTrue(Game.until(20, () -> Game.num(lever, "state") == 1));
        assertEquals("its pending action marks it done", 0xa0, Game.num(lever, "flags") & 0xa0);
        Game.frames(60);
        assertTrue("its partner moved", Game.x(bridge) > x + 40);
    }
}
