/*
 * Plays level 1 on difficulty index 1, watches the first boar (kind 2) turn while patrolling, then
 * puts the bear beside it and collects the boar's states until one hit lowers the bear's energy to
 * 2; last it checks that the camera stops near x 536.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 17 in level 1: the enemy's patrol, sight, chase and attack; the camera zone.
public class ForestFamiliesTest {

    @Test
    public void theBoarPatrolsSeesChasesAndAttacksAndTheCameraZoneHoldsTheCamera() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(0, 1);
        Game.place(290, 152);
        Object boar = Game.objects(2).get(0);
        boolean facing = Game.flag(boar, "flipped");
        assertTrue("patrols and turns", Game.until(60, () -> Game.flag(boar, "flipped") != facing));
        assertEquals(11, Game.num(boar, "state"));
        Game.put(Game.player(), 300, 160);
        // States are sampled once per frame into a set, so the order of sight, chase and attack is
        // not checked.
        java.util.Set<Integer> states = new java.util.HashSet<>();
        assertTrue(Game.until(150, () -> {
            states.add(Game.num(boar, "state"));
            return Game.num(Game.player(), "energy") == 2;
        }));
        assertTrue("sees the player, chases and attacks: " + states, states.containsAll(java.util.Arrays.asList(9, 10, 52)));

        Game.until(60, () -> Game.num(Game.player(), "state") == 8);
        Game.place(570, 160);
        int held = Game.num("GameScreen", "camX");
        Game.hold(Game.RIGHT, 20);
        assertNotEquals(570, Game.x(Game.player()));
        assertEquals("the camera holds", held, Game.num("GameScreen", "camX"));
        // A delta of 3 allows for where the camera settled.
        assertEquals(536, held, 3);
    }
}
