/*
 * Plays level 1, takes a boar hit, stomps the boar, checks a thorn that rested on it, then loses
 * lives through die() on difficulty indexes 1 and 2, answering state 24 with the left soft key to
 * retry or the right one for the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 14: hits cost energy and make the player blink, a stomp bounces, no energy is a lost life,
// the retry screen, and game over on Hard.
public class HurtTest {

    static boolean blinking(Object player) throws Exception {
        // Bit 0x1000000 of the actor's flags, read here as blinking.
        return (Game.num(player, "flags") & 0x1000000) != 0;
    }

    static void die() throws Exception {
        Game.set(Game.player(), "energy", 1);
        // With one energy left, the thorns near 428,176 end the life.
        Game.place(428, 176);
        assertTrue(Game.until(60, () -> Game.screenState() == 24));
    }

    @Test
    public void hitsBlinkStompsBounceAndLosingAllEnergyCostsALife() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        Object bear = Game.player();
        Game.place(330, 160);
        assertTrue("the boar attacks", Game.until(80, () -> Game.num(bear, "energy") == 2));
        assertTrue(blinking(bear));
        Game.frames(60);
        Object boar = Game.objects(2).get(0);
        int boarId = Game.num(boar, "dataIndex");
        Game.set(bear, "posX", Game.num(boar, "posX"));
        // Positions are fixed point with 8 fraction bits (Game.x shifts by 8), so this puts the
        // bear 30 pixels above the boar, to fall onto it.
        Game.set(bear, "posY", Game.num(boar, "posY") - (30 << 8));
        assertTrue("the stomp bounces", Game.until(20, () -> Game.num(bear, "sequence") == 9));
        Game.frames(30);
        assertEquals("the boar is gone", 0, Game.objects(2).size());
        Object thorn = Game.objects(33).get(0);
        Game.set(thorn, "contactFlags", 0x100020);
        // Marks the thorn as resting on the removed boar; the cleared contactFlags after one frame
        // show that this support is dropped.
        Game.set(thorn, "ridingId", boarId);
        Game.frame();
        assertEquals("a thorn landed on the boar that is gone goes on", 0, Game.num(thorn, "contactFlags"));

        die();
        assertEquals("the thorns took the last energy", 0, Game.num(bear, "energy"));
        assertEquals(2, Game.num("Actor", "lives"));
        Game.press(Game.SOFT_LEFT);
        assertEquals("retry", 10, Game.screenState());
        assertEquals(3, Game.num(Game.player(), "energy"));
        die();
        Game.press(Game.SOFT_RIGHT);
        assertEquals("to the menu", 7, Game.screenState());

        Game.play(0, 2);
        assertEquals("Hard: one life", 1, Game.num("Actor", "lives"));
        die();
        assertEquals(0, Game.num("Actor", "lives"));
        Game.press(Game.SOFT_LEFT);
        assertEquals("the level starts over", 1, Game.num("Actor", "lives"));
        assertEquals(24, Game.x(Game.player()));
    }
}
