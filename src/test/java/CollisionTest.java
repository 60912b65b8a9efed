/*
 * Writes a two-row map straight into Actor's static tile fields and checks the flags and ground
 * heights that Actor's methods report for it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The collision layer's rules (Actor.tileAt, collisionFlags, groundY): walls, floors, the floor
// that can be stepped onto, slopes in both directions, and the map's edges.
public class CollisionTest {

    /**
     * Shared by both tests; each rewrites Actor's static map before reading it.
     */
    static Object actor;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        // groundY is an instance method, so an Actor is built once; Game.call given the class name
        // invokes the static methods without one.
        actor = Game.type("Actor").getDeclaredConstructor().newInstance();
    }

    // A map of one row of tiles over a row of solid ground.
    static void map(int... row) throws Exception {
        byte[] tiles = new byte[row.length * 2];
        for (int i = 0; i < row.length; i++) {
            tiles[i] = (byte) row[i];
            // The second row is all tile 3, the value the first test reads as solid.
            tiles[row.length + i] = 3;
        }
        Game.set("Actor", "tileData", tiles);
        Game.set("Actor", "tileWidth", row.length);
        Game.set("Actor", "tileHeight", 2);
    }

    static int flags(int tx, int ty) throws Exception {
        return (Integer) Game.call("Actor", "collisionFlags", tx, ty);
    }

    static int ground(int px, int py) throws Exception {
        return (Integer) Game.call(actor, "groundY", px, py);
    }

    @Test
    public void tilesBlockAsWallsOrFloorsAndTheMapsEdgesAreWalls() throws Exception {
        Game.set("Actor", "tileData", null);
        // With tileData null, tileAt reports 0 rather than failing.
        assertEquals("no map, nothing blocks", 0, (int) (Integer) Game.call("Actor", "tileAt", 5, 5));
        map(0, 3, 7, 10, 2, 11);
        assertEquals(0, flags(0, 0));
        // Only tile 3 adds the 0xC0000 bits; tile 10 and cells outside the map give 4|8, while
        // tiles 7, 2 and 11 give 8 alone.
        assertEquals("solid", 0xC0000 | 4 | 8, flags(1, 0));
        assertEquals("floor to step onto", 8, flags(2, 0));
        assertEquals(4 | 8, flags(3, 0));
        assertEquals(8, flags(4, 0));
        assertEquals(8, flags(5, 0));
        assertEquals("outside the map", 4 | 8, flags(-1, 0));
        assertEquals(4 | 8, flags(0, 2));
    }

    @Test
    public void groundFollowsSlopesAndStepsOntoFloors() throws Exception {
        map(0x86, 0x85, 0x84, 4, 5, 6, 7);
        // Tiles 0x86, 0x85 and 0x84 take the ground from 8 at x 0 up to 1 at x 23; tiles 4, 5 and
        // 6 take it from 0 at x 24 back down to 8 at x 46.
        assertEquals("rising right: its foot", 8, ground(0, 8));
        assertEquals(6, ground(7, 8));
        assertEquals(6, ground(8, 8));
        assertEquals(3, ground(15, 8));
        assertEquals("its top", 1, ground(23, 8));
        assertEquals("rising left: its top", 0, ground(24, 8));
        assertEquals(4, ground(34, 8));
        assertEquals("its foot", 8, ground(46, 8));
        assertEquals("a floor tile's top", 0, ground(50, 4));
        assertEquals("no ground above the solid row", -1, ground(50, 12));
    }
}
