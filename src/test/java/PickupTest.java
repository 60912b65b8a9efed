/*
 * Plays the first level and checks pickups through the Actor counters. Walking right for 140
 * frames collects six berries and changes the HUD digit at (117, 8). With pickupCount preset to
 * 29, the next berry resets it to 0 and adds a life, but lives never go above nine. Placing the
 * bear on the heart raises energy from 1 to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

// Job 13: berries count on the HUD, thirty give a life (nine at most), a heart refills energy.
public class PickupTest {

    @Test
    public void berriesCountThirtyGiveALifeAndTheHeartRefillsEnergy() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        int digit = Game.pixel(117, 8);
        Game.hold(Game.RIGHT, 140);
        assertEquals("six berries on the way", 6, Game.num("Actor", "pickupCount"));
        assertNotEquals("the HUD counts", digit, Game.pixel(117, 8));

        // Resources.forest lays six berries from x 600 at y 184, so eight frames of walking from x
        // 590 reach the first.
        Game.place(590, 184);
        Game.set("Actor", "pickupCount", 29);
        Game.hold(Game.RIGHT, 8);
        assertEquals(0, Game.num("Actor", "pickupCount"));
        assertEquals("a life more", 4, Game.num("Actor", "lives"));
        Game.set("Actor", "pickupCount", 29);
        Game.set("Actor", "lives", 9);
        Game.hold(Game.RIGHT, 8);
        assertEquals("nine at most", 9, Game.num("Actor", "lives"));

        Object bear = Game.player();
        Game.set(bear, "energy", 1);
        // Resources.forest puts the heart at x 512, y 120, so placing the bear there collects it
        // without walking.
        Game.place(512, 100);
        assertEquals(3, Game.num(bear, "energy"));
    }
}
