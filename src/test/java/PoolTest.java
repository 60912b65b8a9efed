/*
 * Exercises the object pool in one serially block. After resetObjectList and a cleared objSlot,
 * allocating for record 2 ties that record to the new object's slot, and a second object for the
 * same record is refused. 38 allocations with no record fill the pool to 39, and one more returns
 * null. Releasing slot 7 makes its dataIndex key unknown to findObjectSlot, and the next
 * allocation returns the same object under a new key. Releasing the sign sets objSlot[2] back to
 * -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// The object pool: 39 objects, records tied to their slot, keys of made objects going stale.
public class PoolTest {

    /**
     * Record -1 asks for an object tied to no record, so any number of these can be made until the
     * pool is full.
     */
    static Object alloc(int record) throws Exception {
        return Game.call("GameScreen", "allocObject", record, false);
    }

    @Test
    public void thePoolHoldsThirtyNineAndKeysGoStaleOnRelease() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        Game.serially(() -> {
            Game.call("GameScreen", "resetObjectList");
            short[] slots = (short[]) Game.get("GameScreen", "objSlot");
            java.util.Arrays.fill(slots, (short) -1);
            Object sign = alloc(2);
            assertNotNull(sign);
            assertEquals(Game.num(sign, "slot"), slots[2]);
            assertNull("a record has one object", alloc(2));
            for (int i = 1; i < 39; i++) {
                assertNotNull(alloc(-1));
            }
            assertNull("full", alloc(-1));
            assertEquals(39, Game.num("GameScreen", "activeCount"));

            int slot = 7;
            Object made = ((Object[]) Game.get("GameScreen", "objects"))[slot];
            int key = Game.num(made, "dataIndex");
            assertEquals(slot, (int) (Integer) Game.call("GameScreen", "findObjectSlot", key));
            assertSame(made, Game.call("GameScreen", "releaseObject", slot));
            assertEquals("a released key is stale", -1, (int) (Integer) Game.call("GameScreen", "findObjectSlot", key));
            Object again = alloc(-1);
            assertSame("the slot is used again", made, again);
            int fresh = Game.num(again, "dataIndex");
            // The reused slot gets a key 64 below its last one; findObjectSlot maps the new key to
            // slot 7, while the old key stays at -1.
            assertEquals(key - 64, fresh);
            assertEquals(slot, (int) (Integer) Game.call("GameScreen", "findObjectSlot", fresh));

            Game.call("GameScreen", "releaseObject", Game.num(sign, "slot"));
            assertEquals("the record is free again", -1, slots[2]);
            return null;
        });
    }
}
