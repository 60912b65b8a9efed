/*
 * Plays level 3 as the deer and meets three objects in turn: it is dropped onto the spring, stood
 * under the rock of kind 30, and walked toward the plant of kind 26, whose seeds are kind 31.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 17 in level 3: the spring, the falling rock and the plant that spits seeds.
public class HillsFamiliesTest {

    @Test
    public void theSpringLaunchesRocksFallAndThePlantShoots() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(2, 1);
        Object deer = Game.player();
        Game.place(130, 208);
        // place settles the camera and objects near x 130 first; put then moves the deer to
        // 160,168 without waiting.
        Game.put(deer, 160, 168);
        assertTrue("launched", Game.until(20, () -> Game.num(deer, "sequence") == 10));
        assertTrue(Game.until(20, () -> Game.y(deer) < 108));

        Game.place(370, 208);
        Game.put(deer, 400, 208);
        Object rock = Game.objects(30).get(0);
        assertTrue("falls once the player stays below", Game.until(30, () -> Game.num(rock, "state") == 50));
        assertTrue("and its crash hurts", Game.until(40, () -> Game.num(deer, "energy") == 2));

        Game.place(470, 208);
        // Energy is reset to 2 so the seed's hit shows as the single step to 1.
        Game.set(deer, "energy", 2);
        Game.put(deer, 530, 208);
        Object plant = Game.objects(26).get(0);
        assertTrue("the plant fires", Game.until(60, () -> Game.num(plant, "state") == 58));
        assertTrue(Game.until(10, () -> !Game.objects(31).isEmpty()));
        assertTrue("the seed hurts", Game.until(60, () -> Game.num(deer, "energy") == 1));
        assertEquals(1, Game.num(deer, "kind"));
    }
}
